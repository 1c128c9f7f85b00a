/*
 * Drives UpdateServiceRequest as a signed-in dealer moving a stored request to In-Progress. Before
 * each test, the dealer preferences and one local request row are written; after it, the spinner
 * property is cleared. moveToInProgress opens the screen with the request's extras, selects status
 * position 1, types the remark and presses save. confirm presses the positive button of the
 * resulting confirmation dialog. Online, the update is checked on the backend and locally.
 * Offline, only the local row changes and the backend row keeps status "1".
 */
package com.velrirel.drip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A dealer moves a customer's service request to In-Progress with a remark. */
public class UpdateServiceRequestTest extends BackendTestCase {

    private UpdateServiceRequest update;

    @Before
    public void signInAsDealerWithTheRequestStored() {
        // A device reports a spinner's selection after layout, as the screen's preselection loop
        // expects; Robolectric's default reports it from inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // user_id "2" is also the key storedRequest reads back from the local store.
        PreferenceConnector.writeString(context, "user_id", "2");
        PreferenceConnector.writeString(context, "userName", "Dealer Agro");
        // As the service request list stores the server's rows.
        DataBaseHelper.addServiceRequest(context, "Ravi Kumar", "9876543210", "91", "Service for VD1001", "1", "1",
                "2026-12-01", "10:30", "1", "VD1001", "2", "Dealer Agro", "1", "", "", "", "", "", "", "", "", 0);
    }

    @After
    public void restoreSpinnerSelection() {
        // Clearing the property leaves later tests with Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens the request (as the list's Update button does), picks In-Progress, types the remark and saves. */
    private void moveToInProgress(String remark) {
        Intent intent = new Intent(context, UpdateServiceRequest.class).putExtra("QRCode", "VD1001")
                .putExtra("CustomerName", "Ravi Kumar").putExtra("ServiceStatus", "1").putExtra("ServiceReqId", "1")
                .putExtra("DealerName", "Dealer Agro").putExtra("userDeviceId", "1").putExtra("userId", "1");
        // The intent carries the same request as the stored row: id "1" with status "1", for the
        // same customer, code and dealer.
        update = Robolectric.buildActivity(UpdateServiceRequest.class, intent).setup().get();
        Spinner status = update.findViewById(R.id.spinner_status);
        // The listener is called directly with position 1, In-Progress, which ends up stored as
        // serviceStatus "2".
        status.getOnItemSelectedListener().onItemSelected(status, null, 1, 1);
        ((EditText) update.findViewById(R.id.tv_remark)).setText(remark);
        // Saving with a remark opens a confirmation, which the tests must press with confirm.
        update.findViewById(R.id.btn_save).performClick();
    }

    private void confirm() {
        // Idling lets the confirmation DialogFragment be added before it is read as fragment 0.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) update.getSupportFragmentManager().getFragments().get(0)).getDialog()
                .findViewById(Dialog.ACTION_POSITIVE).performClick();
    }

    private static JSONObject storedRequest(Context context) throws Exception {
        // Returns the first local row for user "2", the request written before each test.
        return new JSONObject(DataBaseHelper.getServiceRequest(context, "2")).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void requestMovesToInProgressOnTheServerAndLocally() throws Exception {
        moveToInProgress("Technician visits tomorrow");
        confirm();

        assertEquals("Service request updated successfully", waitForMessage());
        JSONObject request = backend.findOne("serviceRequest", "serviceRequestId", "1");
        assertEquals("2", request.getString("serviceStatus"));
        assertEquals("Technician visits tomorrow", request.getString("inProgRemark"));
        assertEquals("Dealer Agro", request.getString("inProgUser"));
        // The backend records status "2", the remark and the dealer's name as inProgUser, and the
        // local row also moves to "2".
        assertEquals("2", storedRequest(context).getString("serviceStatus"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the result dialog's click, after which the activity result is RESULT_OK and
        // controllerRefresh is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertTrue(PreferenceConnector.readBoolean(context, "controllerRefresh", false));
    }

    @Test
    public void saveWithoutRemarkAsksForOne() {
        // An empty remark is refused with remark_length_error before any confirmation appears, so
        // confirm is not called.
        moveToInProgress("");

        assertEquals(update.getString(R.string.remark_length_error), waitForMessage());
    }

    @Test
    public void offlineTheStoredRequestIsUpdatedForTheSync() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        moveToInProgress("Part ordered");
        confirm();

        // Offline the message is "Service request updated", and only the local row changes; the
        // backend request stays at status "1" for the sync to send.
        assertEquals("Service request updated", waitForMessage());
        JSONObject stored = storedRequest(context);
        assertEquals("2", stored.getString("serviceStatus"));
        assertEquals("Part ordered", stored.getString("inProgRemark"));
        assertEquals("1", backend.findOne("serviceRequest", "serviceRequestId", "1").getString("serviceStatus"));
    }
}
