/*
 * Opens FinalScreen with a setting's JSON in the "data" extra, then checks the heading and which
 * fragment lands in R.id.fl_settings. finalScreen can add program extras and stores the activity
 * in host. setting(id) supplies the JSON for a menu setting ID, and stored(id) reads back what was
 * saved for it. The CCTV cases send an app ID from the configuration fragment and inspect the
 * saved sendData.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.fragment.CCTVConfiguration;
import com.velrirel.drip.fragment.ViewControllerDetails;
import com.velrirel.drip.fragment.ViewType4;
import com.velrirel.drip.fragment.ZoneSetListNew;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FinalScreen: the heading and the one screen chosen by the setting's template. Out of the build
 * (pom testExcludes) until FinalScreen joins it: CCTVConfiguration needs ViewControllerDetails.
 */
public class FinalScreenTest extends SettingsTestCase {

    /**
     * A null proId leaves out both program extras. Otherwise pro_name is built as, for example,
     * "(P1) Morning" for proId "1".
     */
    private FinalScreen finalScreen(String data, String proId) {
        Intent intent = new Intent(context, FinalScreen.class).putExtra("data", data).putExtra("menuName", "Settings");
        if (proId != null) {
            intent.putExtra("pro_id", proId).putExtra("pro_name", "(P" + proId + ") Morning");
        }
        FinalScreen screen = Robolectric.buildActivity(FinalScreen.class, intent).setup().get();
        host = screen;
        return screen;
    }

    private static Fragment shown(FinalScreen screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fl_settings);
    }

    @Test
    public void aSettingOpensTheScreenOfItsTemplateUnderItsName() {
        FinalScreen screen = finalScreen(setting("116"), null);

        assertEquals("LIGHTS", ((TextView) screen.findViewById(R.id.tv_heading)).getText().toString());
        assertTrue(shown(screen) instanceof ViewType4);
    }

    @Test
    public void aProgramsModeIsHeadedByItsProgram() throws Exception {
        // With program "1" and menuItem "Timer Mode", the heading reads "P1 - TIMER MODE": the
        // program prefix, a dash, then the item in upper case.
        FinalScreen screen = finalScreen(new JSONObject(setting("154")).put("menuItem", "Timer Mode").toString(), "1");

        assertEquals("P1 - TIMER MODE", ((TextView) screen.findViewById(R.id.tv_heading)).getText().toString());
    }

    @Test
    public void zoneSetsOpenWithoutAProgram() throws Exception {
        // The zone-set case passes the settingMenu record for ID 61 unchanged and adds no program
        // extras.
        FinalScreen screen = finalScreen(backend.findOne("settingMenu", "menuSettingId", "61").toString(), null);

        assertTrue(shown(screen) instanceof ZoneSetListNew);
    }

    @Test
    public void theStandaloneSettingOpensTheStandaloneScreen() throws Exception {
        FinalScreen screen = finalScreen(backend.findOne("programSetting", "menuSettingId", "59").toString(), null);

        // Setting 59 starts Standalone and finishes FinalScreen.
        assertEquals(Standalone.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCctvAppIdIsSavedOnTheServer() throws Exception {
        FinalScreen screen = finalScreen(setting("330"), null);
        assertTrue(shown(screen) instanceof CCTVConfiguration);

        // Clicks the type-7 toggle before typing the app ID and sending. The saved sendData JSON
        // must then carry the ID as mobCctv, and ViewControllerDetails.cctvStatusFlag must be 1.
        screen.findViewById(R.id.img_toggle_type7).performClick();
        ((EditText) screen.findViewById(R.id.et_url)).setText("com.example.cctv");
        screen.findViewById(R.id.btn_send).performClick();

        assertEquals("Controller Configuration updated Successfully ", waitForToast());
        assertEquals("com.example.cctv", new JSONObject(stored("330").getString("sendData")).getString("mobCctv"));
        assertEquals(1, ViewControllerDetails.cctvStatusFlag);
    }

    @Test
    public void anEmptyCctvAppIdIsNotSent() {
        FinalScreen screen = finalScreen(setting("330"), null);

        // Sending with the URL field untouched shows a toast and leaves sendData empty for setting
        // 330.
        screen.findViewById(R.id.btn_send).performClick();

        assertEquals("Please enter CCTV Playstore Id", waitForToast());
        assertEquals("", stored("330").optString("sendData"));
    }
}
