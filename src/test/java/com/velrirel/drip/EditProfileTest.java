/*
 * Tests the EditProfile fragment using the registration row for user 1, which storeRegistration
 * writes before each test. showProfile hosts the fragment in a bare FragmentActivity; the first
 * test instead reaches it through the dashboard drawer. A save must update both the backend user
 * record and the local registration while keeping the stored password. An empty name, a server
 * refusal and a missing network each produce a message, and the last two leave the local row
 * unchanged.
 */
package com.velrirel.drip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.EditProfile;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces the GIF helper with ShadowGifViewUtils and instruments the pl.droidsonroids.gif package
 * so the shadow can apply to its classes.
 */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class EditProfileTest extends BackendTestCase {

    /**
     * showProfile sets these two fields, and the first test sets profile directly; field and the
     * assertions read them afterwards.
     */
    private FragmentActivity host;
    private View profile;

    @Before
    public void storeRegistration() {
        // What SignIn stores from the sign-in reply.
        DataBaseHelper.addRegister(context, "1", "Ravi Kumar", "91", "9876543210", "en", "123456", "1", "12 Main Street", "",
                "Palur", "Palur", "Chennai", "Tamil Nadu", "India", "600001", "ravi@example.com", "android-id", "");
    }

    /**
     * commitNow adds the fragment synchronously, so getView returns its view as soon as the
     * transaction completes.
     */
    private void showProfile() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        EditProfile editProfile = new EditProfile();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editProfile).commitNow();
        profile = editProfile.getView();
    }

    private EditText field(int id) {
        return profile.findViewById(id);
    }

    @Test
    public void profileShowsTheStoredRegistrationAndSavesChanges() throws Exception {
        profile = openFromDrawer(openDashboard(1).get(), R.id.nav_edit_profile).getView();
        // Country code "91" and the mobile number are shown joined as "+91 9876543210".
        assertEquals("+91 9876543210", ((TextView) profile.findViewById(R.id.tv_profile_mobile_number)).getText().toString());
        assertEquals("Chennai", field(R.id.et_profile_city).getText().toString());

        field(R.id.et_profile_city).setText("Madurai");
        profile.findViewById(R.id.btn_profile_save).performClick();

        assertEquals("Profile updated successfully", waitForMessage());
        assertEquals("Madurai", backend.findOne("user", "userId", "1").getString("city"));
        assertEquals("Madurai", DataBaseHelper.getRegister(context, "1").get("city"));
        // The password "123456" from the registration row must survive the profile update.
        assertEquals("123456", DataBaseHelper.getRegister(context, "1").get("password"));
    }

    @Test
    public void emptyNameIsRefused() {
        showProfile();
        field(R.id.et_profile_name).setText("");
        profile.findViewById(R.id.btn_profile_save).performClick();

        assertEquals(host.getString(R.string.profile_name_empty), waitForMessage());
    }

    @Test
    public void serverRefusalIsShownAndNothingIsStored() {
        // With user_id switched to 99 and a matching local row, the save goes out for a user the
        // backend refuses, and the local city "Salem" must stay as it was.
        PreferenceConnector.writeString(context, "user_id", "99");
        DataBaseHelper.addRegister(context, "99", "Gone User", "91", "9000000000", "en", "123456", "1", "", "",
                "", "", "Salem", "", "India", "", "", "", "");
        showProfile();
        field(R.id.et_profile_city).setText("Madurai");
        profile.findViewById(R.id.btn_profile_save).performClick();

        assertEquals("User not found", waitForMessage());
        assertEquals("Salem", DataBaseHelper.getRegister(context, "99").get("city"));
    }

    @Test
    public void profileOfflineShowsTheNetworkError() {
        // Clearing the active network info makes the device look offline. The stored city still
        // shows, but saving reports networkConnectionError and "Chennai" stays stored.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        showProfile();
        assertEquals("Chennai", field(R.id.et_profile_city).getText().toString());
        field(R.id.et_profile_city).setText("Madurai");
        profile.findViewById(R.id.btn_profile_save).performClick();

        assertEquals(host.getString(R.string.networkConnectionError), waitForMessage());
        assertEquals("Chennai", DataBaseHelper.getRegister(context, "1").get("city"));
    }
}
