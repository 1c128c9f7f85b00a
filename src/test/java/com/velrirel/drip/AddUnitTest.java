/*
 * Drives AddUnit against BackendStub, walking the form step by step and waiting after each
 * asynchronous step. The steps are the loaded group and country code, the scanned device ID, the
 * dealer name returned by verification, and finally the SIM number saved to preferences.
 * receiveActivationSms then imitates the controller's reply by writing msgCode and advancing the
 * main looper clock. The tests check the stored controller and the result code, and how the screen
 * refuses a taken name, a missing or unknown ID, and an offline network.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddUnitTest extends BackendTestCase {

    /**
     * Shared between the helpers and the tests; each test or helper assigns it when it builds the
     * activity.
     */
    private AddUnit addUnit;

    /** Opens AddUnit, scans and verifies the device, types name and SIM, submits and lets the controller's SMS arrive. */
    private void addController(String name) {
        submitController(name);
        receiveActivationSms();
    }

    /** Opens AddUnit, scans and verifies the device, types name and SIM and submits. */
    private void submitController(String name) {
        // This number reappears inside the activation code asserted in the first test.
        PreferenceConnector.writeString(context, "mobileNumber", "9876543210");
        addUnit = Robolectric.buildActivity(AddUnit.class).setup().get();
        EditText group = addUnit.findViewById(R.id.et_group);
        EditText countryCode = addUnit.findViewById(R.id.et_country_code);
        // The group and country code load in the background; typing before they arrive would race
        // with them.
        waitFor(() -> group.getText().toString().equals("AGRI FARM") && countryCode.getText().toString().equals("+91"));

        // The value the scan hands back, set before the tap; the next wait confirms it reached the
        // device ID field.
        MaterialBarcodeScanner.cameraRawValue = "VDC0104";
        addUnit.findViewById(R.id.iv_qr_scanner).performClick();
        waitFor(() -> ((EditText) addUnit.findViewById(R.id.et_device_id)).getText().toString().equals("VDC0104"));
        addUnit.findViewById(R.id.iv_verify).performClick();
        TextView dealer = addUnit.findViewById(R.id.et_dealer_name);
        // The dealer name appears only after the backend has verified the device ID.
        waitFor(() -> dealer.getText().toString().equals("Dealer Agro"));

        EditText controllerName = addUnit.findViewById(R.id.et_controller_name);
        // Gives the name field focus, as a user typing into it would.
        shadowOf(addUnit).setCurrentFocus(controllerName);
        controllerName.setText(name);
        ((EditText) addUnit.findViewById(R.id.et_sim_number)).setText("9876500022");
        addUnit.findViewById(R.id.btn_add_unit_submit).performClick();
        // The saved SIM number is the signal that the submission has been handled.
        waitFor(() -> PreferenceConnector.readString(context, "controllerSimNumber", "").equals("9876500022"));
    }

    private void receiveActivationSms() {
        // The controller's activation SMS arrives (SmsReceiver writes its code).
        PreferenceConnector.writeString(context, "msgCode", "REG SMSM is Ok");
        // Advances the looper clock by two seconds, so work posted with a delay of up to that long
        // runs and can see the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void scannedAndVerifiedControllerIsAddedAfterItsActivationSms() throws Exception {
        addController("East Farm");
        waitFor(() -> addUnit.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(addUnit).getResultCode());
        assertTrue(PreferenceConnector.readBoolean(context, "controllerRefresh", false));
        JSONObject added = backend.findOne("controller", "deviceName", "East Farm");
        assertEquals("9876500022", added.getString("simNumber"));
        assertEquals("VDC0104", added.getString("deviceId"));
        assertEquals("1", added.getString("groupId"));
        // The code joins ACTIVATE, the country code "+91", the mobileNumber preference
        // "9876543210", the device ID "VDC0104" and "1234", each followed by a comma.
        assertEquals("ACTIVATE,+91,9876543210,VDC0104,1234,", added.getString("activeCode"));
    }

    @Test
    public void activationSmsWhileOfflineClosesTheWaitAndAsksForTheInternet() {
        submitController("East Farm");
        // The network is cut after submission but before the SMS, so the failure comes at the step
        // the SMS triggers.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        receiveActivationSms();

        assertEquals(addUnit.getString(R.string.networkConnectionError), waitForMessage());
        assertFalse(addUnit.isFinishing());
    }

    @Test
    public void takenControllerNameIsRefused() {
        addController("Pump House");

        // The refusal text places the name between two string resources, so "Pump House" must be a
        // name that is already taken.
        assertEquals(addUnit.getString(R.string.controllername) + "Pump House" + addUnit.getString(R.string.already_existsname),
                waitForMessage());
        assertFalse(addUnit.isFinishing());
    }

    @Test
    public void submitWithoutDeviceIdAsksForIt() {
        addUnit = Robolectric.buildActivity(AddUnit.class).setup().get();
        addUnit.findViewById(R.id.btn_add_unit_submit).performClick();

        assertEquals(addUnit.getString(R.string.create_account_warning_device_id), waitForMessage());
    }

    @Test
    public void unknownDeviceIdIsShown() {
        addUnit = Robolectric.buildActivity(AddUnit.class).setup().get();
        ((EditText) addUnit.findViewById(R.id.et_device_id)).setText("NOPE");
        addUnit.findViewById(R.id.iv_verify).performClick();

        assertEquals("Invalid device ID", waitForMessage());
    }
}
