/*
 * Lists every stored reminder sorted by its due date and time, and opens EditReminder either to
 * add a reminder or for the tapped entry. showReminders runs from onResume and reads all
 * reminders. It sorts pairs of an index and a date-time string, then rebuilds mReminders in that
 * sorted order, so a tapped list position indexes straight into it. Because it runs on each
 * resume, returning from EditReminder shows the changes.
 */
package com.velrirel.drip.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velrirel.drip.EditReminder;
import com.velrirel.drip.R;
import com.velrirel.drip.reminder.DateTimeSorter;
import com.velrirel.drip.reminder.Reminder;
import com.velrirel.drip.reminder.ReminderDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lists the reminders in the order they are due (drawer item "Reminders"). The add icon and a
 * tap on a reminder open EditReminder; the list is read again whenever the screen shows.
 */
public class ReminderList extends Fragment {

    ListView lvReminder;
    TextView tvEmpty;
    /**
     * Holds the reminders in displayed order and must match the adapter rows one to one, because
     * the tap handler indexes it by row position.
     */
    List<Reminder> mReminders = new ArrayList<Reminder>();

    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        lvReminder = (ListView) viewLayout.findViewById(R.id.lv_reminder);
        tvEmpty = (TextView) viewLayout.findViewById(R.id.tv_empty_txt);
        viewLayout.findViewById(R.id.iv_add_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens EditReminder without a Reminder_ID extra, unlike a tap on a row below.
                startActivity(new Intent(getActivity(), EditReminder.class));
            }
        });
        lvReminder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), EditReminder.class);
                // position is valid for mReminders because both were filled in the same order as
                // the rows. The ID is sent as a string.
                intent.putExtra("Reminder_ID", Integer.toString(mReminders.get(position).getID()));
                startActivity(intent);
            }
        });
        return viewLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        showReminders();
    }

    private void showReminders() {
        ReminderDatabase database = new ReminderDatabase(getActivity());
        List<Reminder> reminders = database.getAllReminders();
        database.close();
        List<DateTimeSorter> sorters = new ArrayList<DateTimeSorter>();
        for (int i = 0; i < reminders.size(); i++) {
            // Each sorter keeps the reminder's original index i, so the sorted order can be mapped
            // back. The date and time are joined with one space and must match
            // Reminder.DATE_TIME_FORMAT for the parsing below.
            sorters.add(new DateTimeSorter(i, reminders.get(i).getDate() + " " + reminders.get(i).getTime()));
        }
        final SimpleDateFormat format = new SimpleDateFormat(Reminder.DATE_TIME_FORMAT, Locale.US);
        Collections.sort(sorters, new Comparator<DateTimeSorter>() {
            @Override
            public int compare(DateTimeSorter first, DateTimeSorter second) {
                try {
                    // Parsed Date values are compared, not the strings, so the order follows real
                    // time. Collections.sort is stable, so reminders due at the same moment keep
                    // their database order.
                    return format.parse(first.getDateTime()).compareTo(format.parse(second.getDateTime()));
                } catch (ParseException e) {
                    // A single unparsable date or time stops the whole list build with an
                    // unchecked exception.
                    throw new IllegalStateException(e);
                }
            }
        });
        // The list is cleared and refilled on every resume, so it never keeps entries from an
        // earlier read.
        mReminders.clear();
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (DateTimeSorter sorter : sorters) {
            // If reminder 0 is due later than reminder 1, the sorted sorters hold indexes [1, 0].
            // mReminders then becomes [reminder 1, reminder 0], and a tap on row 0 opens reminder
            // 1.
            Reminder reminder = reminders.get(sorter.getIndex());
            mReminders.add(reminder);
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("title", reminder.getTitle());
            // The repeat type is used directly as an index into reminder_repeat_types, so it must
            // stay within that array's bounds. Two spaces separate the date-time from its repeat
            // label.
            row.put("dateTime", sorter.getDateTime() + "  " + getResources().getStringArray(R.array.reminder_repeat_types)[reminder.getRepeatType()]);
            rows.add(row);
        }
        lvReminder.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.list_item_reminder,
                new String[]{"title", "dateTime"}, new int[]{R.id.tv_reminder_title, R.id.tv_reminder_date_time}));
        // With no reminders, only the empty-state text shows.
        lvReminder.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
