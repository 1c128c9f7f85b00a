/*
 * Shows the motor state passed in at once, then fetches the full live status on a background task
 * and fills the fields from the reply. GetLiveStatus opens the progress dialog before the request.
 * callbackReturn, registered with the ServiceConnector, dismisses that dialog. It then either
 * fills and shows the status block, or hides it and puts the server's message or the parse error
 * in the empty-text view. Each refresh repeats the same request with the stored user id and the
 * sub-user and controller ids from the intent.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running controller's live state (extras "controllerId", "userType", "subUserId" and
 * "status", the motor state it was opened with): motor, program, zone, run and remaining time,
 * set and remaining flow, as the server last heard them from the controller. Refresh asks again.
 */
public class LiveStatus extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    TextView tvMotorStatus, tvProgramName, tvZoneName, tvRunTime, tvRemainTime, tvSetFlow, tvRemainingFlow, tvEmpty;
    LinearLayout llStatus;
    ImageView ivBack, ivRefresh;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    String mControllerId, mSubUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_status);
        tvMotorStatus = (TextView) findViewById(R.id.tv_motor_status);
        tvProgramName = (TextView) findViewById(R.id.tv_program_name);
        tvZoneName = (TextView) findViewById(R.id.tv_zone_name);
        tvRunTime = (TextView) findViewById(R.id.tv_run_time);
        tvRemainTime = (TextView) findViewById(R.id.tv_remain_time);
        tvSetFlow = (TextView) findViewById(R.id.tv_set_flow);
        tvRemainingFlow = (TextView) findViewById(R.id.tv_remaining_flow);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        llStatus = (LinearLayout) findViewById(R.id.ll_status);
        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        ivBack.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);

        mControllerId = getIntent().getStringExtra("controllerId");
        // A shared controller is asked for under the sharing user; an own one under "0".
        mSubUserId = getIntent().getStringExtra("subUserId");
        // The state from the intent is shown before any reply arrives; a successful reply
        // overwrites it with manualStatus.
        setMotorStatus(getIntent().getStringExtra("status"));
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        registerBaseActivityReceiver();
        // The first request starts as soon as the screen opens; the refresh icon starts the same
        // task again.
        new GetLiveStatus().execute();
    }

    private void setMotorStatus(String manualStatus) {
        // Only the exact string "1" means on. A null value, "0" or anything else shows off.
        tvMotorStatus.setText("1".equals(manualStatus) ? R.string.motor_on : R.string.motor_off);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back_icon:
                finish();
                break;
            case R.id.iv_refresh:
                new GetLiveStatus().execute();
                break;
        }
    }

    @Override
    public void callbackReturn(String result) {
        mProgressDialog.dismiss();
        StartApplication keys = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Any code other than 200 hides the status block, so values from an earlier successful
            // refresh are not left beside the message.
            if (jsonObject.getInt(keys.code) != 200) {
                llStatus.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(jsonObject.getString(keys.message));
                return;
            }
            // data is read as a string and parsed again, which accepts either a nested object or a
            // JSON string that holds one.
            JSONObject status = new JSONObject(jsonObject.getString(keys.data));
            setMotorStatus(status.getString(keys.manualStatus));
            tvProgramName.setText(status.getString(keys.programName));
            tvZoneName.setText(status.getString(keys.zoneNo));
            tvRunTime.setText(status.getString(keys.ZoneRunTime));
            tvRemainTime.setText(status.getString(keys.zoneRemainingTime));
            tvSetFlow.setText(status.getString(keys.setFlow));
            tvRemainingFlow.setText(status.getString(keys.remFlow));
            // The block becomes visible only after every field has been read. A missing key jumps
            // to the catch, which hides the block even if some fields were already set.
            llStatus.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        } catch (JSONException e) {
            llStatus.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(e.getMessage());
        }
    }

    private class GetLiveStatus extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(LiveStatus.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The user id falls back to "0" when none is stored; the sub-user id and controller id
            // were read from the intent in onCreate.
            mServiceConnector.getLiveStatus(PreferenceConnector.readString(LiveStatus.this, "user_id", "0"), mSubUserId,
                    mControllerId);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
