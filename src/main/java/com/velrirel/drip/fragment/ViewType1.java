/*
 * Edits one controller setting, chosen by the menu setting id 121 or 100, through an on/off toggle
 * and a numeric field. It sends the matching command according to the stored operation mode: a
 * voice call, a web-service update, or a Wi-Fi socket exchange followed by that update.
 * onCreateView binds widgets and parses the fragment arguments. Clicks then go through onClick to
 * sendStatus, and results come back through callbackReturn to sendResponse. Shared fields track
 * the toggle as pending, sent and last confirmed, and the number as current and last confirmed, so
 * a failed send can be reverted by changePrevStatus.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.R;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.InputFilterMinMax;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewType1 extends Fragment implements View.OnClickListener,ServiceConnector.ServiceCallBack {

    /**
     * Numeric input; its range and length filters are set in getViewData according to the setting
     * id.
     */
    EditText etSmsLimit;
    TextView tvHintHeader;
    ToggleButton ivToggleBtn;
    ImageView ivSend;
    Button btnSend, btnCancel;
    /**
     * Only request code used here; callbackReturn ignores responses unless API_TYPE matches it.
     */
    public final int API_SEND_STATUS = 1;
    public int API_TYPE = API_SEND_STATUS;
    CommonMethods mCommonMethods;

    Boolean isInternetPresent = false;
    ConnectionDetector mConnectionDetector;
    /**
     * Filled from the arguments JSON in getViewData; mSmsFormat itself holds JSON with the command
     * prefixes.
     */
    String mControllerSimNumber = "", mMenuItem = "", mReferenceId = "", mTemplateJson = "", mTemplateType = "";
    /**
     * mSendType is "1" for a toggle send and "2" for a numeric send; mSmsOn, mSmsOff and mSmsState
     * hold the command strings taken from mSmsFormat.
     */
    String mSmsFormat = "", mSendData = "", mData = "", mSendType = "", mReceivedData = "", mSmsOn = "", mSmsOff = "";
    /**
     * mChangeState is the toggle the user picked, mToggleState is what is being sent, and
     * mDefaultToggleState is the last confirmed value used for reverts.
     */
    String mSmsState = "", mToggleState = "0", mDefaultToggleState = "0", mChangeState = "0";
    /**
     * mSmsPrevLimit is the last confirmed number, restored by changePrevStatus when a send fails.
     */
    String  mSmsPrevLimit = "", mCurrentSmsLimit = "";

    InputMethodManager mInputMethodManager;
    ProgressDialog mProgressDialog;
    /**
     * mSendSocketData is the command built by sendStatus and sent over the socket and to the
     * service.
     */
    String mUserID = "", mShareUserID = "", mControllerID = "", mOperationMode = "", mSendSocketData = "";
    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;
    /**
     * Sync flag passed to DataBaseHelper.updateSetting: mSync (0) when the server is reachable,
     * mNotSync (1) for rows saved offline.
     */
    int mMenuSettingId = 0, mSync = 0,mNotSync=1;
    SendSms smsObject;

    public ViewType1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: widgets must exist before getIntentValues, because getViewData
        // writes filters, text and toggle state into them.
        View inflaterView = inflater.inflate(R.layout.view_type1, null);
        getWidgetConfiguration(inflaterView);
        getObjectCreation();
        getTextChangedListener();
        getIntentValues();
        return inflaterView;
    }
    @Override
    public void onResume() {
        // SendSms is recreated on every resume so that onPause can stop the instance started for
        // this visible period.
        smsObject=new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    /**
     * Features of layouts
     *
     * @param view
     */
    private void getWidgetConfiguration(View view) {
        // Binds the widgets, then routes their clicks to this fragment's onClick.
        etSmsLimit = (EditText) view.findViewById(R.id.et_smslimit);
        tvHintHeader = (TextView) view.findViewById(R.id.tv_category_name);
        ivToggleBtn = (ToggleButton) view.findViewById(R.id.img_toggle_type1);
        ivSend = (ImageView) view.findViewById(R.id.img_send_type1);
        btnSend = (Button) view.findViewById(R.id.btn_send_type1);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel_type1);

        ivToggleBtn.setOnClickListener(this);
        ivSend.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    /**
     * objects of the reference variables
     */
    private void getObjectCreation() {
        // Registering this fragment as callback makes ServiceConnector deliver its responses to
        // callbackReturn.
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);

        mConnectionDetector = new ConnectionDetector(getActivity());
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    private void getTextChangedListener() {

        etSmsLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((etSmsLimit.getText().toString()).startsWith("0")) {
                    etSmsLimit.setText((etSmsLimit.getText().toString()).replaceAll("0", ""));
                }
            }
        });
    }

    /**
     * Reads the stored preferences and the fragment arguments into variables
     */
    private void getIntentValues() {
        // Missing preferences fall back to "0" for the ids and to "SMS" for the operation mode.
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
        // A missing arguments bundle or a bad "data" value is caught and only logged, which leaves
        // the screen empty.
        try {
            mData = getArguments().getString("data");
            getViewData(mData);
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
        }
    }

    /**
     * getting data from JSONObject
     * @param mData
     */
    private void getViewData(String mData) {
        JSONObject jsonObject = null;
        try {
            // Every key read below is required. A missing one throws JSONException and stops
            // parsing, so later fields keep their defaults.
            jsonObject = new JSONObject(mData);
            mReferenceId = jsonObject.getString(mStartApplication.referenceId);
            mMenuItem = jsonObject.getString(mStartApplication.menuItem);
            mMenuSettingId = jsonObject.getInt(mStartApplication.menuSettingId);
            mTemplateJson = jsonObject.getString(mStartApplication.templateJson);
            mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);
            mReceivedData = jsonObject.getString(mStartApplication.receivedData);
            mTemplateType = jsonObject.getString(mStartApplication.templateType);
            mSendData = jsonObject.getString(mStartApplication.sendData);

            JSONObject mSmsFormatJson = new JSONObject(mSmsFormat);

            // Setting 121 accepts 1–999 (at most three digits). Setting 100 accepts 1–9 (one
            // digit) and reads its command keys from the D entries instead.
            if (mMenuSettingId == 121) {
                etSmsLimit.setFilters(new InputFilter[]{new InputFilterMinMax("1", "999"), new InputFilter.LengthFilter(3)});
                etSmsLimit.setHint(getActivity().getString(R.string.smsHint));
                tvHintHeader.setText(getActivity().getString(R.string.smslimit));

                mSmsOn = mSmsFormatJson.getString("LSET010");
                mSmsOff = mSmsFormatJson.getString("LSET011");
                mSmsState = mSmsFormatJson.getString("LSET012");

            } else if (mMenuSettingId == 100) {
                etSmsLimit.setFilters(new InputFilter[]{new InputFilterMinMax("1", "9"), new InputFilter.LengthFilter(1)});
                etSmsLimit.setHint(getActivity().getString(R.string.progrmStartHint));
                tvHintHeader.setText(getActivity().getString(R.string.hintDays));

                mSmsOn = mSmsFormatJson.getString("D001");
                mSmsOff = mSmsFormatJson.getString("D002");
                mSmsState = mSmsFormatJson.getString("D003");
            }

            // Saved data seeds all three toggle fields with the same value, so a revert before any
            // successful send returns to the stored state.
            if (!mSendData.equals("")) {
                JSONObject mSendDataJson = new JSONObject(mSendData);
                mDefaultToggleState = mSendDataJson.getString(mStartApplication.toggleStatus);
                mChangeState = mDefaultToggleState;
                mToggleState = mDefaultToggleState;

                if (mMenuSettingId == 121) {
                    mSmsPrevLimit = mSendDataJson.getString(mStartApplication.smsLimit);
                } else if (mMenuSettingId == 100) {
                    mSmsPrevLimit = mSendDataJson.getString(mStartApplication.dayValue);

                }
                // The stored number becomes both current and confirmed, and the cursor is placed
                // after it.
                mCurrentSmsLimit = mSmsPrevLimit;
                etSmsLimit.setText(mCurrentSmsLimit);
                etSmsLimit.setSelection(mCurrentSmsLimit.length());

                if (mToggleState.equals("1")) {
                    ivToggleBtn.setChecked(true);
                } else if (mToggleState.equals("0")) {
                    ivToggleBtn.setChecked(false);
                }
            }
            // When online, the parsed setting is written to the local database with the synced
            // flag.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                //Updating Data into Database
                String result = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

    }


    /**
     * Builds the command, then dispatches by operation mode. A toggle send uses the on or off
     * string. A numeric send appends the field to mSmsState; for example, setting 100 with "3"
     * gives mSmsState + "3", while setting 121 first passes the value through addZoneFormat.
     */
    private void sendStatus() {
        if (mSendType.equals("1")) {
            if (mToggleState.equals("1")) {
                mSendSocketData = mSmsOn;
            } else if (mToggleState.equals("0")) {
                mSendSocketData = mSmsOff;
            }
        } else {
            if (mMenuSettingId == 121) {
                mSendSocketData = mSmsState + mCommonMethods.addZoneFormat(etSmsLimit.getText().toString());
            } else if (mMenuSettingId == 100) {
                mSendSocketData = mSmsState + etSmsLimit.getText().toString();
            }
        }
        // Voice-call mode only places a call to the controller number; no dialog is shown and no
        // response is expected.
        if (mOperationMode.equals(getString(R.string.voicecall))) {
            mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSimNumber);
        } else if (mOperationMode.equals(getActivity().getString(R.string.sms))) {
            API_TYPE = API_SEND_STATUS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            // Offline, the setting is saved as unsynced and the database result is fed to
            // callbackReturn as if it were a server reply. sendResponse therefore expects it to
            // carry code and message.
            if (isInternetPresent) {
                new SendStatus().execute();
            } else {
                mSendData = getSendData(mTemplateType, mToggleState, mCurrentSmsLimit);
                String result = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                callbackReturn(result);
            }
        } else if (mOperationMode.equals(getActivity().getString(R.string.wap)) || mOperationMode.equals(getActivity().getString(R.string.wps))) {
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            new SendSocketData().execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Numeric send: blank input shows a warning. Otherwise the trimmed text becomes
            // mCurrentSmsLimit before sending.
            case R.id.img_send_type1:
                hideSoftInput(v);
                if (etSmsLimit.getText().toString().trim().equals("")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                } else {
                    mCurrentSmsLimit = etSmsLimit.getText().toString().trim();
                    mSendType = "2";
                    sendStatus();
                }
                break;
            case R.id.btn_send_type1:
                hideSoftInput(v);
                // Commits the toggle picked earlier; only this button sends the toggle state.
                mToggleState = mChangeState;
                mSendType = "1";
                sendStatus();
                break;
            case R.id.btn_cancel_type1:
                hideSoftInput(v);
                getActivity().finish();
                break;
            case R.id.img_toggle_type1:
                hideSoftInput(v);
                // Only records the pending choice in mChangeState; nothing is sent until the send
                // button is pressed.
                ToggleButton mToggleBtn = (ToggleButton) v;
                if (mToggleBtn.isChecked()) {
                    ivToggleBtn.setChecked(true);
                    mChangeState = "1";
                } else {
                    ivToggleBtn.setChecked(false);
                    mChangeState = "0";
                }
                break;
        }
    }

    private void hideSoftInput(View v) {
        // Hides the keyboard only if an input method is currently accepting text.
        if (mInputMethodManager.isAcceptingText()) {
            mInputMethodManager.hideSoftInputFromWindow(
                    v.getWindowToken(), 0);
        }
    }

    @Override
    public void callbackReturn(String mResponse) {
        if (API_TYPE == API_SEND_STATUS) {
            sendResponse(mResponse);
        }
    }

    /**
     * Dismisses the dialog shown by sendStatus, then parses code and message. On 200 it confirms
     * the sent part; on any other code, or on unparsable JSON, it reverts through changePrevStatus
     * and shows the message.
     */
    private void sendResponse(String response) {
        mProgressDialog.dismiss();
        JSONObject jsonObject;
        StartApplication mStartApplication = new StartApplication();
        try {
            jsonObject = new JSONObject(response);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);

            if (code == 200) {
                if (mSendType.equals("1")) {
                    if (mMenuSettingId == 121) {
                        if (mToggleState.equals("1")) {
                            SendSms.sendToastSms(getActivity(), getActivity().getString(R.string.message_sms_limit_on));
                        } else if (mToggleState.equals("0")) {
                            SendSms.sendToastSms(getActivity(), getActivity().getString(R.string.message_sms_limit_off));
                        }
                    } else if (mMenuSettingId == 100) {
                        if (mToggleState.equals("1")) {
                            SendSms.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.on_sms_sent));
                        } else if (mToggleState.equals("0")) {
                            SendSms.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.off_sms_sent));
                        }
                    }

                } else {
                    if (mMenuSettingId == 121) {
                        SendSms.sendToastSms(getActivity(), getActivity().getString(R.string.message_sms_limit));
                    } else if (mMenuSettingId == 100) {
                        SendSms.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.juz_sms_sent));
                    }
                }
                // Success moves the confirmed values forward: mDefaultToggleState for a toggle
                // send, mSmsPrevLimit for a numeric send. A later revert then stops at this state.
                if (mSendType.equals("1")) {
                    mToggleState = mChangeState;
                    mDefaultToggleState = mChangeState;

                    mSendData = getSendData(mTemplateType, mToggleState, mCurrentSmsLimit);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        String result = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                    }
                } else {
                    mSmsPrevLimit = mCurrentSmsLimit;
                    mSendData = getSendData(mTemplateType, mToggleState, mCurrentSmsLimit);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        String result = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                    }
                }

            } else if (code == 502) {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            } else {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            changePrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Reverts only what was sent. A toggle send restores the confirmed toggle on both the fields
     * and the button; a numeric send restores the last confirmed number in the field.
     */
    private void changePrevStatus() {
        if (mSendType.equals("1")) {
            mChangeState = mDefaultToggleState;
            mToggleState = mDefaultToggleState;
            if (mChangeState.equals("1")) {
                ivToggleBtn.setChecked(true);
            } else if (mChangeState.equals("0")) {
                ivToggleBtn.setChecked(false);
            }
        } else {
            mCurrentSmsLimit = mSmsPrevLimit;
            etSmsLimit.setText(mCurrentSmsLimit);
        }
    }

    /**
     * Builds the saved-state JSON from the toggle status, the template type and the number. The
     * number is stored under the smsLimit key for 121 and the dayValue key for 100; other ids
     * store no number.
     */
    private String getSendData(String mTemplateType, String mToggleState, String mSmsLimitTime) {
        JSONObject jsonObject = new JSONObject();
        StartApplication mStartApplication = new StartApplication();
        try {
            jsonObject.put(mStartApplication.toggleStatus, mToggleState);
            jsonObject.put(mStartApplication.type, mTemplateType);
            if (mMenuSettingId == 121) {
                jsonObject.put(mStartApplication.smsLimit, mSmsLimitTime);
            } else if (mMenuSettingId == 100) {
                jsonObject.put(mStartApplication.dayValue, mSmsLimitTime);
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        return jsonObject.toString();
    }

    /*
    AsyncTask for Send Socket Data
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Runs the socket exchange off the main thread with the command built by sendStatus.
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            StartApplication mStartApplication = new StartApplication();
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(result);
                int code = jsonObject.getInt(mStartApplication.code);

                // On 200 the socket reply is kept as mReceivedData and the dialog stays open. The
                // next step, SendStatus or the offline save, reaches sendResponse, which dismisses
                // it.
                if (code == 200) {
                    String message = jsonObject.getString(mStartApplication.message);
                    mReceivedData = message;
                    Log.i("AFTER RESPONSE", "\n" + mReceivedData);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        // Same offline path as sendStatus, but the socket reply is stored as
                        // received data.
                        mSendData = getSendData(mTemplateType,mToggleState,mCurrentSmsLimit);
                        String dbResult = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        callbackReturn(dbResult);
                    }
                } else {
                    // A socket failure dismisses the dialog, shows the message and reverts the
                    // sent part, as sendResponse does.
                    mProgressDialog.dismiss();
                    changePrevStatus();
                    String mMessage = jsonObject.getString(mStartApplication.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), mMessage).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
            }
        }
    }
    /**
     * Sends the setting to the web service. The reply comes back through callbackReturn because
     * the fragment is the registered callback.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background call so the callback is routed to sendResponse.
            API_TYPE = API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Rebuilds the saved-state JSON from the current fields so the service receives what
            // was just sent.
            mSendData = getSendData(mTemplateType, mToggleState, mCurrentSmsLimit);

            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId,
                    String.valueOf(mMenuSettingId), mSendData, mReceivedData, mOperationMode, mSendSocketData);

            return null;
        }

    }

}
