/*
 * Lets the user edit the time and liters of each zone in one zone set (the set whose code equals
 * the "pageHeading" extra), then sends or views that set on an irrigation controller. onCreate
 * parses the intent's JSON into a Zones list shown through ZoneListFlowBasedAdapter, whose
 * callback writes edits back into that list. A send or view button builds a command string in
 * sendStatus and routes it by the stored operation mode: SMS with reply polling, a Wi‑Fi socket
 * task, or a voice call. Replies and the edited zone sets are then pushed through ServiceConnector
 * when online, or saved through DataBaseHelper when offline, and both paths end in callbackReturn.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.adapter.ZoneListFlowBasedAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Zones;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's edit target, the ServiceConnector callback and the click listener for
 * the back icon and the three buttons, so most state lives in fields shared by these paths.
 */
public class ZoneListsFlowBased extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {
    LinearLayout llMsgView;
    TextView tvPageHeader, tvSubheadingTxt, tvResponseMessage;
    ListView lvZonesets;
    ZoneListFlowBasedAdapter mAdapter;
    ImageView ivBackIcon;

    Button btnCancel, btnSend, btnView;

    /**
     * mSendType is "1" for send and "2" for view; onClick sets it, and sendStatus, the SMS poll
     * and callbackReturn branch on it. mSendData holds the saved zone-set JSON and is rebuilt by
     * getSendData after a send. mSendSocketData is the command string sent by SMS or socket.
     */
    String mData, Type, mPageHeader, mResponse, mTemplateJson, mTemplateType,
            mSendData, mReferenceId, mProgramId, smsSend, smsView, mSmsFormat,
            mSendType, mMenuItem, mOperationMode = "", mSendSocketData = "",
            mViewSendData, mUserID = "", mShareUserID = "", mControllerID = "", mControllerSimNumber;

    ArrayList<Zones> mZonesArray;

    ProgressDialog mProgressDialog;


    SendSms smsObject;
    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    CommonMethods mCommonMethods;
    StartApplication mStartApplication;
    ZoneListFlowBasedAdapter.ZoneListCallBack mCallBack;
    /**
     * Parsed from the "mResponse" extra in getViewData; getSendData edits its zoneList entries in
     * place, so changes stay in it for the life of the activity.
     */
    JSONArray mAllZoneSet = null;
    /**
     * Created on the UI thread, so its posted polls run there; onDestroy clears it.
     */
    private final Handler mSmsCheckHandler = new Handler();


    Boolean isInternetPresent = false;
    /**
     * mTryAttempt counts SMS reply checks and is reset to 0 by each new send; mMenuSettingId is
     * read from the "mData" JSON.
     */
    int mTryAttempt = 0, mMenuSettingId;
    /**
     * Last reply text from the controller, or "" if none arrived; it is sent along with every
     * update.
     */
    String mReceivedData = "";
    boolean isAPIcalling = false;
    /**
     * Passed as the last argument of DataBaseHelper.updateSetting: mSync after a reply from the
     * server or when online, mNotSync when the record is stored while offline.
     */
    int mSync = 0, mNotSync = 1;

    /**
     * The order of calls matters: views must exist before the intent values are written into them,
     * and the connector, detector and mCallBack must be ready before getIntentValues, because
     * getViewData checks connectivity and builds the adapter with mCallBack.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutConfiguration();
        getObjectConfiguration();
        getWidgetConfiguration();
        getCallBack();
        getIntentValues();
    }

    private void getLayoutConfiguration() {
        setContentView(R.layout.activity_zone_lists_flow_based);
    }

    private void getObjectConfiguration() {
        mZonesArray = new ArrayList<>();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        smsObject = new SendSms(this);
    }

    /**
     * Lets SendSms stop its SMS work when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        smsObject.stopSms(this);
        super.onStop();
    }

    /**
     * Removes a pending reply check so the poll cannot touch views or dialogs after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        mSmsCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void getWidgetConfiguration() {
        lvZonesets = (ListView) findViewById(R.id.lv_zonesets);
        tvPageHeader = (TextView) findViewById(R.id.tv_page_header);
        tvSubheadingTxt = (TextView) findViewById(R.id.tv_subheading_txt);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnView = (Button) findViewById(R.id.btn_view);
        ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
        ivBackIcon.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnView.setOnClickListener(this);

        llMsgView = (LinearLayout) findViewById(R.id.ll_bottom_msg_view);
        llMsgView.setVisibility(View.GONE);
        tvResponseMessage = (TextView) findViewById(R.id.tv_messgae);

    }

    /**
     * The intent must carry "pageHeading", and "pro_name" whenever a subheading is set, because
     * both are upper-cased without a null check. "mData" and "mResponse" must be JSON for
     * getViewData to fill the list.
     */
    private void getIntentValues() {
        mUserID = PreferenceConnector.readString(ZoneListsFlowBased.this, "user_id", "0");
        mShareUserID = PreferenceConnector.readString(ZoneListsFlowBased.this, "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(ZoneListsFlowBased.this, "controllerId", "0");
        Intent mIntent = getIntent();
        Type = getIntent().getStringExtra("type");
        mProgramId = getIntent().getStringExtra("pro_id");
        mData = mIntent.getStringExtra("mData");
        mPageHeader = mIntent.getStringExtra("pageHeading");
        mResponse = mIntent.getStringExtra("mResponse");
        System.out.println("mResponses" + mResponse);
        String progName = getIntent().getStringExtra("pro_name");
        tvPageHeader.setText(mPageHeader.toUpperCase());
        String mFertName = PreferenceConnector.readString(this, "fertilizerName", "");
        mOperationMode = PreferenceConnector.readString(ZoneListsFlowBased.this, "operationMode", "SMS");
        // The subheading depends on Type and the stored fertilizer name. If the name is empty or
        // Type is "1", only the program name is shown. With a name and Type "2", it is "PROGRAM -
        // name". Any other Type leaves the subheading unchanged.
        if (!mFertName.equals("") && !Type.equals("1")) {
            if (Type.equals("2")) {
                tvSubheadingTxt.setText(progName.toUpperCase() + " - " + mFertName);
            }
        } else {
            tvSubheadingTxt.setText(progName.toUpperCase());
        }

        mControllerSimNumber = PreferenceConnector.readString(ZoneListsFlowBased.this, "controllerSimNumber", "");
        // A parse failure is only logged, which leaves the list empty and the SMS formats unset.
        try {
            getViewData(mData);
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
        }


    }

    /**
     * Builds the command from the upper-cased header and the zone liters, then sends it according
     * to mOperationMode. Only the voice call, SMS, wap and wps modes are handled; any other mode
     * does nothing.
     */
    private void sendStatus() {
        String mRefId = mProgramId;
        String mTxt = tvPageHeader.getText().toString().toUpperCase();
        // Takes the set number from the header and pads it to two characters, e.g. "ZONE SET 3"
        // becomes "3" and then "03"; "ZONE SET 12" stays "12".
        mTxt = mTxt.replaceAll("ZONE SET ", "");
        if (mTxt.length() == 1) {
            mTxt = "0".concat(mTxt);
        }
        // Eight comma-separated five-digit liter values; missing or empty zones are sent as zeros
        String mLiters;
        StringBuffer mLitersList = new StringBuffer();
        // Always emits exactly eight fields. With five zones whose liters are "", "0", "150", "",
        // "0", the first, second, fourth and fifth become "00000", the third goes through addEmpty
        // with width 5 and fill "0", and indices 5 to 7 hit the IndexOutOfBoundsException branch
        // and add "00000". Only index 7 has no trailing comma.
        for (int i = 0; i < 8; i++) {
            try {
                mLiters = mZonesArray.get(i).getmLiters();
                switch (mLiters) {
                    case "":
                        if (i == 7) {
                            mLitersList.append("00000");
                        } else {
                            mLitersList.append("00000,");
                        }
                        break;
                    case "0":
                        if (i == 7) {
                            mLitersList.append("00000");
                        } else {
                            mLitersList.append("00000,");
                        }
                        break;
                    default:
                        mLiters = mCommonMethods.addEmpty(mLiters, 5, "0");
                        if (i == 7) {
                            mLitersList.append(mLiters);
                        } else {
                            mLitersList.append(mLiters + ",");
                        }
                        break;
                }
            } catch (IndexOutOfBoundsException e) {
                if (i == 7) {
                    mLitersList.append("00000");
                } else {
                    mLitersList.append("00000,");
                }
            }
        }
        String mFertName = PreferenceConnector.readString(this, "fertilizerName", "");
        // The fertilizer form inserts "F" and the name, with its "FERTILIZER " prefix removed,
        // between the reference id and the set number. Only a send (type "1") appends the liters;
        // a view sends just the prefix, id and set number. For example, smsSend + id + "03," +
        // liters.
        if (!mFertName.equals("") && !Type.equals("1")) {
            if (Type.equals("2")) {
                mFertName = mFertName.replaceAll("FERTILIZER ", "");

                if (mSendType.equals("1")) {
                    mSendSocketData = smsSend + mRefId + "F" + mFertName + mTxt + "," + mLitersList.toString();
                } else {
                    mSendSocketData = smsView + mRefId + "F" + mFertName + mTxt;
                }
            }
        } else {
            if (mSendType.equals("1")) {
                mSendSocketData = smsSend + mRefId + mTxt + "," + mLitersList.toString();
            } else {
                mSendSocketData = smsView + mRefId + mTxt;
            }
        }

        // Voice call mode only hands the controller's SIM number to CommonMethods; no command is
        // sent and no status is stored.
        if (!mOperationMode.equals(getString(R.string.voicecall))) {

            if (mOperationMode.equals(getString(R.string.sms))) {

                // In SMS mode a send does not text the controller. It goes straight to the server
                // when online, or is stored locally with mNotSync while offline, and that local
                // result is passed to callbackReturn as if it were a server reply. Only a view is
                // sent by SMS, through sendToCotroller.
                if (mSendType.equals("1")) {
                    mProgressDialog = ProgressUtil.showDialog(ZoneListsFlowBased.this, getString(R.string.loading_message));
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mSendData = getSendData(ZoneListFlowBasedAdapter.mZones);
                        String mResult = DataBaseHelper.updateSetting(this, mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        callbackReturn(mResult);
                    }
                } else {
                    sendToCotroller();
                }


            } else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
                // Socket modes read connectivity here, but the socket tasks check it again after
                // the controller replies.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mProgressDialog = ProgressUtil.showDialog(ZoneListsFlowBased.this, getString(R.string.loading_message));
                if (mSendType.equals("1")) {
                    new SendSocketData().execute();
                } else {
                    new ViewSocketData().execute();
                }
            }
        } else {
            // Voice call mode.
            mCommonMethods.voiceCallOperationMode(ZoneListsFlowBased.this, mControllerSimNumber);
        }
    }

    /**
     * Clears the shared "smsReceived" flag and "smsBody" before sending, so a reply left from an
     * earlier command is not taken as the answer to this one. It also resets the attempt counter
     * that limits the poll.
     */
    private void sendToCotroller() {
        PreferenceConnector.writeBoolean(getApplicationContext(), "smsReceived", false);
        PreferenceConnector.writeString(getApplicationContext(), "smsBody", "");
        mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
        smsObject.sendSms(mControllerSimNumber, mSendSocketData);
        mTryAttempt = 0;
        CheckSMSRececived();
    }

    // Polls every two seconds for the controller's SMS reply, giving up after 60 attempts
    private void CheckSMSRececived() {
        // Each call counts one attempt and schedules one check two seconds later. At most 60
        // checks means the poll gives up after about 120 seconds.
        mTryAttempt += 1;
        Log.i(mMenuItem, "" + mTryAttempt);
        // The handler is bound to the UI thread's looper, so every check runs on the UI thread
        // and may touch views. Each call schedules exactly one check, and the next one is
        // scheduled only from inside it.
        mSmsCheckHandler.postDelayed(new Runnable() {
            public void run() {
                // The reply flag stays true after it is read; only the body is cleared here.
                // sendToCotroller resets the flag before the next send.
                if (PreferenceConnector.readBoolean(getApplicationContext(), "smsReceived", false)) {
                    String mMsg = PreferenceConnector.readString(getApplicationContext(), "smsBody", "");
                    PreferenceConnector.writeString(getApplicationContext(), "smsBody", "");
                    if (!mMsg.equals("")) {
                        // Only a view shows the reply on screen, but both send and view keep it as
                        // mReceivedData for the status update.
                        if (!mSendType.equals("1")) {
                            llMsgView.setVisibility(View.VISIBLE);
                            tvResponseMessage.setText(mMsg);
                        }
                        mReceivedData = mMsg;
                    }
                    // Online, the reply goes to the server through SendStatus. Offline, it is
                    // stored with mNotSync and the database's result JSON is handled by
                    // callbackReturn, which dismisses the dialog.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        if (mSendType.equals("1")) {
                            mSendData = getSendData(ZoneListFlowBasedAdapter.mZones);
                        }
                        String mResult = DataBaseHelper.updateSetting(ZoneListsFlowBased.this, mUserID, mControllerID, mReferenceId,
                                String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        callbackReturn(mResult);
                    }

                } else if (mTryAttempt >= 60) {
                    // Timeout after the 60th check: the dialog is closed and a warning is shown.
                    mProgressDialog.dismiss();
                    new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning),
                            getString(R.string.controller_reponse_failed)).show();
                } else {
                    // If SendSms has flagged a failed send, the poll stops quietly. Otherwise the
                    // next check is scheduled.
                    if (SendSms.smsFailed) {
                        mProgressDialog.dismiss();
                    } else {
                        CheckSMSRececived();
                    }
                }
            }
        }, 2000L);
    }

    /**
     * Reads the menu setting, reference id, SMS format, template and saved send data from the
     * "mData" JSON. It then fills mZonesArray for the zone set whose code equals mPageHeader,
     * picks the send and view prefixes, and syncs the record when online.
     */
    private void getViewData(String pViewData) {
        mStartApplication = new StartApplication();
        try {
            JSONObject mJsonViewValues = new JSONObject(pViewData);
            System.out.println("mJsonValues " + mJsonViewValues);
            mMenuSettingId = mJsonViewValues.getInt(mStartApplication.menuSettingId);
            mReferenceId = mJsonViewValues.getString(mStartApplication.referenceId);
            mMenuItem = mJsonViewValues.getString(mStartApplication.menuItem);
            mSmsFormat = mJsonViewValues.getString(mStartApplication.smsFormat);
            mTemplateJson = mJsonViewValues.getString(mStartApplication.templateJson);
            mTemplateType = mJsonViewValues.getString(mStartApplication.templateType);
            mSendData = mJsonViewValues.getString(mStartApplication.sendData);
            // Entries that have a Name key are skipped as zone sets, both here and in loadZoneList
            // and getSendData.
            mAllZoneSet = new JSONArray(mResponse);

            // With no saved send data, the list shows the defaults from mResponse. Otherwise the
            // saved values are merged over those defaults.
            if (mSendData.equals("")) {
                loadZoneList(mResponse);
            } else {
                StartApplication mStartApplication = new StartApplication();
                for (int i = 0; i < mAllZoneSet.length(); i++) {
                    JSONObject mObject_zoneSet = mAllZoneSet.getJSONObject(i);
                    if (!mObject_zoneSet.has(mStartApplication.Name)) {
                        String mZoneSetCode = mObject_zoneSet.getString(mStartApplication.zoneSet);
                        JSONArray mJsonArray_zoneList = mObject_zoneSet.getJSONArray(mStartApplication.zoneList);
                        // Only the default set that matches the header, and the saved set with the
                        // same code, take part in the merge; every other set is ignored.
                        if (mZoneSetCode.equals(mPageHeader)) {
                            JSONArray mJsonSendData = new JSONArray(mSendData);
                            for (int s = 0; s < mJsonSendData.length(); s++) {
                                JSONObject mObject_sendZoneSet = mJsonSendData.getJSONObject(s);
                                if (!mObject_sendZoneSet.has(mStartApplication.Name)) {
                                    String mSendZoneSetCode = mObject_sendZoneSet.getString(mStartApplication.zoneSet);
                                    if (mZoneSetCode.equals(mSendZoneSetCode) && mSendZoneSetCode.equals(mPageHeader)) {
                                        // Walks the default zones in order, so the list keeps the
                                        // default order and count. A zone takes its saved time and
                                        // liters when the saved list has the same zone number, and
                                        // keeps its defaults otherwise.
                                        for (int z = 0; z < mJsonArray_zoneList.length(); z++) {
                                            JSONObject mObject_zoneList = mJsonArray_zoneList.getJSONObject(z);
                                            String mZone_time_default = mObject_zoneList.getString(mStartApplication.Time);
                                            String mZone_liter_default = mObject_zoneList.getString(mStartApplication.Liters);
                                            String mZone_number_default = mObject_zoneList.getString(mStartApplication.zoneNumber);
                                            JSONArray mJsonArray_sendZoneList = mObject_sendZoneSet.getJSONArray(mStartApplication.zoneList);
                                            // sum stays 1 only when no saved zone matched this
                                            // number. A number that appears twice in the saved
                                            // list adds both saved entries.
                                            int sum = 1;
                                            for (int j = 0; j < mJsonArray_sendZoneList.length(); j++) {
                                                String mSendZone_time = mJsonArray_sendZoneList.getJSONObject(j).getString(mStartApplication.Time);
                                                String mSendZone_liter = mJsonArray_sendZoneList.getJSONObject(j).getString(mStartApplication.Liters);
                                                String mSendZone_number = mJsonArray_sendZoneList.getJSONObject(j).getString(mStartApplication.zoneNumber);
                                                if (mSendZone_number.equals(mZone_number_default)) {
                                                    mZonesArray.add(new Zones(mSendZone_time, mSendZone_liter, mSendZone_number));
                                                    sum = 0;
                                                }
                                            }

                                            if (sum != 0) {
                                                mZonesArray.add(new Zones(mZone_time_default, mZone_liter_default, mZone_number_default));
                                            }
                                        }
                                    }
                                }
                            }

                            // If the saved data had no entry for this set, the plain defaults are
                            // used, so a set is never left empty just because its saved copy is
                            // missing.
                            if (mZonesArray.size() == 0) {
                                for (int z = 0; z < mJsonArray_zoneList.length(); z++) {
                                    JSONObject mObject_zoneList = mJsonArray_zoneList.getJSONObject(z);
                                    String mZone_time_default = mObject_zoneList.getString(mStartApplication.Time);
                                    String mZone_liter_default = mObject_zoneList.getString(mStartApplication.Liters);
                                    String mZone_number_default = mObject_zoneList.getString(mStartApplication.zoneNumber);
                                    mZonesArray.add(new Zones(mZone_time_default, mZone_liter_default, mZone_number_default));
                                }
                            }
                        }
                    }
                }
                // The adapter is built only when something matched. If the header matches no set,
                // the list stays empty and Send will report that no zone is filled.
                if (mZonesArray.size() > 0) {
                    mAdapter = new ZoneListFlowBasedAdapter(ZoneListsFlowBased.this, mZonesArray, mCallBack);
                    lvZonesets.setAdapter(mAdapter);
                    CommonMethods.setDynamicHeight(lvZonesets);
                }
            }
            // Keys "FT001" and "FT002" give the send and view prefixes for a fertilizer program
            // with Type "2". Other types use "P1001" and "P1002". A fertilizer name with a Type
            // other than "1" or "2" leaves both prefixes null.
            JSONObject mObject_FormatZones = new JSONObject(mSmsFormat);
            String mFertType = PreferenceConnector.readString(this, "fertilizerName", "");
            if (!mFertType.equals("") && !Type.equals("1")) {
                if (Type.equals("2")) {
                    smsSend = mObject_FormatZones.getString("FT001");
                    smsView = mObject_FormatZones.getString("FT002");
                }
            } else {
                smsSend = mObject_FormatZones.getString("P1001");
                smsView = mObject_FormatZones.getString("P1002");
            }
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        // Refreshes the stored setting as synced whenever the screen opens online;
                        // the stored result is not read.
                        DataBaseHelper.updateSetting(this, mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                    }

        } catch (JSONException e) {
            Log.i("Exception", e.getMessage());
        }
    }

    /**
     * Fills mZonesArray with every zone of the set whose code equals mPageHeader. Unlike the merge
     * path, it sets the adapter even when nothing matched.
     */
    private void loadZoneList(String mResponse) {
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONArray mArrayZoneset = new JSONArray(mResponse);
            for (int i = 0; i < mArrayZoneset.length(); i++) {
                JSONObject mObjectJsonOOBO = mArrayZoneset.getJSONObject(i);
                if (!mObjectJsonOOBO.has(mStartApplication.Name)) {
                    JSONArray mZonesArrays = mObjectJsonOOBO.getJSONArray(mStartApplication.zoneList);
                    String mZoneSetNumber = mObjectJsonOOBO.getString(mStartApplication.zoneSet);
                    if (mZoneSetNumber.equals(mPageHeader)) {
                        for (int j = 0; j < mZonesArrays.length(); j++) {
                            String mZoneTime = mZonesArrays.getJSONObject(j).getString(mStartApplication.Time);
                            String mZoneLiters = mZonesArrays.getJSONObject(j).getString(mStartApplication.Liters);
                            String mZoneNumber = mZonesArrays.getJSONObject(j).getString(mStartApplication.zoneNumber);
                            mZonesArray.add(new Zones(mZoneTime, mZoneLiters, mZoneNumber));
                        }
                    }
                }
            }

            // setDynamicHeight sizes the ListView to its rows after the adapter is set.
            mAdapter = new ZoneListFlowBasedAdapter(ZoneListsFlowBased.this, mZonesArray, mCallBack);
            lvZonesets.setAdapter(mAdapter);
            CommonMethods.setDynamicHeight(lvZonesets);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The adapter reports edits by row position, which indexes mZonesArray, the same list the
     * adapter was built from. Send checks and the liters in the command read these updated values.
     */
    private void getCallBack() {
        mCallBack = new ZoneListFlowBasedAdapter.ZoneListCallBack() {
            @Override
            public void setZoneData(String zoneNumber, String time, String liters, int position) {
                // All three fields are overwritten on each edit, then the rows are refreshed.
                mZonesArray.get(position).setmZoneNumber(zoneNumber);
                mZonesArray.get(position).setmTime(time);
                mZonesArray.get(position).setmLiters(liters);
                mAdapter.notifyDataSetChanged();
            }
        };

    }

    /**
     * The back icon and Cancel both leave through onBackPressed, which returns a result.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.iv_back_icon:
                onBackPressed();
                break;
            case R.id.btn_cancel:
                onBackPressed();
                break;
            // Send is allowed when at least one zone has liters other than "" and "0". Otherwise a
            // warning is shown and nothing is sent.
            case R.id.btn_send:

                mSendType = "1";
                boolean isZoneFill = false;
                for (int i = 0; i < mZonesArray.size(); i++) {
                    if (!mZonesArray.get(i).getmLiters().equals("") && !mZonesArray.get(i).getmLiters().equals("0")) {
                        isZoneFill = true;
                    }
                }
                if (isZoneFill) {
                    sendStatus();
                } else {
                    new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning),getString(R.string.smsEmpty)).show() ;
                }
                break;
            // View needs saved send data. If none exists, the click is ignored without any
            // message.
            case R.id.btn_view:
                mSendType = "2";
                if(!mSendData.equals("")){
                    sendStatus();
                }
                break;
        }
    }

    /**
     * Returns the full zone-set JSON with this page's set replaced by the given zones, as
     * {zoneNumber, Liters, Time} objects. When saved data exists, every other set whose code is
     * found there takes its saved zone list, so the earlier edits of other sets are kept.
     */
    private String getSendData(ArrayList<Zones> pZoneSet) {

        StartApplication mStartApplication = new StartApplication();
        JSONArray mZones = new JSONArray();
        JSONArray mZoneSets = new JSONArray();
        JSONObject mZoneList;
        try {
            // The zone objects are built once and the same JSONArray is placed under the current
            // set.
            for (int j = 0; j < pZoneSet.size(); j++) {
                mZoneList = new JSONObject();
                mZoneList.put(mStartApplication.zoneNumber, pZoneSet.get(j).getmZoneNumber());
                mZoneList.put(mStartApplication.Liters, pZoneSet.get(j).getmLiters());
                mZoneList.put(mStartApplication.Time, pZoneSet.get(j).getmTime());
                mZones.put(mZoneList);
            }

            // mAllZoneSet is modified in place and returned as a string. Repeated calls therefore
            // build on earlier results rather than on the original response.
            for (int i = 0; i < mAllZoneSet.length(); i++) {
                JSONObject mObject_zoneSet = mAllZoneSet.getJSONObject(i);
                if (!mObject_zoneSet.has(mStartApplication.Name)) {
                    String mZoneSetCode = mObject_zoneSet.getString(mStartApplication.zoneSet);
                    // A set missing from the saved data keeps whatever zone list mAllZoneSet
                    // already holds, even on the page's own set; only a set found there is
                    // replaced.
                    if (!mSendData.equals("")) {
                        JSONArray mJsonSendData = new JSONArray(mSendData);
                        for (int s = 0; s < mJsonSendData.length(); s++) {
                            JSONObject mObject_sendZoneSet = mJsonSendData.getJSONObject(s);
                            if (!mObject_sendZoneSet.has(mStartApplication.Name)) {
                                String mSendZoneSetCode = mObject_sendZoneSet.getString(mStartApplication.zoneSet);
                                String mSendZoneList = mObject_sendZoneSet.getString(mStartApplication.zoneList);
                                JSONArray mJsonArray_sendZoneList = new JSONArray(mSendZoneList);
                                if (mZoneSetCode.equals(mSendZoneSetCode)) {
                                    if (mZoneSetCode.equals(mPageHeader)) {
                                        mAllZoneSet.getJSONObject(i).put(mStartApplication.zoneList, mZones);
                                    } else {
                                        mAllZoneSet.getJSONObject(i).put(mStartApplication.zoneList, mJsonArray_sendZoneList);
                                    }
                                }
                            }
                        }
                    } else {
                        // Without saved data, only the current page's set is replaced. For
                        // example, editing set "ZONE SET 2" rewrites that one zoneList and leaves
                        // the others at their defaults.
                        if (mZoneSetCode.equals(mPageHeader)) {
                            mAllZoneSet.getJSONObject(i).put(mStartApplication.zoneList, mZones);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSONException", e.getMessage());
        }
        // Even after a JSON error part way through, the partly updated array is returned.
        return mAllZoneSet.toString();
    }


    /**
     * Handles a JSON reply with a code and a message. It receives replies from the
     * ServiceConnector and, on offline paths, the result of DataBaseHelper.updateSetting. Every
     * branch dismisses mProgressDialog, so a dialog must have been shown before any path that
     * reaches here.
     */
    @Override
    public void callbackReturn(String pCallBackString) {
        StartApplication mStartApplication = new StartApplication();
        JSONObject mJsonobj = null;
        int mStatusCode;
        String mStatusMsg;

        try {
            mJsonobj = new JSONObject(pCallBackString);
            // A missing code or message, or a reply that is not JSON, lands in the catch block,
            // which shows the parser's message.
            mStatusCode = mJsonobj.getInt(mStartApplication.code);
            mStatusMsg = mJsonobj.get(mStartApplication.message).toString();

            // On success, a send rebuilds mSendData from the adapter's zones, and when online the
            // record is stored as synced. Any failure code (502 or other) only shows the message
            // the reply carried.
            if (mStatusCode == 200) {
                mProgressDialog.dismiss();
                showToastMsg();
                isAPIcalling = true;
                if (mSendType.equals("1")) {
                    mSendData = getSendData(ZoneListFlowBasedAdapter.mZones);
                }
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    DataBaseHelper.updateSetting(this, mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mSync);
                }
            } else if (mStatusCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning), mStatusMsg).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning), mStatusMsg).show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Builds the toast text from the header with the first letter upper-case and the rest
     * lower-case, e.g. "ZONE SET 3" becomes "Zone set 3". The header must not be empty.
     */
    private void showToastMsg() {
        String mPageHead = mPageHeader;
        mPageHead = mPageHead.substring(0, 1).toUpperCase() + mPageHead.substring(1).toLowerCase().trim();
        if (mSendType.equals("1")) {
            SendSms.sendToastSms(ZoneListsFlowBased.this, mPageHead + getString(R.string.juz_sms_sent));
        } else {
            SendSms.sendToastSms(ZoneListsFlowBased.this, getString(R.string.view_message_send) + " " + mPageHead + getString(R.string.view_sms_sent));
        }
    }

    /**
     * -1 is the value of Activity.RESULT_OK. The caller always gets "result" = "ok", whether or
     * not anything was sent.
     */
    @Override
    public void onBackPressed() {
        Intent mBackLiquifert = new Intent();
        mBackLiquifert.putExtra("result", "ok");
        setResult(-1, mBackLiquifert);
        finish();
    }

    /**
     * Sends a view command over the Wi‑Fi socket and expects back a JSON string with a code and a
     * message.
     */
    private class ViewSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Reads the command field at run time, so sendStatus must set mSendSocketData before
            // it starts this task.
            return WifiSocket.getSocketReceive(ZoneListsFlowBased.this, mSendSocketData);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject mJsonObject;
            int mCode;
            StartApplication mStartApplication = new StartApplication();
            try {
                mJsonObject = new JSONObject(result);
                mCode = mJsonObject.getInt(mStartApplication.code);
                // On 200 the controller's answer is shown and kept. It is forwarded only when
                // online; offline it is not stored, unlike a send, and the user gets a network
                // error instead.
                if (mCode == 200) {
                    llMsgView.setVisibility(View.VISIBLE);
                    String mMessage = mJsonObject.getString(mStartApplication.message);
                    tvResponseMessage.setText(mMessage);
                    mReceivedData = mMessage;
                    Log.i("AFTER RESPONSE", "\n" + mMessage);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mProgressDialog.dismiss();
                        new AlertDialogView(ZoneListsFlowBased.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                    }
                } else {
                    // On a non-200 code, or on a reply that cannot be parsed, the message is shown
                    // in the bottom panel rather than a dialog.
                    String mMessage = mJsonObject.getString(mStartApplication.message);
                    mProgressDialog.dismiss();
                    llMsgView.setVisibility(View.VISIBLE);
                    tvResponseMessage.setText(mMessage);
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                llMsgView.setVisibility(View.VISIBLE);
                tvResponseMessage.setText(e.getMessage());
            }
        }
    }

    /**
     * Sends a send command over the Wi‑Fi socket. A 200 reply continues to the server or to local
     * storage, in the same way as the SMS reply path.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            return WifiSocket.getSocketReceive(ZoneListsFlowBased.this, mSendSocketData);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject mJsonobj;
            int code;

            StartApplication mStartApplication = new StartApplication();
            try {
                mJsonobj = new JSONObject(result);
                code = mJsonobj.getInt(mStartApplication.code);
                // Offline, the edited sets are stored with mNotSync, and the database's result
                // JSON is passed to callbackReturn, which closes the dialog and shows the toast.
                if (code == 200) {
                    String mMessage = mJsonobj.getString(mStartApplication.message);
                    mReceivedData = mMessage;
                    Log.i("AFTER RESPONSE", "\n" + mMessage);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        if (mSendType.equals("1")) {
                            mSendData = getSendData(ZoneListFlowBasedAdapter.mZones);
                        }
                        String mResult = DataBaseHelper.updateSetting(ZoneListsFlowBased.this, mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mSmsFormat, mNotSync);
                        callbackReturn(mResult);
                    }
                } else {
                    // A failure code or an unreadable reply closes the dialog and shows the
                    // message in a warning.
                    mProgressDialog.dismiss();
                    String message = mJsonobj.getString(mStartApplication.message);
                    new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning), message).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(ZoneListsFlowBased.this,getString(R.string.warning), e.getMessage()).show();
            }
        }
    }


    /**
     * Pushes the current setting, the controller reply and the command to the server. Nothing here
     * closes the progress dialog; this activity is registered as the connector's callback, so the
     * reply is handled in callbackReturn.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // For a send, the zone-set JSON is rebuilt on the background thread from the adapter's
            // zone list before it is uploaded. A view uploads the saved mSendData unchanged.
            if (mSendType.equals("1")) {
                mSendData = getSendData(ZoneListFlowBasedAdapter.mZones);
            }
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId), mSendData, mReceivedData, mOperationMode, mSendSocketData);

            return null;
        }
    }
}
