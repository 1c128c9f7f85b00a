/*
 * Tests the ViewNodes fragment hosted in a bare FragmentActivity, with the controller chosen
 * through preferences written before each test. The fragment lists nodes in an ExpandableListView.
 * Group 0 holds the mapped nodes, and later groups hold the unmapped ones by category. Tests read
 * group and node names, open rows, rename, unmap and view nodes, then check backend records, the
 * local database and the intents started. The operationMode preference decides how unmap and view
 * reach the controller: through the server in SMS mode, through a local WifiControllerStub and
 * then the server in WAP mode, or by a phone call in voice-call mode.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.ViewNodes;
import com.velrirel.drip.stub.WifiControllerStub;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Nodes tab of a controller (ViewControllerCustomer is not built yet: the fragment is hosted
 * in a FragmentActivity with the prefs that screen writes).
 */
public class ViewNodesTest extends NodeTestCase {

    /**
     * Each showNodes call replaces both fields with a new activity and fragment, so a second load
     * in one test works on fresh views.
     */
    private FragmentActivity host;
    private ViewNodes viewNodes;

    /**
     * Runs before every test. Tests that need another mode or an inactive controller overwrite
     * these values before calling showNodes.
     */
    @Before
    public void selectController() {
        PreferenceConnector.writeBoolean(context, "controllerActive", true);
        PreferenceConnector.writeString(context, "controllerId", "1");
        PreferenceConnector.writeString(context, "controllerType", "OWN");
        PreferenceConnector.writeString(context, "controllerSimNumber", "9000000001");
        PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.sms));
    }

    private ExpandableListView showNodes() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        viewNodes = new ViewNodes();
        // commitNow attaches the fragment synchronously, so getView is already non-null on the
        // next line. A plain commit would leave it null there.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewNodes).commitNow();
        return viewNodes.getView().findViewById(R.id.exp_listview);
    }

    private ExpandableListView loadedNodes() {
        ExpandableListView list = showNodes();
        // A non-null adapter is the sign that the nodes have loaded. Tests that expect no list,
        // such as the inactive-controller one, call showNodes instead.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    private TextView empty() {
        return viewNodes.getView().findViewById(R.id.tv_empty);
    }

    /**
     * Shed light is child 0 of the mapped group. confirm accepts the confirmation that the unmap
     * button raises on the host.
     */
    private void unmapShedLight(ExpandableListView list) {
        child(list, 0, 0).findViewById(R.id.iv_node_unmap).performClick();
        confirm(host);
    }

    @Test
    public void listsMappedAndUnmappedNodesAndKeepsThemLocally() {
        ExpandableListView list = loadedNodes();

        assertEquals("Mapped Nodes, Lights, Fans, Flow meter, Humidity sensors", groups(list));
        assertEquals("Shed light, Roof fan, Main line meter, Drip line meter", names(list, 0));
        assertEquals("Gate light", names(list, 1));
        // A count of 1 shows that the listing also stored a mapped node in the local database.
        assertEquals(1, DataBaseHelper.isMappedNodeAvailable(context, "1", "3", "1"));
    }

    @Test
    public void offlineListsTheStoredNodes() {
        loadedNodes();
        goOffline();

        // This is the second load in the same test, now offline. The first load is what filled the
        // local store this one reads.
        ExpandableListView list = loadedNodes();

        // Categories are stored with their nodes, so the empty "Humidity sensors" is not kept.
        assertEquals("Mapped Nodes, Lights, Fans, Flow meter", groups(list));
        assertEquals("Shed light, Roof fan, Main line meter, Drip line meter", names(list, 0));
        assertEquals("Store meter", names(list, 3));
    }

    @Test
    public void inactiveControllerShowsAWarning() {
        // This is written after the @Before value, so it replaces it. showNodes is used because no
        // adapter is expected.
        PreferenceConnector.writeBoolean(context, "controllerActive", false);
        showNodes();

        assertEquals(context.getString(R.string.warning_inactive_controller), empty().getText().toString());
        assertEquals(View.GONE, viewNodes.getView().findViewById(R.id.llView).getVisibility());
    }

    @Test
    public void rowsOpenTheMappedOrTheNewNodesDetails() {
        ExpandableListView list = loadedNodes();
        // Child 2 of group 0 is Main line meter, a mapped node, so it opens EditMappedNodes with
        // NODEID "3". Child 0 of group 1 is the unmapped Gate light, which opens EditNode with its
        // QR code. Reading the next started intent after each click pairs each intent with its
        // row.
        child(list, 0, 2).performClick();
        Intent mapped = shadowOf(host).getNextStartedActivity();
        child(list, 1, 0).performClick();
        Intent unmapped = shadowOf(host).getNextStartedActivity();

        assertEquals(EditMappedNodes.class.getName(), mapped.getComponent().getClassName());
        assertEquals("3", mapped.getStringExtra("NODEID"));
        assertEquals(EditNode.class.getName(), unmapped.getComponent().getClassName());
        assertEquals("LGT000505", unmapped.getStringExtra("QRCODE"));
    }

    @Test
    public void renamesAMappedNode() throws Exception {
        ExpandableListView list = loadedNodes();
        child(list, 0, 0).findViewById(R.id.iv_node_rename).performClick();
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.et_node_name)).setText("Shed lamp");
        popup.findViewById(R.id.ok).performClick();
        // The rename asks for a confirmation on the host before the backend record changes.
        confirm(host);

        // waitForNames is used because the list shows the new name only after the backend call,
        // not at once.
        waitForNames(list, 0, "Shed lamp, Roof fan, Main line meter, Drip line meter");
        assertEquals("Shed lamp", backend.findOne("node", "nodeId", "1").getString("nodeName"));
    }

    @Test
    public void renamesANewNode() throws Exception {
        ExpandableListView list = loadedNodes();
        child(list, 1, 0).findViewById(R.id.iv_node_rename).performClick();
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.et_node_name)).setText("Front gate light");
        popup.findViewById(R.id.ok).performClick();
        confirm(host);

        waitForNames(list, 1, "Front gate light");
        assertEquals("Front gate light", backend.findOne("node", "nodeId", "5").getString("nodeName"));
    }

    @Test
    public void unmapInSmsModeGoesThroughTheServer() throws Exception {
        ExpandableListView list = loadedNodes();
        unmapShedLight(list);

        // Once unmapped, Shed light leaves group 0 and appears in the unmapped Lights group ahead
        // of Gate light.
        waitForNames(list, 0, "Roof fan, Main line meter, Drip line meter");
        assertEquals("Shed light, Gate light", names(list, 1));
        assertNotNull(backend.findOne("controllerCommand", "controllerId", "1", "sms", "IDSET11,000,000,000"));
        // A count of 0 shows the unmap also removed the mapping from the local database.
        assertEquals(0, DataBaseHelper.isMappedNodeAvailable(context, "1", "1", "1"));
    }

    @Test
    public void unmapInWapModeGoesToTheControllerThenTheServer() throws Exception {
        WifiControllerStub controller = new WifiControllerStub();
        controller.start();
        // The finally block stops the controller stub even when an assertion fails.
        try {
            PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.wap));
            // Points the app at the stub on the loopback address and the port the stub reports.
            PreferenceConnector.writeString(context, "wapIp", InetAddress.getLoopbackAddress().getHostAddress());
            PreferenceConnector.writeString(context, "wapPort", String.valueOf(controller.getPort()));
            ExpandableListView list = loadedNodes();
            unmapShedLight(list);

            waitForNames(list, 0, "Roof fan, Main line meter, Drip line meter");
            assertNotNull(backend.findOne("controllerCommand", "sms", "IDSET11,000,000,000"));
        } finally {
            controller.stop();
        }
    }

    @Test
    public void unmapInVoiceModeCallsTheController() throws Exception {
        PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.voicecall));
        unmapShedLight(loadedNodes());

        // Voice mode dials the SIM number written in @Before. The node keeps controllerId 1 on the
        // backend, so the call does not unmap it there.
        assertEquals("tel:9000000001", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("1", backend.findOne("node", "nodeId", "1").getString("controllerId"));
    }

    @Test
    public void viewSendsTheNodesStatusRequest() throws Exception {
        ExpandableListView list = loadedNodes();
        child(list, 0, 0).findViewById(R.id.iv_node_view).performClick();

        // The test waits for the latest dialog to close, and only then looks for the recorded
        // status request.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(backend.findOne("controllerCommand", "sms", "IDSET11,LGT,000,101"));
    }

    @Test
    public void viewInVoiceModeCallsTheController() {
        PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.voicecall));
        child(loadedNodes(), 0, 0).findViewById(R.id.iv_node_view).performClick();

        assertEquals("tel:9000000001", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedViewShowsTheMessageInsteadOfTheList() {
        ExpandableListView list = loadedNodes();
        // With the backend stopped the view request fails, and the fragment hides llView and shows
        // the empty message.
        backend.stop();
        child(list, 0, 0).findViewById(R.id.iv_node_view).performClick();

        waitFor(() -> empty().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, viewNodes.getView().findViewById(R.id.llView).getVisibility());
    }
}
