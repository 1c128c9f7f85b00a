/*
 * Tests the shared-devices screen, where controllers other users share are grouped by the user who
 * shares them. openSharingUser starts the activity, waits for the expandable list's adapter,
 * checks the first group's name and clicks the group until it is expanded. child builds a fresh
 * view of that group's first controller, on which the tests read the name or press the motor
 * toggle. Other tests cover a refresh start, reading from the local database when offline, and a
 * stopped backend.
 */
package com.velrirel.drip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Controllers other users share (dealers' and admins' shared-devices tile). */
public class SharedDevicesTest extends BackendTestCase {

    private ExpandableListView openSharingUser() {
        SharedDevices shared = Robolectric.setupActivity(SharedDevices.class);
        ExpandableListView owners = shared.findViewById(R.id.exp_listview);
        waitFor(() -> owners.getExpandableListAdapter() != null);
        assertEquals("Suresh Patel", ((TextView) owners.getExpandableListAdapter().getGroupView(0, false, null, owners))
                .getText().toString());
        // Flat position 0 is the first group's header, so clicking it expands that group.
        owners.performItemClick(owners.getAdapter().getView(0, null, owners), 0, 0);
        waitFor(() -> owners.isGroupExpanded(0));
        return owners;
    }

    /**
     * Each call builds a new child view from the adapter, so a click and a later read use separate
     * views.
     */
    private static View child(ExpandableListView list) {
        return list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
    }

    @Test
    public void sharedControllersAreListedBySharingUserAndSwitchable() throws Exception {
        ExpandableListView owners = openSharingUser();
        assertEquals("Suresh Borewell", ((TextView) child(owners).findViewById(R.id.tv_device_name)).getText().toString());

        // Pressing the motor toggle sends the switch to the backend, which then records status "1"
        // for device 4, and a toast naming the controller follows.
        child(owners).findViewById(R.id.tb_motor).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("1", backend.findOne("controller", "userDeviceId", "4").getString("status"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Suresh Borewell"));
    }

    @Test
    public void openedForARefreshTheControllersLoadOnceAndTheSpinnerCloses() {
        // With controllerRefresh set, the list must still load once and the spinner must not stay
        // open.
        PreferenceConnector.writeBoolean(context, "controllerRefresh", true);
        openSharingUser();

        assertFalse(spinnerShowing());
    }

    @Test
    public void offlineTheSharedControllersComeFromTheLocalDatabase() {
        // The first, online, opening fills the local database; with no active network the second
        // opening must show the same controller from there.
        openSharingUser();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ExpandableListView owners = openSharingUser();

        assertEquals("Suresh Borewell", ((TextView) child(owners).findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void aServerThatCannotBeReachedIsExplained() {
        // With the backend stopped, the empty-state text becomes visible and carries some message.
        backend.stop();
        SharedDevices shared = Robolectric.setupActivity(SharedDevices.class);
        TextView empty = shared.findViewById(R.id.tv_empty);

        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().length() > 0);
    }
}
