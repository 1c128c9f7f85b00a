/*
 * Drives the EditMappedNodes activity through Robolectric for one node ID and reads its text
 * views. Before each test, selectController stores controller "1" and the SMS operation mode. The
 * open method then builds the screen and waits for its loading dialog to close before any field is
 * read. The tests cover the details shown online, a resend that records an ID-set SMS command, a
 * resend that fails after the backend stops, details read from the local database when offline,
 * and a node that shows no details.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A mapped node's details and resending its ID-set command. */
public class EditMappedNodesTest extends NodeTestCase {

    /**
     * Runs before each test and puts the controller ID and operation mode in preferences. The mode
     * text is read from R.string.sms, so it equals the app's own resource value.
     */
    @Before
    public void selectController() {
        PreferenceConnector.writeString(context, "controllerId", "1");
        PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.sms));
    }

    private EditMappedNodes open(String nodeId) {
        Intent intent = new Intent(context, EditMappedNodes.class).putExtra("NODEID", nodeId);
        EditMappedNodes screen = Robolectric.buildActivity(EditMappedNodes.class, intent).setup().get();
        // Setup only starts the load. Waiting for the latest dialog to stop showing keeps
        // assertions from reading fields before the reply has been applied.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static String text(EditMappedNodes screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheMappedNode() {
        EditMappedNodes screen = open("3");

        assertEquals("FLW000303", text(screen, R.id.tv_device_id));
        assertEquals("Main line meter", text(screen, R.id.et_node_name));
        assertEquals("Flow meter", text(screen, R.id.tv_category_name));
        assertEquals("Dealer Agro", text(screen, R.id.et_dealer_name));
    }

    @Test
    public void resendSendsTheIdSetCommand() throws Exception {
        EditMappedNodes screen = open("3");
        screen.findViewById(R.id.img_edit).performClick();

        // The click shows a progress dialog again. Once it closes, the test expects a
        // controllerCommand record for controller 1 and type sms, holding exactly this command
        // text.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(backend.findOne("controllerCommand", "controllerId", "1", "sms", "IDSET31,FLW,000,303"));
    }

    @Test
    public void failedResendShowsTheMessage() {
        EditMappedNodes screen = open("3");
        // Stopping the backend before the click makes the resend request fail. The test checks
        // only that some message appears, not its wording.
        backend.stop();
        screen.findViewById(R.id.img_edit).performClick();

        assertNotNull(waitForMessage());
    }

    @Test
    public void offlineDetailsComeFromTheStoredMapping() {
        // Node 3 and its mapping are stored locally before going offline, because offline the
        // screen reads these fields from the stored mapping.
        DataBaseHelper.addNode(context, "1", "3", "3", "Main line meter", "FLW000303", "Dealer Agro", "9876500002", "VF-20", "2024-02-01", 1);
        DataBaseHelper.addMappedNode(context, 3, 1, "31", "1", "Flow meter");
        goOffline();

        EditMappedNodes screen = open("3");

        assertEquals("FLW000303", text(screen, R.id.tv_device_id));
        assertEquals("Flow meter", text(screen, R.id.tv_category_name));
    }

    @Test
    public void nodeNotOnTheControllerShowsNoDetails() {
        // For node 5 on controller 1, the empty view shows the no_controller string instead of the
        // details.
        EditMappedNodes screen = open("5");

        assertEquals(screen.getString(R.string.no_controller), text(screen, R.id.tv_empty_txt));
    }
}
