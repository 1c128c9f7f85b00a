/*
 * Tests two on/off settings screens opened as fragments through open(): the SMS limit screen for
 * setting 121 and the lights screen for setting 116. Each action is checked in up to three places:
 * the toast or dialog that is shown, the SMS text recorded by sentCommands(), and the setting's
 * stored sendData or receivedData JSON. The last two tests cover the light status query, which
 * texts the controller and then either shows its reply or gives up after a timeout.
 */
package com.velrirel.drip;

import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.fragment.ViewType1;
import com.velrirel.drip.fragment.ViewType4;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The on/off screens: SMS limit (ViewType1, setting 121) and lights (ViewType4, setting 116). */
public class OnOffSettingsTest extends SettingsTestCase {

    @Test
    public void smsLimitOnAndAValueAreSentAndStored() throws Exception {
        View screen = open(new ViewType1(), setting("121"));

        // The toggle turns the limit on and send_type1 sends that state; the number itself is sent
        // separately by img_send_type1.
        screen.findViewById(R.id.img_toggle_type1).performClick();
        screen.findViewById(R.id.btn_send_type1).performClick();
        assertEquals(context.getString(R.string.message_sms_limit_on), waitForToast());
        ((EditText) screen.findViewById(R.id.et_smslimit)).setText("25");
        screen.findViewById(R.id.img_send_type1).performClick();

        assertEquals(context.getString(R.string.message_sms_limit), waitForToast());
        // The value 25 is padded to three digits as SMSLIMIT025, and it follows SMSLIMITON with a
        // newline after each command.
        assertTrue(sentCommands().contains("SMSLIMITON\nSMSLIMIT025\n"));
        // The stored sendData keeps the toggle as "1" and the limit unpadded as "25".
        JSONObject sendData = new JSONObject(stored("121").getString("sendData"));
        assertEquals("1", sendData.getString("toggleStatus"));
        assertEquals("25", sendData.getString("smsLimit"));
    }

    @Test
    public void anEmptySmsLimitIsNotSent() {
        View screen = open(new ViewType1(), setting("121"));

        // Sending with no number shows a dialog and sends no SMS at all, so the command log stays
        // empty.
        screen.findViewById(R.id.img_send_type1).performClick();

        assertEquals(context.getString(R.string.smsEmpty), waitForMessage());
        assertEquals("", sentCommands());
    }

    @Test
    public void lightsOnIsSentWithItsToggle() throws Exception {
        View screen = open(new ViewType4(), setting("116"));

        screen.findViewById(R.id.img_toggle_type4).performClick();
        screen.findViewById(R.id.btn_send_type4).performClick();

        assertEquals("LIGHTS ON SMS sent", waitForToast());
        assertTrue(sentCommands().contains("LIGHTON"));
        assertEquals("1", new JSONObject(stored("116").getString("sendData")).getString("toggleStatus"));
    }

    @Test
    public void viewLightsTextsTheControllerAndShowsItsReply() throws Exception {
        View screen = open(new ViewType4(), setting("116"));

        screen.findViewById(R.id.btn_submit_type4).performClick();
        // The query goes out as LIGHTSTATUS to the SIM number, and controllerReplies then plays
        // the controller's answer.
        assertEquals("LIGHTSTATUS", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(SIM, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        controllerReplies("LIGHTS ARE ON");

        // The reply is stored on the setting row asynchronously, so the test waits for
        // receivedData before reading the message view.
        waitFor(() -> "LIGHTS ARE ON".equals(stored("116").optString("receivedData")));
        assertEquals("LIGHTS ARE ON", ((TextView) screen.findViewById(R.id.tv_messgae)).getText().toString());
    }

    @Test
    public void withoutAReplyTheViewGivesUpAfterTwoMinutes() {
        View screen = open(new ViewType4(), setting("116"));

        screen.findViewById(R.id.btn_submit_type4).performClick();
        // Advancing the main looper 121 seconds passes the 120-second wait with no reply, after
        // which the failure message is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));

        assertEquals(context.getString(R.string.controller_reponse_failed), waitForMessage());
    }
}
