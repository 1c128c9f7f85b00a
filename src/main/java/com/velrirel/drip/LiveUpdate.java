/*
 * Picks the channel from the stored operation mode each time askStatus runs. Voice-call mode hands
 * off to CommonMethods with the controller's SIM number. WAP or WPS mode sends STATUS over a Wi-Fi
 * socket. Any other mode asks the server, but only when online. The server task and the socket
 * task both show the progress dialog first and end in callbackReturn, which dismisses it. A 200
 * reply's message is then put in the status text; anything else shows a warning. The voice-call
 * branch opens no dialog and gets no reply here.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the current controller (prefs controllerId, operationMode, controllerSimNumber) for a fresh
 * status report and shows its reply: in SMS mode through the server, in WAP/WPS mode over Wi-Fi,
 * and in voice-call mode by calling the controller. "Update" asks again.
 */
public class LiveUpdate extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    /** The controller command that asks for its status. */
    public static final String STATUS_COMMAND = "STATUS";

    TextView tvStatus, tvUpdate;
    ImageView ivBack;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    /**
     * Created in onCreate; askStatus consults it only on the server path.
     */
    ConnectionDetector mConnectionDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_update);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvUpdate = (TextView) findViewById(R.id.tv_update);
        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        ivBack.setOnClickListener(this);
        tvUpdate.setOnClickListener(this);
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        registerBaseActivityReceiver();
        // Asks once when the screen opens; the Update text calls the same method.
        askStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back_icon:
                finish();
                break;
            case R.id.tv_update:
                askStatus();
                break;
        }
    }

    private void askStatus() {
        // With no stored mode, the default is the SMS label, which falls through to the
        // connectivity check and the server branch.
        String operationMode = PreferenceConnector.readString(this, "operationMode", getString(R.string.sms));
        if (operationMode.equals(getString(R.string.voicecall))) {
            new CommonMethods().voiceCallOperationMode(this,
                    PreferenceConnector.readString(this, "controllerSimNumber", ""));
        } else if (operationMode.equals(getString(R.string.wap)) || operationMode.equals(getString(R.string.wps))) {
            new SendSocketData().execute();
        } else if (mConnectionDetector.isConnectingToInternet()) {
            // Only the server path checks connectivity; the Wi-Fi path talks to the controller
            // directly.
            new GetLiveUpdate().execute();
        } else {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
        }
    }

    @Override
    public void callbackReturn(String result) {
        mProgressDialog.dismiss();
        StartApplication keys = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The message is read before the code, so a reply without it goes to the parse-error
            // dialog even when the code is 200.
            String message = jsonObject.getString(keys.message);
            if (jsonObject.getInt(keys.code) == 200) {
                tvStatus.setText(message);
            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    private class GetLiveUpdate extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(LiveUpdate.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The user id falls back to "0" and the controller id to "" when nothing is stored.
            mServiceConnector.getLiveUpdate(PreferenceConnector.readString(LiveUpdate.this, "user_id", "0"),
                    PreferenceConnector.readString(LiveUpdate.this, "controllerId", ""), STATUS_COMMAND);
            return null;
        }
    }

    /** The controller's own reply over Wi-Fi comes back as {code, message}, like the server's. */
    private class SendSocketData extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(LiveUpdate.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. The reply string is returned so that onPostExecute can
            // hand it to callbackReturn on the UI thread.
            return WifiSocket.getSocketReceive(LiveUpdate.this, STATUS_COMMAND);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Reusing callbackReturn gives the Wi-Fi path the same dialog dismissal and reply
            // handling as the server path.
            callbackReturn(result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
