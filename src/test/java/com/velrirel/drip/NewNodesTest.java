/*
 * Drives the NewNodes and AddNode activities under Robolectric against the test backend. It checks
 * that nodes are listed by category and stored for offline use, that a row opens the node's
 * details, that a node is added only after its device ID is verified, and that the row popup
 * renames a node. List tests start from loadedNewNodes, which builds NewNodes and waits for its
 * adapter because the list is filled asynchronously. The shared newNodes field then lets later
 * steps read started intents, strings and dialogs from that same instance. Names and headers are
 * read through the adapter by the NodeTestCase helpers.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.velrirel.drip.database.DataBaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New nodes by category, adding a node, renaming one from the list. */
public class NewNodesTest extends NodeTestCase {

    /**
     * Set by showNewNodes, so each test that opens the list has a fresh activity here.
     */
    private NewNodes newNodes;

    private ExpandableListView showNewNodes() {
        // setup() takes the activity through create, start and resume to a visible state, but the
        // list's adapter may still be unset when it returns.
        newNodes = Robolectric.buildActivity(NewNodes.class).setup().get();
        return newNodes.findViewById(R.id.exp_listview);
    }

    private ExpandableListView loadedNewNodes() {
        ExpandableListView list = showNewNodes();
        // Reading groups or rows before the adapter appears would hit a null adapter, so list
        // tests wait here first.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Focus is set before typing, so code that reads the activity's current focus treats this
        // field as the one being edited.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    @Test
    public void newNodesListsTheServersNodesByCategoryAndKeepsThemLocally() {
        ExpandableListView list = loadedNewNodes();

        // The fourth group, Humidity sensors, holds no nodes; emptyCategoryAsksToAddANode clicks
        // it at position 3.
        assertEquals("Lights, Fans, Flow meter, Humidity sensors", groups(list));
        assertEquals("Gate light", names(list, 0));
        assertEquals("Store meter", names(list, 2));
        // The fetched nodes must also be written to the local database, because the offline test
        // reads them back from there.
        assertTrue(DataBaseHelper.getNewNodes(context, "1", 0).contains("Gate light"));
    }

    @Test
    public void newNodesOfflineListsTheStoredNodes() {
        // The first load fills the local database, and only then is the network cut, so the second
        // activity has stored rows to show.
        loadedNewNodes();
        goOffline();

        ExpandableListView list = loadedNewNodes();

        assertEquals("Lights, Fans, Flow meter, Humidity sensors", groups(list));
        assertEquals("Store meter", names(list, 2));
    }

    @Test
    public void newNodesShowsWhyTheServerCouldNotBeReached() {
        // With the backend stopped the request fails, and the screen is expected to put the
        // failure text in no_nodes and hide the scroll view.
        backend.stop();
        showNewNodes();
        TextView noNodes = newNodes.findViewById(R.id.no_nodes);

        waitFor(() -> noNodes.getText().length() > 0);
        assertEquals(android.view.View.GONE, newNodes.findViewById(R.id.scrollview).getVisibility());
    }

    @Test
    public void emptyCategoryAsksToAddANode() {
        ExpandableListView list = loadedNewNodes();
        // With every group collapsed, flat position 3 is the fourth group header, the empty
        // Humidity sensors category.
        list.performItemClick(null, 3, 3);

        // The expected text joins two string resources around the category name, with a space on
        // each side of it.
        assertEquals(newNodes.getString(R.string.you_dont_have_node) + " Humidity sensors "
                + newNodes.getString(R.string.add_one), waitForMessage());
    }

    @Test
    public void rowOpensTheNodesDetails() {
        ExpandableListView list = loadedNewNodes();
        // child() builds the row through the adapter, so the click runs the row's own listener
        // without expanding the group.
        child(list, 0, 0).performClick();

        Intent started = shadowOf(newNodes).getNextStartedActivity();
        assertEquals(EditNode.class.getName(), started.getComponent().getClassName());
        assertEquals("5", started.getStringExtra("NODEID"));
        assertEquals("LGT000505", started.getStringExtra("QRCODE"));
    }

    @Test
    public void addedNodeIsVerifiedPostedAndListed() throws Exception {
        ExpandableListView list = loadedNewNodes();
        newNodes.findViewById(R.id.iv_new_nodes_add).performClick();
        // The add icon only starts AddNode; the test builds AddNode from the captured intent so
        // the same extras reach it, and later returns a result for that intent.
        Intent started = shadowOf(newNodes).getNextStartedActivity();
        AddNode addNode = Robolectric.buildActivity(AddNode.class, started).setup().get();

        type(addNode, R.id.et_device_id, "FLW0007XYZ");
        addNode.findViewById(R.id.iv_verify).performClick();
        TextView dealer = addNode.findViewById(R.id.tv_dealer_name);
        // Verification replies asynchronously; once the dealer name appears, the reply has been
        // applied and the model and date fields can be checked as well.
        waitFor(() -> dealer.getText().length() > 0);
        assertEquals("Dealer Agro", dealer.getText().toString());
        assertEquals("VF-20", ((TextView) addNode.findViewById(R.id.tv_model_id)).getText().toString());
        assertEquals("2024-05-10", ((TextView) addNode.findViewById(R.id.tv_date)).getText().toString());

        type(addNode, R.id.et_node_name, "North meter");
        addNode.findViewById(R.id.btn_submit).performClick();
        assertEquals("Node added successfully", waitForMessage());
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(addNode).getResultCode());
        // The record is read straight from the backend, which shows the name was posted and not
        // merely displayed.
        assertEquals("North meter", backend.findOne("node", "QRCode", "FLW0007XYZ").getString("nodeName"));

        // Robolectric does not pass AddNode's result back on its own; handing RESULT_OK to
        // NewNodes makes the list reload, and Flow meter (group 2) should then list the new node
        // after Store meter.
        shadowOf(newNodes).receiveResult(started, Activity.RESULT_OK, null);
        waitForNames(list, 2, "Store meter, North meter");
    }

    @Test
    public void scannedDeviceIdFillsTheField() {
        // The scan path needs the CAMERA permission, which is granted on the shadow application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Setting this static field makes the scanner return this value; the finally block clears
        // it so later tests do not inherit it.
        MaterialBarcodeScanner.cameraRawValue = "LGT0008XYZ";
        try {
            AddNode addNode = Robolectric.buildActivity(AddNode.class).setup().get();
            // The device-id field is focused first because the scanned text is expected to land in
            // it.
            shadowOf(addNode).setCurrentFocus(addNode.findViewById(R.id.et_device_id));
            addNode.findViewById(R.id.iv_qr_scanner).performClick();
            EditText deviceId = addNode.findViewById(R.id.et_device_id);
            waitFor(() -> deviceId.getText().length() > 0);

            assertEquals("LGT0008XYZ", deviceId.getText().toString());
        } finally {
            MaterialBarcodeScanner.cameraRawValue = null;
        }
    }

    @Test
    public void verifyWithoutDeviceIdIsRefused() {
        AddNode addNode = Robolectric.buildActivity(AddNode.class).setup().get();
        // No device ID was typed, so verify is expected to stop with the local warning resource.
        addNode.findViewById(R.id.iv_verify).performClick();

        assertEquals(addNode.getString(R.string.add_unit_page_warning_dealer_device_id), waitForMessage());
    }

    @Test
    public void unknownDeviceIdShowsTheServersMessage() {
        AddNode addNode = Robolectric.buildActivity(AddNode.class).setup().get();
        // The backend does not know this code, and its own error text is expected word for word.
        type(addNode, R.id.et_device_id, "NOSUCHCODE");
        addNode.findViewById(R.id.iv_verify).performClick();

        assertEquals("Invalid device ID", waitForMessage());
    }

    @Test
    public void submitBeforeVerifyIsRefused() {
        AddNode addNode = Robolectric.buildActivity(AddNode.class).setup().get();
        type(addNode, R.id.et_device_id, "FLW0007XYZ");
        // A typed ID is not enough: without a successful verify there is no dealer, so submit
        // shows a warning and the activity stays open.
        addNode.findViewById(R.id.btn_submit).performClick();

        assertEquals(addNode.getString(R.string.add_unit_page_warning_dealer_not_available), waitForMessage());
        assertFalse(addNode.isFinishing());
    }

    @Test
    public void listPopupRenamesTheNode() throws Exception {
        ExpandableListView list = loadedNewNodes();
        // The rename icon on the first Lights row opens a popup, which is taken as the latest
        // shown dialog.
        child(list, 0, 0).findViewById(R.id.iv_node_rename).performClick();
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.et_node_name)).setText("Front gate light");
        popup.findViewById(R.id.ok).performClick();
        // OK in the popup leads to a second confirmation shown as a fragment dialog, and the
        // rename is checked only after confirm() accepts it.
        confirm(newNodes);

        waitForNames(list, 0, "Front gate light");
        // Node 5 is the Gate light row, the same node that rowOpensTheNodesDetails opens.
        assertEquals("Front gate light", backend.findOne("node", "nodeId", "5").getString("nodeName"));
    }

    @Test
    public void listPopupRefusesAnEmptyName() {
        ExpandableListView list = loadedNewNodes();
        child(list, 0, 0).findViewById(R.id.iv_node_rename).performClick();
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.et_node_name)).setText("  ");
        // A name made only of spaces counts as empty, so the node_name_empty message is expected.
        popup.findViewById(R.id.ok).performClick();

        assertEquals(newNodes.getString(R.string.node_name_empty), waitForMessage());
    }
}
