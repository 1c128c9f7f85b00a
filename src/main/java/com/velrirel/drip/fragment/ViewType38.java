/*
 * Shows one controller setting as an on/off toggle plus an HH:MM time, and sends either change to
 * the controller. Starting values come from a JSON string in the fragment arguments. The toggle
 * sends the on or off text from the SMS format, and the time button sends the time text with four
 * digits appended. Depending on the stored operation mode, a send goes to the web service (whose
 * reply arrives in callbackReturn), or through a Wi-Fi socket and then the web service, or into
 * the local database when offline, or to a voice call. Confirmed values are kept apart from edited
 * ones, so a failed send can put the screen back.
 */
package com.velrirel.drip.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the ServiceConnector callback in getObjectCreation, so web service replies
 * come back through callbackReturn.
 */
public class ViewType38 extends Fragment implements View.OnClickListener,
        ServiceConnector.ServiceCallBack {
    CommonMethods mCommonMethods;

    ProgressDialog mProgressDialog;
    InputMethodManager mInputMethodManager;

    EditText etHH, etMM;
    ToggleButton ivToggleBtn;
    Button btnSend, btnCancel;
    ImageView ivSendHours;
    ConnectionDetector mConnectionDetector;
    StartApplication mStartApplication;
    ServiceConnector mServiceConnector;
    SendSms smsObject;
    /**
     * Request tag for a setting update; callbackReturn acts only when API_TYPE equals it.
     */
    public final int API_SEND_STATUS=1;
    public int API_TYPE = 1;
    Boolean isInternetPresent = false;

    /**
     * mDefaultToggleState and mPrevTime hold the last confirmed toggle ("1" on, "0" off) and time.
     * mChangeState is the toggle as the user set it, while mToggleState and mCurrentTime are the
     * values being sent. mSendType is "1" for a toggle send and "2" for a time send.
     */
    String mControllerSimNumber = "", mMenuItem = "", mReferenceId = "",
            mTemplateJson = "", mTemplateType = "", mSmsFormat = "", mSendData = "",
            mData = "", mSendType = "", mReceivedData = "",
            mUserID = "",mShareUserID="", mControllerID = "",mTime="",mSmsOn="",mSmsOff="",mSmsTime="",mToggleState="0",mDefaultToggleState="0",mChangeState="0",mPrevTime="",mCurrentTime="",mOperationMode="",mSendSocketData="";
    /**
     * Bounds for the number picker. mMaximum is reset to 23 or 59 each time the picker opens, and
     * mCurrentNumber carries the picked value from the picker listener to the Save button.
     */
    int mMenuSettingId = 0 ,mMinimum=0,mMaximum=59,mCurrentNumber;
    String mNumber="",mPrevNumber="";
    /**
     * Sync flags passed to DataBaseHelper.updateSetting: mSync (0) when the server holds the
     * value, mNotSync (1) when it was saved only on the device.
     */
    int mSync=0,mNotSync=1;

    @Override
    public void onResume() {

        // A new SendSms is made on each resume and stopped in onPause, so it is live only while
        // the fragment is in front.
        smsObject=new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_type38, null);
        // Order matters here. getViewData, reached through getIntentValues, writes into the
        // widgets and uses mStartApplication and mConnectionDetector, so the widgets and both
        // objects must exist first.
        getWidgetConfiguration(rootView);
        getObjectCreation();
        getIntentValues();
        return rootView;
    }

    private void getWidgetConfiguration(View rootView) {
        etHH = (EditText) rootView.findViewById(R.id.et_hh);
        etMM = (EditText) rootView.findViewById(R.id.et_mm);
        ivToggleBtn = (ToggleButton) rootView.findViewById(R.id.tg_toggle_type24);
        btnSend = (Button) rootView.findViewById(R.id.btn_send_type24_1);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel_type24);
        ivSendHours=(ImageView)rootView.findViewById(R.id.img_send_hours);


        // The two time fields open a number picker on click instead of taking typed input.
        ivSendHours.setOnClickListener(this);
        ivToggleBtn.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        etHH.setOnClickListener(this);
        etMM.setOnClickListener(this);

    }

    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        mInputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void getIntentValues() {

        // When nothing is stored, the ids default to "0", the SIM number to empty and the
        // operation mode to SMS.
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        mOperationMode= PreferenceConnector.readString(getActivity(), "operationMode","SMS");

        // A missing arguments bundle or data entry throws an exception that is only logged, and
        // the screen keeps its empty defaults.
        try {
            mData = getArguments().getString("data");
            getViewData(mData);

        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
        }
    }

    private void getViewData(String mData) {

        try {

            JSONObject json = new JSONObject(mData);
            mReferenceId = json.getString(mStartApplication.referenceId);
            mMenuItem = json.getString(mStartApplication.menuItem);
            mMenuSettingId = json.getInt(mStartApplication.menuSettingId);
            mTemplateJson = json.getString(mStartApplication.templateJson);
            mSmsFormat = json.getString(mStartApplication.smsFormat);
            mReceivedData = json.getString(mStartApplication.receivedData);
            mTemplateType = json.getString(mStartApplication.templateType);
            mSendData = json.getString(mStartApplication.sendData);

            // The SMS format is itself JSON. Its three entries are the texts sent for on, off and
            // time, and sendStatus picks among them.
            JSONObject templateJson = new JSONObject(mSmsFormat);
            mSmsOn=templateJson.getString("GH031");
            mSmsOff=templateJson.getString("GH032");
            mSmsTime=templateJson.getString("GH033");

            // Empty send data means nothing is stored yet, so the toggle stays off and the time
            // fields stay empty. Otherwise the stored status seeds all three toggle fields alike.
            if (!mSendData.equals("")) {
                JSONObject sendData = new JSONObject(mSendData);
                mDefaultToggleState = sendData.getString(mStartApplication.foggerCyclicRestartStatus);
                mChangeState=mDefaultToggleState;
                mToggleState=mDefaultToggleState;

                mPrevTime=sendData.getString(mStartApplication.timeValue);


                // Stored time has the form "HH:MM"; for example, "07:30" splits into "07" and
                // "30".
                if(!mPrevTime.equals("")){
                    String timeArr[]=mPrevTime.split(":");
                    etHH.setText(timeArr[0]);
                    etMM.setText(timeArr[1]);
                }

                if(mToggleState.equals("1")){
                    ivToggleBtn.setChecked(true);
                }else if(mToggleState.equals("0")){
                    ivToggleBtn.setChecked(false);
                }

            }

            // With a connection, the values just received are written back locally and flagged as
            // synced.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                DataBaseHelper.updateSetting(getActivity(), mUserID
                        , mControllerID, mReferenceId
                        , mMenuSettingId + "", mSendData
                        , mReceivedData, mSmsFormat,
                        mSync);
            }

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_send_type24_1:

                // The keyboard is hidden only when one is accepting text.
                if(mInputMethodManager.isAcceptingText())
                {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                }

                // The pending toggle becomes the value to send. mDefaultToggleState keeps the
                // confirmed value until sendResponse sees a success.
                mToggleState=mChangeState;
                mSendType="1";
                sendStatus();
                break;

            case R.id.btn_cancel_type24:
                if(mInputMethodManager.isAcceptingText())
                {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
                getActivity().finish();
                break;

            case R.id.et_hh:
                showNumberPicker("Hours",etHH.getText().toString().trim(),etHH);
                break;

            case R.id.et_mm:
                showNumberPicker("Minutes",etMM.getText().toString().trim(),etMM);
                break;

            case R.id.img_send_hours:
                if(mInputMethodManager.isAcceptingText())
                {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                }

                // A time with both fields empty, or both "00", is rejected as no time. Otherwise a
                // single empty field is filled with "00" before sending.
                if(etHH.getText().toString().trim().equals("") && etMM.getText().toString().trim().equals("")){

                    new AlertDialogView(getActivity(),getString(R.string.warning),getString(R.string.smsEmpty)).show();
                }else
                if(etHH.getText().toString().trim().equals("00") && etMM.getText().toString().trim().equals("00")){

                    new AlertDialogView(getActivity(),getString(R.string.warning),getString(R.string.smsEmpty)).show();
                }
                else {

                    if(etHH.getText().toString().trim().equals("")){
                        etHH.setText("00");
                    }
                    if(etMM.getText().toString().trim().equals("")){
                        etMM.setText("00");
                    }

                    // Example: 07 and 30 give mCurrentTime "07:30", and mTime becomes the time
                    // text followed by ",0730,".
                    mCurrentTime=etHH.getText().toString().trim()+":"+etMM.getText().toString().trim();
                    mTime = mSmsTime + "," + etHH.getText().toString() + etMM.getText().toString() + ",";
                    mSendType="2";
                    sendStatus();
                }
                break;

            case R.id.tg_toggle_type24:
                if(mInputMethodManager.isAcceptingText())
                {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
                // Only mChangeState changes here; nothing is sent until the send button is
                // pressed.
                if(((ToggleButton)view).isChecked()) {
                    ivToggleBtn.setChecked(true);
                    mChangeState = "1";
                    System.out.println("mChangeState(on)" + mChangeState);
                }else {
                    ivToggleBtn.setChecked(false);
                    mChangeState = "0";
                    System.out.println("mChangeState(off)" + mChangeState);
                }
                break;
        }
    }

    /**
     * Opens a dialog with a picker for one two-digit field. An empty field starts at 0. Otherwise
     * the current text is parsed with Integer.valueOf, so it must be digits, as written by this
     * picker or by stored data.
     */
    public void showNumberPicker(String mTittle,String valueEt, final EditText mEditText){

        if(!valueEt.equals("")){
            mCurrentNumber=Integer.valueOf(valueEt);
        }
        else{
            mCurrentNumber =0;
        }

        // The picker range is 0 to 23 for "Hours" and 0 to 59 for any other title.
        if(mTittle.equals("Hours")){

            mMaximum=23;
        }else{

            mMaximum=59;
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(
                        Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_number_picker);
        Button mSave = (Button) dialog.findViewById(R.id.btn_popup_save);
        Button mCancel = (Button) dialog.findViewById(R.id.btn_popup_cancel);
        TextView mHeader = (TextView) dialog.findViewById(R.id.tv_popup_header);
        mHeader.setText(mTittle);
        NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        mNumberPicker.setValue(mCurrentNumber);
        mNumberPicker.setMaxValue(mMaximum);
        mNumberPicker.setMinValue(mMinimum);

        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // The value is held in the shared field and written to the EditText only on Save;
                // Cancel discards it.
                mCurrentNumber = newVal;

            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {

                mEditText.setText(mCurrentNumber + "");

                // A single digit is padded to two (5 becomes "05"), so the time matches the
                // "HH:MM" form used for storage.
                if(mEditText.length() == 1) {
                    mEditText.setText("0"+mCurrentNumber);
                }

                dialog.dismiss();

                if(mTittle.equals("Hours")){
                    String hour=mEditText.getText().toString().trim();
                    etHH.setText(hour);
                }else if(mTittle.equals("Minutes")){
                    String minute=mEditText.getText().toString().trim();
                    etMM.setText(minute);
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Picks the text to send from mSendType and mToggleState, then routes it by operation mode.
     * Voice call mode skips sending and hands off to CommonMethods. SMS mode calls the web service
     * when online. Offline, it writes the setting locally as not synced and passes the database's
     * reply to callbackReturn, so the same response handling runs. WAP and WPS go through the
     * socket first.
     */
    private void sendStatus(){

        if(mSendType.equals("1")){
            if(mToggleState.equals("1"))
            {
                mSendSocketData = mSmsOn;
            }else if(mToggleState.equals("0")){
                mSendSocketData = mSmsOff;
            }
        }
        else
        {
            mSendSocketData = mTime;
        }

        if(!mOperationMode.equals(getString(R.string.voicecall)))
        {
            if (mOperationMode.equals(getActivity().getString(R.string.sms)))
            {
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    new SendStatus().execute();
                }else{

                    // No connection: store the setting locally as not yet synced
                    switch (mSendType){

                        case "1":
                            mCurrentTime=mPrevTime;
                            mNumber=mPrevNumber;
                            break;
                        case "2":
                            mNumber=mPrevNumber;
                            mToggleState=mDefaultToggleState;
                            break;
                        case "3":
                            mCurrentTime=mPrevTime;
                            mToggleState=mDefaultToggleState;
                            break;
                    }

                    // The database result must use the same code and message JSON as the web
                    // service, because sendResponse parses it.
                    mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime);

                    String msgTxt = DataBaseHelper.updateSetting(getActivity(), mUserID
                            , mControllerID, mReferenceId
                            , mMenuSettingId + "", mSendData
                            , mReceivedData, mSmsFormat,
                            mNotSync);

                    API_TYPE = API_SEND_STATUS;
                    callbackReturn(msgTxt);
                }
            }
            else if (mOperationMode.equals(getActivity().getString(R.string.wap)) || mOperationMode.equals(getActivity().getString(R.string.wps))) {
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // The progress dialog opens before the task starts; it is dismissed in
                // sendResponse or in SendSocketData's failure branches.
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                new SendSocketData().execute();
            }
        }
        else
        {
            mCommonMethods.voiceCallOperationMode(getActivity(),mControllerSimNumber);
        }


    }

    /**
     * Builds the stored JSON from the toggle status, the template type and the time. A failed put
     * is only logged, and whatever was already added is returned.
     */
    private String getSendData(String templateType, String mToggleState, String mTime) {

        String sendData="";
        StartApplication mStartApplication=new StartApplication();
        JSONObject objSend = new JSONObject();

        try {
            objSend.put(mStartApplication.foggerCyclicRestartStatus, mToggleState);
            objSend.put(mStartApplication.type, templateType);
            objSend.put(mStartApplication.timeValue, mTime);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        sendData = objSend.toString();
        return sendData;
    }

    @Override
    public void callbackReturn(String result) {

        // Replies for any other API_TYPE are ignored.
        if (API_TYPE == API_SEND_STATUS) {
            sendResponse(result);
        }
    }

    /**
     * Handles the code-and-message JSON from the service or the database. Code 200 shows a toast,
     * promotes the sent value to confirmed (the toggle for type "1", the time otherwise) and, when
     * online, stores the result as synced. Any other code, or a reply that is not valid JSON,
     * restores the screen to the confirmed values and shows the message.
     */
    private void sendResponse(String result) {
        // Every path that reaches here has opened the progress dialog in sendStatus first.
        mProgressDialog.dismiss();
        StartApplication mStartApplication=new StartApplication();
        try {

            JSONObject jsonObject = new JSONObject(result);

            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);

            if (code == 200) {

                if(mSendType.equals("1")){
                    if(mToggleState.equals("1"))
                    {
                        SendSms.sendToastSms(getActivity(),mMenuItem +getActivity().getString(R.string.on_sms_sent));

                    }else if(mToggleState.equals("0")){
                        SendSms.sendToastSms(getActivity(),mMenuItem +getActivity().getString(R.string.off_sms_sent));

                    }
                }else{
                    SendSms.sendToastSms(getActivity(),mMenuItem +getActivity().getString(R.string.juz_sms_sent));
                }

                // This is the point where an edit becomes confirmed; later failures restore the
                // screen to these values.
                if(mSendType.equals("1")){
                    mToggleState=mChangeState;
                    mDefaultToggleState=mChangeState;
                }else{
                    mPrevTime=mCurrentTime;
                }

                switch (mSendType){

                    case "1":
                        mCurrentTime=mPrevTime;
                        mNumber=mPrevNumber;
                        break;
                    case "2":
                        mNumber=mPrevNumber;
                        mToggleState=mDefaultToggleState;
                        break;
                    case "3":
                        mCurrentTime=mPrevTime;
                        mToggleState=mDefaultToggleState;
                        break;
                }

                // Rebuilt after the commit, so the stored JSON carries the confirmed toggle and
                // time.
                mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime);
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    DataBaseHelper.updateSetting(getActivity(), mUserID
                            , mControllerID, mReferenceId
                            , mMenuSettingId + "", mSendData
                            , mReceivedData, mSmsFormat,
                            mSync);

                }
            }
            else if( code == 502 ){
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
            else {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            changePrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Undoes an unconfirmed edit on screen. For a toggle send it resets mChangeState and the
     * toggle to the confirmed state. For a time send it refills both fields from mPrevTime when a
     * time is stored.
     */
    private void changePrevStatus() {

        if(mSendType.equals("1")) {
            mChangeState = mDefaultToggleState;
            if (mChangeState.equals("1")) {
                ivToggleBtn.setChecked(true);
            } else if (mChangeState.equals("0")) {
                ivToggleBtn.setChecked(false);
            }
        }else{
            mCurrentTime=mPrevTime;
            if(!mCurrentTime.equals("")){
                String timeArr[]=mCurrentTime.split(":");
                etHH.setText(timeArr[0]);
                etMM.setText(timeArr[1]);
            }
        }
    }





    /**
     * Calls the web service off the main thread. The reply comes back through the registered
     * ServiceCallBack, not through onPostExecute.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request so that callbackReturn accepts the reply.
            API_TYPE = API_SEND_STATUS;

            switch (mSendType){

                case "1":
                    mCurrentTime=mPrevTime;
                    mNumber=mPrevNumber;
                    break;
                case "2":
                    mNumber=mPrevNumber;
                    mToggleState=mDefaultToggleState;
                    break;
                case "3":
                    mCurrentTime=mPrevTime;
                    mToggleState=mDefaultToggleState;
                    break;
            }

        }

        @Override
        protected Void doInBackground(String... param) {

            // mSendSocketData is passed along with the stored JSON. When this task is started from
            // SendSocketData, mReceivedData already holds the socket reply.
            mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime);

            mServiceConnector.updateSetting(mUserID,mShareUserID
                    ,mControllerID, mReferenceId,
                    String.valueOf(mMenuSettingId), mSendData
                    , mReceivedData,mOperationMode,mSendSocketData);

            return null;
        }
    }

    /**
     * Sends the command over the Wi-Fi socket in the background, then parses the code-and-message
     * reply on the main thread.
     */
    private class SendSocketData extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params)
        {
            String socketData;

            socketData= WifiSocket.getSocketReceive(getActivity(),mSendSocketData);

            return socketData;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            StartApplication mStartApplication=new StartApplication();
            try {

                JSONObject jsonObject = new JSONObject(s);

                int code = jsonObject.getInt(mStartApplication.code);

                if (code == 200) {

                    // On success, the socket message replaces mReceivedData before the setting is
                    // pushed to the service or saved offline.
                    String mSocketReceivedData=jsonObject.getString(mStartApplication.message);

                    mReceivedData=mSocketReceivedData;

                    Log.i("AFTER RESPONSE","\n"+mReceivedData);


                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    }else{

                        switch (mSendType){

                            case "1":
                                mCurrentTime=mPrevTime;
                                mNumber=mPrevNumber;
                                break;
                            case "2":
                                mNumber=mPrevNumber;
                                mToggleState=mDefaultToggleState;
                                break;
                            case "3":
                                mCurrentTime=mPrevTime;
                                mToggleState=mDefaultToggleState;
                                break;
                        }

                        mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime);

                        String msgTxt = DataBaseHelper.updateSetting(getActivity(), mUserID
                                , mControllerID, mReferenceId
                                , mMenuSettingId + "", mSendData
                                , mReceivedData, mSmsFormat,
                                mNotSync);

                        API_TYPE = API_SEND_STATUS;
                        callbackReturn(msgTxt);
                    }

                }
                else {
                    // On a failed socket reply, the dialog is closed and the message shown; the
                    // edited values stay on screen.
                    mProgressDialog.dismiss();
                    String msgTxt = jsonObject.getString(mStartApplication.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), msgTxt).show();
                }

            }catch(JSONException e){
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
            }

        }
    }

}
