/*
 * Exercises the dealer's stock screens as user 2. AddUnitDealer verifies a device id against the
 * server and registers it. SellingDevice lists unsold devices by category and sells checked ones
 * to a verified customer. ViewControllerDealer shows one unsold device. Each flow waits for the
 * server reply before the next click, because the screens fill their fields later. Results are
 * read from the message returned by waitForMessage and from the backend's product records. Offline
 * tests open a screen online first so its reply is stored, then cut the network and open it again.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The dealer's stock: register a device, sell devices, view an unsold device. */
public class DealerDevicesTest extends BackendTestCase {

    @Before
    public void signInAsDealer() {
        // Runs before every test so each screen loads dealer 2's stock.
        PreferenceConnector.writeString(context, "user_id", "2");
    }

    private void goOffline() {
        // A null active network makes the app's connection check report no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work, such as finishing with a result, is posted to the main
        // looper and runs only on idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens SellingDevice and the first category ("Drip controllers"); returns its sell form. */
    private View openDripControllers(SellingDevice selling) {
        LinearLayout categories = selling.findViewById(R.id.ll_category);
        // Two categories are expected. The first one's sell form is returned.
        waitFor(() -> categories.getChildCount() == 2);
        View category = categories.getChildAt(0);
        // Clicking the header loads that category's devices. The form appears as its single child
        // once the reply arrives.
        category.findViewById(R.id.rl_category).performClick();
        LinearLayout child = category.findViewById(R.id.ll_child);
        waitFor(() -> child.getChildCount() == 1);
        return child.getChildAt(0);
    }

    private static String rowDevice(View form, int row) {
        // Each row of tlSellingDevice is one unsold device, with its id in tv_unsold; row is the
        // row's index.
        return ((TextView) ((LinearLayout) form.findViewById(R.id.tlSellingDevice)).getChildAt(row)
                .findViewById(R.id.tv_unsold)).getText().toString();
    }

    @Test
    public void verifiedDeviceIsRegisteredToTheDealersStock() throws Exception {
        AddUnitDealer addUnitDealer = Robolectric.buildActivity(AddUnitDealer.class).setup().get();
        ((EditText) addUnitDealer.findViewById(R.id.et_device_id)).setText("VDC0103");
        addUnitDealer.findViewById(R.id.iv_verify).performClick();
        TextView model = addUnitDealer.findViewById(R.id.tv_model_id);
        // Only the model is awaited. The date is read right after, so it comes from the same
        // verification reply.
        waitFor(() -> model.getText().toString().equals("VG-30"));
        assertEquals("2018-04-20", ((TextView) addUnitDealer.findViewById(R.id.tv_date)).getText().toString());

        // Submit shows a message dialog. OK must be clicked before the activity sets RESULT_OK.
        addUnitDealer.findViewById(R.id.btn_add_unit_dealer_submit).performClick();
        assertEquals("Device added to your stock", waitForMessage());
        clickOk();

        assertEquals(Activity.RESULT_OK, shadowOf(addUnitDealer).getResultCode());
        // Product 203 now belongs to dealer 2 with status "unsold".
        JSONObject product = backend.findOne("product", "productId", "203");
        assertEquals("2", product.getString("dealerId"));
        assertEquals("unsold", product.getString("status"));
    }

    @Test
    public void aDeviceIdEditedAfterItsVerificationIsRefused() {
        AddUnitDealer addUnitDealer = Robolectric.buildActivity(AddUnitDealer.class).setup().get();
        EditText deviceId = addUnitDealer.findViewById(R.id.et_device_id);
        deviceId.setText("VDC0103");
        addUnitDealer.findViewById(R.id.iv_verify).performClick();
        waitFor(() -> ((TextView) addUnitDealer.findViewById(R.id.tv_model_id)).length() > 0);
        // The id is changed after verification. Submit must refuse because the verified id no
        // longer matches the field.
        deviceId.setText("VDC0102");
        addUnitDealer.findViewById(R.id.btn_add_unit_dealer_submit).performClick();

        assertEquals(addUnitDealer.getString(R.string.add_unit_page_warning_controller_not_traced), waitForMessage());
    }

    @Test
    public void registeringARegisteredDeviceShowsTheRefusal() {
        AddUnitDealer addUnitDealer = Robolectric.buildActivity(AddUnitDealer.class).setup().get();
        ((EditText) addUnitDealer.findViewById(R.id.et_device_id)).setText("VDC0101");
        addUnitDealer.findViewById(R.id.iv_verify).performClick();
        waitFor(() -> ((TextView) addUnitDealer.findViewById(R.id.tv_model_id)).length() > 0);
        addUnitDealer.findViewById(R.id.btn_add_unit_dealer_submit).performClick();

        assertEquals("This device is already registered", waitForMessage());
        assertFalse(addUnitDealer.isFinishing());
    }

    @Test
    public void checkedDeviceIsSoldToAVerifiedCustomer() throws Exception {
        SellingDevice selling = Robolectric.buildActivity(SellingDevice.class).setup().get();
        View form = openDripControllers(selling);
        // Row 1 is VDC0102. Checking row 0 sells the other device and leaves this one unsold.
        assertEquals("VDC0102", rowDevice(form, 1));

        ((CheckBox) ((LinearLayout) form.findViewById(R.id.tlSellingDevice)).getChildAt(0).findViewById(R.id.cb_unsold))
                .setChecked(true);
        Spinner sellTo = form.findViewById(R.id.sp_sell_to);
        // The spinner listener is called directly with position 2. That choice fills the country
        // code, which is checked next.
        sellTo.getOnItemSelectedListener().onItemSelected(sellTo, null, 2, 2);
        assertEquals("+91", ((EditText) form.findViewById(R.id.et_country_code)).getText().toString());
        ((EditText) form.findViewById(R.id.et_mobile_number)).setText("9876543210");
        // Verifying the mobile number fills the customer's name from the server.
        form.findViewById(R.id.iv_verify).performClick();
        EditText name = form.findViewById(R.id.et_name);
        waitFor(() -> name.getText().toString().equals("Ravi Kumar"));

        form.findViewById(R.id.btn_sell).performClick();
        // Idle runs the sell click's posted work, which shows a confirmation DialogFragment; its
        // positive action is then clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) selling.getSupportFragmentManager().getFragments().get(0)).getDialog()
                .findViewById(Dialog.ACTION_POSITIVE).performClick();

        assertEquals("Devices sold to Ravi Kumar", waitForMessage());
        // Product 201 is now sold to user 1.
        JSONObject product = backend.findOne("product", "productId", "201");
        assertEquals("sold", product.getString("status"));
        assertEquals("1", product.getString("soldTo"));
        // The stored list for this category keeps only VDC0102, the one device not sold.
        JSONArray stored = new JSONObject(DataBaseHelper.getCategorySellingDevices(context, "2", "5", "Drip controllers"))
                .getJSONArray("data");
        assertEquals(1, stored.length());
        assertEquals("VDC0102", stored.getJSONObject(0).getString("deviceId"));
    }

    @Test
    public void sellingWithNoDeviceCheckedAsksForOne() {
        SellingDevice selling = Robolectric.buildActivity(SellingDevice.class).setup().get();
        // The sell button is pressed with no row checked.
        openDripControllers(selling).findViewById(R.id.btn_sell).performClick();

        assertEquals(selling.getString(R.string.home_page_dealer_select_device_id), waitForMessage());
    }

    @Test
    public void offlineTheStockListsWhatWasStoredOnline() {
        // This online open fills the local store that the offline open reads back.
        openDripControllers(Robolectric.buildActivity(SellingDevice.class).setup().get());
        goOffline();

        View form = openDripControllers(Robolectric.buildActivity(SellingDevice.class).setup().get());

        // Both rows, in the same order, come from the stored copy.
        assertEquals("VDC0101", rowDevice(form, 0));
        assertEquals("VDC0102", rowDevice(form, 1));
    }

    @Test
    public void tappedUnsoldDeviceShowsItsDetailsAlsoOffline() {
        SellingDevice selling = Robolectric.buildActivity(SellingDevice.class).setup().get();
        View form = openDripControllers(selling);
        ((LinearLayout) form.findViewById(R.id.tlSellingDevice)).getChildAt(1).findViewById(R.id.tv_unsold).performClick();
        Intent started = shadowOf(selling).getNextStartedActivity();
        // The tapped row's device id travels as the QrCode extra.
        assertEquals("VDC0102", started.getStringExtra("QrCode"));

        ViewControllerDealer online = Robolectric.buildActivity(ViewControllerDealer.class, started).setup().get();
        TextView date = online.findViewById(R.id.tv_date);
        waitFor(() -> date.getText().toString().equals("2018-03-05"));
        assertEquals("VD-20", ((TextView) online.findViewById(R.id.tv_model_id)).getText().toString());

        goOffline();
        // The same intent is reused offline. Values are read with no wait, so they come from what
        // the online open stored.
        ViewControllerDealer offline = Robolectric.buildActivity(ViewControllerDealer.class, started).setup().get();
        assertEquals("2018-03-05", ((TextView) offline.findViewById(R.id.tv_date)).getText().toString());
        assertEquals("VDC0102", ((TextView) offline.findViewById(R.id.tv_device_id)).getText().toString());
    }

    @Test
    public void unknownStockDeviceShowsTheServersMessage() {
        Intent intent = new Intent(context, ViewControllerDealer.class).putExtra("QrCode", "VDC0999");
        ViewControllerDealer view = Robolectric.buildActivity(ViewControllerDealer.class, intent).setup().get();
        TextView empty = view.findViewById(R.id.tv_empty);

        // The backend knows no VDC0999, and its message is shown in tv_empty.
        waitFor(() -> empty.getText().toString().equals("Device not found in your stock"));
    }
}
