/*
 * Checks that a setting change and a motor switch made offline reach the server once a screen
 * resumes online, and that a change the server refuses stays marked for the next run. runSync
 * builds the Sync service from the intent that a screen started and waits until the service stops
 * itself. openSecondGroup opens My devices with group index 1 expanded. localSetting index 2 holds
 * the row's sync flag: "1" while pending, "0" after upload.
 */
package com.velrirel.drip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.ViewType36;
import com.velrirel.drip.sync.Sync;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Sync service: what was changed offline reaches the server once a screen resumes online. */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class SyncTest extends SettingsTestCase {

    /** Runs the Sync service as the resumed screen started it, until it stops itself. */
    private void runSync(Intent started) {
        // The service gets flags 0 and startId 1, as a single first start would.
        ServiceController<Sync> sync = Robolectric.buildService(Sync.class, started).create().startCommand(0, 1);
        // The service calls stopSelf when it is done, so waiting for that puts every upload before
        // the assertions.
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
    }

    /** Opens My devices with its second group expanded. */
    private ExpandableListView openSecondGroup() {
        ExpandableListView groups = Robolectric.setupActivity(MyDevices.class).findViewById(R.id.exp_listview);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        openGroup(groups, 1);
        // The group can expand after the adapter is attached, so the helper waits for both.
        waitFor(() -> groups.isGroupExpanded(1));
        return groups;
    }

    @Test
    public void aMotorSwitchAndASettingMadeOfflineReachTheServerWhenAScreenResumesOnline() throws Exception {
        // Two groups are stored so that group index 1, North Field, exists.
        DataBaseHelper.addGroup(context, "1", 1, "AGRI FARM");
        DataBaseHelper.addGroup(context, "1", 2, "North Field");
        openSecondGroup();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        goOffline();
        View screen = open(new ViewType36(), setting("134"));
        ((EditText) screen.findViewById(R.id.et_pgm_no)).setText("20");
        ((EditText) screen.findViewById(R.id.et_zone)).setText("85");
        screen.findViewById(R.id.btn_send_type34).performClick();
        // Saved offline, the humidity setting is flagged "1", pending sync.
        assertEquals("1", localSetting("134")[2]);
        ExpandableListView groups = openSecondGroup();
        // Child 0 of the second group is the North Well motor, which the toast reports as switched
        // OFF.
        groups.getExpandableListAdapter().getChildView(1, 0, false, null, groups).findViewById(R.id.tb_motor).performClick();
        waitFor(() -> "North Well switched OFF".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The list of started services is cleared, so the next started service is the one
        // MyDevices starts when it resumes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.setupActivity(MyDevices.class);
        runSync(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        assertEquals("0", backend.findOne("controller", "userDeviceId", "2").getString("status"));
        assertEquals("085", new JSONObject(stored("134").getString("sendData")).getString("maxValue"));
        assertEquals("0", localSetting("134")[2]);
        // No CONTROLLER row is left with a pending sync_status after the run.
        assertTrue(DataBaseHelper.getUnsynced(context, "CONTROLLER", "sync_status").isEmpty());
    }

    @Test
    public void aChangeTheServerRefusesStaysFlaggedForTheNextRun() {
        // Both rows are stored flagged "1". The server accepts 134 but not 999, so only 134's flag
        // is cleared and 999 waits for the next run.
        DataBaseHelper.updateSetting(context, "1", "1", "6", "134", "{\"maxValue\":\"085\"}", "", "{}", 1);
        DataBaseHelper.updateSetting(context, "1", "1", "6", "999", "{}", "", "{}", 1);

        runSync(new Intent(context, Sync.class));

        assertEquals("0", localSetting("134")[2]);
        assertEquals("1", localSetting("999")[2]);
    }
}
