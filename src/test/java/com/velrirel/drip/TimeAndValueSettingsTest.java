/*
 * Drives the settings fragments that take times and values, opened through open with a stored
 * setting. Each test types into the fields, presses the send control, then checks the toast or
 * message, the SMS text in sentCommands and the sendData JSON stored for the setting. The cases
 * cover zero-padding of numbers, times sent without colons but stored with them, refusal of empty
 * or reversed input, and storing locally for a wifi controller while offline.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.fragment.ViewType14;
import com.velrirel.drip.fragment.ViewType31;
import com.velrirel.drip.fragment.ViewType35;
import com.velrirel.drip.fragment.ViewType36;
import com.velrirel.drip.fragment.ViewType38;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens with times and values: program status, cyclic delay, time window, min/max, restart time. */
public class TimeAndValueSettingsTest extends SettingsTestCase {

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void programStatusAsksTheControllerForTheProgram() throws Exception {
        // programId "1" selects program P1, which the placeholder shows with its name as "(P1)
        // Morning".
        PreferenceConnector.writeString(context, "programId", "1");
        View screen = open(new ViewType14(), setting("150"));
        assertEquals("(P1) Morning", ((TextView) screen.findViewById(R.id.tv_placeholder)).getText().toString());

        screen.findViewById(R.id.btn_view_type14).performClick();
        // The request SMS is PROGSTATUS followed by the program id.
        assertEquals("PROGSTATUS1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        controllerReplies("P1 RUNNING ZONE 2");

        // The controller's reply is stored as receivedData for setting 150 and shown in the
        // message view.
        waitFor(() -> "P1 RUNNING ZONE 2".equals(stored("150").optString("receivedData")));
        assertEquals("P1 RUNNING ZONE 2", ((TextView) screen.findViewById(R.id.tv_messgae)).getText().toString());
    }

    @Test
    public void cyclicDelayKeepsTheNumberSentBeforeTheToggle() throws Exception {
        View screen = open(new ViewType31(), setting("44"));

        // 5 goes out zero-padded to two digits as CYCLICNUM05, and it is sent before the toggle
        // command.
        type(screen, R.id.et_num, "5");
        screen.findViewById(R.id.img_send_numbers).performClick();
        assertEquals("CYCLIC DELAY" + context.getString(R.string.juz_sms_sent), waitForToast());
        screen.findViewById(R.id.tg_toggle_type24).performClick();
        screen.findViewById(R.id.btn_send_type24_1).performClick();

        waitFor(() -> sentCommands().contains("CYCLICON"));
        waitFor(() -> stored("44").optString("sendData").contains("\"toggleStatus\":\"1\""));
        assertTrue(sentCommands().startsWith("CYCLICNUM05\n"));
        // After the toggle is sent, sendData still keeps numberValue 5 as well as toggleStatus 1.
        assertEquals("5", new JSONObject(stored("44").getString("sendData")).getString("numberValue"));
    }

    @Test
    public void anEmptyDelayIsNotSent() {
        View screen = open(new ViewType31(), setting("44"));

        // Sending with the hours empty shows the smsEmpty message.
        screen.findViewById(R.id.img_send_hours).performClick();

        assertEquals(context.getString(R.string.smsEmpty), waitForMessage());
    }

    @Test
    public void aTimeWindowIsSentAsFromAndTo() throws Exception {
        View screen = open(new ViewType35(), setting("137"));

        type(screen, R.id.from_hour_type35, "06");
        type(screen, R.id.from_mins_type35, "30");
        type(screen, R.id.to_hour_type35, "18");
        type(screen, R.id.to_mins_type35, "00");
        screen.findViewById(R.id.send_time_type35).performClick();

        assertEquals("FOGGER TIME" + context.getString(R.string.juz_sms_sent), waitForToast());
        // 06:30 to 18:00 goes out as "FOGTIME,0630,1800," without colons, while sendData keeps
        // "06:30" and "18:00".
        assertTrue(sentCommands().contains("FOGTIME,0630,1800,"));
        JSONObject sendData = new JSONObject(stored("137").getString("sendData"));
        assertEquals("06:30", sendData.getString("From"));
        assertEquals("18:00", sendData.getString("To"));
    }

    @Test
    public void aWindowEndingBeforeItStartsIsRefused() {
        View screen = open(new ViewType35(), setting("137"));

        // From 18 and to 06, with no minutes, is refused with the fromtimeEmpty message, and no
        // SMS is sent.
        type(screen, R.id.from_hour_type35, "18");
        type(screen, R.id.to_hour_type35, "06");
        screen.findViewById(R.id.send_time_type35).performClick();

        assertEquals(context.getString(R.string.fromtimeEmpty), waitForMessage());
        assertEquals("", sentCommands());
    }

    @Test
    public void humidityLimitsAreSentPadded() throws Exception {
        View screen = open(new ViewType36(), setting("134"));

        type(screen, R.id.et_pgm_no, "20");
        type(screen, R.id.et_zone, "85");
        // 20 and 85 are padded to three digits, giving "HUMSET,020,085", and the stored maxValue
        // is "085".
        screen.findViewById(R.id.btn_send_type34).performClick();

        assertEquals("HUMIDITY" + context.getString(R.string.juz_sms_sent), waitForToast());
        assertTrue(sentCommands().contains("HUMSET,020,085"));
        assertEquals("085", new JSONObject(stored("134").getString("sendData")).getString("maxValue"));
    }

    @Test
    public void restartOnAndATimeAreSent() throws Exception {
        View screen = open(new ViewType38(), setting("151"));

        screen.findViewById(R.id.tg_toggle_type24).performClick();
        screen.findViewById(R.id.btn_send_type24_1).performClick();
        assertEquals("FOGGER RESTART" + context.getString(R.string.on_sms_sent), waitForToast());
        type(screen, R.id.et_hh, "07");
        type(screen, R.id.et_mm, "15");
        // 07:15 goes out as "RESTARTTIME,0715,".
        screen.findViewById(R.id.img_send_hours).performClick();

        waitFor(() -> sentCommands().contains("RESTARTTIME,0715,"));
        waitFor(() -> stored("151").optString("sendData").contains("07:15"));
        // The restart time is stored alongside the toggle's status 1, not in place of it.
        assertEquals("1", new JSONObject(stored("151").getString("sendData")).getString("foggerCyclicRestartStatus"));
    }

    @Test
    public void overWifiOfflineTheRestartIsStoredLocallyAndNoDialogStays() throws Exception {
        // With a wifi controller offline, the toggle is still confirmed by toast. The local row
        // holds "RESTARTON is Ok" at index 1 and the pending flag "1" at index 2, and no dialog is
        // left showing.
        useWifiController();
        goOffline();
        View screen = open(new ViewType38(), setting("151"));

        screen.findViewById(R.id.tg_toggle_type24).performClick();
        screen.findViewById(R.id.btn_send_type24_1).performClick();

        assertEquals("FOGGER RESTART ON SMS sent", waitForToast());
        assertEquals("RESTARTON is Ok", localSetting("151")[1]);
        assertEquals("1", localSetting("151")[2]);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }
}
