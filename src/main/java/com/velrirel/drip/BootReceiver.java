package com.velrirel.drip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrirel.drip.reminder.Reminder;
import com.velrirel.drip.reminder.ReminderDatabase;

import java.util.Calendar;

/**
 * Sets the reminders' alarms again after the phone restarts (alarms do not survive a restart).
 * AlarmReceiver enables it when it sets an alarm.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Calendar now = Calendar.getInstance();
            ReminderDatabase database = new ReminderDatabase(context);
            for (Reminder reminder : database.getAllReminders()) {
                // A reminder that does not repeat and is already past has rung.
                if (reminder.getRepeatInterval() > 0 || reminder.getCalendar().after(now)) {
                    reminder.setAlarm(context);
                }
            }
            database.close();
        }
    }
}
