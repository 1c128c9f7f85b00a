/*
 * Delivers SMS_RECEIVED broadcasts with hand-built PDUs to the app's receiver and checks what it
 * stores. storeController first adds controller 1 with SIM "9000000001", so only messages from
 * that number are recognized. receive encodes the message with pdu and idles the main looper so
 * the receiver has run before the assertions. A known number's text lands in preferences and the
 * controller's details, a two-part message is joined before its fault is recorded, and an unknown
 * number changes nothing.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.os.Looper;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A controller's SMS reaching the phone (the SMS_RECEIVED broadcast to the manifest's SmsReceiver). */
public class SmsReceiverTest extends BackendTestCase {

    private void storeController() {
        DataBaseHelper.addController(context, "1", "1", 1, 1, "9000000001", "Pump House", "VD1001", "0", "3", "", "1",
                "0", "0", "", "127.0.0.1", "5000", "127.0.0.1", "5000", "0", 0, "3 PHASE", "1", "Morning", "2",
                "00:30:00", "00:12:00", "0", "0", "");
    }

    private void receive(String from, String body) throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, body)}).putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aKnownControllersSmsIsStoredWithItsFaultAndHandedToTheWaitingScreens() throws Exception {
        storeController();
        receive("+919000000001", "MS003 MOTOR OFF");

        assertEquals("MS003 MOTOR OFF", PreferenceConnector.readString(context, "smsBody", ""));
        assertTrue(PreferenceConnector.readBoolean(context, "smsReceived", false));
        // After the known SMS, isSimAvailable reports "4" for this SIM; for an unknown sender it
        // stays "3".
        assertTrue(DataBaseHelper.getMyControllerDetails(context, "1", "1").contains("MS003 MOTOR OFF"));
        assertEquals("4", DataBaseHelper.isSimAvailable(context, "9000000001"));
    }

    @Test
    public void anSmsInTwoPartsIsJoinedAndItsFaultRecorded() throws Exception {
        storeController();
        // The parts end in "1/2" and "2/2"; the joined body drops those markers.
        receive("+919000000001", "MS101 STARTER 1/2");
        receive("+919000000001", "TRIP NOW 2/2");

        assertEquals("MS101 STARTER TRIP NOW", PreferenceConnector.readString(context, "smsBody", ""));
        assertEquals("MOTOR OF BECAUSE OF STARTER TRIP MOTOR STARTED WITH 3 PHASE",
                DataBaseHelper.getFaultSMS(context, "1").get(0).get("faultText"));
    }

    @Test
    public void anSmsFromAnUnknownNumberIsIgnored() throws Exception {
        storeController();
        receive("+919111111111", "MS003 MOTOR OFF");

        assertFalse(PreferenceConnector.readBoolean(context, "smsReceived", false));
        assertEquals("3", DataBaseHelper.isSimAvailable(context, "9000000001"));
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet (letters, digits and spaces map as in ASCII). */
    private static byte[] pdu(String from, String body) {
        // Builds a deliver PDU: an empty service-centre length, the first octet, the sender
        // address, protocol and coding octets, a seven-octet timestamp, the length in characters
        // and the packed text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00);
        out.write(0x04);
        out.write(digits.length());
        // 0x91 marks an international number, used when the sender starts with "+", otherwise
        // 0x81.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go two per octet with the nibbles swapped, an odd count padded with F;
        // "919000000001" starts 0x19, 0x09 and ends 0x10.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        out.write(0x00);
        // Protocol identifier 0 and data coding 0, the default 7-bit alphabet.
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        // For 7-bit text the length counts characters, not octets.
        out.write(body.length());
        int bits = 0;
        int buffer = 0;
        for (char c : body.toCharArray()) {
            // Each character adds 7 bits above those pending, and every full octet is written low
            // byte first. For "MS", 'M' (0x4D) leaves 7 bits; 'S' (0x53) shifted by 7 gives
            // 0x29CD, so 0xCD is written and 0x29 stays for the final partial octet.
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(buffer & 0xFF);
        }
        return out.toByteArray();
    }
}
