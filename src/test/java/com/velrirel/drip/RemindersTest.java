/*
 * Tests the reminder feature from end to end. Covered are adding a reminder from the dashboard's
 * list through EditReminder's date, time and repeat pickers, the order of the list, refusing an
 * empty title, deleting a reminder along with its alarm, the notification AlarmReceiver posts, and
 * BootReceiver setting alarms again. Most tests seed rows straight into ReminderDatabase with
 * store. Alarms are read through ShadowAlarmManager, so a test can check the database and the
 * scheduled alarms together.
 */
package com.velrirel.drip;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.fragment.ReminderList;
import com.velrirel.drip.reminder.Reminder;
import com.velrirel.drip.reminder.ReminderDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers ShadowGifViewUtils and has Robolectric instrument classes of pl.droidsonroids.gif, so
 * shadows can apply to that package.
 */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class RemindersTest extends BackendTestCase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private ReminderDatabase database() {
        // A new helper is made on each call, so every call reads the rows stored at that moment.
        return new ReminderDatabase(context);
    }

    private Reminder store(String title, String date, String time, int repeatType) {
        // The id starts at 0. setID then stores the id that addReminder returns, so later lookups
        // and Reminder_ID extras use the stored row's id.
        Reminder reminder = new Reminder(0, title, date, time, repeatType);
        reminder.setID(database().addReminder(reminder));
        return reminder;
    }

    private static String row(ListView list, int position) {
        // A fresh row view is made by the adapter and its title text read; the position must be
        // below the adapter's count.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_reminder_title)).getText().toString();
    }

    /**
     * Same as the clickOk of ProgramsTestCase; this class extends BackendTestCase directly, so it
     * keeps its own copy.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditReminder editReminder(int id) {
        // The id travels as a string extra; setup takes the activity through create, start and
        // resume, so the form is already filled from that reminder.
        Intent intent = new Intent(context, EditReminder.class).putExtra("Reminder_ID", Integer.toString(id));
        return Robolectric.buildActivity(EditReminder.class, intent).setup().get();
    }

    @Test
    public void addedReminderIsStoredAlarmedAndListed() {
        ActivityController<Dashboard> controller = openDashboard(1);
        Dashboard host = controller.get();
        ReminderList reminderList = (ReminderList) openFromDrawer(host, R.id.nav_reminder);
        reminderList.getView().findViewById(R.id.iv_add_reminder).performClick();
        // Robolectric records started activities without launching them, so the test builds
        // EditReminder itself from the recorded intent.
        Intent started = shadowOf(host).getNextStartedActivity();

        EditReminder screen = Robolectric.buildActivity(EditReminder.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.et_reminder_title)).setText("Open the north valve");
        screen.findViewById(R.id.tv_reminder_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 0 is January, and the saved date below reads 15/01/2030.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tv_reminder_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView repeatTypes = screen.findViewById(R.id.rv_repeat_type);
        // Picking adapter position 1 saves repeat type 1, and the assertions below show that it
        // schedules an alarm repeating every INTERVAL_DAY.
        repeatTypes.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.findViewById(R.id.btn_reminder_save).performClick();

        assertEquals(screen.getString(R.string.reminder_saved), waitForMessage());
        clickOk();
        assertTrue(screen.isFinishing());
        // The database was empty before this test, so the only reminder is at index 0.
        Reminder saved = database().getAllReminders().get(0);
        assertEquals("15/01/2030 06:30", saved.getDate() + " " + saved.getTime());
        assertEquals(1, saved.getRepeatType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        // Saving a reminder must also enable BootReceiver, which is how alarms get set again after
        // a restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));

        // Pausing and resuming the dashboard makes ReminderList reload, so the new reminder is
        // listed.
        controller.pause().resume();
        ListView list = reminderList.getView().findViewById(R.id.lv_reminder);
        assertEquals("Open the north valve", row(list, 0));
    }

    @Test
    public void remindersAreListedInTheOrderTheyAreDue() {
        // Rows are stored out of due order. The expected list is First (20/01/2029), Second
        // (05/03/2030 07:00), Third (05/03/2030 18:15), so rows with the same date are ordered by
        // time.
        store("Second", "05/03/2030", "07:00", 0);
        store("First", "20/01/2029", "08:00", 0);
        store("Third", "05/03/2030", "18:15", 2);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ReminderList reminderList = new ReminderList();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reminderList).commitNow();
        ListView list = reminderList.getView().findViewById(R.id.lv_reminder);

        assertEquals("First", row(list, 0));
        assertEquals("Second", row(list, 1));
        assertEquals("Third", row(list, 2));
    }

    @Test
    public void emptyTitleIsRefused() {
        EditReminder screen = Robolectric.setupActivity(EditReminder.class);
        // Saving with no title typed must show the empty-title message and store nothing.
        screen.findViewById(R.id.btn_reminder_save).performClick();

        assertEquals(screen.getString(R.string.reminder_title_empty), waitForMessage());
        assertTrue(database().getAllReminders().isEmpty());
    }

    @Test
    public void editedReminderIsDeletedWithItsAlarm() {
        Reminder reminder = store("Fertilise", "01/06/2030", "09:00", 0);
        // Setting the alarm first gives the delete an alarm to cancel, and the empty scheduled
        // list at the end proves it was cancelled.
        reminder.setAlarm(context);
        EditReminder screen = editReminder(reminder.getID());
        assertEquals("Fertilise", ((EditText) screen.findViewById(R.id.et_reminder_title)).getText().toString());

        screen.findViewById(R.id.btn_reminder_delete).performClick();
        // Idling lets the confirmation dialog fragment attach before it is taken as the first
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirmation = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        confirmation.getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();

        assertTrue(screen.isFinishing());
        assertNull(database().getReminder(reminder.getID()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsANotificationThatOpensTheReminder() {
        Reminder reminder = store("Check the filter", "01/06/2030", "09:00", 0);
        // The receiver is called directly with a Reminder_ID extra. The notification is then
        // looked up by that same id, so the receiver must post it under the reminder's id.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class)
                .putExtra("Reminder_ID", Integer.toString(reminder.getID())));

        org.robolectric.shadows.ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(reminder.getID());
        // The notification must use a registered channel; the first channel's id is compared.
        assertEquals(notification.getChannelId(), notifications.getNotificationChannels().get(0).getId());
        assertEquals("Check the filter", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow returns the intent saved in the PendingIntent. Tapping the notification must
        // open EditReminder with ReminderFrom set to "Notification", and that intent must load the
        // reminder's title.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EditReminder.class.getName(), opened.getComponent().getClassName());
        assertEquals("Notification", opened.getStringExtra("ReminderFrom"));
        EditReminder screen = Robolectric.buildActivity(EditReminder.class, opened).setup().get();
        assertEquals("Check the filter", ((EditText) screen.findViewById(R.id.et_reminder_title)).getText().toString());
    }

    @Test
    public void bootSetsTheAlarmsAgainExceptForPastOnes() {
        store("Future", "01/06/2030", "09:00", 0);
        store("Past", "01/06/2020", "09:00", 0);
        // Three reminders go in: a one-off in the future, a one-off in the past, and a daily one
        // starting in the past.
        store("Daily", "01/06/2020", "09:00", 1);

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Only the past one-off is skipped, giving 2 alarms. Their intervals differ because one is
        // one-off and one is daily.
        assertEquals(2, scheduled.size());
        assertFalse(scheduled.get(0).interval == scheduled.get(1).interval);
    }
}
