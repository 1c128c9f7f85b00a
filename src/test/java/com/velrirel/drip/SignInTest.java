/*
 * Tests sign-in against the test backend. The @Before step clears user_id, starts SignIn and
 * dismisses the dialog it raises about location settings, so each test starts on a bare form.
 * submit fills the number and password and presses login; signIn then returns the message shown,
 * while signInOpensDashboard waits for the started activity instead. The tests check what a
 * successful sign-in stores in preferences and the local database, which inputs are refused and in
 * which order, and the country code chosen from a shadowed geocoder.
 */
package com.velrirel.drip;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends BackendTestCase {

    private SignIn signIn;

    @Before
    public void openSignIn() {
        // An empty user_id makes SignIn show its form rather than treat a user as already signed
        // in.
        PreferenceConnector.writeString(context, "user_id", "");
        signIn = Robolectric.setupActivity(SignIn.class);
        // the test device has no Google Play services: asked for the location settings, they say so
        // in a dialog, which the user closes
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Types the number and password into the form and presses login; the country code field keeps
     * whatever it holds.
     */
    private void submit(String mobile, String password) {
        ((EditText) signIn.findViewById(R.id.et_login_mobile_number)).setText(mobile);
        ((EditText) signIn.findViewById(R.id.et_login_password)).setText(password);
        signIn.findViewById(R.id.btn_login).performClick();
    }

    private String signIn(String mobile, String password) {
        submit(mobile, password);
        return waitForMessage();
    }

    /**
     * Signs in with the backend's valid password "123456" and returns the intent of the first
     * activity started, peeking first so the wait does not consume it.
     */
    private Intent signInOpensDashboard(String mobile) {
        submit(mobile, "123456");
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        return shadowOf(signIn).getNextStartedActivity();
    }

    @Test
    public void signedInCustomerIsStoredAndDashboardOpens() {
        Intent started = signInOpensDashboard("9876543210");

        assertEquals(Dashboard.class.getName(), started.getComponent().getClassName());
        assertEquals("1", PreferenceConnector.readString(context, "user_id", ""));
        // A customer signs in as user 1 with user_type 1; the local record keeps an empty
        // password, one phone number and the user's groups.
        assertEquals(1, PreferenceConnector.readInteger(context, "user_type", 0));
        assertEquals("9876543210", PreferenceConnector.readString(context, "mobileNumber", ""));
        assertEquals("Ravi Kumar", DataBaseHelper.getRegister(context, "1").get("userName"));
        assertEquals("", DataBaseHelper.getRegister(context, "1").get("password"));
        assertEquals(1, DataBaseHelper.getPhoneNumberId(context, "1", "USER_PHONENUMBER").size());
        assertEquals("North Field", DataBaseHelper.getGroupValues(context, "1").get(1).get("groupName"));
    }

    @Test
    public void alternateNumbersAddedElsewhereAreAllStored() throws Exception {
        // One alternate number is already stored locally and another is added to the server's
        // record, and after sign-in both are stored, two entries in total.
        DataBaseHelper.addAlternatePhoneNumber(context, "1", "Ravi Kumar", "9876511111");
        backend.findOne("user", "userId", "1").getJSONArray("altPhoneNum").put(new JSONObject().put("mobileNumber", "9876522222"));

        signInOpensDashboard("9876543210");

        assertEquals(2, DataBaseHelper.getPhoneNumberId(context, "1", "USER_PHONENUMBER").size());
    }

    /** A geocoder that places every location in Sri Lanka. */
    @Implements(Geocoder.class)
    public static class ShadowSriLankaGeocoder {
        /**
         * Ignores the coordinates and returns a single address whose country is Sri Lanka.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("Sri Lanka");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowSriLankaGeocoder.class)
    public void countryIsPreselectedFromTheLocation() {
        // A stored latitude and longitude lead SignIn to look up the country, and with this shadow
        // the code field is filled with "+94".
        PreferenceConnector.writeString(context, "latitude", "6.9");
        PreferenceConnector.writeString(context, "longitude", "79.8");

        SignIn located = Robolectric.setupActivity(SignIn.class);

        assertEquals("+94", ((EditText) located.findViewById(R.id.et_country_code)).getText().toString());
    }

    @Test
    public void emptyFieldsAreRefused() {
        ((EditText) signIn.findViewById(R.id.et_country_code)).setText("");
        assertEquals(signIn.getString(R.string.warning_mandatory), signIn("", ""));

        ((EditText) signIn.findViewById(R.id.et_country_code)).setText("+91");
        assertEquals(signIn.getString(R.string.create_account_warning_enterpassword), signIn("9876543210", ""));
    }

    @Test
    public void invalidNumberIsRefused() {
        // "12345" is too short to be a valid mobile number.
        assertEquals(signIn.getString(R.string.create_account_warning_invalidNumber), signIn("12345", "123456"));
    }

    @Test
    public void shortPasswordIsRefused() {
        assertEquals(signIn.getString(R.string.create_account_warning_passwordlength), signIn("9876543210", "12345"));
    }

    @Test
    public void offlineSignInShowsTheNetworkError() {
        // With no active network, sign-in reports the network error without reaching the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(signIn.getString(R.string.networkConnectionError), signIn("9876543210", "123456"));
    }

    @Test
    public void wrongPasswordIsRefusedByTheServer() {
        // A wrong password gets the server's message, stores no user_id and starts no activity.
        assertEquals("Invalid mobile number or password", signIn("9876543210", "654321"));
        assertEquals("", PreferenceConnector.readString(context, "user_id", ""));
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }
}
