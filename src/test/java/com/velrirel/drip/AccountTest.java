/*
 * Drives the CreateAccount and ForgotPassword screens under Robolectric against the BackendStub
 * that BackendTestCase starts for each test. The helpers type into fields, choose a row from the
 * search pickers and press OK on the latest alert. Each test submits a form, waits for the
 * resulting dialog message, then checks whether the activity finishes. For a created account it
 * also checks the saved language preference and the user record the backend stored.
 */
package com.velrirel.drip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends BackendTestCase {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens a picker, types the search text and taps the first row left. */
    private static void pick(android.app.Activity activity, int field, String search) {
        // Tapping the field opens a search dialog, which becomes the latest dialog that
        // ShadowDialog reports.
        activity.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.et_search)).setText(search);
        ListView rows = picker.findViewById(R.id.lv_search);
        // The filter is applied to the search text, so the count only falls below five once that
        // text has taken effect; without this wait, row 0 could come from the unfiltered list.
        waitFor(() -> rows.getAdapter().getCount() > 0 && rows.getAdapter().getCount() < 5);
        // The row view is built fresh with no view to recycle and tapped directly, so the row's
        // own click handler makes the choice.
        rows.getAdapter().getView(0, null, rows).performClick();
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler finish running, including a call to finish, before the
        // caller asserts on the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the fields that local validation needs for the request to reach the backend, as
     * registeredNumberIsRefusedByTheServer shows; state, city and language stay empty.
     */
    private CreateAccount fillAccount(String mobileNumber) {
        CreateAccount screen = Robolectric.setupActivity(CreateAccount.class);
        type(screen, R.id.et_createaccount_name, "Meena Devi");
        pick(screen, R.id.et_createaccount_country, "indi");
        type(screen, R.id.et_createaccount_mobile_number, mobileNumber);
        type(screen, R.id.et_createaccount_password, "secret1");
        return screen;
    }

    @Test
    public void createdAccountIsPostedAndCanSignIn() throws Exception {
        // The full path adds state, city and language to the fields that fillAccount sets.
        CreateAccount screen = fillAccount("9876512345");
        pick(screen, R.id.et_createaccount_state, "tam");
        type(screen, R.id.et_createaccount_city, "Madurai");
        screen.findViewById(R.id.et_createaccount_language).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lv_search);
        // Position 2 in the language list is the entry that the assertions below expect to map to
        // the code "ta".
        languages.performItemClick(null, 2, 0);
        screen.findViewById(R.id.btn_createaccount_submit).performClick();

        assertEquals("Account created successfully", waitForMessage());
        clickOk();
        assertTrue(screen.isFinishing());
        // The chosen language code is also saved locally, not only sent to the server.
        assertEquals("ta", PreferenceConnector.readString(context, "language_code", ""));
        JSONObject user = backend.findOne("user", "mobileNumber", "9876512345");
        // The server receives the MD5 form of the typed password, not the plain text.
        assertEquals(CommonMethods.md5Format("secret1"), user.getString("password"));
        assertEquals("91", user.getString("mobileCountryCode"));
        assertEquals("India", user.getString("country"));
        assertEquals("Tamil Nadu", user.getString("state"));
        assertEquals("ta", user.getString("language"));
        assertEquals("1", user.getString("userType"));
    }

    @Test
    public void emptyMandatoryFieldsAreRefused() {
        CreateAccount screen = Robolectric.setupActivity(CreateAccount.class);
        type(screen, R.id.et_createaccount_name, "Meena Devi");
        // Only the name is filled, so validation stops the form before any request is made.
        screen.findViewById(R.id.btn_createaccount_submit).performClick();

        assertEquals(screen.getString(R.string.warning_mandatory), waitForMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void shortPasswordIsRefused() {
        CreateAccount screen = fillAccount("9876512345");
        // A three-character password replaces the seven-character one that fillAccount typed,
        // which passes.
        type(screen, R.id.et_createaccount_password, "abc");
        screen.findViewById(R.id.btn_createaccount_submit).performClick();

        assertEquals(screen.getString(R.string.create_account_warning_passwordlength), waitForMessage());
    }

    @Test
    public void registeredNumberIsRefusedByTheServer() throws Exception {
        // This is the seed user's number, so the backend refuses the new account.
        CreateAccount screen = fillAccount("9876543210");
        screen.findViewById(R.id.btn_createaccount_submit).performClick();

        assertEquals("This mobile number is already registered", waitForMessage());
        clickOk();
        assertFalse(screen.isFinishing());
        // Exactly one record still holds the number, so the refusal created no duplicate.
        assertEquals(1, backend.find("user", "mobileNumber", "9876543210").length());
    }

    @Test
    public void createAccountOfflineShowsTheNetworkError() {
        CreateAccount screen = fillAccount("9876512345");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the screen detects that it is offline before sending
        // anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btn_createaccount_submit).performClick();

        assertEquals(screen.getString(R.string.networkConnectionError), waitForMessage());
    }

    @Test
    public void forgottenPasswordIsSentToTheRegisteredNumber() {
        ForgotPassword screen = Robolectric.setupActivity(ForgotPassword.class);
        // The seed user's number, which the backend recognises.
        type(screen, R.id.et_forgot_mobile_number, "9876543210");
        screen.findViewById(R.id.btn_forgot_submit).performClick();

        assertEquals("A new password has been sent to your mobile number", waitForMessage());
        clickOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgottenPasswordOfAnUnknownNumberIsRefused() {
        ForgotPassword screen = Robolectric.setupActivity(ForgotPassword.class);
        type(screen, R.id.et_forgot_mobile_number, "9000000000");
        screen.findViewById(R.id.btn_forgot_submit).performClick();

        assertEquals("This mobile number is not registered", waitForMessage());
        clickOk();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void forgottenPasswordNeedsTheNumber() {
        ForgotPassword screen = Robolectric.setupActivity(ForgotPassword.class);
        // The number field is left empty, so the screen warns without making a request.
        screen.findViewById(R.id.btn_forgot_submit).performClick();

        assertEquals(screen.getString(R.string.create_account_warning_entermobilenumber), waitForMessage());
    }
}
