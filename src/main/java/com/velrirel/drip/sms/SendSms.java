/*
 * Sends command text to a controller by SMS and tracks the outcome through two broadcast receivers
 * that the constructor registers on the given Activity. Send and delivery results arrive as
 * SMS_SENT and SMS_DELIVERED broadcasts; each receiver sets the static smsFailed flag and shows a
 * toast on failure. getControllerActivate builds an activation command string for sendSms. stopSms
 * should be called with the same Activity afterwards to unregister both receivers.
 */
package com.velrirel.drip.sms;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.velrirel.drip.webservice.StartApplication;

public class SendSms {
    public static final int SMS_WAIT_TIME = 60;
    /**
     * Static and shared by all instances; each receiver overwrites it, so it holds the last result
     * received, and result codes neither switch handles leave it unchanged.
     */
    public static boolean smsFailed;
    public static final int SMS_DELAY_INTERVAL = 2000;
    private Activity _mActivity;
    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver deliveryBroadcastReceiver;
    private static final String SENT = "SMS_SENT";
    private static final String DELIVERED = "SMS_DELIVERED";

    public SendSms(Activity mActivity) {
        this._mActivity = mActivity;
        sendBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only the result code is read, not intent extras; the four listed errors each set
                // smsFailed and show a toast, and other codes are ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.i(SENT, "SMS sent successfully");
                        smsFailed = false;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.i(SENT, "Generic failure cause");
                        Toast.makeText(_mActivity, "Generic failure cause", Toast.LENGTH_SHORT).show();
                        smsFailed = true;
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Log.i(SENT, "No service");
                        Toast.makeText(_mActivity, "Service is currently unavailable", Toast.LENGTH_SHORT).show();
                        smsFailed = true;
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Log.i(SENT, "Null PDU");
                        Toast.makeText(_mActivity, "No protocol description unit provided", Toast.LENGTH_SHORT).show();
                        smsFailed = true;
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.i(SENT, "Radio off");
                        Toast.makeText(_mActivity, "Radio off", Toast.LENGTH_SHORT).show();
                        smsFailed = true;
                        break;
                }
            }
        };

        deliveryBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // A delivery report overwrites whatever the sent receiver stored, so a sent
                // message later reported RESULT_CANCELED ends with smsFailed true.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.i(SENT, "SMS Delivered");
                        smsFailed = false;
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(SENT, "SMS not delivered");
                        Toast.makeText(_mActivity, "SMS not delivered", Toast.LENGTH_SHORT).show();
                        smsFailed = true;
                        break;
                }
            }
        };
        // Both receivers stay registered on this Activity until stopSms unregisters them from it.
        _mActivity.registerReceiver(deliveryBroadcastReceiver, new IntentFilter(
                DELIVERED));
        _mActivity.registerReceiver(sendBroadcastReceiver, new IntentFilter(
                SENT));
    }

    public static void sendToastSms(Activity _mActivity, String toastText) {
        Toast.makeText(_mActivity, toastText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Joins ACTIVATE, country code, mobile number and controller id with commas and appends
     * ",1234,"; for example "91", "5550100" and "C1" give ACTIVATE + ",91,5550100,C1,1234,".
     */
    public static String getControllerActivate(String controllerId, String countryCode, String mobileNumber)
            throws SecurityException {
        Log.i("countryCode", countryCode);
        String activeCode = new StartApplication().ACTIVATE + "," + countryCode + "," + mobileNumber + "," + controllerId;
        activeCode += ",1234,";
        Log.i("activeCode", activeCode);
        return activeCode;

    }

    /**
     * Sends a command to the controller's SIM; the results come back to the SENT/DELIVERED
     * receivers. Without the SEND_SMS permission the messaging app opens with the command instead.
     */
    public void sendSms(String phoneNumber, String message) {
        if (ContextCompat.checkSelfPermission(_mActivity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is shared, but the two intents have different actions, so they are
            // separate PendingIntents.
            PendingIntent sentIntent = PendingIntent.getBroadcast(_mActivity, 0, new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredIntent = PendingIntent.getBroadcast(_mActivity, 0, new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE);
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentIntent, deliveredIntent);
        } else {
            // Here the user sends the text from the messaging app, so no SENT or DELIVERED
            // broadcast reaches these receivers and smsFailed keeps its previous value.
            _mActivity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber)).putExtra("sms_body", message));
        }
    }

    /**
     * If the Activity is not the one passed to the constructor, or the receivers were already
     * unregistered, IllegalArgumentException is caught and logged; when the first call throws, the
     * second unregister is skipped.
     */
    public void stopSms(Activity mActivity) {
        try {
            mActivity.unregisterReceiver(sendBroadcastReceiver);
            mActivity.unregisterReceiver(deliveryBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(SENT, e.getMessage());
        }
    }
}
