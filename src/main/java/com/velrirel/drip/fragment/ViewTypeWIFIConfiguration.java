/*
 * Lets a user edit a remote controller's WLAN, TCP, My Wi-Fi, APN and IP-query settings and push
 * one setting at a time to the controller. onCreateView binds the views, builds helpers, then
 * reads a JSON argument that supplies a prefix code for each setting and, when present, saved
 * values that fill the fields. A send button stores its field's trimmed value, sets mSendType and
 * builds a payload of prefix code plus text. sendToController then either calls the web service in
 * the background or, when offline, saves locally marked unsynced. The IP query instead texts the
 * controller and polls shared preferences for its reply; every route ends in sendResponse, which
 * shows a toast for the send type and saves the full settings JSON again.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every send button and as ServiceConnector's callback, so the
 * result of an online send comes back through callbackReturn on this same instance.
 */
public class ViewTypeWIFIConfiguration extends Fragment implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    LinearLayout llMsgView;
    EditText etWLANSSID, etWLANPassword, etTCPIP, etTCPPORT, etMyWIFISSID, etMyWIFIPassword, etAPNName, etWLANIP, etWLANPort, etMyWIFIIP, etMyWIFIPort;
    ImageView ivWLANSendSSID, ivWLANSendPassword, ivTCPSendIp, ivTCPSendPort, ivMyWifiSendSSID, ivMyWifiSendPassword, ivAPNSend, ivMyWifiSendPortNumber, ivMyWifiSendIp;
    ImageView ivWLANSendIp, ivWLANSendPortNumber;
    Button btnGetIp, btnCancel;
    TextView tvResponseMessage;
    /**
     * The m-prefixed values are the current settings that getSendData serializes; the mPrev values
     * keep the settings as loaded from the argument data, so changePrevStatus can put the fields
     * back to them.
     */
    String mUserID = "", mShareUserID = "", mControllerID = "", mSmsState = "", mControllerSimNumber = "", mData = "", mReceivedData = "", mWLANSSID = "", mWLANPassword = "", mTCPIP = "",
            mTCPPORT = "", mMyWIFISSID = "", mMyWIFIPassword = "", mAPNName = "", mWLANIP = "", mWLANPort = "", mMyWIFIIP = "", mMyWIFIPort = "", mPrevWLANSSID = "",
            mPrevWLANPassword = "", mPrevTCPIP = "", mPrevTCPPORT = "", mPrevMyWIFISSID = "", mPrevMyWIFIPassword = "", mPrevAPNName = "", mPrevWLANIP = "", mPrevWLANPort = "", mPrevMyWIFIIP = "",
            mPrevMyWIFIPort = "";
    /**
     * Identifies this settings record in every DataBaseHelper.updateSetting and service call,
     * together with mReferenceId.
     */
    int mMenuSettingId = 0;
    int mTryAttempt = 0;
    String mWLANSSIDType = "", mWLANPasswordType = "", mTCPIPType = "", mTCPPORTType = "", mMyWIFISSIDType = "", mMyWIFIPasswordType = "", mAPNNameType = "",
            mWLANIPType = "", mWLANPortType = "", mMyWIFIIPType = "", mMyWIFIPORTType = "";
    /**
     * Prefix codes read from the smsFormat JSON; a send's payload is one of these followed by the
     * field text, or mSmsCodeViewMyIP alone for the IP query.
     */
    String mSmsCodeWLANSSID = "", mSmsCodeWLANPassword = "", mSmsCodeWLANIP = "", mSmsCodeWLANPORT = "", mSmsCodeTCPIP = "", mSmsCodeTCPPORT = "",
            mSmsCodeMyWIFISSID = "", mSmsCodeMyWIFIPassword = "", mSmsCodeMyWIFIIP = "", mSmsCodeMyWIFIPORT = "", mSendSocketData = "";
    String mSmsCodeViewMyIP = "", mSmsCodeAPNName = "";
    ConnectionDetector mConnectionDetector;
    Boolean isInternetPresent = false;
    ProgressDialog mProgressDialog;
    /**
     * API_TYPE is compared against this in callbackReturn; both send routes set it before a
     * response is handled.
     */
    public final int API_SEND_STATUS = 1;
    public int API_TYPE = API_SEND_STATUS;
    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;
    CommonMethods mCommonMethods;
    InputMethodManager mInputMethodManager;

    /**
     * mSmsFormat and mReceivedData are kept as raw strings and written back unchanged with each
     * update, while mSendData is rebuilt before every save.
     */
    String mTemplateJson = "", mMenuItem = "", mTemplateType = "", mType = "", mSendData = "", mSmsFormat = "", mSendType = "", mReferenceId = "";
    /**
     * Read once from preferences, defaulting to "SMS", and forwarded to the service with each
     * online send.
     */
    String mOperationMode = "";
    /**
     * Sync flag values passed to DataBaseHelper.updateSetting: 0 when the change also went to the
     * service, 1 when it was only stored locally.
     */
    int mSync = 0;
    int mNotSync = 1;

    int smsNo = 1;
    SendSms smsObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_type_wifi_configuration, null);
        // Order matters: getViewData, reached through getIntentValues, writes into the edit texts
        // and llMsgView and uses mStartApplication and mConnectionDetector, so views and helpers
        // must exist before the arguments are read.
        getWidgetConfiguration(rootView);
        getObjectCreation();
        getIntentValues();
        return rootView;
    }

    private void getWidgetConfiguration(View rootView) {
        llMsgView = (LinearLayout) rootView.findViewById(R.id.ll_bottom_msg_view);

        etWLANSSID = (EditText) rootView.findViewById(R.id.et_wln_ssid);
        etWLANPassword = (EditText) rootView.findViewById(R.id.et_wln_pwd);
        etWLANIP = (EditText) rootView.findViewById(R.id.et_wln_ip);
        etWLANPort = (EditText) rootView.findViewById(R.id.et_wln_port);

        etTCPIP = (EditText) rootView.findViewById(R.id.et_tcp_ip);
        etTCPPORT = (EditText) rootView.findViewById(R.id.et_tcp_port);

        etMyWIFISSID = (EditText) rootView.findViewById(R.id.et_my_wifi_ssid);
        etMyWIFIPassword = (EditText) rootView.findViewById(R.id.et_my_wifi_pwd);
        etMyWIFIIP = (EditText) rootView.findViewById(R.id.et_my_wifi_ip);
        etMyWIFIPort = (EditText) rootView.findViewById(R.id.et_my_wifi_port);

        etAPNName = (EditText) rootView.findViewById(R.id.et_apn_name);
        tvResponseMessage = (TextView) rootView.findViewById(R.id.tv_messgae);

        ivWLANSendSSID = (ImageView) rootView.findViewById(R.id.iv_wln_send_ssid);
        ivWLANSendPassword = (ImageView) rootView.findViewById(R.id.iv_wln_send_password);
        ivWLANSendIp = (ImageView) rootView.findViewById(R.id.iv_wln_send_ip);
        ivWLANSendPortNumber = (ImageView) rootView.findViewById(R.id.iv_wln_send_port_number);

        ivTCPSendIp = (ImageView) rootView.findViewById(R.id.iv_tcp_send_ip);
        ivTCPSendPort = (ImageView) rootView.findViewById(R.id.iv_tcp_send_port);

        ivMyWifiSendSSID = (ImageView) rootView.findViewById(R.id.iv_my_wifi_send_ssid);
        ivMyWifiSendPassword = (ImageView) rootView.findViewById(R.id.iv_my_wifi_send_password);
        ivMyWifiSendIp = (ImageView) rootView.findViewById(R.id.iv_my_wifi_send_ip);
        ivMyWifiSendPortNumber = (ImageView) rootView.findViewById(R.id.iv_my_wifi_send_port_number);

        ivAPNSend = (ImageView) rootView.findViewById(R.id.iv_apn_name_send);

        btnGetIp = (Button) rootView.findViewById(R.id.btn_get_ip);

        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);

        ivWLANSendSSID.setOnClickListener(this);
        ivWLANSendPassword.setOnClickListener(this);
        ivWLANSendIp.setOnClickListener(this);
        ivWLANSendPortNumber.setOnClickListener(this);

        ivTCPSendIp.setOnClickListener(this);
        ivTCPSendPort.setOnClickListener(this);

        ivMyWifiSendSSID.setOnClickListener(this);
        ivMyWifiSendPassword.setOnClickListener(this);
        ivMyWifiSendIp.setOnClickListener(this);
        ivMyWifiSendPortNumber.setOnClickListener(this);

        ivAPNSend.setOnClickListener(this);

        btnGetIp.setOnClickListener(this);

        btnCancel.setOnClickListener(this);

        // The reply panel stays hidden until a GET_IP reply arrives in CheckSMSReceived.
        llMsgView.setVisibility(View.GONE);
    }

    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        // Registering here is what routes the service response from SendStatus back into
        // callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mStartApplication = new StartApplication();
        mCommonMethods = new CommonMethods();
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
    }

    private void getIntentValues() {
        // The ids default to "0" and the SIM number to an empty string when preferences hold
        // nothing.
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        // Catches any exception, including an absent arguments bundle, so the screen still opens
        // with empty fields.
        try {
            Bundle bundle = getArguments();
            mData = bundle.getString("data");
            getViewData(mData);
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
        }

    }

    private void getViewData(String mData) {
        try {
            JSONObject json = new JSONObject(mData);
            // Every key name comes from StartApplication fields; a missing key throws
            // JSONException and skips the rest of this method.
            mMenuSettingId = json.getInt(mStartApplication.menuSettingId);
            mReferenceId = json.getString(mStartApplication.referenceId);
            mMenuItem = json.getString(mStartApplication.menuItem);
            mSmsFormat = json.getString(mStartApplication.smsFormat);
            mReceivedData = json.getString(mStartApplication.receivedData);
            mTemplateJson = json.getString(mStartApplication.templateJson);
            mTemplateType = json.getString(mStartApplication.templateType);
            mSendData = json.getString(mStartApplication.sendData);

            // smsFormat is itself a JSON string, and all twelve codes are required: if one is
            // absent the catch is reached before the saved values are loaded or the database is
            // written.
            JSONObject jsonSmsFormat = new JSONObject(mSmsFormat);
            mSmsCodeWLANSSID = jsonSmsFormat.getString("WIFI001");
            mSmsCodeWLANPassword = jsonSmsFormat.getString("WIFI002");
            mSmsCodeTCPIP = jsonSmsFormat.getString("WIFI003");
            mSmsCodeTCPPORT = jsonSmsFormat.getString("WIFI004");
            mSmsCodeMyWIFISSID = jsonSmsFormat.getString("WIFI005");
            mSmsCodeMyWIFIPassword = jsonSmsFormat.getString("WIFI006");
            mSmsCodeAPNName = jsonSmsFormat.getString("WIFI007");
            mSmsCodeViewMyIP = jsonSmsFormat.getString("WIFI008");
            mSmsCodeWLANIP = jsonSmsFormat.getString("WIFI009");
            mSmsCodeWLANPORT = jsonSmsFormat.getString("WIFI010");
            mSmsCodeMyWIFIIP = jsonSmsFormat.getString("WIFI011");
            mSmsCodeMyWIFIPORT = jsonSmsFormat.getString("WIFI012");

            // An empty sendData means nothing has been saved yet; fields and current values stay
            // "", and getSendData later stores "" for every setting the user does not send.
            if (!mSendData.equals("")) {
                llMsgView.setVisibility(View.GONE);
                JSONObject menuJson = new JSONObject(mSendData);
                String sendJson = menuJson.getString(mStartApplication.wifiConfiguration);
                // The configuration is stored as a JSON array string and only its first object is
                // read, matching the single-object array that getSendData writes.
                JSONArray jsonArray = new JSONArray(sendJson);
                mPrevWLANSSID = jsonArray.getJSONObject(0).getString(mStartApplication.wapSSID);
                // Each saved value goes to three places: the mPrev baseline, the current value
                // getSendData uses, and the visible field.
                mWLANSSID = mPrevWLANSSID;
                etWLANSSID.setText(mPrevWLANSSID);
                mPrevWLANPassword = jsonArray.getJSONObject(0).getString(mStartApplication.wapPASS);
                mWLANPassword = mPrevWLANPassword;
                etWLANPassword.setText(mPrevWLANPassword);
                mPrevWLANIP = jsonArray.getJSONObject(0).getString(mStartApplication.wapIP);
                mWLANIP = mPrevWLANIP;
                etWLANIP.setText(mPrevWLANIP);
                mPrevWLANPort = jsonArray.getJSONObject(0).getString(mStartApplication.wapPORT);
                mWLANPort = mPrevWLANPort;
                etWLANPort.setText(mPrevWLANPort);
                mPrevTCPIP = jsonArray.getJSONObject(0).getString(mStartApplication.tcpIP);
                mTCPIP = mPrevTCPIP;
                etTCPIP.setText(mPrevTCPIP);
                mPrevTCPPORT = jsonArray.getJSONObject(0).getString(mStartApplication.tcpPORT);
                mTCPPORT = mPrevTCPPORT;
                etTCPPORT.setText(mPrevTCPPORT);
                mPrevMyWIFISSID = jsonArray.getJSONObject(0).getString(mStartApplication.wpsSSID);
                mMyWIFISSID = mPrevMyWIFISSID;
                etMyWIFISSID.setText(mPrevMyWIFISSID);
                mPrevMyWIFIPassword = jsonArray.getJSONObject(0).getString(mStartApplication.wpsPASS);
                mMyWIFIPassword = mPrevMyWIFIPassword;
                etMyWIFIPassword.setText(mPrevMyWIFIPassword);
                mPrevMyWIFIIP = jsonArray.getJSONObject(0).getString(mStartApplication.wpsIP);
                mMyWIFIIP = mPrevMyWIFIIP;
                etMyWIFIIP.setText(mPrevMyWIFIIP);
                mPrevMyWIFIPort = jsonArray.getJSONObject(0).getString(mStartApplication.wpsPORT);
                mMyWIFIPort = mPrevMyWIFIPort;
                etMyWIFIPort.setText(mPrevMyWIFIPort);
                mPrevAPNName = jsonArray.getJSONObject(0).getString(mStartApplication.apnName);
                mAPNName = mPrevAPNName;
                etAPNName.setText(mPrevAPNName);
            }

            // Only when online is the loaded record written back, flagged as synced; offline
            // nothing is stored at this point.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData,
                        mReceivedData, mSmsFormat, mSync);
            }
        } catch (JSONException e) {
            Log.i("Exception", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        // A fresh SendSms is created on every resume and stopped on pause, so smsObject, which the
        // GET_IP route needs, exists only after the first onResume.
        smsObject = new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Most send buttons repeat one pattern: reject empty text, clear the SMS reply
        // preferences, show the progress dialog, store the trimmed value, set the send type and
        // payload, then call sendToController.
        switch (view.getId()) {

            case R.id.iv_wln_send_ssid:
                hideSoftInput(view);
                // The check is on untrimmed text, so a field of spaces passes; the stored value is
                // trimmed but the payload uses the raw text, e.g. " home " is stored as "home" and
                // sent as code plus " home ".
                if (etWLANSSID.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    // Clears the preference pair that CheckSMSReceived reads, so a reply left from
                    // an earlier send is not taken as this one's.
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    // The dialog is dismissed in sendResponse, or in CheckSMSReceived on timeout
                    // or SMS failure.
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mWLANSSID = etWLANSSID.getText().toString().trim();
                    // mSendType later picks the route in sendToController and the success toast in
                    // sendResponse.
                    mSendType = "WLN";
                    mSendSocketData = mSmsCodeWLANSSID + etWLANSSID.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_wln_send_password:
                hideSoftInput(view);
                if (etWLANPassword.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mWLANPassword = etWLANPassword.getText().toString().trim();
                    mSendType = "WLN";
                    mSendSocketData = mSmsCodeWLANPassword + etWLANPassword.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_tcp_send_ip:
                hideSoftInput(view);
                if (etTCPIP.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mTCPIP = etTCPIP.getText().toString().trim();
                    mSendType = "TCP";
                    mSendSocketData = mSmsCodeTCPIP + etTCPIP.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_tcp_send_port:
                hideSoftInput(view);
                if (etTCPPORT.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    // Before a port is sent, the TCP IP field's text must pass ipAddressValidator;
                    // if it fails, the same smsEmpty warning shows and nothing is sent, e.g. an
                    // empty IP field with port "8080" blocks the send.
                    boolean status =  mCommonMethods.ipAddressValidator(etTCPIP.getText().toString().trim());
                    if(status == false){
                        AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                        msgEmptyDialog.show();
                    } else{
                        PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                        PreferenceConnector.writeString(getActivity(), "smsBody", "");
                        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                        mTCPPORT = etTCPPORT.getText().toString().trim();
                        mSendType = "TCP";
                        mSendSocketData = mSmsCodeTCPPORT + etTCPPORT.getText().toString();
                        sendToController();
                    }
                }
                break;

            case R.id.iv_my_wifi_send_ssid:
                hideSoftInput(view);
                if (etMyWIFISSID.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mMyWIFISSID = etMyWIFISSID.getText().toString().trim();
                    mSendType = "MY_WIFI";
                    mSendSocketData = mSmsCodeMyWIFISSID + etMyWIFISSID.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_my_wifi_send_password:
                hideSoftInput(view);
                if (etMyWIFIPassword.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mMyWIFIPassword = etMyWIFIPassword.getText().toString().trim();
                    mSendType = "MY_WIFI";
                    mSendSocketData = mSmsCodeMyWIFIPassword + etMyWIFIPassword.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_my_wifi_send_port_number:
                hideSoftInput(view);
                if (etMyWIFIPort.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mMyWIFIPort = etMyWIFIPort.getText().toString().trim();
                    mSendType = "MY_WIFI";
                    mSendSocketData = mSmsCodeMyWIFIPORT + etMyWIFIPort.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_my_wifi_send_ip:
                hideSoftInput(view);
                if (etMyWIFIIP.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    // Unlike the port buttons, this one validates its own field's text as an IP
                    // address before sending.
                    boolean status =  mCommonMethods.ipAddressValidator(etMyWIFIIP.getText().toString().trim());
                    if(status == false){
                        AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                        msgEmptyDialog.show();
                    } else{
                        PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                        PreferenceConnector.writeString(getActivity(), "smsBody", "");
                        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                        mMyWIFIIP = etMyWIFIIP.getText().toString().trim();
                        mSendType = "MY_WIFI";
                        mSendSocketData = mSmsCodeMyWIFIIP + etMyWIFIIP.getText().toString();
                        sendToController();
                    }
                }
                break;

            case R.id.iv_apn_name_send:
                hideSoftInput(view);
                if (etAPNName.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    // The APN button skips the preference reset and dialog here because sendStatus
                    // does both for the APN type.
                    mAPNName = etAPNName.getText().toString().trim();
                    mSendType = "APN";
                    sendStatus();
                }
                break;

            case R.id.iv_wln_send_ip:
                hideSoftInput(view);
                if (etWLANIP.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    mWLANIP = etWLANIP.getText().toString().trim();
                    mSendType = "WLN";
                    mSendSocketData = mSmsCodeWLANIP + etWLANIP.getText().toString();
                    sendToController();
                }
                break;

            case R.id.iv_wln_send_port_number:
                hideSoftInput(view);
                if (etWLANPort.getText().toString().equals("")) {
                    AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                    msgEmptyDialog.show();
                } else {
                    // As with the TCP port, the WLAN port is only sent once the WLAN IP field's
                    // text passes ipAddressValidator.
                    boolean status =  mCommonMethods.ipAddressValidator(etWLANIP.getText().toString().trim());
                    if(status == false){
                        AlertDialogView msgEmptyDialog = new AlertDialogView(getActivity(), getString(R.string.warning), getString (R.string.smsEmpty));
                        msgEmptyDialog.show();
                    } else{
                        PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                        PreferenceConnector.writeString(getActivity(), "smsBody", "");
                        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                        mWLANPort = etWLANPort.getText().toString().trim();
                        mSendType = "WLN";
                        mSendSocketData = mSmsCodeWLANPORT + etWLANPort.getText().toString();
                        sendToController();
                    }
                }
                break;

            case R.id.btn_get_ip:
                hideSoftInput(view);
                // The IP query reads no field; its payload is only the view-my-IP code built in
                // sendStatus.
                mSendType = "GET_IP";
                sendStatus();
                break;

            case R.id.btn_cancel:
                hideSoftInput(view);
                // Closing the host activity drops any unsent edits; nothing is saved on this path.
                getActivity().finish();
                break;
        }
    }

    /**
     * Sets up the two sends that onClick does not prepare itself, GET_IP and APN; both end in
     * sendToController.
     */
    public void sendStatus() {
        if (mSendType.equals("GET_IP")) {
            // Uses the application context for the preference writes, while the other send paths
            // pass the activity; the same keys are cleared either way.
            PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "smsReceived", false);
            PreferenceConnector.writeString(getActivity().getApplicationContext(), "smsBody", "");
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            // The payload is the code alone, with no value appended.
            mSendSocketData = mSmsCodeViewMyIP;
            sendToController();
        } else {
            // The dialog is shown before the switch; onClick only calls this method with GET_IP or
            // APN, and APN is the one case handled here.
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            switch (mSendType) {
                case "APN":
                    PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    mSendSocketData = mSmsCodeAPNName + etAPNName.getText().toString();
                    sendToController();
                    break;
            }
        }
    }

    @Override
    public void callbackReturn(String response) {
        // Both send routes set API_TYPE to API_SEND_STATUS before a response arrives, so every
        // response they produce goes to sendResponse.
        if (API_TYPE == API_SEND_STATUS) {
            sendResponse(response);
        }
    }

    private void sendResponse(String response) {
        // Dismissing first closes the dialog on every outcome, including a response that fails to
        // parse; each send path assigns mProgressDialog before sending, which this call requires.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject json = new JSONObject(response);
            // The response, whether from the service or from DataBaseHelper, must be JSON with
            // code and message keys, or the catch below shows the parse error instead.
            int code = json.getInt(mStartApplication.code);
            String message = json.getString(mStartApplication.message);
            // Only code 200 counts as success; 502 and any other code show the response's own
            // message in a warning dialog and save nothing.
            if (code == 200) {
                switch (mSendType) {
                    case "WLN":
                        SendSms.sendToastSms(getActivity(), getString(R.string.message_wlan_sms_sent));
                        break;
                    case "TCP":
                        SendSms.sendToastSms(getActivity(), getString(R.string.message_tcp_sms_sent));
                        break;
                    case "MY_WIFI":
                        SendSms.sendToastSms(getActivity(), getString(R.string.message_my_wifi_sms_sent));
                        break;
                    case "APN":
                        SendSms.sendToastSms(getActivity(), getString(R.string.message_apn_sms_sent));
                        break;
                    case "GET_IP":
                        SendSms.sendToastSms(getActivity(), getString(R.string.message_get_ip_sms_sent));
                        break;
                }
                // Rebuilds the whole configuration from the current values, so the saved record
                // holds every setting, not only the one just sent.
                mSendData = getSendData(mTemplateType, mWLANSSID, mWLANPassword, mTCPIP, mTCPPORT, mMyWIFISSID, mMyWIFIPassword,
                        mAPNName, mWLANIP, mWLANPort, mMyWIFIIP, mMyWIFIPort);
                // When online, the rebuilt data is also stored locally with the synced flag 0;
                // offline, sendToController has already stored it as unsynced.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData,
                            mReceivedData, mSmsFormat, mSync);
                }
            } else if (code == 502) {
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), message);
                alertDialogView.show();
            } else {
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), message);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            // A malformed response shows the JSON parser's message, and the dialog has already
            // been dismissed above.
            AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage());
            alertDialogView.show();
        }
    }

    /**
     * Resets only the visible fields to the loaded baseline; the current values used by
     * getSendData keep whatever was last stored.
     */
    private void changePrevStatus() {
        etWLANSSID.setText(mPrevWLANSSID);
        etWLANPassword.setText(mPrevWLANPassword);
        etTCPIP.setText(mPrevTCPIP);
        etTCPPORT.setText(mPrevTCPPORT);
        etMyWIFISSID.setText(mPrevMyWIFISSID);
        etMyWIFIPassword.setText(mPrevMyWIFIPassword);
        etAPNName.setText(mPrevAPNName);
        etWLANIP.setText(mPrevWLANIP);
        etWLANPort.setText(mPrevWLANPort);
        etMyWIFIIP.setText(mPrevMyWIFIIP);
        etMyWIFIPort.setText(mPrevMyWIFIPort);
    }

    private void sendToController() {
        // Resetting the counter gives each send a full run of polling attempts in
        // CheckSMSReceived.
        mTryAttempt = 0;
        if (mSendType.equals("GET_IP")) {
            // Only the IP query goes by SMS: the code is texted to the controller's SIM number and
            // the reply is polled for, and the service is only called once a reply arrives.
            smsObject.sendSms(mControllerSimNumber, mSendSocketData);
            CheckSMSReceived();
        } else {
            // Every other type goes through the service when online; whether that reaches the
            // controller is up to the service.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                new SendStatus().execute();
            } else {
                // Offline, the full configuration is stored locally with the unsynced flag 1, and
                // the string updateSetting returns stands in as the response handled by
                // sendResponse.
                mSendData = getSendData(mTemplateType, mWLANSSID, mWLANPassword, mTCPIP, mTCPPORT, mMyWIFISSID, mMyWIFIPassword,
                        mAPNName, mWLANIP, mWLANPort, mMyWIFIIP, mMyWIFIPort);
                String updatedServiceResponse = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId),
                        mSendData, mReceivedData, mSmsFormat, mNotSync);
                // Set before calling callbackReturn directly, since SendStatus.onPreExecute, which
                // sets it on the online route, never runs here.
                API_TYPE = API_SEND_STATUS;
                callbackReturn(updatedServiceResponse);
            }
        }
    }

    /**
     * Runs the service call off the main thread; its parameters are unused and it returns nothing,
     * because the response reaches the fragment through callbackReturn.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before doInBackground, so API_TYPE is set
            // before the service can answer.
            API_TYPE = API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Builds the configuration JSON on the background thread from the current values at
            // that moment.
            mSendData = getSendData(mTemplateType, mWLANSSID, mWLANPassword, mTCPIP, mTCPPORT, mMyWIFISSID, mMyWIFIPassword,
                    mAPNName, mWLANIP, mWLANPort, mMyWIFIIP, mMyWIFIPort);
            // Sends both the full configuration and mSendSocketData, the code-plus-value payload,
            // with the operation mode.
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData,
                    mReceivedData, mOperationMode, mSendSocketData);
            return null;
        }
    }

    // Polls every 2 seconds for the controller's SMS reply, giving up after 60 attempts.
    private void CheckSMSReceived() {
        // The attempt is counted when the check is scheduled, so the 60th scheduled check is the
        // last.
        mTryAttempt = mTryAttempt + 1;
        Log.i(mMenuItem, "" + mTryAttempt);
        // new Handler() uses the calling thread's looper; the first call comes from the click
        // handler and later calls run inside this Runnable, so every check runs on that same
        // thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Stops polling quietly if the fragment has been detached during the delay.
                if (getActivity() == null) {
                    return;
                }
                boolean smsReceived = PreferenceConnector.readBoolean(getActivity(), "smsReceived", false);
                if (smsReceived) {
                    String smsBody = PreferenceConnector.readString(getActivity(), "smsBody", "");
                    // The body is cleared as soon as it is read, so the same reply text is not
                    // handled twice.
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    if (!smsBody.equals("")) {
                        // Only the IP query shows the reply; it also becomes mReceivedData, which
                        // the next database or service update carries.
                        if (mSendType.equals("GET_IP")) {
                            llMsgView.setVisibility(View.VISIBLE);
                            tvResponseMessage.setText(smsBody);
                            mReceivedData = smsBody;
                        }
                    }
                    // After a reply, the same online or offline route as sendToController saves
                    // the data and leads to the toast in sendResponse.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {

                        mSendData = getSendData(mTemplateType, mWLANSSID, mWLANPassword, mTCPIP, mTCPPORT, mMyWIFISSID, mMyWIFIPassword,
                                mAPNName, mWLANIP, mWLANPort, mMyWIFIIP, mMyWIFIPort);
                        String updatedServiceResponse = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId),
                                mSendData, mReceivedData, mSmsFormat, mNotSync);
                        API_TYPE = API_SEND_STATUS;
                        callbackReturn(updatedServiceResponse);
                    }
                } else if (mTryAttempt >= 60) {
                    mProgressDialog.dismiss();
                    AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.controller_reponse_failed));
                    alertDialogView.show();
                } else if (SendSms.smsFailed) {
                    mProgressDialog.dismiss();
                } else {
                    // Re-arms the delayed check; each check runs as a new message on the looper,
                    // so the call stack does not grow between attempts.
                    CheckSMSReceived();
                }
            }
        }, 2000);
    }

    private void hideSoftInput(View view) {
        // Hides the keyboard only when an input is taking text, using the clicked view's window
        // token.
        if (mInputMethodManager.isAcceptingText()) {
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The first parameter receives mTemplateType from every caller and is stored under the type
     * key; the eleven settings go into one object wrapped in an array under the Wi-Fi
     * configuration key, the shape getViewData reads back.
     */
    private String getSendData(String mSendType, String mWLANSSID, String mWLANPassword, String mTCPIP,
                               String mTCPPORT, String mMyWIFISSID, String mMyWIFIPassword, String mAPNName, String mWLANIP, String mWLANPort,
                               String mMyWIFIIP, String mMyWIFIPort) {
        StartApplication mStartApplication = new StartApplication();
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonDate = new JSONObject();
            jsonDate.put(mStartApplication.wapSSID, mWLANSSID);
            jsonDate.put(mStartApplication.wapPASS, mWLANPassword);
            jsonDate.put(mStartApplication.wapIP, mWLANIP);
            jsonDate.put(mStartApplication.wapPORT, mWLANPort);
            jsonDate.put(mStartApplication.tcpIP, mTCPIP);
            jsonDate.put(mStartApplication.tcpPORT, mTCPPORT);
            jsonDate.put(mStartApplication.wpsSSID, mMyWIFISSID);
            jsonDate.put(mStartApplication.wpsPASS, mMyWIFIPassword);
            jsonDate.put(mStartApplication.wpsIP, mMyWIFIIP);
            jsonDate.put(mStartApplication.wpsPORT, mMyWIFIPort);
            jsonDate.put(mStartApplication.apnName, mAPNName);
            // A single-element array, matching getViewData reading only index 0.
            jsonArray.put(jsonDate);
            json.put(mStartApplication.type, mSendType);
            json.put(mStartApplication.wifiConfiguration, jsonArray);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        // If a put throws, the error is logged and the partly built object is still returned as a
        // string.
        return json.toString();
    }
}
