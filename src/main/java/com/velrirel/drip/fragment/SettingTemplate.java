/*
 * Builds a settings screen from one setting passed as JSON in the "data" argument. It shows the
 * controller's last reply, adds a button for each command in the setting's smsFormat, and sends
 * the chosen command by the stored operation mode. onClick copies the button's tag into
 * mSendSocketData for sendStatus. SMS mode goes straight to storeSetting, while the Wi-Fi modes
 * first run SendSocketData and call storeSetting only when the controller answers with code 200.
 * storeSetting either starts SendStatus, whose server reply reaches callbackReturn, or hands the
 * local database's result to callbackReturn directly; callbackReturn then closes the progress
 * dialog that sendStatus opened.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The plain settings screen behind every template whose own layout is unknown: it shows the
 * setting's last controller reply, offers each command of its smsFormat as a button, and sends the
 * chosen command the way the other ViewType screens do (voice call, SMS through the server or the
 * local store when offline, or Wi-Fi to the controller). sendData is passed on unchanged.
 */
public class SettingTemplate extends Fragment implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    StartApplication mStartApplication;
    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    CommonMethods mCommonMethods;
    ProgressDialog mProgressDialog;

    String mUserID = "", mShareUserID = "", mControllerID = "", mControllerSimNumber = "", mOperationMode = "";
    String mReferenceId = "", mMenuItem = "", mTemplateJson = "", mSmsFormat = "", mTemplateType = "",
            mSendData = "", mReceivedData = "", mSendSocketData = "";
    /**
     * mSync and mNotSync are the flag values passed to DataBaseHelper.updateSetting: 0 for a
     * setting the server has accepted and 1 for one saved only on the phone.
     */
    int mMenuSettingId = 0, mSync = 0, mNotSync = 1;

    LinearLayout llCommands, llBottomMsgView;
    TextView tvReceivedData, tvMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_type_template, container, false);
        llCommands = (LinearLayout) view.findViewById(R.id.ll_commands);
        llBottomMsgView = (LinearLayout) view.findViewById(R.id.ll_bottom_msg_view);
        tvReceivedData = (TextView) view.findViewById(R.id.tv_received_data);
        tvMessage = (TextView) view.findViewById(R.id.tv_messgae);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        mStartApplication = new StartApplication();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mCommonMethods = new CommonMethods();

        // When a preference was never stored, the IDs default to "0", the SIM number to empty and
        // the operation mode to "SMS".
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
        // The screen depends on arguments carrying a "data" entry that holds the setting's JSON.
        getViewData(getArguments().getString("data"));
        return view;
    }

    /** Reads the setting's keys, shows its last reply and adds one button per command. */
    private void getViewData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            mReferenceId = jsonData.getString(mStartApplication.referenceId);
            mMenuItem = jsonData.getString(mStartApplication.menuItem);
            // menuSettingId is the only numeric key. It is later passed on as text through
            // String.valueOf.
            mMenuSettingId = jsonData.getInt(mStartApplication.menuSettingId);
            mTemplateJson = jsonData.getString(mStartApplication.templateJson);
            mSmsFormat = jsonData.getString(mStartApplication.smsFormat);
            mTemplateType = jsonData.getString(mStartApplication.templateType);
            mSendData = jsonData.getString(mStartApplication.sendData);
            mReceivedData = jsonData.getString(mStartApplication.receivedData);
            tvReceivedData.setText(mReceivedData);

            // smsFormat is JSON text nested inside the setting. Each key becomes a button label
            // and its value the command to send; for example, key "Status" with value "STS" gives
            // a button labelled Status that sends STS.
            JSONObject smsFormat = new JSONObject(mSmsFormat);
            Iterator<String> keys = smsFormat.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Button button = new Button(getActivity());
                button.setText(key);
                button.setTag(smsFormat.getString(key));
                button.setOnClickListener(this);
                llCommands.addView(button);
            }

            // When online, opening the screen writes the setting from the arguments into the local
            // database, marked synced. When offline, the local copy is left as it was.
            if (mConnectionDetector.isConnectingToInternet()) {
                DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId,
                        String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
            }
        } catch (JSONException e) {
            // A malformed setting stops parsing here. Fields read so far keep their values,
            // buttons added so far stay, and the local database is not written.
            Log.e("JSONException", e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            getActivity().finish();
        } else {
            // Each command button's tag is its command string from smsFormat. Only btn_cancel has
            // a different role.
            mSendSocketData = (String) v.getTag();
            sendStatus();
        }
    }

    /** Sends mSendSocketData by the operation mode. */
    private void sendStatus() {
        // Voice call mode opens no progress dialog and never reaches callbackReturn. A mode
        // matching none of the three strings does nothing.
        if (mOperationMode.equals(getString(R.string.voicecall))) {
            mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSimNumber);
        } else if (mOperationMode.equals(getString(R.string.sms))) {
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            // The dialog opened here is closed by callbackReturn once storeSetting's result
            // arrives.
            storeSetting();
        } else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            // This dialog is closed by SendSocketData when the controller's reply fails, and
            // otherwise by callbackReturn after storeSetting.
            new SendSocketData().execute();
        }
    }

    /** The server stores the setting (and relays the command); offline the local database keeps it unsynced. */
    private void storeSetting() {
        if (mConnectionDetector.isConnectingToInternet()) {
            new SendStatus().execute();
        } else {
            // Offline, the string returned by updateSetting is parsed as the reply, so it must
            // carry the same code and message keys. The setting is stored flagged mNotSync.
            callbackReturn(DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId,
                    String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync));
        }
    }

    @Override
    public void callbackReturn(String response) {
        // Both paths into storeSetting open mProgressDialog first, so it is set when this runs.
        mProgressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt(mStartApplication.code) == 200) {
                // On success, the menu item's name plus the sent text is passed to
                // SendSms.sendToastSms.
                SendSms.sendToastSms(getActivity(), mMenuItem + getString(R.string.juz_sms_sent));
                // The synced flag is written only if the phone is online at this moment. An
                // offline store therefore keeps its mNotSync mark unless the connection has come
                // back in the meantime.
                if (mConnectionDetector.isConnectingToInternet()) {
                    DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId,
                            String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                }
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        jsonObject.getString(mStartApplication.message)).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /** The controller's reply over Wi-Fi becomes the setting's receivedData, then the setting is stored. */
    private class SendSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The Wi-Fi exchange runs off the UI thread. Its string result is parsed as JSON with
            // code and message keys in onPostExecute.
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String message = jsonObject.getString(mStartApplication.message);
                // The controller's message is shown whatever its code.
                llBottomMsgView.setVisibility(View.VISIBLE);
                tvMessage.setText(message);
                if (jsonObject.getInt(mStartApplication.code) == 200) {
                    // On code 200, the reply text becomes the setting's new last reply. The
                    // progress dialog stays open until storeSetting's result reaches
                    // callbackReturn.
                    mReceivedData = message;
                    tvReceivedData.setText(mReceivedData);
                    storeSetting();
                } else {
                    // A failed reply skips storeSetting, so the dialog must be closed here on this
                    // path.
                    mProgressDialog.dismiss();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /** Sends the setting to the server; the reply comes back through callbackReturn. */
    private class SendStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Besides the stored sendData and receivedData, this passes the operation mode and the
            // chosen command mSendSocketData, neither of which the offline store receives.
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId,
                    String.valueOf(mMenuSettingId), mSendData, mReceivedData, mOperationMode, mSendSocketData);
            return null;
        }
    }
}
