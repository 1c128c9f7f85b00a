/*
 * Shows one controller setting with an on/off toggle, an HH:MM:SS delay and a number field, and
 * sends a change of one of them to the controller. The fragment argument is a JSON description of
 * the setting; it fills the views and supplies the command templates. A send builds a command from
 * a template plus the entered value, then acts according to the stored operation mode: a voice
 * call, or SMS, or a Wi-Fi socket exchange. For SMS and Wi-Fi, it either posts the values to the
 * server through ServiceConnector or, when offline, stores them locally as unsynced. Every SMS or
 * Wi-Fi result ends in sendResponse, which either commits the pending values or restores the views
 * through changePrevStatus. The send flow shares state through mSendType, the three toggle-state
 * fields and the committed/pending time and number pairs, so getViewData must have filled them
 * before any send.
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
 * onClick dispatches taps for every widget wired in getWidgetConfiguration. callbackReturn
 * receives results from ServiceConnector, which registers this fragment in getObjectCreation.
 */
public class ViewType31 extends Fragment implements View.OnClickListener,ServiceConnector.ServiceCallBack {
    Button btnSend, btnCancel;
    EditText etHH, etMM, etSS, etNum;
    ImageView ivSendHours, ivSendNumbers;
    ToggleButton ivToggleBtn;
    ProgressDialog mProgressDialog;
    StartApplication mStartApplication;
    CommonMethods mCommonMethods;
    InputMethodManager mInputMethodManager;
    /**
     * The toggle has three states: mChangeState is what the toggle currently shows, mToggleState
     * is what gets sent, and mDefaultToggleState is the last committed value. mPrevTime and
     * mPrevNumber are committed values, and mCurrentTime and mNumber are pending ones. mSendType
     * is "1" for the toggle, "2" for the time and "3" for the number.
     */
    String mReferenceId = "", mTemplateJson = "", mTemplateType = "", mSmsFormat = "", mSendData = "", mData = "", mSendType = "",
            mReceivedData = "", mUserID = "", mShareUserID = "", mControllerID = "", mSmsOn = "", mSmsOff = "", mToggleState = "0",
            mDefaultToggleState = "0", mChangeState = "0", mPrevTime = "", mCurrentTime = "", mOperationMode = "",
            mSendSocketData = "", mNumber = "", mPrevNumber = "", mMenuItem = "", mControllerSimNumber = "";
    ConnectionDetector mConnectionDetector;
    Boolean isInternetPresent = false;
    /**
     * mMaximum and mMinimum bound the number picker. mSync is passed to
     * DataBaseHelper.updateSetting when the data was also sent online, and mNotSync when it was
     * only stored locally.
     */
    int mMenuSettingId = 0, mMaximum = 59, mMinimum = 0, mCurrentNumber, mSync = 0, mNotSync = 1;
    String mSmsState1 = "", mSmsState2 = "";
    SendSms smsObject;
    ServiceConnector mServiceConnector;
    /**
     * callbackReturn compares API_TYPE with API_SEND_STATUS. Every value this class assigns to
     * API_TYPE is 1, so each callback reaches sendResponse.
     */
    public int API_TYPE = 1;
    public final int API_SEND_STATUS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_type31, null);
        // The order matters. getViewData writes into the widgets and uses mStartApplication and
        // mConnectionDetector, so both earlier steps must run before getIntentValues.
        getWidgetConfiguration(view);
        getObjectCreation();
        getIntentValues();
        return view;
    }

    @Override
    public void onResume() {
        //receiver register using SendSms object
        smsObject = new SendSms(getActivity());
        // smsObject is created again on each resume and stopped in onPause; sendResponse shows its
        // toasts through the current instance.
        super.onResume();
    }

    @Override
    public void onPause() {
        //receiver unregister using SendSms object
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    //method for widget objects configurations
    private void getWidgetConfiguration(View mV) {
        etHH = (EditText) mV.findViewById(R.id.et_hh);
        etMM = (EditText) mV.findViewById(R.id.et_mm);
        etSS = (EditText) mV.findViewById(R.id.et_ss);
        etNum = (EditText) mV.findViewById(R.id.et_num);
        ivToggleBtn = (ToggleButton) mV.findViewById(R.id.tg_toggle_type24);
        btnSend = (Button) mV.findViewById(R.id.btn_send_type24_1);
        btnCancel = (Button) mV.findViewById(R.id.btn_cancel_type24);
        ivSendHours = (ImageView) mV.findViewById(R.id.img_send_hours);
        ivSendNumbers = (ImageView) mV.findViewById(R.id.img_send_numbers);
        // etNum has no click listener, so it is typed into directly. The three time fields open a
        // number picker on tap instead.
        ivSendHours.setOnClickListener(this);
        ivSendNumbers.setOnClickListener(this);
        ivToggleBtn.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        etHH.setOnClickListener(this);
        etMM.setOnClickListener(this);
        etSS.setOnClickListener(this);
    }

    //objects creation method
    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        // Registering here lets results from mServiceConnector.updateSetting come back through
        // callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        // Each click branch uses this to hide the soft keyboard before acting.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //get fragment argument values and reading shared preference values
    private void getIntentValues() {
        // These are the defaults used when a key is missing. If mOperationMode matches none of the
        // mode strings in sendStatus, the command is built but nothing is sent.
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        try {
            //Getting fragment argument string
            mData = getArguments().getString("data");
            //Calling getViewData() method to set view values
            getViewData(mData);
        } catch (Exception ex) {
            // Reaching this catch skips view setup. Causes include a missing argument bundle and a
            // stored time without three colon-separated parts, because getViewData only catches
            // JSONException.
            Log.i("Exception", ex.getMessage());
        }
    }

    //converting data to JSONObject and set view objects
    private void getViewData(String data) {
        try {
            //Converting data to JSONObject
            JSONObject mJObject = new JSONObject(data);
            //Getting JSONObject values
            mReferenceId = mJObject.getString(mStartApplication.referenceId);
            mMenuItem = mJObject.getString(mStartApplication.menuItem);
            mMenuSettingId = mJObject.getInt(mStartApplication.menuSettingId);
            mTemplateJson = mJObject.getString(mStartApplication.templateJson);
            mSmsFormat = mJObject.getString(mStartApplication.smsFormat);
            mReceivedData = mJObject.getString(mStartApplication.receivedData);
            mTemplateType = mJObject.getString(mStartApplication.templateType);
            mSendData = mJObject.getString(mStartApplication.sendData);
            //Converting sms format to JSONObject
            JSONObject mJSmsFormat = new JSONObject(mSmsFormat);
            //Getting sms format (toggle on/off and message format)
            if (mMenuSettingId == 44) {
                // mSmsOn and mSmsOff are whole toggle commands. mSmsState1 prefixes the time
                // digits and mSmsState2 prefixes the number.
                mSmsOn = mJSmsFormat.getString("WPCCS007");
                mSmsOff = mJSmsFormat.getString("WPCCS008");
                mSmsState1 = mJSmsFormat.getString("WPCCS009");
                mSmsState2 = mJSmsFormat.getString("WPCCS010");
            }
            // An empty send data string means nothing was saved. The toggle states then stay "0"
            // and the fields keep their layout values.
            if (!mSendData.equals("")) {
                //Converting send data to JSONObject
                JSONObject mJSendData = new JSONObject(mSendData);
                //Getting toggle,time delay,number values from JSONObject and set to views
                mDefaultToggleState = mJSendData.getString(mStartApplication.toggleStatus);
                // All three toggle states start equal, so pressing Send without touching the
                // toggle resends the stored state.
                mChangeState = mDefaultToggleState;
                mToggleState = mDefaultToggleState;
                mPrevTime = mJSendData.getString(mStartApplication.delayTime);
                mPrevNumber = mJSendData.getString(mStartApplication.numberValue);
                etNum.setText(mPrevNumber);
                // The stored time must look like "08:30:00", which splits into "08", "30" and
                // "00". Fewer parts throw ArrayIndexOutOfBoundsException, which getIntentValues
                // catches.
                if (!mPrevTime.equals("")) {
                    String[] mTimeFormat = mPrevTime.split(":");
                    etHH.setText((mTimeFormat[0]));
                    etMM.setText((mTimeFormat[1]));
                    etSS.setText((mTimeFormat[2]));
                }
                // Any value other than "1" or "0" leaves the toggle as the layout set it.
                if (mToggleState.equals("1")) {
                    ivToggleBtn.setChecked(true);
                } else if (mToggleState.equals("0")) {
                    ivToggleBtn.setChecked(false);
                }
            }
            //Checking internet present or not
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            //Checking internet condition
            if (isInternetPresent) {
                //If internet is present,call updateSetting() method to update the value in internal db
                DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
            }
        } catch (JSONException ex) {
            // The failing key ends parsing here. Any later fields, the view updates and the online
            // refresh of the local database are skipped.
            Log.e("JSONException", ex.getMessage());
        }
    }

    //widget view click event method
    @Override
    public void onClick(View view) {
        // Send handles the toggle, the two image buttons handle time and number, and the time
        // fields open pickers.
        switch (view.getId()) {
            case R.id.btn_send_type24_1:
                //Checking keyboard is open or not
                if (mInputMethodManager.isAcceptingText()) {
                    //Hiding keyboard
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The pending toggle choice is only adopted for sending at this point; toggling
                // alone sends nothing.
                mToggleState = mChangeState;
                mSendType = "1";
                //Calling sendStatus() method to share device status
                sendStatus();
                break;
            case R.id.img_send_hours:
                if (mInputMethodManager.isAcceptingText()) {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // A delay is rejected when all three fields are blank, or all are exactly "00".
                // For example "00", "00", "05" is accepted.
                if (etHH.getText().toString().trim().equals("") && etMM.getText().toString().trim().equals("") && etSS.getText().toString().trim().equals("")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                } else if (etHH.getText().toString().trim().equals("00") && etMM.getText().toString().trim().equals("00") && etSS.getText().toString().trim().equals("00")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                } else {
                    // Blank fields become "00" so the time keeps three parts. For example a blank
                    // HH, "30" and a blank SS give "00:30:00".
                    if (etHH.getText().toString().trim().equals("")) {
                        etHH.setText("00");
                    }
                    if (etMM.getText().toString().trim().equals("")) {
                        etMM.setText("00");
                    }
                    if (etSS.getText().toString().trim().equals("")) {
                        etSS.setText("00");
                    }
                    // The pending time is kept colon-separated so it can later be split back into
                    // the fields. The command in sendStatus uses the digits without colons.
                    mCurrentTime = etHH.getText().toString().trim() + ":" + etMM.getText().toString().trim() + ":" + etSS.getText().toString().trim();
                    mSendType = "2";
                    sendStatus();
                }
                break;
            case R.id.img_send_numbers:
                if (mInputMethodManager.isAcceptingText()) {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String numbers = etNum.getText().toString().trim();
                // Only "", "0" and "00" are rejected; "000" or "5" pass.
                if (numbers.equals("")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                } else if (numbers.equals("0")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                } else if (numbers.equals("00")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                } else {
                    mSendType = "3";
                    // mNumber is the pending number. sendStatus reads etNum again when it builds
                    // the command.
                    mNumber = etNum.getText().toString().trim();
                    sendStatus();
                }
                break;
            case R.id.tg_toggle_type24:
                if (mInputMethodManager.isAcceptingText()) {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The click has already flipped the toggle's checked state. Only mChangeState
                // records the pending choice until Send is pressed.
                if (((ToggleButton) view).isChecked()) {
                    ivToggleBtn.setChecked(true);
                    mChangeState = "1";
                    System.out.println("mChangeState(on)" + mChangeState);
                } else {
                    ivToggleBtn.setChecked(false);
                    mChangeState = "0";
                    System.out.println("mChangeState(off)" + mChangeState);
                }
                break;
            case R.id.btn_cancel_type24:
                if (mInputMethodManager.isAcceptingText()) {
                    mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Finishing the activity discards any pending choice that was not sent.
                getActivity().finish();
                break;
            case R.id.et_hh:
                // The title chooses the picker range and the field the chosen value is written
                // back to.
                showNumberPicker("Hours", etHH.getText().toString().trim(), etHH);
                break;
            case R.id.et_mm:
                showNumberPicker("Minutes", etMM.getText().toString().trim(), etMM);
                break;
            case R.id.et_ss:
                showNumberPicker("Seconds", etSS.getText().toString().trim(), etSS);
                break;
        }
    }

    //Number picker dialog show method. based on view clicked in time settings in selecting hours, minutes, seconds
    public void showNumberPicker(String mTittle, String value, EditText mEditText) {
        if (!value.equals("")) {
            // Leading zeros parse normally, so "08" gives 8. Non-numeric typed text makes
            // Integer.valueOf throw NumberFormatException, which nothing here catches.
            mCurrentNumber = Integer.valueOf(value);
        } else {
            mCurrentNumber = 0;
        }
        //Checking hour number picker to set maximum value as 23
        if (mTittle.equals("Hours")) {
            mMaximum = 23;
        } else {
            mMaximum = 59;
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_number_picker);
        Button btnMode1 = (Button) dialog.findViewById(R.id.btn_popup_save);
        Button btnMode2 = (Button) dialog.findViewById(R.id.btn_popup_cancel);
        TextView tvMode2 = (TextView) dialog.findViewById(R.id.tv_popup_header);
        tvMode2.setText(mTittle);
        NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        mNumberPicker.setValue(mCurrentNumber);
        mNumberPicker.setMaxValue(mMaximum);
        mNumberPicker.setMinValue(mMinimum);
        // mCurrentNumber is a field, so Save writes whichever value was scrolled to last, or the
        // starting value if the picker was not moved.
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                mCurrentNumber = i1;
            }
        });
        btnMode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single digits are padded, so 7 becomes "07" and 15 stays "15". This keeps each
                // part two characters long for the command.
                mEditText.setText(mCurrentNumber + "");
                if (mEditText.length() == 1) {
                    mEditText.setText("0" + mCurrentNumber);
                }
                dialog.dismiss();
                // Any title other than Hours or Minutes writes to the seconds field.
                if (mTittle.equals("Hours")) {
                    String hh = mEditText.getText().toString().trim();
                    etHH.setText(hh);
                } else if (mTittle.equals("Minutes")) {
                    String mm = mEditText.getText().toString().trim();
                    etMM.setText(mm);
                } else {
                    String ss = mEditText.getText().toString().trim();
                    etSS.setText(ss);
                }
            }
        });
        btnMode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the field unchanged; the next open resets mCurrentNumber from the
                // field text.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //Method to send type1/type2/type3 values to controller based on operation mode
    private void sendStatus() {
        // For type 1, a toggle state that is neither "1" nor "0" keeps the previous command. For
        // type 2 the fields are joined without colons, so "00", "30", "00" gives mSmsState1 +
        // "003000". Type 3 and any other value take the default branch.
        switch (mSendType) {
            case "1":
                if (mChangeState.equals("1")) {
                    mSendSocketData = mSmsOn;
                } else if (mChangeState.equals("0")) {
                    mSendSocketData = mSmsOff;
                }
                break;
            case "2":
                mSendSocketData = mSmsState1 + etHH.getText().toString() + etMM.getText().toString() + etSS.getText().toString();
                break;
            default:
                mSendSocketData = mSmsState2 + mCommonMethods.addDigitFormat(etNum.getText().toString());
                break;
        }
        //Checking operation mode value is voice call, SMS or Wifi
        if (mOperationMode.equals(getString(R.string.voicecall))) {
            // Voice call mode only starts the call to the controller SIM. It shows no dialog,
            // updates nothing and uses no command built above.
            mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSimNumber);
        } else if (mOperationMode.equals(getActivity().getString(R.string.sms))) {
            //Showing progress dialog
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            //Checking internet present or not
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            // When online, SendStatus posts to the server and the reply arrives through
            // callbackReturn.
            if (isInternetPresent) {
                //If internet is present,call SendStatus() class
                new SendStatus().execute();
            } else {
                // The pending value of the sent type is merged with committed values for the
                // others. For example type 2 sends the current time, the previous number and the
                // default toggle. For type 1, mToggleState was already set in onClick.
                switch (mSendType) {
                    case "1":
                        mCurrentTime = mPrevTime;
                        mNumber = mPrevNumber;
                        break;
                    case "2":
                        mNumber = mPrevNumber;
                        mToggleState = mDefaultToggleState;
                        break;
                    case "3":
                        mCurrentTime = mPrevTime;
                        mToggleState = mDefaultToggleState;
                        break;
                }
                //calling getSendData() method to set send data
                mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime, mNumber);
                //Calling updateSetting() method to update the value in internal db
                String result = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                // This ensures callbackReturn routes the local result to sendResponse.
                API_TYPE = 1;
                callbackReturn(result);
            }
        } else if (mOperationMode.equals(getActivity().getString(R.string.wap)) || mOperationMode.equals(getActivity().getString(R.string.wps))) {
            //Checking internet present or not
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            //Showing progress dialog
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            //Calling SendSocketData() class
            new SendSocketData().execute();
        }
    }

    //get send status from wifi socket
    private class SendSocketData extends AsyncTask<String, Void, String> {
        /**
         * Runs off the UI thread. It sends the built command over the Wi-Fi socket and returns the
         * reply text for onPostExecute.
         */
        @Override
        protected String doInBackground(String... strings) {
            //Sending message to wifi socket through getSocketReceive() method from WifiSocket class
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        /**
         * Runs on the UI thread. The reply must be JSON with a code and message; on 200 the
         * message becomes mReceivedData and is stored with the setting.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            //Converting string data to JSONObject
            StartApplication mStartApplication = new StartApplication();
            try {
                JSONObject mJObject = new JSONObject(s);
                //Getting status code and message from JSONObject
                int code = mJObject.getInt(mStartApplication.code);
                if (code == 200) {
                    String message = mJObject.getString(mStartApplication.message);
                    mReceivedData = message;
                    Log.i("AFTER RESPONSE", "\n" + mReceivedData);
                    //Checking internet present or not
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // Internet is checked again after the socket reply, which decides between a
                    // server post and a local unsynced store.
                    if (isInternetPresent) {
                        //If internet is present,call SendStatus() class
                        new SendStatus().execute();
                    } else {
                        // Maps mSendType to the same merge used for the offline SMS path in
                        // sendStatus; an unknown type resets nothing.
                        int switchType;
                        switch (mSendType) {
                            case "1":
                                switchType = 0;
                                break;
                            case "2":
                                switchType = 1;
                                break;
                            case "3":
                                switchType = 2;
                                break;
                            default:
                                switchType = -1;
                                break;
                        }
                        switch (switchType) {
                            case 0:
                                mCurrentTime = mPrevTime;
                                mNumber = mPrevNumber;
                                break;
                            case 1:
                                mNumber = mPrevNumber;
                                mToggleState = mDefaultToggleState;
                                break;
                            case 2:
                                mCurrentTime = mPrevTime;
                                mToggleState = mDefaultToggleState;
                                break;
                        }
                        //calling getSendData() method to set send data
                        mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime, mNumber);
                        //Calling updateSetting() method to update the value in internal db
                        String result = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        API_TYPE = 1;
                        callbackReturn(result);
                    }
                } else {
                    //If status code not 200 dismiss progress dialog and show alert dialog view
                    mProgressDialog.dismiss();
                    String message = mJObject.getString(mStartApplication.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                }
            } catch (JSONException e) {
                //If json exception occurs dismiss progress dialog and show alert dialog view
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    //Method for sending toggle(on/off) and edittext(time/number) value to server using SendStatus() class
    private class SendStatus extends AsyncTask<String, Void, Void> {
        JSONObject mReceivedObject = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work, so callbackReturn sends the server result to
            // sendResponse.
            API_TYPE = API_SEND_STATUS;
            // Runs on the UI thread before doInBackground and uses the same merge of pending and
            // committed values as the offline path.
            switch (mSendType) {
                case "1":
                    mCurrentTime = mPrevTime;
                    mNumber = mPrevNumber;
                    break;
                case "2":
                    mNumber = mPrevNumber;
                    mToggleState = mDefaultToggleState;
                    break;
                case "3":
                    mCurrentTime = mPrevTime;
                    mToggleState = mDefaultToggleState;
                    break;
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            //calling getSendData() method to set send data
            mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime, mNumber);
            //Calling updateSetting() method to share device status to server
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mOperationMode, mSendSocketData);
            return null;
        }
    }

    //Method for building send data(toggle,type,delay time,number) as JSON string
    private String getSendData(String type, String toggle, String time, String number) {
        // Builds an object with four keys: toggle, type, delay time and number. A JSONException is
        // logged and the object built so far is returned as a string.
        StartApplication mStartApplication = new StartApplication();
        JSONObject mObject = new JSONObject();
        try {
            mObject.put(mStartApplication.toggleStatus, toggle);
            mObject.put(mStartApplication.type, type);
            mObject.put(mStartApplication.delayTime, time);
            mObject.put(mStartApplication.numberValue, number);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        return mObject.toString();
    }

    //Overriding ServiceCallBack class method value
    @Override
    public void callbackReturn(String result) {
        //Checking calling API type
        if (API_TYPE == API_SEND_STATUS) {
            sendResponse(result);
        }
    }

    //Method for getting API response values
    private void sendResponse(String result) {
        // The dialog is dismissed first whatever the outcome; each path that leads here has shown
        // it.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            //Converting string data to JSONObject
            JSONObject mJObject = new JSONObject(result);
            //Getting status code and message from JSONObject
            int code = mJObject.getInt(mStartApplication.code);
            String message = mJObject.getString(mStartApplication.message);
            if (code == 200) {
                //If status code value is 200 show sms sent message as toast
                if (mSendType.equals("1")) {
                    if (mToggleState.equals("1")) {
                        smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.on_sms_sent));
                    } else if (mToggleState.equals("0")) {
                        smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.off_sms_sent));
                    }
                } else if (mMenuSettingId == 121) {
                    smsObject.sendToastSms(getActivity(), getActivity().getString(R.string.juz_sms_sent));
                } else if (mMenuSettingId == 100) {
                    smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.juz_sms_sent));
                } else {
                    smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.juz_sms_sent));
                }
                // Only a successful send commits. Type 1 makes the pending toggle the new default;
                // other types copy mCurrentTime into mPrevTime and mNumber into mPrevNumber, which
                // later sends and changePrevStatus fall back to.
                if (mSendType.equals("1")) {
                    mToggleState = mChangeState;
                    mDefaultToggleState = mChangeState;
                } else {
                    mPrevTime = mCurrentTime;
                    mPrevNumber = mNumber;
                }
                // After the commit, the send data is rebuilt from committed values. For example a
                // type 2 success saves the new time together with the committed number and toggle.
                switch (mSendType) {
                    case "1":
                        mCurrentTime = mPrevTime;
                        mNumber = mPrevNumber;
                        break;
                    case "2":
                        mNumber = mPrevNumber;
                        mToggleState = mDefaultToggleState;
                        break;
                    case "3":
                        mCurrentTime = mPrevTime;
                        mToggleState = mDefaultToggleState;
                        break;
                }
                mSendData = getSendData(mTemplateType, mToggleState, mCurrentTime, mNumber);
                //Checking internet present or not
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // The local database is refreshed with mSync only when online; the offline path
                // has already stored the data with mNotSync.
                if (isInternetPresent) {
                    //Calling updateSetting() method to update the value in internal db
                    DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                }
            } else if (code == 502) {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            } else {
                changePrevStatus();
                //If status code not 200 show alert dialog view
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            // A result that is not valid JSON also rolls back the views.
            changePrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    //method for change toggle(on/off) status and edittext time status to previous state
    private void changePrevStatus() {
        // A type 1 failure resets the toggle to the committed state. Any other type restores the
        // time fields from mPrevTime, while etNum keeps whatever was typed.
        if (mSendType.equals("1")) {
            mChangeState = mDefaultToggleState;
            if (mChangeState.equals("1")) {
                ivToggleBtn.setChecked(true);
            } else if (mChangeState.equals("0")) {
                ivToggleBtn.setChecked(false);
            }
        } else {
            mCurrentTime = mPrevTime;
            // When no time was ever committed, the fields keep their current text. Otherwise the
            // stored value must again have three colon-separated parts.
            if (!mCurrentTime.equals("")) {
                String[] mTimeFormat = mCurrentTime.split(":");
                etHH.setText((mTimeFormat[0]));
                etMM.setText((mTimeFormat[1]));
                etSS.setText((mTimeFormat[2]));
            }
        }
    }
}
