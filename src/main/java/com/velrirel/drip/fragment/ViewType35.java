/*
 * Drives one controller setting screen with an on/off toggle and a single from/to time window, and
 * sends each change to the controller by the saved operation mode. The arguments JSON supplies the
 * SMS command set and the last sent values; the menu setting id picks which four commands apply,
 * and the saved values fill the time fields and toggle. Send, the clock icon and View each set
 * mSendType and call sendStatus, which picks the command text and then starts a voice call, uses a
 * socket task, or in SMS mode texts the controller for a view and polls preferences for the reply.
 * callbackReturn, the ServiceCallBack method this fragment registers with the connector and also
 * calls itself after offline saves, hands results to sendResponse. sendResponse commits the
 * pending toggle or times on success and restores the last confirmed values on failure.
 */
package com.velrirel.drip.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.shawnlin.numberpicker.NumberPicker;

import java.sql.Time;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button, image and time field on the screen, and is
 * registered in getObjectCreation as the ServiceConnector callback.
 */
public class ViewType35 extends Fragment implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    ServiceConnector mServiceConnector;
    CommonMethods mCommonMethods;

    StartApplication mStartApplication;

    ProgressDialog mProgressDialog;
    ConnectionDetector mConnectionDetector;
    SendSms smsObject;

    LinearLayout llMsgView;
    TextView tvResponseMessage;

    /**
     * Working state of showNumberPicker: mCurrentNumber tracks the picked value and mMaximum is 23
     * or 59. mMinimum is never assigned, so it stays at 0.
     */
    int mCurrentNumber, mMaximum, mMinimum;


    /**
     * Hold the two-digit hour and minute text filled from the saved window or the number picker;
     * inputValidationTypeA parses them with Integer.valueOf.
     */
    EditText etRTCFromHourOne, etRTCFromMinsOne, etRTCToHourOne, etRTCToMinsOne;


    ImageView imgRTCToggleStatus, imgRTCSendTimeOne;
    Button btnRTCCancel, btnRTCSend, btnRTCView;

    /**
     * API_TYPE is the only gate in callbackReturn, and API_SEND_STATUS is the only value ever
     * assigned to it.
     */
    public final int API_SEND_STATUS = 1;
    public int API_TYPE = API_SEND_STATUS;
    Boolean isInternetPresent = false;
    int mTryAttempt = 0;
    String mReceivedData = "";
    /**
     * Toggle state as '0'/'1' strings. mToggleChangeStatus is what the image shows and flips on
     * each tap. mToggleCurrentStatus is copied from it when Send is pressed and goes into the
     * saved JSON. mTogglePrevStatus is the last confirmed value, used to roll back after a
     * failure.
     */
    String mToggleCurrentStatus = "0", mTogglePrevStatus = "0", mToggleChangeStatus = "0";
    String mTemplateJson = "", mMenuItem = "", mTemplateType = "", mType = "";
    String mSendData = "", mSmsFormat = "";
    /**
     * Previous times are the last confirmed 'HH:MM' window. Current times are set by
     * inputValidationTypeA just before a time send and are reset to the previous ones on failure.
     */
    String mPrevFromTime1 = "", mPrevToTime1 = "";
    String mCurrentFromTime1 = "", mCurrentToTime1 = "";
    /**
     * '1' for an on/off send, '2' for a time window send and '3' for a status view; sendStatus,
     * sendResponse, assignCurrentValues and changePrevStatus all branch on it.
     */
    String mSendType = "";
    String mReferenceId = "";
    String mMenuSettingId = "", mUserID = "", mShareUserID = "", mControllerID = "";
    /**
     * mSmsOn, mSmsOff, mSentStatusSms and mViewStatusSms are the command strings chosen in
     * getViewData; mTime is built from mSentStatusSms plus the two times.
     */
    String mTime = "", mSmsOn = "", mSmsOff = "", mSentStatusSms = "", mViewStatusSms = "";
    String mControllerSimNumber = "";
    String mData = "";
    /**
     * The command text for the current request, chosen in sendStatus. It goes out by SMS or socket
     * and is also passed to the server update.
     */
    String mSendSocketData = "";
    String mOperationMode = "";

    /**
     * Last argument of DataBaseHelper.updateSetting: mSync (0) is passed on the paths taken with a
     * connection, mNotSync (1) on the saves made without one.
     */
    int mSync = 0;
    int mNotSync = 1;


    /**
     * Builds the snapshot saved as mSendData, putting the from and to times, toggle status and
     * type under the key names held by StartApplication; a JSON error is only logged, so the
     * string may then lack those keys. Example: ('T', '1', '06:30', '18:00') gives an object with
     * From '06:30', To '18:00', toggleStatus '1' and type 'T' under those keys.
     */
    private static String getJsonObjectValue(String type, String toggleStatus,
                                             String from, String to) {

        StartApplication mStartApplication = new StartApplication();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(mStartApplication.From, from);
            jsonObject.put(mStartApplication.To, to);
            jsonObject.put(mStartApplication.toggleStatus, toggleStatus);
            jsonObject.put(mStartApplication.type, type);

        } catch (JSONException e) {
            Log.i("JSONException", e.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates without a parent. The three setup calls must stay in this order because
        // getIntentValues fills the widgets and uses the helpers created by getObjectCreation.
        View mView = inflater.inflate(R.layout.view_type35, null);

        getWidgetConfiguration(mView);

        getObjectCreation();

        getIntentValues();

        return mView;
    }

    private void getWidgetConfiguration(View v) {
        llMsgView = (LinearLayout) v.findViewById(R.id.ll_bottom_msg_view);
        tvResponseMessage = (TextView) v.findViewById(R.id.tv_messgae);

        etRTCFromHourOne = (EditText) v.findViewById(R.id.from_hour_type35);
        etRTCFromMinsOne = (EditText) v.findViewById(R.id.from_mins_type35);
        etRTCToHourOne = (EditText) v.findViewById(R.id.to_hour_type35);
        etRTCToMinsOne = (EditText) v.findViewById(R.id.to_mins_type35);

        imgRTCSendTimeOne = (ImageView) v.findViewById(R.id.send_time_type35);

        imgRTCToggleStatus = (ImageView) v.findViewById(R.id.img_toggle_type35);

        btnRTCCancel = (Button) v.findViewById(R.id.btn_cancel_type35);
        btnRTCSend = (Button) v.findViewById(R.id.btn_send_type35);
        btnRTCView = (Button) v.findViewById(R.id.btn_view_type35);

        btnRTCCancel.setOnClickListener(this);
        btnRTCSend.setOnClickListener(this);

        btnRTCView.setOnClickListener(this);
        imgRTCSendTimeOne.setOnClickListener(this);
        imgRTCToggleStatus.setOnClickListener(this);

        // Clicking a time field opens the number picker for it, as handled in onClick.
        etRTCFromHourOne.setOnClickListener(this);
        etRTCFromMinsOne.setOnClickListener(this);

        etRTCToHourOne.setOnClickListener(this);
        etRTCToMinsOne.setOnClickListener(this);


        // The reply panel stays hidden until a status view returns text.
        llMsgView.setVisibility(LinearLayout.GONE);
    }

    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        mCommonMethods = new CommonMethods();

        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mStartApplication = new StartApplication();
    }

    private void getIntentValues() {
        // Controller and user ids come from preferences with '0' defaults, and the operation mode
        // defaults to 'SMS' when none is saved.
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");

        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");

        // A missing arguments bundle or any runtime error while reading the data is caught and
        // logged here, leaving the empty default fields and commands.
        try {

            mData = getArguments().getString("data");
            getViewData(mData);
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
        }

    }

    private void getViewData(String data) {

        try {

            // Every key is read with getString, so a single missing key throws JSONException and
            // skips the rest, including the command selection below.
            JSONObject mJsonObject = new JSONObject(data);

            mMenuSettingId = mJsonObject.getString(mStartApplication.menuSettingId);
            mReferenceId = mJsonObject.getString(mStartApplication.referenceId);
            mMenuItem = mJsonObject.getString(mStartApplication.menuItem);
            mSmsFormat = mJsonObject.getString(mStartApplication.smsFormat);
            mReceivedData = mJsonObject.getString(mStartApplication.receivedData);
            mTemplateJson = mJsonObject.getString(mStartApplication.templateJson);
            mTemplateType = mJsonObject.getString(mStartApplication.templateType);

            mSendData = mJsonObject.getString(mStartApplication.sendData);

            JSONObject mSmsJson = new JSONObject(mSmsFormat);

            // Each supported menu setting id maps to its own four SMS command keys, in the order
            // on, off, send time, view status. Any other id leaves all four commands empty.
            switch (mMenuSettingId) {


                case "137":

                    mSmsOn = mSmsJson.getString("GH013");
                    mSmsOff = mSmsJson.getString("GH014");
                    mSentStatusSms = mSmsJson.getString("GH015");
                    mViewStatusSms = mSmsJson.getString("GH016");

                    break;

                case "138":


                    mSmsOn = mSmsJson.getString("GH017");
                    mSmsOff = mSmsJson.getString("GH018");
                    mSentStatusSms = mSmsJson.getString("GH019");
                    mViewStatusSms = mSmsJson.getString("GH020");

                    break;

                case "139":


                    mSmsOn = mSmsJson.getString("GH021");
                    mSmsOff = mSmsJson.getString("GH022");
                    mSentStatusSms = mSmsJson.getString("GH023");
                    mViewStatusSms = mSmsJson.getString("GH024");

                    break;

                case "140":


                    mSmsOn = mSmsJson.getString("GH025");
                    mSmsOff = mSmsJson.getString("GH026");
                    mSentStatusSms = mSmsJson.getString("GH027");
                    mViewStatusSms = mSmsJson.getString("GH028");

                    break;

            }


            // An empty send data string leaves the fields and toggle at their defaults. Otherwise
            // the saved window becomes both the previous and the current times, and the saved
            // toggle seeds all three toggle states.
            if (!mSendData.equals("")) {

                llMsgView.setVisibility(LinearLayout.GONE);

                JSONObject mJsonSendData = new JSONObject(mSendData);

                mPrevFromTime1 = mJsonSendData.getString(mStartApplication.From);
                mPrevToTime1 = mJsonSendData.getString(mStartApplication.To);

                mCurrentFromTime1 = mPrevFromTime1;
                mCurrentToTime1 = mPrevToTime1;

                setFirstData(mPrevFromTime1, mPrevToTime1);

                mTogglePrevStatus = mJsonSendData.getString(mStartApplication.toggleStatus);
                mToggleCurrentStatus = mTogglePrevStatus;
                mToggleChangeStatus = mTogglePrevStatus;

                mType = mJsonSendData.getString(mStartApplication.type);

                // Only '1' and '0' change the image; any other stored value leaves the layout's
                // default drawable.
                if (mTogglePrevStatus.equals("1"))
                    imgRTCToggleStatus.setImageResource(R.drawable.on_light);
                else if (mTogglePrevStatus.equals("0"))
                    imgRTCToggleStatus.setImageResource(R.drawable.off_light);

            }

            // With a connection, the received setting is written back to the local database marked
            // with mSync.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
            }


        } catch (JSONException e) {
            Log.i("JSONException", e.getMessage().toString());
        }
    }

    /**
     * Splits each 'HH:MM' string at the colon into the hour and minute fields, so '06:30' gives
     * '06' and '30'. If a string has no colon, the index error is caught after the hour part is
     * already taken, so '0630' shows '0630' as hours with empty minutes. A null from string leaves
     * all four fields empty.
     */
    private void setFirstData(String mFromTime, String mToTime) {
        String mFromTimeHrs = "", mFromTimeMins = "", mToMinuteTimeHrs = "", mToMinuteTimeMins = "";

        try {
            String[] mFromTiming1 = mFromTime.split(":");
            mFromTimeHrs = mFromTiming1[0];
            mFromTimeMins = mFromTiming1[1];

            String[] mToTiming1 = mToTime.split(":");
            mToMinuteTimeHrs = mToTiming1[0];
            mToMinuteTimeMins = mToTiming1[1];
        } catch (ArrayIndexOutOfBoundsException aioEx) {
            Log.i("mException", aioEx.getMessage());
        } catch (NullPointerException nEx) {
            nEx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        etRTCFromHourOne.setText(mFromTimeHrs);
        etRTCFromMinsOne.setText(mFromTimeMins);

        etRTCToHourOne.setText(mToMinuteTimeHrs);
        etRTCToMinsOne.setText(mToMinuteTimeMins);
    }

    @Override
    public void onResume() {
        // The SMS helper is recreated on each resume and stopped on pause, so toasts and SMS sends
        // rely on the fragment having resumed.
        smsObject = new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_type35:
                // Cancel closes the whole hosting activity, not only this fragment.
                getActivity().finish();
                break;

            case R.id.btn_send_type35:

                // Commits the tapped toggle state into the current status before sending, so the
                // JSON built later carries the new value.
                mToggleCurrentStatus = mToggleChangeStatus;
                mSendType = "1";
                sendStatus();

                break;

            case R.id.btn_view_type35:

                mSendType = "3";
                sendStatus();
                break;

            case R.id.send_time_type35:

                // The clock icon validates the time fields and, if they pass, sends the window as
                // type '2'.
                inputValidationTypeA();

                break;

            case R.id.from_hour_type35:
                showNumberPicker("Hours", etRTCFromHourOne.getText().toString().trim(), etRTCFromHourOne);
                break;

            case R.id.from_mins_type35:
                showNumberPicker("Minutes", etRTCFromMinsOne.getText().toString().trim(), etRTCFromMinsOne);
                break;

            case R.id.to_hour_type35:
                showNumberPicker("Hours", etRTCToHourOne.getText().toString().trim(), etRTCToHourOne);
                break;

            case R.id.to_mins_type35:
                showNumberPicker("Minutes", etRTCToMinsOne.getText().toString().trim(), etRTCToMinsOne);
                break;

            case R.id.img_toggle_type35:

                // A tap only flips the pending state and the image; nothing is sent until Send is
                // pressed.
                if (mToggleChangeStatus.equals("0")) {
                    imgRTCToggleStatus.setImageResource(R.drawable.on_light);
                    mToggleChangeStatus = "1";

                } else {
                    imgRTCToggleStatus.setImageResource(R.drawable.off_light);
                    mToggleChangeStatus = "0";
                }
                break;
        }

    }


    /**
     * Chooses the command text from mSendType and the pending toggle, then dispatches by operation
     * mode. Voice call mode only starts a call. SMS mode texts the controller for type '3', and
     * sends types '1' and '2' to the server update or a local save. WAP or WPS mode sends the
     * command over the socket. If the mode matches none of these strings, nothing happens.
     */
    private void sendStatus() {

        if (mSendType.equals("1")) {
            // If the toggle holds a value other than '1' or '0', the earlier command text is kept.
            if (mToggleChangeStatus.equals("1")) {
                mSendSocketData = mSmsOn;
            } else if (mToggleChangeStatus.equals("0")) {
                mSendSocketData = mSmsOff;
            }
        } else if (mSendType.equals("2")) {
            mSendSocketData = mTime;
        } else if (mSendType.equals("3")) {
            mSendSocketData = mViewStatusSms;
        }

        if (mOperationMode.equals(getString(R.string.voicecall))) {
            mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSimNumber);
        } else if (mOperationMode.equals(getActivity().getString(R.string.sms))) {

            // In SMS mode, on/off and time sends go to the server update when there is a
            // connection. Without one, the snapshot is saved locally with mNotSync, and that
            // result is fed to callbackReturn as if it were a server reply.
            if (mSendType.equals("1") || mSendType.equals("2")) {
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    new SendStatus().execute();
                } else {
                    mSendData = getJsonObjectValue(mTemplateType, mToggleCurrentStatus, mCurrentFromTime1, mCurrentToTime1);
                    String mSave = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                    API_TYPE = API_SEND_STATUS;
                    callbackReturn(mSave);
                }
            } else {
                sendToCotroller();
            }

        } else if (mOperationMode.equals(getActivity().getString(R.string.wap)) ||
                mOperationMode.equals(getActivity().getString(R.string.wps))) {

            // A progress dialog is shown before either socket task. Type '3' uses ViewSocketData,
            // which shows the reply text; the other types use SendSocketData, which rolls back on
            // error.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            if (mSendType.equals("1") || mSendType.equals("2"))
                new SendSocketData().execute();
            else
                new ViewSocketData().execute();

        }


    }

    /**
     * Sets blank fields to '00' before parsing, then places both times on today's date with
     * seconds and milliseconds zeroed, so they compare by hour and minute only. All four at '00'
     * is rejected as empty. A to time equal to or before the from time is also rejected, so a
     * window that crosses midnight, such as 22:00 to 02:00, is refused.
     */
    private void inputValidationTypeA() {

        if (etRTCFromHourOne.getText().toString().trim().isEmpty())
            etRTCFromHourOne.setText("00");
        if (etRTCFromMinsOne.getText().toString().trim().isEmpty())
            etRTCFromMinsOne.setText("00");
        if (etRTCToHourOne.getText().toString().trim().isEmpty())
            etRTCToHourOne.setText("00");
        if (etRTCToMinsOne.getText().toString().trim().isEmpty())
            etRTCToMinsOne.setText("00");

        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(etRTCFromHourOne.getText().toString().trim()));
        calendar.set(Calendar.MINUTE, Integer.valueOf(etRTCFromMinsOne.getText().toString().trim()));
        calendar.set(Calendar.SECOND, Integer.valueOf("0"));
        calendar.set(Calendar.MILLISECOND, 0);

        calendar1.set(Calendar.HOUR_OF_DAY, Integer.valueOf(etRTCToHourOne.getText().toString().trim()));
        calendar1.set(Calendar.MINUTE, Integer.valueOf(etRTCToMinsOne.getText().toString().trim()));
        calendar1.set(Calendar.SECOND, Integer.valueOf("0"));
        calendar1.set(Calendar.MILLISECOND, 0);

        // java.sql.Time keeps the full millisecond value, so equals and before compare the two
        // instants on the same day.
        Time mFromTime = new Time(calendar.getTime().getTime());
        Time mToTime = new Time(calendar1.getTime().getTime());


        // This check runs first, so all zeros gets the empty warning rather than the ordering one;
        // it compares the untrimmed text.
        if (etRTCFromHourOne.getText().toString().equals("00") && etRTCFromMinsOne.getText().toString().equals("00") &&
                etRTCToHourOne.getText().toString().equals("00") && etRTCToMinsOne.getText().toString().equals("00")) {

            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();

        } else if (mFromTime.equals(mToTime) || mToTime.before(mFromTime)) {

            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.fromtimeEmpty)).show();

        } else {

            // Example: 06:30 to 18:00 stores '06:30' and '18:00' as the current times, and sets
            // mTime to the send time command followed by ',0630,1800,'.
            mCurrentFromTime1 = etRTCFromHourOne.getText().toString() + ":" + etRTCFromMinsOne.getText().toString();
            mCurrentToTime1 = etRTCToHourOne.getText().toString() + ":" + etRTCToMinsOne.getText().toString();

            mTime = mSentStatusSms + "," + etRTCFromHourOne.getText().toString() + etRTCFromMinsOne.getText().toString() +
                    "," + etRTCToHourOne.getText().toString() + etRTCToMinsOne.getText().toString() + ",";

            mSendType = "2";
            sendStatus();
        }
    }


    /**
     * Shows a dialog with a picker ranged 0 to 23 for 'Hours' and 0 to 59 for any other name,
     * starting at the field's current number, or 0 when blank. The picked value is kept in the
     * shared mCurrentNumber; Done writes it back, and Cancel leaves the field unchanged. mValues
     * must be numeric or blank, because Integer.valueOf throws on other text.
     */
    public void showNumberPicker(String mManagerName, String mValues, EditText mEditText) {

        if (!mValues.equals("")) {

            mCurrentNumber = Integer.valueOf(mValues);

        } else {
            mCurrentNumber = 0;
        }


        if (mManagerName.equals("Hours")) {
            mMaximum = 23;
        } else {
            mMaximum = 59;
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        // Setting dialogview
        dialog.setContentView(R.layout.dialog_number_picker);

        Button btn_sub_done = (Button) dialog.findViewById(R.id.btn_popup_save);
        Button btn_sub_cancel = (Button) dialog
                .findViewById(R.id.btn_popup_cancel);


        TextView tvEntryText = (TextView) dialog
                .findViewById(R.id.tv_popup_header);
        tvEntryText.setText(mManagerName);

        NumberPicker mNumberpicker = (NumberPicker) dialog
                .findViewById(R.id.number_picker);

        mNumberpicker.setValue(mCurrentNumber);
        mNumberpicker.setMaxValue(mMaximum);
        mNumberpicker.setMinValue(mMinimum);


        mNumberpicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker,
                                              int oldVal, int newVal) {
                        // remember the picked value
                        mCurrentNumber = newVal;
                    }
                });


        btn_sub_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // write the value to the EditText, zero-padded to two digits
                mEditText.setText("" + mCurrentNumber);

                // Example: picking 5 first writes '5', which has length 1, so it is rewritten as
                // '05'; picking 12 stays '12'.
                if (mEditText.length() == 1) {
                    mEditText.setText("0" + mCurrentNumber);
                }
                dialog.dismiss();
            }
        });

        btn_sub_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Receives both connector results and the string returned by DataBaseHelper.updateSetting on
     * the offline paths; sendResponse parses either one as JSON with a code and a message.
     */
    @Override
    public void callbackReturn(String result) {
        if (API_TYPE == API_SEND_STATUS)
            sendResponse(result);
    }

    /**
     * Dismisses the progress dialog first, so the caller's path must already have shown it. A code
     * of 200 shows a toast for the send type, commits the pending values, rebuilds the snapshot
     * and, with a connection, stores it marked with mSync. Any other code, or text that is not
     * valid JSON, restores the last confirmed values and shows the message in a warning dialog.
     */
    private void sendResponse(String result) {
        mProgressDialog.dismiss();

        StartApplication mStartApplication = new StartApplication();
        JSONObject mResponseJson;
        int mCode;
        String mMessage;

        try {

            mResponseJson = new JSONObject(result);
            mCode = mResponseJson.getInt(mStartApplication.code);
            mMessage = mResponseJson.getString(mStartApplication.message);


            if (mCode == 200) {
                if (mSendType.equals("1")) {
                    if (mToggleChangeStatus.equals("1")) {
                        smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.on_sms_sent));

                    } else if (mToggleChangeStatus.equals("0")) {
                        smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.off_sms_sent));

                    }
                } else if (mSendType.equals("2")) {
                    smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.juz_sms_sent));

                } else {
                    smsObject.sendToastSms(getActivity(), "View " + mMenuItem + getActivity().getString(R.string.view_sms_sent));
                }

                // The commit happens before the snapshot is rebuilt, so the stored JSON holds the
                // newly confirmed values.
                assignCurrentValues();
                mSendData = getJsonObjectValue(mTemplateType, mToggleCurrentStatus, mCurrentFromTime1, mCurrentToTime1);

                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                }

            } else if (mCode == 502) {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), mMessage).show();

            } else {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), mMessage).show();
            }


        } catch (JSONException e) {
            changePrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Type '1' makes the sent toggle the confirmed one. Every other type, including a view '3',
     * copies the current times into the previous ones.
     */
    private void assignCurrentValues() {
        if (mSendType.equals("1")) {
            mToggleCurrentStatus = mToggleChangeStatus;
            mTogglePrevStatus = mToggleChangeStatus;

        } else {
            mPrevFromTime1 = mCurrentFromTime1;
            mPrevToTime1 = mCurrentToTime1;

        }
    }

    /**
     * Rollback mirrors assignCurrentValues: type '1' restores the toggle, and every other type
     * restores the last confirmed times both in the state and in the time inputs.
     */
    private void changePrevStatus() {
        if (mSendType.equals("1")) {
            changeImagePrevStatus();
        } else {
            mCurrentFromTime1 = mPrevFromTime1;
            mCurrentToTime1 = mPrevToTime1;
            setFirstData(mCurrentFromTime1, mCurrentToTime1);
        }
    }


    /**
     * Resets both the sent and the pending toggle to the last confirmed value, and redraws the
     * image to match.
     */
    private void changeImagePrevStatus() {
        mToggleCurrentStatus = mTogglePrevStatus;
        mToggleChangeStatus = mTogglePrevStatus;
        if (mToggleChangeStatus.equals("1"))
            imgRTCToggleStatus.setImageResource(R.drawable.on_light);
        else if (mToggleChangeStatus.equals("0"))
            imgRTCToggleStatus.setImageResource(R.drawable.off_light);
    }


    // sent and receive sms

    private void sendToCotroller() {


        // The reply is detected only through these two preference keys, so they are cleared before
        // sending to keep an earlier reply from being taken as this one.
        PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
        PreferenceConnector.writeString(getActivity(), "smsBody", "");

        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        smsObject.sendSms(mControllerSimNumber, mSendSocketData);
        // The counter is reset before the first poll so that each send gets the full number of
        // checks.
        mTryAttempt = 0;
        CheckSMSRececived();
    }


    // polls every 2 seconds for the controller's reply, giving up after 60 attempts
    private void CheckSMSRececived() {
        // Each call counts one attempt and schedules a single check 2000 ms later on a Handler
        // bound to the calling thread's looper. It repeats until a reply, an SMS failure or the
        // limit arrives; 60 checks at 2 s give about 120 s before the failure warning.
        mTryAttempt = mTryAttempt + 1;
        Log.i(mMenuItem, "" + mTryAttempt);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops polling silently once the fragment is detached, since the preference reads
                // need a Context.
                if (getActivity() == null) {
                    return;
                }

                if (PreferenceConnector.readBoolean(getActivity(), "smsReceived", false)) {
                    String mSmsBody = PreferenceConnector.readString(getActivity(), "smsBody", "");
                    // The body is cleared as soon as it is read, so a later poll cannot pick it up
                    // again.
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");


                    // An empty body still counts as a reply: the panel and mReceivedData stay
                    // unchanged, but the status is still saved.
                    if (!mSmsBody.equals("")) {
                        if (mSendType.equals("3")) {
                            llMsgView.setVisibility(LinearLayout.VISIBLE);
                            tvResponseMessage.setText(mSmsBody);
                        }
                        mReceivedData = mSmsBody;
                    }

                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mSendData = getJsonObjectValue(mTemplateType, mToggleCurrentStatus, mCurrentFromTime1, mCurrentToTime1);
                        String mSave = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        API_TYPE = API_SEND_STATUS;
                        callbackReturn(mSave);
                    }

                } else {

                    if (mTryAttempt >= 60) {
                        mProgressDialog.dismiss();

                        new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.controller_reponse_failed)).show();
                    } else {

                        // A failed send, reported through the static SendSms.smsFailed flag, ends
                        // polling with only the dialog dismissed and no warning.
                        if (SendSms.smsFailed) {
                            mProgressDialog.dismiss();
                        } else {
                            CheckSMSRececived();
                        }
                    }

                }

            }
        }, 2000L);
    }

    /**
     * Socket request for a status view. The blocking exchange runs off the main thread, and its
     * JSON reply, holding a code and a message, is handled on the main thread. Code 200 shows the
     * message in the reply panel, keeps it as mReceivedData and then saves through the server
     * update or a local save. Any other code or bad JSON shows the message or the parse error in
     * the panel, with no warning dialog and no rollback.
     */
    private class ViewSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(final String mResults) {
            super.onPostExecute(mResults);

            StartApplication mStartApplication = new StartApplication();
            JSONObject mResponseJson;
            int mCode;
            String mMessage;


            try {

                mResponseJson = new JSONObject(mResults);
                mCode = mResponseJson.getInt(mStartApplication.code);
                if (mCode == 200) {

                    llMsgView.setVisibility(LinearLayout.VISIBLE);
                    mMessage = mResponseJson.getString(mStartApplication.message);
                    tvResponseMessage.setText(mMessage);

                    mReceivedData = mMessage;
                    Log.i("AFTER RESPONSE", "\n" + mMessage);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mSendData = getJsonObjectValue(mTemplateType, mToggleCurrentStatus, mCurrentFromTime1, mCurrentToTime1);
                        String mSave = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        API_TYPE = API_SEND_STATUS;
                        callbackReturn(mSave);
                    }


                } else {

                    mMessage = mResponseJson.getString(mStartApplication.message);
                    mProgressDialog.dismiss();
                    llMsgView.setVisibility(LinearLayout.VISIBLE);
                    tvResponseMessage.setText(mMessage);

                }

            } catch (JSONException e) {
                mProgressDialog.dismiss();
                llMsgView.setVisibility(LinearLayout.VISIBLE);
                tvResponseMessage.setText(e.getMessage());
            }
        }
    }

    /**
     * Socket request for an on/off or time send. On code 200 the reply is kept as mReceivedData
     * but not shown, and the save continues through the server update or a local save. Any other
     * code or bad JSON dismisses the dialog, restores the last confirmed values and shows a
     * warning.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(final String mResults) {
            super.onPostExecute(mResults);

            StartApplication mStartApplication = new StartApplication();
            JSONObject mResponseJson;
            int mCode;
            String mMessage;


            try {

                mResponseJson = new JSONObject(mResults);
                mCode = mResponseJson.getInt(mStartApplication.code);
                if (mCode == 200) {
                    mMessage = mResponseJson.getString(mStartApplication.message);
                    mReceivedData = mMessage;
                    Log.i("AFTER RESPONSE", "\n" + mMessage);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mSendData = getJsonObjectValue(mTemplateType, mToggleCurrentStatus, mCurrentFromTime1, mCurrentToTime1);
                        String mSave = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        API_TYPE = API_SEND_STATUS;
                        callbackReturn(mSave);
                    }


                } else {
                    mProgressDialog.dismiss();
                    changePrevStatus();
                    mMessage = mResponseJson.getString(mStartApplication.message);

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
     * Server update with the current values. onPreExecute sets the callback gate, and
     * doInBackground passes the snapshot, the received data, the operation mode and the command
     * text to the connector.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {
        JSONObject jsonObject = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            API_TYPE = API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {

            // The snapshot is rebuilt here from the current toggle and times, so it matches
            // whatever the state holds at send time.
            mSendData = getJsonObjectValue(mTemplateType, mToggleCurrentStatus, mCurrentFromTime1, mCurrentToTime1);
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mOperationMode, mSendSocketData);

            return null;
        }
    }
}
