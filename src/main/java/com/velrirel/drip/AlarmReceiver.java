/*
 * Schedules reminder alarms with AlarmManager and, when one fires, posts a notification showing
 * the reminder's title. setAlarm, setRepeatAlarm and cancelAlarm each build a broadcast back to
 * this receiver with the reminder id as the request code, so each reminder has one pending alarm
 * that later calls replace or cancel. onReceive reads the id from the "Reminder_ID" extra, looks
 * up the title in ReminderDatabase and posts a notification that opens EditReminder. Each of the
 * three scheduling methods also enables BootReceiver.
 */
package com.velrirel.drip;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrirel.drip.reminder.ReminderDatabase;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    AlarmManager mAlarmManager;
    PendingIntent mPendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        String reminderIdValue = intent.getStringExtra("Reminder_ID");
        // The id travels as a string extra and is parsed back here; the same int then serves as
        // request code and notification id.
        int mReminderId = Integer.parseInt(reminderIdValue);
        ReminderDatabase reminderHelper = new ReminderDatabase(context);
        String reminderTitle = reminderHelper.getReminder(mReminderId).getTitle();
        Intent notificationIntent = new Intent(context, EditReminder.class);
        notificationIntent.putExtra("Reminder_ID", Integer.toString(mReminderId));
        notificationIntent.putExtra("ReminderFrom", "Notification");
        // Request code mReminderId keeps one tap intent per reminder; FLAG_UPDATE_CURRENT
        // refreshes its extras if one already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(context, mReminderId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reminders")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon_velrirel))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setTicker(reminderTitle)
                .setContentText(reminderTitle)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("reminders", context.getString(R.string.reminder_list_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Using the reminder id as the notification id means a later alarm for the same reminder
        // replaces its notification instead of adding a second one.
        mNotificationManager.notify(mReminderId, builder.build());

    }

    public void setAlarm(Context context, Calendar time, int mIs) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("Reminder_ID", Integer.toString(mIs));
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this id, so scheduling the
        // same reminder again replaces the old alarm.
        mPendingIntent = PendingIntent
                .getBroadcast(context, mIs, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar date = Calendar.getInstance();
        long currentMillis = date.getTimeInMillis();
        long triggerMillis = time.getTimeInMillis();
        // Converts the wall-clock target into a delay: now 10:00 and time 10:30 give 1,800,000 ms.
        // That delay is added to elapsedRealtime, so a later wall-clock change does not move the
        // alarm. A past time gives a negative delay and the alarm fires at once. ELAPSED_REALTIME
        // does not wake a sleeping device.
        long temp = triggerMillis - currentMillis;
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + temp, mPendingIntent);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Enables BootReceiver regardless of its earlier state; DONT_KILL_APP keeps the app
        // process alive through the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void setRepeatAlarm(Context context, Calendar time, int mIs, long mLen) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("Reminder_ID", Integer.toString(mIs));
        mPendingIntent = PendingIntent
                .getBroadcast(context, mIs, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar date = Calendar.getInstance();
        long currentMillis = date.getTimeInMillis();
        long triggerMillis = time.getTimeInMillis();
        long mInit = triggerMillis - currentMillis;
        // The first trigger uses the same delay math as setAlarm; mLen is the repeat interval in
        // milliseconds, for example 86,400,000 for daily.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                mInit + SystemClock.elapsedRealtime(), mLen, mPendingIntent);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context, int mIs) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No extras are needed here: PendingIntent matching ignores extras, so the same component
        // and request code mIs find the alarm set earlier.
        Intent intent = new Intent(context, AlarmReceiver.class);
        mPendingIntent = PendingIntent
                .getBroadcast(context, mIs, intent, PendingIntent.FLAG_IMMUTABLE);
        mAlarmManager.cancel(mPendingIntent);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Keeps BootReceiver enabled on a single cancel, since other reminders may stay scheduled.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
