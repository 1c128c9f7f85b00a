package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller's moisture sensors (extra "controllerId"): each sensor's last reading in percent,
 * as a bar, with the time it was read.
 */
public class MoistureLevel extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    LinearLayout llMoisture;
    TextView tvEmpty;
    ImageView ivBack;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    String mControllerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moisture_level);
        llMoisture = (LinearLayout) findViewById(R.id.ll_moisture);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        ivBack.setOnClickListener(this);
        mControllerId = getIntent().getStringExtra("controllerId");
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        registerBaseActivityReceiver();
        new GetMoistureLevel().execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back_icon) {
            finish();
        }
    }

    @Override
    public void callbackReturn(String result) {
        mProgressDialog.dismiss();
        StartApplication keys = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt(keys.code) != 200) {
                showEmpty(jsonObject.getString(keys.message));
                return;
            }
            JSONArray sensors = new JSONArray(jsonObject.getString(keys.data));
            if (sensors.length() == 0) {
                showEmpty(getString(R.string.no_moisture_data));
                return;
            }
            llMoisture.removeAllViews();
            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                View row = LayoutInflater.from(this).inflate(R.layout.list_item_moisture, llMoisture, false);
                ((TextView) row.findViewById(R.id.tv_sensor_name)).setText(sensor.getString(keys.nodeName));
                ((ProgressBar) row.findViewById(R.id.pb_level)).setProgress(Integer.parseInt(sensor.getString(keys.moistureLevel)));
                ((TextView) row.findViewById(R.id.tv_level)).setText(sensor.getString(keys.moistureLevel) + " %");
                ((TextView) row.findViewById(R.id.tv_date)).setText(sensor.getString(keys.date) + " " + sensor.getString(keys.time));
                llMoisture.addView(row);
            }
            llMoisture.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        } catch (JSONException | NumberFormatException e) {
            showEmpty(e.getMessage());
        }
    }

    private void showEmpty(String message) {
        llMoisture.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    private class GetMoistureLevel extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(MoistureLevel.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {
            mServiceConnector.getMoistureLevel(PreferenceConnector.readString(MoistureLevel.this, "user_id", "0"), mControllerId);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
