/*
 * Fills the shared reading screen by supplying the layout, the row container, the empty-data text,
 * the request to issue and how to draw the returned array. showRows first scans every day for the
 * largest run time. It then inflates one row per day, so every bar is scaled against that one
 * maximum.
 */
package com.velrirel.drip;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller's logged data over time (extra "controllerId"): one bar a day, as long as the
 * day's pump run time against the longest day, with the run time and the flow.
 */
public class Graph extends ControllerReadingsActivity {

    public Graph() {
        super(R.layout.activity_graph, R.id.ll_graph, R.string.no_graph_data);
    }

    @Override
    protected void load(String userId, String controllerId) {
        mServiceConnector.getGraph(userId, controllerId);
    }

    @Override
    protected void showRows(JSONArray days, StartApplication keys) throws JSONException {
        // Starting at 1 keeps the bar maximum above zero when the array is empty or every day
        // reports a run time of 0.
        int longest = 1;
        for (int i = 0; i < days.length(); i++) {
            // Run time arrives as a string and is parsed as an integer, both here and when the
            // bar's progress is set.
            longest = Math.max(longest, Integer.parseInt(days.getJSONObject(i).getString(keys.runTime)));
        }
        // Rows from an earlier load are cleared, so a reload replaces them instead of appending.
        llRows.removeAllViews();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            View row = LayoutInflater.from(this).inflate(R.layout.list_item_graph, llRows, false);
            ((TextView) row.findViewById(R.id.tv_date)).setText(day.getString(keys.date));
            ProgressBar pbBar = (ProgressBar) row.findViewById(R.id.pb_bar);
            // For example, run times of 30, 120 and 60 give a maximum of 120, so the 60 day fills
            // half its bar.
            pbBar.setMax(longest);
            pbBar.setProgress(Integer.parseInt(day.getString(keys.runTime)));
            ((TextView) row.findViewById(R.id.tv_value)).setText(CommonMethods.getTimeFormat(day.getString(keys.runTime))
                    + "  " + day.getString(keys.flow) + " " + getString(R.string.liters));
            llRows.addView(row);
        }
    }
}
