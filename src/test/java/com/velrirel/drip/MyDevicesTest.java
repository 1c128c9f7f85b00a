/*
 * Drives the MyDevices activity across its three views: controllers by group in an expandable
 * list, a without-group list tab and a cards tab. openWithGroup stores groups 1 and 2 for user 1
 * locally, starts the activity and waits for the list adapter. Expanding a group loads its
 * controllers and also saves them locally, and the cards and offline tests depend on those saved
 * rows. Other tests switch a motor off from a row, leave the list while offline after a motor
 * click, and take a one-group customer from the group card to the shared devices and the new-nodes
 * screen.
 */
package com.velrirel.drip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My devices (dealers' and admins' home tile): the lists with and without group and the group cards. */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class MyDevicesTest extends BackendTestCase {

    /**
     * Holds the activity under test; some tests replace it with a new instance partway through.
     */
    private MyDevices myDevices;

    /**
     * The two groups are written before the activity starts, and the tests then expect exactly two
     * list groups once the adapter exists.
     */
    private ExpandableListView openWithGroup() {
        DataBaseHelper.addGroup(context, "1", 1, "AGRI FARM");
        DataBaseHelper.addGroup(context, "1", 2, "North Field");
        myDevices = Robolectric.setupActivity(MyDevices.class);
        ExpandableListView groups = myDevices.findViewById(R.id.exp_listview);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        return groups;
    }

    /**
     * Asks the adapter for a new child view of group 0 at the given position, so rows can be read
     * without laying out the list.
     */
    private static View child(ExpandableListView list, int position) {
        return list.getExpandableListAdapter().getChildView(0, position, false, null, list);
    }

    /**
     * Clearing the active network info makes the app see no connection from this point on.
     */
    private static void offline(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void groupOpensWithItsControllersWhichAreKeptLocally() {
        ExpandableListView groups = openWithGroup();
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());

        openGroup(groups, 1);
        waitFor(() -> groups.isGroupExpanded(1));

        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Canal Pump", ((TextView) child(groups, 1).findViewById(R.id.tv_device_name)).getText().toString());
        // Expanding group 2 saved its controllers locally, so the stored controller details for
        // user 1 and group 2 include "Canal Pump".
        assertTrue(DataBaseHelper.getMyControllerDetails(context, "1", "2").contains("Canal Pump"));
    }

    @Test
    public void motorSwitchedOffFromAListRowIsSentAndStored() throws Exception {
        ExpandableListView groups = openWithGroup();
        openGroup(groups, 1);
        waitFor(() -> groups.isGroupExpanded(1));

        // Clicking the first row's motor toggle sends the off command. The backend then holds
        // status "0" for device 2 and an SMS record with ctrlMsg "MTROF", and the toast names the
        // controller and the new state.
        child(groups, 0).findViewById(R.id.tb_motor).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("North Well switched OFF", ShadowToast.getTextOfLatestToast());
        assertEquals("0", backend.findOne("controller", "userDeviceId", "2").getString("status"));
        assertEquals("MTROF", backend.findOne("controllerSms", "userDeviceId", "2").getString("ctrlMsg"));
        assertFalse(((ToggleButton) child(groups, 0).findViewById(R.id.tb_motor)).isChecked());
    }

    @Test
    public void aMotorOnHeldBackOfflineIsDroppedOnceTheListIsLeft() throws Exception {
        // Controller 1's backend record gets ctrlStatusFlag "1" before the list loads, so its row
        // is built from that state.
        backend.findOne("controller", "userDeviceId", "1").put("ctrlStatusFlag", "1");
        ExpandableListView groups = openWithGroup();
        openGroup(groups, 0);
        waitFor(() -> groups.isGroupExpanded(0));
        offline(context);

        // The motor click happens with no network. The test then switches tabs and advances
        // main-looper time by seven seconds, and the without-group fragment must still be current.
        child(groups, 0).findViewById(R.id.tb_motor).performClick();
        myDevices.findViewById(R.id.tv_tab_without_group).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertEquals("with_out_Group", MyDevices.isCurrentFragment);
    }

    @Test
    public void offlineTheGroupsAndControllersComeFromTheLocalDatabase() {
        ExpandableListView online = openWithGroup();
        openGroup(online, 0);
        waitFor(() -> online.isGroupExpanded(0));
        offline(context);

        // A second instance started offline has to rebuild the groups and controllers from the
        // rows the online one saved, with "Pump House" first in group 0.
        myDevices = Robolectric.setupActivity(MyDevices.class);
        ExpandableListView groups = myDevices.findViewById(R.id.exp_listview);
        openGroup(groups, 0);

        assertTrue(groups.isGroupExpanded(0));
        assertEquals("Pump House", ((TextView) child(groups, 0).findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void groupsThatCannotBeLoadedAreExplained() {
        // With the backend stopped, the empty view must become visible and carry some text.
        backend.stop();
        myDevices = Robolectric.setupActivity(MyDevices.class);
        TextView empty = myDevices.findViewById(R.id.tv_empty);

        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().length() > 0);
    }

    @Test
    public void withoutGroupTabListsAllControllersAndARowOpensTheController() {
        myDevices = Robolectric.setupActivity(MyDevices.class);
        myDevices.findViewById(R.id.tv_tab_without_group).performClick();
        // The tab's fragment and list appear only after loading, so the wait checks that the view
        // exists and has an adapter.
        waitFor(() -> myDevices.findViewById(R.id.lv_unit_setting) != null
                && ((ListView) myDevices.findViewById(R.id.lv_unit_setting)).getAdapter() != null);
        ListView list = myDevices.findViewById(R.id.lv_unit_setting);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals(MyDevices.isCurrentFragment, "with_out_Group");
        // Clicking position 2 starts the controller screen with userDeviceId "3".
        list.performItemClick(null, 2, 2);
        assertEquals("3", shadowOf(myDevices).getNextStartedActivity().getStringExtra("userDeviceId"));
    }

    @Test
    public void cardsTabShowsTheStoredControllersByGroupAndBindsThemAgain() {
        ExpandableListView groups = openWithGroup();
        openGroup(groups, 0);
        waitFor(() -> groups.isGroupExpanded(0));
        openGroup(groups, 1);
        waitFor(() -> groups.isGroupExpanded(1));

        myDevices.findViewById(R.id.tv_tab_cards).performClick();
        waitFor(() -> myDevices.findViewById(R.id.recycler_view_vertical) != null);
        RecyclerView cards = myDevices.findViewById(R.id.recycler_view_vertical);
        assertEquals(2, cards.getAdapter().getItemCount());

        // The window is laid out, all cards are rebound, and the window is laid out again. After
        // that, every attached card's horizontal list must have children, so binding must also
        // work when repeated.
        layOut(myDevices.getWindow().getDecorView());
        cards.getAdapter().notifyDataSetChanged();
        layOut(myDevices.getWindow().getDecorView());
        for (int i = 0; i < cards.getChildCount(); i++) {
            RecyclerView controllers = cards.getChildAt(i).findViewById(R.id.recycler_view_horizontal);
            assertTrue(controllers.getChildCount() > 0);
        }
    }

    @Test
    public void theOneGroupCustomersCardOpensTheSharedDevicesAndNewNodes() {
        // Switching user_id to 4 and storing the single group "Suresh Farm" sets up the one-group
        // customer case.
        PreferenceConnector.writeString(context, "user_id", "4");
        DataBaseHelper.addGroup(context, "4", 4, "Suresh Farm");
        myDevices = Robolectric.setupActivity(MyDevices.class);
        ExpandableListView groups = myDevices.findViewById(R.id.exp_listview);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        openGroup(groups, 0);
        waitFor(() -> groups.isGroupExpanded(0));
        myDevices.findViewById(R.id.tv_tab_cards).performClick();
        waitFor(() -> myDevices.findViewById(R.id.recycler_view_vertical) != null);
        layOut(myDevices.getWindow().getDecorView());
        assertEquals("Suresh Farm", ((TextView) myDevices.findViewById(R.id.txt_group_name)).getText().toString());
        assertTrue(myDevices.findViewById(R.id.txt_group_name).isShown());

        // The hide/share icon opens the shared-owner list, which must hold one owner.
        myDevices.findViewById(R.id.ic_img_hide_share).performClick();
        waitFor(() -> myDevices.findViewById(R.id.frag_exp_listview) != null
                && ((ExpandableListView) myDevices.findViewById(R.id.frag_exp_listview)).getExpandableListAdapter() != null);
        ExpandableListView owners = myDevices.findViewById(R.id.frag_exp_listview);
        assertEquals(1, owners.getExpandableListAdapter().getGroupCount());
        // Tapping the single share icon shows the horizontal controller list and hides the icon
        // itself.
        myDevices.findViewById(R.id.ic_share_device_single).performClick();
        layOut(myDevices.getWindow().getDecorView());
        assertTrue(myDevices.findViewById(R.id.recycler_view_horizontal).isShown());
        assertFalse(myDevices.findViewById(R.id.ic_share_device_single).isShown());

        View addNodes = myDevices.findViewById(R.id.ic_add_device_single);
        // The add icon must be shown and laid out with a real width before its click starts
        // NewNodes.
        assertTrue(addNodes.isShown() && addNodes.getWidth() > 0);
        addNodes.performClick();
        assertEquals(NewNodes.class.getName(), shadowOf(myDevices).getNextStartedActivity().getComponent().getClassName());
    }
}
