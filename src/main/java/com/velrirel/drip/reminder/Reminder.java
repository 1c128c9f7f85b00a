package com.velrirel.drip.reminder;

import android.app.AlarmManager;
import android.content.Context;

import com.velrirel.drip.AlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A reminder: its title, the date ("dd/MM/yyyy") and time ("HH:mm") it is due, and its repeat
 * type (0 once, 1 every day, 2 every week).
 */
public class Reminder {

    public static final String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm";

    private int mId;
    private String mTitle;
    private String mDate;
    private String mTime;
    private int mRepeatType;

    public Reminder(int id, String title, String date, String time, int repeatType) {
        this.mId = id;
        this.mTitle = title;
        this.mDate = date;
        this.mTime = time;
        this.mRepeatType = repeatType;
    }

    public int getID() {
        return mId;
    }

    public void setID(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }

    public int getRepeatType() {
        return mRepeatType;
    }

    /** When the reminder is due. */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(mDate + " " + mTime));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        return calendar;
    }

    /** The repeat interval in milliseconds, 0 for a reminder that does not repeat. */
    public long getRepeatInterval() {
        switch (mRepeatType) {
            case 1:
                return AlarmManager.INTERVAL_DAY;
            case 2:
                return 7 * AlarmManager.INTERVAL_DAY;
            default:
                return 0;
        }
    }

    /** Sets the reminder's alarm, repeating or not. */
    public void setAlarm(Context context) {
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        if (getRepeatInterval() == 0) {
            alarmReceiver.setAlarm(context, getCalendar(), mId);
        } else {
            alarmReceiver.setRepeatAlarm(context, getCalendar(), mId, getRepeatInterval());
        }
    }
}
