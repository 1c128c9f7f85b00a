/*
 * Fills the shared reading screen with one row per sensor from the array the moisture request
 * returns. Each row holds the sensor name, a bar set to the parsed level, the level as text with a
 * percent sign, and the reading's date and time.
 */
package com.velrirel.drip;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller's moisture sensors (extra "controllerId"): each sensor's last reading in percent,
 * as a bar, with the time it was read.
 */
public class MoistureLevel extends ControllerReadingsActivity {

    public MoistureLevel() {
        super(R.layout.activity_moisture_level, R.id.ll_moisture, R.string.no_moisture_data);
    }

    @Override
    protected void load(String userId, String controllerId) {
        mServiceConnector.getMoistureLevel(userId, controllerId);
    }

    @Override
    protected void showRows(JSONArray sensors, StartApplication keys) throws JSONException {
        // Rows are cleared first, so repeated loads replace them instead of adding to them.
        llRows.removeAllViews();
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject sensor = sensors.getJSONObject(i);
            // The bar's maximum is not set in this code, so it comes from list_item_moisture. The
            // level string is parsed as an integer for the bar and shown unchanged in the text.
            View row = LayoutInflater.from(this).inflate(R.layout.list_item_moisture, llRows, false);
            ((TextView) row.findViewById(R.id.tv_sensor_name)).setText(sensor.getString(keys.nodeName));
            ((ProgressBar) row.findViewById(R.id.pb_level)).setProgress(Integer.parseInt(sensor.getString(keys.moistureLevel)));
            ((TextView) row.findViewById(R.id.tv_level)).setText(sensor.getString(keys.moistureLevel) + " %");
            ((TextView) row.findViewById(R.id.tv_date)).setText(sensor.getString(keys.date) + " " + sensor.getString(keys.time));
            // The row was inflated with llRows as its parent only for layout parameters; it is
            // attached here.
            llRows.addView(row);
        }
    }
}
