/*
 * Opens the SMS notification screen for one controller, passing userDeviceId, userId and subUserId
 * as extras. For controller "1" the backend has two messages for today, shown with their text and
 * description. For "99" the reply carries another code, so the screen shows a connection toast and
 * never sets an adapter on its list.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class SmsNotifyTest extends BackendTestCase {

    private SmsNotify open(String userDeviceId) {
        Intent intent = new Intent(context, SmsNotify.class).putExtra("userDeviceId", userDeviceId)
                .putExtra("userId", "1").putExtra("subUserId", "0");
        return Robolectric.buildActivity(SmsNotify.class, intent).setup().get();
    }

    @Test
    public void todaysMessagesOfTheControllerAreListed() {
        SmsNotify smsNotify = open("1");
        ListView list = smsNotify.findViewById(R.id.lv_sms);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        // Each row shows the message in tv_message and its description in tv_msgdesc.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("MOTOR OFF", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("Motor switched off", ((TextView) row.findViewById(R.id.tv_msgdesc)).getText().toString());
    }

    @Test
    public void anotherReplyCodeIsToldAndNothingListed() {
        SmsNotify smsNotify = open("99");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Please Check your internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ListView) smsNotify.findViewById(R.id.lv_sms)).getAdapter());
    }
}
