/*
 * Tests the Notification activity, which lists a controller's notification codes as check boxes
 * beside a select-all box and subscribes the checked codes. Before each test, preferences choose
 * controller 1 and share user 0, and the screen reads these when it loads its codes. Results are
 * checked in two places: the backend record, and the locally stored JSON, whose checkFlag values
 * storedFlags joins in row order. Online, subscribing changes both; offline, only the stored copy
 * changes.
 */
package com.velrirel.drip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends BackendTestCase {

    /**
     * The same success text is expected for both the online and the offline subscribe.
     */
    private static final String SUBSCRIBED = "You have successfully subscribed Notification";

    /**
     * Runs before each test, so the preferences exist before any activity is built.
     */
    @Before
    public void chooseController() {
        PreferenceConnector.writeString(context, "shareUserId", "0");
        PreferenceConnector.writeString(context, "controllerId", "1");
    }

    private Notification openNotification() {
        return Robolectric.buildActivity(Notification.class).setup().get();
    }

    /**
     * The adapter's row view is the CheckBox itself; building it fresh each time makes its checked
     * state follow the adapter's current data.
     */
    private static CheckBox row(ListView list, int position) {
        return (CheckBox) list.getAdapter().getView(position, null, list);
    }

    /**
     * Joins the checkFlag of every stored entry, so three subscribed codes give "111".
     */
    private static String storedFlags(Context context) throws Exception {
        JSONArray data = new JSONObject(DataBaseHelper.getNotification(context, "1", "1")).getJSONArray("data");
        StringBuilder flags = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            flags.append(data.getJSONObject(i).getString("checkFlag"));
        }
        return flags.toString();
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the OK handler's posted work, such as finishing the
        // activity, run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkedCodesAreSubscribedOnTheServer() throws Exception {
        Notification notification = openNotification();
        ListView list = notification.findViewById(R.id.lv_message);
        waitFor(() -> list.getAdapter() != null);
        CheckBox selectAll = notification.findViewById(R.id.cb_select_all);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("101 Motor off: starter trip (3 phase)", row(list, 2).getText().toString());
        assertFalse(selectAll.isChecked());

        // Checking only the third row also checks select-all, so the first two rows start checked
        // and select-all follows whether every row is checked.
        row(list, 2).performClick();
        assertTrue(selectAll.isChecked());
        notification.findViewById(R.id.btn_subscribe).performClick();

        assertEquals(SUBSCRIBED, waitForMessage());
        clickOk();
        assertTrue(notification.isFinishing());
        // Message 3 is the code just checked; the backend now has flag 1 for it, and all three
        // stored flags are set.
        assertEquals("1", backend.findOne("notification", "msgId", "3").getString("checkFlag"));
        assertEquals("111", storedFlags(context));
    }

    @Test
    public void offlineTheStoredCodesAreShownAndKept() throws Exception {
        Notification online = openNotification();
        waitFor(() -> ((ListView) online.findViewById(R.id.lv_message)).getAdapter() != null);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One online load has already stored the codes, so the second activity finds them offline
        // and its adapter is set without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Notification notification = openNotification();
        ListView list = notification.findViewById(R.id.lv_message);
        assertEquals(3, list.getAdapter().getCount());
        // Select-all checks every row, which the last row confirms.
        notification.findViewById(R.id.cb_select_all).performClick();
        assertTrue(row(list, 2).isChecked());
        notification.findViewById(R.id.btn_subscribe).performClick();

        assertEquals(SUBSCRIBED, waitForMessage());
        assertEquals("111", storedFlags(context));
        // Offline, the backend keeps flag 0 for message 3 while the local copy reads 111, so the
        // change stays local.
        assertEquals("0", backend.findOne("notification", "msgId", "3").getString("checkFlag"));
    }

    @Test
    public void serverRefusalIsShown() {
        // The backend has no settings for controller 9, so its refusal text should be shown.
        PreferenceConnector.writeString(context, "controllerId", "9");
        openNotification();

        assertEquals("No notification settings for this controller", waitForMessage());
    }
}
