/*
 * Edits one reminder through mCalendar, which holds the chosen date and time. onCreate loads the
 * stored reminder when the extra names one. The pickers change mCalendar, showDateTime writes it
 * to tvDate and tvTime, and save builds the Reminder from that displayed text and the selected
 * repeat type. A new reminder gets its id from the database before its alarm is set, and deleting
 * removes the row and cancels the alarm under the reminder's id.
 */
package com.velrirel.drip;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.velrirel.drip.adapter.ReminderTypeAdapter;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.model.RepeatType;
import com.velrirel.drip.reminder.Reminder;
import com.velrirel.drip.reminder.ReminderDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adds a reminder, or edits or deletes the one named by the extra "Reminder_ID" (from
 * ReminderList or from the reminder's notification): its title, date, time and repeat type.
 * Saving stores it and sets its alarm; deleting cancels the alarm.
 */
public class EditReminder extends AppBaseActivity implements View.OnClickListener {

    EditText etTitle;
    TextView tvDate, tvTime;
    View btnDelete;
    ReminderTypeAdapter mRepeatTypeAdapter;
    ReminderDatabase mDatabase;
    /**
     * Null when adding; save and the delete button both branch on it.
     */
    Reminder mReminder;
    /**
     * Defaults to now; when editing it is replaced by the stored reminder's calendar, so the
     * pickers open on its date and time.
     */
    Calendar mCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_reminder);
        etTitle = (EditText) findViewById(R.id.et_reminder_title);
        tvDate = (TextView) findViewById(R.id.tv_reminder_date);
        tvTime = (TextView) findViewById(R.id.tv_reminder_time);
        btnDelete = findViewById(R.id.btn_reminder_delete);
        tvDate.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        findViewById(R.id.btn_reminder_save).setOnClickListener(this);
        findViewById(R.id.btn_reminder_cancel).setOnClickListener(this);
        mDatabase = new ReminderDatabase(this);

        String reminderId = getIntent().getStringExtra("Reminder_ID");
        if (reminderId != null) {
            mReminder = mDatabase.getReminder(Integer.parseInt(reminderId));
        }
        // A new reminder starts now and rings once; ids of the repeat types equal their positions.
        int repeatType = 0;
        if (mReminder != null) {
            etTitle.setText(mReminder.getTitle());
            mCalendar = mReminder.getCalendar();
            repeatType = mReminder.getRepeatType();
            // The delete button is made visible here, for a stored reminder, which is the one
            // confirmDelete removes.
            btnDelete.setVisibility(View.VISIBLE);
        }
        String[] names = getResources().getStringArray(R.array.reminder_repeat_types);
        List<RepeatType> repeatTypes = new ArrayList<RepeatType>();
        for (int i = 0; i < names.length; i++) {
            repeatTypes.add(new RepeatType(i, names[i]));
        }
        // The adapter starts with repeatType selected; save reads whatever is selected at that
        // moment.
        mRepeatTypeAdapter = new ReminderTypeAdapter(this, repeatTypes, repeatType);
        RecyclerView rvRepeatType = (RecyclerView) findViewById(R.id.rv_repeat_type);
        rvRepeatType.setLayoutManager(new LinearLayoutManager(this));
        rvRepeatType.setAdapter(mRepeatTypeAdapter);
        showDateTime();
        registerBaseActivityReceiver();
    }

    private void showDateTime() {
        // Locale.US keeps digits and separators fixed because save passes this exact text into the
        // Reminder; for example 9:07 shows as "09:07", and month index 2 shows as "03".
        tvDate.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(mCalendar.getTime()));
        tvTime.setText(new SimpleDateFormat("HH:mm", Locale.US).format(mCalendar.getTime()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reminder_date:
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Only the date fields change, so a time already chosen is kept;
                        // DatePicker and Calendar both count months from 0, so the month is passed
                        // on unchanged.
                        mCalendar.set(year, month, day);
                        showDateTime();
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.tv_reminder_time:
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Seconds are left as they were; the displayed text, which is what save
                        // uses, drops them anyway.
                        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        mCalendar.set(Calendar.MINUTE, minute);
                        showDateTime();
                    }
                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
                break;
            case R.id.btn_reminder_save:
                save();
                break;
            case R.id.btn_reminder_delete:
                confirmDelete();
                break;
            case R.id.btn_reminder_cancel:
                finish();
                break;
        }
    }

    private void save() {
        String title = etTitle.getText().toString().trim();
        if (title.length() == 0) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.reminder_title_empty)).show();
            return;
        }
        // A new reminder gets id 0 as a placeholder; an edit keeps the stored id so updateReminder
        // replaces that row.
        Reminder reminder = new Reminder(mReminder == null ? 0 : mReminder.getID(), title, tvDate.getText().toString(),
                tvTime.getText().toString(), mRepeatTypeAdapter.getSelectedItem().getRepeatTypeId());
        if (mReminder == null) {
            // The id returned by addReminder is set before setAlarm, so the reminder carries its
            // stored id when its alarm is set.
            reminder.setID(mDatabase.addReminder(reminder));
        } else {
            mDatabase.updateReminder(reminder);
        }
        // Runs after both insert and update, so an edited reminder is given its new time.
        reminder.setAlarm(this);
        new AlertDialogView(this, getString(R.string.success), getString(R.string.reminder_saved), "finish_ok").show();
    }

    private void confirmDelete() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // Removes the row and then cancels the alarm with the reminder's id, so a deleted
                // reminder does not ring.
                mDatabase.deleteReminder(mReminder);
                new AlarmReceiver().cancelAlarm(EditReminder.this, mReminder.getID());
                // RESULT_OK tells the caller that the reminder is gone.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        ((SimpleDialog.Builder) builder).message(getString(R.string.reminder_delete_message))
                .positiveAction("OK")
                .negativeAction("CANCEL");
        DialogFragment.newInstance(builder).show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; no save or delete can run after this.
        mDatabase.close();
        unRegisterBaseActivityReceiver();
    }
}
