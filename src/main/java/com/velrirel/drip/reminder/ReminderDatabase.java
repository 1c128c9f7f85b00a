/*
 * Stores reminders in a single SQLite table and rebuilds Reminder objects from its rows. Writes go
 * through values(), which leaves the id out, so the database assigns each id on insert; update and
 * delete then find the row by the id the Reminder carries. Reads share query(), which returns rows
 * in id order.
 */
package com.velrirel.drip.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminders, kept in their own database on the phone.
 */
public class ReminderDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "velrirel_reminders.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "REMINDERS";
    /**
     * The cursor in query() reads columns by position, so this order must match the argument order
     * of the Reminder constructor.
     */
    private static final String[] COLUMNS = {"id", "title", "date", "time", "repeat_type"};

    public ReminderDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, date TEXT, time TEXT, repeat_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a new reminder and returns its id. */
    public int addReminder(Reminder reminder) {
        // insert returns the new row id as a long, or -1 if the insert fails, and that value is
        // cast to int here.
        return (int) getWritableDatabase().insert(TABLE, null, values(reminder));
    }

    public void updateReminder(Reminder reminder) {
        // Because values() omits id, an update never changes the key; if no row has this id,
        // nothing is changed.
        getWritableDatabase().update(TABLE, values(reminder), "id = ?", new String[]{String.valueOf(reminder.getID())});
    }

    public void deleteReminder(Reminder reminder) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(reminder.getID())});
    }

    /** The reminder with this id, or null. */
    public Reminder getReminder(int id) {
        List<Reminder> reminders = query("id = ?", new String[]{String.valueOf(id)});
        // id is the primary key, so the list holds at most one reminder.
        return reminders.isEmpty() ? null : reminders.get(0);
    }

    public List<Reminder> getAllReminders() {
        return query(null, null);
    }

    private List<Reminder> query(String selection, String[] args) {
        List<Reminder> reminders = new ArrayList<Reminder>();
        // Sorting by the autoincrement id returns reminders in the order they were inserted.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            reminders.add(new Reminder(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
        }
        // The cursor is closed only after every row has been copied into the list, since its data
        // cannot be read once it is closed.
        cursor.close();
        return reminders;
    }

    private static ContentValues values(Reminder reminder) {
        ContentValues values = new ContentValues();
        values.put("title", reminder.getTitle());
        values.put("date", reminder.getDate());
        values.put("time", reminder.getTime());
        values.put("repeat_type", reminder.getRepeatType());
        return values;
    }
}
