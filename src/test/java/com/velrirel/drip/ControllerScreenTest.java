/*
 * Tests `ViewControllerCustomer`, signed in as a customer, for controller 1. It covers the details
 * and their offline fallback, edit, delete, replace, DND, GPRS mode, and service requests made
 * online and offline. `openOwnController` waits until the controller name is filled, and each test
 * then acts and checks the backend record through `controller()`. Most actions raise a
 * confirmation `DialogFragment`, which `confirm()` accepts. A system property switches on
 * device-like spinner selection for these tests and is cleared afterwards.
 */
package com.velrirel.drip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A customer's controller screen (details tab): view, edit, delete, replace, DND, modes, service request. */
public class ControllerScreenTest extends BackendTestCase {

    /**
     * Replaced on each `openOwnController` call.
     */
    private ViewControllerCustomer screen;

    @Before
    public void signInAsCustomer() {
        // The user type is stored before any activity is built, so creation sees a customer.
        PreferenceConnector.writeInteger(context, "user_type", 1);
        // A device reports a spinner's selection after layout, which the details tab's country
        // preselection expects; Robolectric's default reports it from inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinnerSelection() {
        // Clearing the property returns other test classes to Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens controller 1 as its owner does, from the device list, and waits for its details. */
    private void openOwnController() {
        // These extras are the ones the device list passes when the owner opens their own
        // controller.
        Intent intent = new Intent(context, ViewControllerCustomer.class).putExtra("userDeviceId", "1")
                .putExtra("userId", "OWN").putExtra("subUserId", "0");
        screen = Robolectric.buildActivity(ViewControllerCustomer.class, intent).setup().get();
        EditText name = screen.findViewById(R.id.et_controller_name);
        waitFor(() -> name.getText().toString().equals("Pump House"));
    }

    private void confirm() {
        // Idling first lets the confirmation fragment be added before the fragment list is
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
                // Only the first confirmation is accepted per call, so a flow with two
                // confirmations calls this twice.
                return;
            }
        }
        // Failing here makes a missing confirmation show up directly, rather than as a later
        // timeout.
        throw new AssertionError("no confirmation shown");
    }

    /**
     * Returns null when no record matches, which the delete test relies on.
     */
    private JSONObject controller() {
        try {
            return backend.findOne("controller", "userDeviceId", "1");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheControllerItsDealerAndGroup() {
        openOwnController();

        assertEquals("VD1001", text(R.id.tv_device_id));
        assertEquals("Drip 10", text(R.id.tv_model_id));
        assertEquals("Dealer Agro", text(R.id.et_dealer_name));
        assertEquals("AGRI FARM", text(R.id.et_groupName));
        // Opening the screen also stores "1" as the current controller id in preferences.
        assertEquals("1", PreferenceConnector.readString(context, "controllerId", ""));
    }

    @Test
    public void offlineTheDetailsComeFromWhatWasStored() {
        openOwnController();
        // Going offline only after one online open lets the second open read the stored details.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        openOwnController();

        assertEquals("VD1001", text(R.id.tv_device_id));
    }

    @Test
    public void editRenamesTheController() throws Exception {
        openOwnController();
        screen.findViewById(R.id.iv_view_controller_edit).performClick();
        EditText name = screen.findViewById(R.id.et_controller_name);
        // Focus is placed on the name field before typing, as it would be for a user editing it.
        shadowOf(screen).setCurrentFocus(name);
        name.setText("Big Farm");
        screen.findViewById(R.id.btn_add_unit_submit).performClick();
        confirm();

        assertEquals("Controller updated successfully", waitForMessage());
        assertEquals("Big Farm", controller().getString("deviceName"));
    }

    @Test
    public void deleteRemovesTheController() throws Exception {
        openOwnController();
        screen.findViewById(R.id.btn_add_unit_delete).performClick();
        confirm();

        assertEquals("Controller deleted successfully", waitForMessage());
        assertEquals(null, controller());
    }

    @Test
    public void replaceSwapsTheDeviceAfterTheActivationSms() throws Exception {
        openOwnController();
        screen.findViewById(R.id.btn_add_unit_replace).performClick();
        // The first confirmation leads to a plain dialog, so it is found through `ShadowDialog`
        // rather than among the fragments.
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog replace = ShadowDialog.getLatestDialog();
        ((EditText) replace.findViewById(R.id.et_device_id)).setText("VDC0104");
        replace.findViewById(R.id.iv_verify).performClick();
        // The OK button is only enabled after verifying the new device id, so the test waits for
        // that first.
        waitFor(() -> replace.findViewById(R.id.ok).isEnabled());
        replace.findViewById(R.id.ok).performClick();
        confirm();
        // The controller's activation SMS arrives (SmsReceiver writes its code).
        PreferenceConnector.writeString(context, "msgCode", "REG SMSM is Ok");
        // Advancing the clock by two seconds runs the screen's delayed check for the received
        // code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Controller replaced successfully", waitForMessage());
        assertEquals("VDC0104", controller().getString("deviceId"));
    }

    @Test
    public void dndIsSwitchedOnThroughTheServer() throws Exception {
        openOwnController();
        screen.findViewById(R.id.iv_view_controller_edit).performClick();
        screen.findViewById(R.id.toggleonoffBtn).performClick();

        waitFor(() -> "1".equals(controller().optString("dndStatus")));
    }

    @Test
    public void gprsModeIsSentToTheController() throws Exception {
        openOwnController();
        screen.findViewById(R.id.iv_view_controller_edit).performClick();
        screen.findViewById(R.id.togglegprs).performClick();
        // GPRS mode is toggled and then sent, and the backend then records mode "6".
        screen.findViewById(R.id.gprsSend).performClick();

        waitFor(() -> "6".equals(controller().optString("gprsMode")));
    }

    @Test
    public void customerRaisesAServiceRequest() throws Exception {
        openOwnController();
        screen.findViewById(R.id.iv_service_request).performClick();
        confirm();

        assertEquals(screen.getString(R.string.newservice) + " Pump House", waitForMessage());
        // The new request gets id 2 on the backend, with status "1" and the device's QR code.
        JSONObject request = backend.findOne("serviceRequest", "serviceRequestId", "2");
        assertEquals("1", request.getString("serviceStatus"));
        assertEquals("VD1001", request.getString("QRCode"));
    }

    @Test
    public void offlineTheServiceRequestIsStoredForTheSync() throws Exception {
        openOwnController();
        // The screen is reopened offline so that the request takes the local path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openOwnController();
        screen.findViewById(R.id.iv_service_request).performClick();
        confirm();

        assertEquals(screen.getString(R.string.newservice) + " Pump House", waitForMessage());
        assertEquals(null, backend.findOne("serviceRequest", "serviceRequestId", "2"));
        // Offline, the request is not sent to the backend but is kept in the local database with
        // its text.
        assertTrue(DataBaseHelper.getServiceRequest(context, "1").contains("raised a service request for VD1001"));
    }
}
