/*
 * Exercises the EditNode activity for the gate light node, opened by openGateLight with QR code
 * LGT000505 and a node ID. Details arrive after setup, so the tests wait until the model ID field
 * has text before reading anything. The edit icon switches the name field: the first click enables
 * it, and the second submits the new name, which then passes through the confirmation and OK
 * dialogs. Deleting starts from the bottom view and must remove the node from the backend and from
 * the local database. Offline, the details come from locally stored node and category rows, and an
 * unknown ID shows the server's message.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A node's details, renaming it in edit mode and deleting it. */
public class EditNodeTest extends NodeTestCase {

    /**
     * Every test passes the same QR code and varies only the node ID, so "99" exercises an ID the
     * backend has no record for.
     */
    private EditNode openGateLight(String nodeId) {
        Intent intent = new Intent(context, EditNode.class).putExtra("QRCODE", "LGT000505").putExtra("NODEID", nodeId);
        return Robolectric.buildActivity(EditNode.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The model ID field serves as the readiness signal because the test waits for it to become
     * non-empty. Assertions made before that point could see blank fields.
     */
    private static void waitForDetails(EditNode editNode) {
        waitFor(() -> text(editNode, R.id.tv_model_id).length() > 0);
    }

    @Test
    public void detailsShowTheNode() {
        EditNode editNode = openGateLight("5");
        waitForDetails(editNode);

        assertEquals("LGT000505", text(editNode, R.id.tv_device_id));
        assertEquals("Gate light", text(editNode, R.id.et_node_name));
        assertEquals("VL-10", text(editNode, R.id.tv_model_id));
        assertEquals("Lights", text(editNode, R.id.tv_controller));
        assertEquals("Dealer Agro", text(editNode, R.id.tv_dealer_name));
        assertEquals("9876500002", text(editNode, R.id.tv_dealer_number));
        // Outside edit mode the name field is disabled.
        assertFalse(editNode.findViewById(R.id.et_node_name).isEnabled());
    }

    @Test
    public void editModeRenamesTheNode() throws Exception {
        EditNode editNode = openGateLight("5");
        waitForDetails(editNode);
        editNode.findViewById(R.id.iv_edit).performClick();
        EditText name = editNode.findViewById(R.id.et_node_name);
        assertTrue(name.isEnabled());
        name.setText("Front gate light");
        // The second click on the same icon submits the rename, which is why confirm follows it.
        editNode.findViewById(R.id.iv_edit).performClick();
        confirm(editNode);

        assertEquals("Node name updated successfully", waitForMessage());
        clickOk();
        // After OK, the activity's result is RESULT_OK and the backend node record carries the
        // typed name.
        assertEquals(Activity.RESULT_OK, shadowOf(editNode).getResultCode());
        assertEquals("Front gate light", backend.findOne("node", "nodeId", "5").getString("nodeName"));
    }

    @Test
    public void deleteRemovesTheNodeThereAndHere() throws Exception {
        // The node is stored locally first so the delete can be seen removing it there as well.
        // Afterwards isNodeAvailable returns 0 for controller 1, node 5.
        DataBaseHelper.addNode(context, "1", "5", "1", "Gate light", "LGT000505", "Dealer Agro", "", "VL-10", "2024-03-05", 0);
        EditNode editNode = openGateLight("5");
        waitForDetails(editNode);
        editNode.findViewById(R.id.ll_bottom_view).performClick();
        confirm(editNode);

        // The message joins two resource strings around the node name: node_delete_success + "
        // Gate light " + node_delete_success_name.
        assertEquals(editNode.getString(R.string.node_delete_success) + " Gate light "
                + editNode.getString(R.string.node_delete_success_name), waitForMessage());
        clickOk();
        assertTrue(editNode.isFinishing());
        assertNull(backend.findOne("node", "nodeId", "5"));
        assertEquals(0, DataBaseHelper.isNodeAvailable(context, "1", "5"));
    }

    @Test
    public void offlineDetailsComeFromTheStoredNode() {
        DataBaseHelper.addCategory(context, "1", "1", "Lights");
        DataBaseHelper.addNode(context, "1", "5", "1", "Gate light", "LGT000505", "Dealer Agro", "9876500002", "VL-10", "2024-03-05", 0);
        // Both the category and the node rows are stored before going offline. The controller
        // field must then show "Lights", the name that addCategory stored.
        goOffline();

        EditNode editNode = openGateLight("5");
        waitForDetails(editNode);

        assertEquals("Gate light", text(editNode, R.id.et_node_name));
        assertEquals("Lights", text(editNode, R.id.tv_controller));
    }

    @Test
    public void unknownNodeShowsTheServersMessage() {
        EditNode editNode = openGateLight("99");
        // For ID 99 no details arrive, so the wait is on the empty text rather than the model ID.
        // The edit icon is also hidden, so there is no rename path for an unknown node.
        waitFor(() -> text(editNode, R.id.tv_empty).length() > 0);

        assertEquals("Node not found", text(editNode, R.id.tv_empty));
        assertEquals(View.GONE, editNode.findViewById(R.id.iv_edit).getVisibility());
    }
}
