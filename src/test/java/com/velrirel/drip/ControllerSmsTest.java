/*
 * Checks how controller fault SMS are stored and shown. Messages are written straight into the
 * local database, then FaultMessages is opened for one controller, and its list, its empty-state
 * view and the jump to SmsView are inspected. Rows are stored before the activity is built,
 * because the assertions follow setup() directly with no waiting.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.sms.FaultSms;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ControllerSmsTest extends BackendTestCase {

    /** Stores an SMS of a controller the way SmsReceiver does. */
    private void receive(String controllerId, String code, String body) {
        // The message text is FaultSms.smsMessage(code), so assertions can rebuild it with the
        // same call. The time comes from the code's third character: "101" gives 10:01:00 and
        // "003" gives 10:03:00.
        DataBaseHelper.addFaultSMS(context, controllerId, "1", code, FaultSms.smsMessage(code), "1", 1,
                "17/12/26", "10:0" + code.charAt(2) + ":00", body);
    }

    private FaultMessages openFaults(String controllerId) {
        Intent intent = new Intent(context, FaultMessages.class)
                .putExtra("userDeviceId", controllerId).putExtra("userId", "OWN").putExtra("subUserId", "0");
        // setup() runs the activity through create, start and resume, so its list is already
        // filled when this returns.
        return Robolectric.buildActivity(FaultMessages.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void faultMessagesListTheControllersFaultsNewestFirst() {
        // Controller 1 gets two faults and controller 2 one. Code 101 is stored last but carries
        // the earlier time, 10:01 against 10:03.
        receive("1", "003", "SM003 MOTOR OFF");
        receive("2", "024", "SM024 MOTOR OFF");
        receive("1", "101", "SM101 STARTER TRIP");

        FaultMessages faults = openFaults("1");
        ListView list = faults.findViewById(R.id.lv_fault);

        // Only controller 1's two rows appear, so the list is limited to the userDeviceId extra.
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 holds code 101 even though its 10:01:00 is earlier than 003's 10:03:00.
        // "Newest" therefore means stored last, not latest time.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(FaultSms.smsMessage("101"), text(newest, R.id.tv_fault_msg));
        assertEquals("10:01:00", text(newest, R.id.tv_fault_time));
        assertEquals(View.GONE, faults.findViewById(R.id.no_fault_msg).getVisibility());
    }

    @Test
    public void noFaultsSaysSo() {
        FaultMessages faults = openFaults("1");

        assertEquals(View.VISIBLE, faults.findViewById(R.id.no_fault_msg).getVisibility());
    }

    @Test
    public void smsViewGroupsEveryStoredMessageByController() {
        receive("1", "003", "SM003 MOTOR OFF");
        receive("2", "024", "SM024 MOTOR OFF");
        receive("1", "101", "SM101 STARTER TRIP");
        FaultMessages faults = openFaults("1");
        // Robolectric records the started intent instead of opening the screen, so the intent is
        // read from the shadow and SmsView is built by hand.
        faults.findViewById(R.id.iv_all_sms).performClick();
        Intent started = shadowOf(faults).getNextStartedActivity();
        assertEquals(SmsView.class.getName(), started.getComponent().getClassName());

        SmsView smsView = Robolectric.buildActivity(SmsView.class, started).setup().get();
        ExpandableListView list = smsView.findViewById(R.id.exp_listview);
        // There is one group per sending controller, two here, even though FaultMessages was
        // opened for controller 1 only.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // The group title carries the controller id and its message count: controller 1 has two
        // rows.
        assertEquals("Controller 1 (2)", ((TextView) group).getText().toString());

        // A click at flat position 0 expands group 0. Its first child is then the body stored last
        // for controller 1.
        list.performItemClick(null, 0, 0);
        assertEquals(true, list.isGroupExpanded(0));
        View newest = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // The child shows the raw SMS body, not the smsMessage text.
        assertEquals("SM101 STARTER TRIP", text(newest, R.id.tv_fault_msg));
    }
}
