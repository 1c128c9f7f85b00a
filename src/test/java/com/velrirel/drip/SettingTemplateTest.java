/*
 * Tests the plain template screen through ViewTypeFetilizerScan, opened on setting 154. Pressing a
 * command button goes a different way in each operation mode: in SMS mode through the server, in
 * WAP mode to the Wi-Fi controller (whose reply is stored and shown), in voice-call mode by
 * dialling the controller's SIM, and offline into the local database. Other tests cover a setting
 * the server does not know, and ZoneSetListNew opened from a settings menu with no program.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.fragment.ViewTypeFetilizerScan;
import com.velrirel.drip.fragment.ZoneSetListNew;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plain template screen behind the templates without their own screen (here the fertilizer scan, 26). */
public class SettingTemplateTest extends SettingsTestCase {

    /**
     * Root view of the fragment each test opened; press searches its command buttons.
     */
    private View screen;

    /**
     * Clicks the first child of ll_commands whose text equals the command, so each child must be a
     * TextView.
     */
    private void press(String command) {
        LinearLayout commands = screen.findViewById(R.id.ll_commands);
        for (int i = 0; i < commands.getChildCount(); i++) {
            TextView button = (TextView) commands.getChildAt(i);
            if (button.getText().toString().equals(command)) {
                button.performClick();
                return;
            }
        }
        // No button with that text fails the test here, not with a later wrong assertion.
        throw new AssertionError("no command " + command);
    }

    @Test
    public void aCommandOfTheSettingGoesToTheServerAndSendDataStaysAsItWas() throws Exception {
        screen = open(new ViewTypeFetilizerScan(), setting("154"));

        press("FS001");

        // The toast is the setting's name followed by the sent suffix.
        assertEquals("FERTILIZER SCAN" + context.getString(R.string.juz_sms_sent), waitForToast());
        // Pressing FS001 must record FERTSCANON at the backend, while sendData of setting 154
        // stays "".
        assertTrue(sentCommands().contains("FERTSCANON"));
        assertEquals("", stored("154").getString("sendData"));
    }

    @Test
    public void overWifiTheControllersReplyIsShownAndStored() throws Exception {
        useWifiController();
        screen = open(new ViewTypeFetilizerScan(), setting("154"));

        press("FS002");

        // The controller's reply is written to the server row as receivedData; the test waits for
        // it, then checks it is shown too.
        waitFor(() -> "FERTSCANOFF is Ok".equals(stored("154").optString("receivedData")));
        assertEquals("FERTSCANOFF is Ok", ((TextView) screen.findViewById(R.id.tv_received_data)).getText().toString());
    }

    @Test
    public void inVoiceCallModeTheControllerIsCalled() {
        // The mode is written before the screen opens, so the screen starts in voice-call mode.
        PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.voicecall));
        screen = open(new ViewTypeFetilizerScan(), setting("154"));

        press("FS001");

        Intent call = shadowOf(host).getNextStartedActivity();
        // The SIM is dialled through a tel: URI, and sentCommands() is "", so nothing went to the
        // server.
        assertEquals("tel:" + SIM, call.getDataString());
        assertEquals("", sentCommands());
    }

    @Test
    public void offlineTheLocalDatabaseKeepsTheSettingUnsynced() {
        goOffline();
        screen = open(new ViewTypeFetilizerScan(), setting("154"));

        press("FS001");

        assertEquals("FERTILIZER SCAN" + context.getString(R.string.juz_sms_sent), waitForToast());
        // Offline the toast still shows; column 2 of local row 154 reads "1".
        assertEquals("1", localSetting("154")[2]);
    }

    @Test
    public void aSettingTheServerDoesNotKnowShowsItsMessage() {
        // Rewriting referenceId from "6" to "99" in the JSON text gives a setting the backend
        // rejects with "Setting not found".
        screen = open(new ViewTypeFetilizerScan(), setting("154").replace("\"referenceId\":\"6\"", "\"referenceId\":\"99\""));

        press("FS001");

        assertEquals("Setting not found", waitForMessage());
    }

    @Test
    public void theZoneSetScreenOpensFromTheSettingsMenusWithoutAProgram() throws Exception {
        JSONObject timeBased = backend.findOne("settingMenu", "menuSettingId", "61");

        // No program is passed, so the subheading stays empty.
        screen = open(new ZoneSetListNew(), timeBased.toString(), null, null);

        assertEquals("", ((TextView) screen.findViewById(R.id.tv_subheading_txt)).getText().toString());
    }
}
