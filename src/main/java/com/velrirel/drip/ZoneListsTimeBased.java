/*
 * Reads the setting JSON from the intent and builds the zone list from the saved sendData, or from
 * the mResponse extra when nothing has been saved. Each row then edits its zone's time in place.
 * Send or view first builds mCommand, then acts by mode: voice-call hands off to a call, WAP/WPS
 * sends the command over the Wi-Fi socket and records the controller's reply, and SMS goes
 * straight to record. record posts the data and command to the server, or when offline writes them
 * locally as not synced and passes that result to callbackReturn. callbackReturn confirms with a
 * toast and, when online, stores the local copy as synced.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The time-based twin of ZoneListsFlowBased: edits the run time (minutes) of each zone of one zone
 * set and sends it ("send") or asks the controller for it ("view"), by SMS through the server, over
 * WAP/WPS or by a voice call. What was sent is saved with the setting, on the server and locally.
 * Leaving the screen returns RESULT_OK with "result" = "ok" so the zone-set list refreshes.
 */
public class ZoneListsTimeBased extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    ListView lvZones;
    TextView tvResponseMessage;
    View llMsgView;
    ProgressDialog mProgressDialog;

    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    CommonMethods mCommonMethods;
    StartApplication mStartApplication;

    /**
     * Filled once in loadZones. The adapter's text watchers write edits into these objects, and
     * send and getSendData read them back.
     */
    ArrayList<Zones> mZones = new ArrayList<Zones>();
    /**
     * Holds every zone set of the setting. getSendData swaps only this page's zoneList inside it,
     * so the other sets are stored unchanged.
     */
    JSONArray mAllZoneSet;
    String mPageHeader, mProgramId, mReferenceId = "", mMenuSettingId = "", mSmsFormat = "", mSendData = "",
            mReceivedData = "", smsSend = "", smsView = "", mCommand = "", mOperationMode, mUserID, mShareUserID,
            mControllerID;
    /**
     * Set by send. It chooses the toast text in callbackReturn, decides whether record rebuilds
     * mSendData, and decides whether a Wi-Fi reply is displayed.
     */
    boolean isSend;
    /**
     * Sync flags passed to DataBaseHelper.updateSetting: mSync after the server accepted a change,
     * mNotSync when saving offline.
     */
    int mSync = 0, mNotSync = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the flow-based layout, which has the list, the reply area and the send, view and
        // cancel buttons.
        setContentView(R.layout.activity_zone_lists_flow_based);
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();

        lvZones = (ListView) findViewById(R.id.lv_zonesets);
        tvResponseMessage = (TextView) findViewById(R.id.tv_messgae);
        llMsgView = findViewById(R.id.ll_bottom_msg_view);
        // Stays hidden until a view command gets a reply over Wi-Fi.
        llMsgView.setVisibility(View.GONE);
        findViewById(R.id.iv_back_icon).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_view).setOnClickListener(this);

        mUserID = PreferenceConnector.readString(this, "user_id", "0");
        mShareUserID = PreferenceConnector.readString(this, "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(this, "controllerId", "0");
        // Defaults to "SMS". send compares this value against the voice-call, WAP and WPS string
        // resources.
        mOperationMode = PreferenceConnector.readString(this, "operationMode", "SMS");
        mProgramId = getIntent().getStringExtra("pro_id");
        mPageHeader = getIntent().getStringExtra("pageHeading");
        ((TextView) findViewById(R.id.tv_page_header)).setText(mPageHeader.toUpperCase());
        ((TextView) findViewById(R.id.tv_subheading_txt)).setText(getIntent().getStringExtra("pro_name").toUpperCase());
        // If loading fails, mZones stays empty but the adapter is still set, so the screen opens
        // with no rows.
        loadZones(getIntent().getStringExtra("mData"), getIntent().getStringExtra("mResponse"));
    }

    /** The page's zones, with the times saved in the setting's sendData where there are any. */
    private void loadZones(String data, String response) {
        try {
            JSONObject setting = new JSONObject(data);
            mReferenceId = setting.getString(mStartApplication.referenceId);
            mMenuSettingId = setting.getString(mStartApplication.menuSettingId);
            mSmsFormat = setting.getString(mStartApplication.smsFormat);
            mSendData = setting.getString(mStartApplication.sendData);
            JSONObject format = new JSONObject(mSmsFormat);
            // The send and view prefixes are read from smsFormat under these two keys and start
            // every command.
            smsSend = format.getString("P1001");
            smsView = format.getString("P1002");
            // An empty sendData means nothing has been saved yet, so the zone sets come from the
            // response extra instead.
            mAllZoneSet = new JSONArray(mSendData.equals("") ? response : mSendData);
            JSONArray zoneList = zoneSet(mAllZoneSet).getJSONArray(mStartApplication.zoneList);
            for (int i = 0; i < zoneList.length(); i++) {
                JSONObject zone = zoneList.getJSONObject(i);
                mZones.add(new Zones(zone.getString(mStartApplication.Time), zone.getString(mStartApplication.Liters),
                        zone.getString(mStartApplication.zoneNumber)));
            }
        } catch (JSONException | NullPointerException e) {
            // String.valueOf turns a null exception message into "null" rather than passing null
            // to the dialog.
            new AlertDialogView(this, getString(R.string.warning), String.valueOf(e.getMessage())).show();
        }
        lvZones.setAdapter(new TimeAdapter());
        CommonMethods.setDynamicHeight(lvZones);
    }

    /** The entry of this page's zone set ("zoneSet" equal to the page heading). */
    private JSONObject zoneSet(JSONArray zoneSets) throws JSONException {
        for (int i = 0; i < zoneSets.length(); i++) {
            JSONObject zoneSet = zoneSets.getJSONObject(i);
            // optString gives "" for entries without zoneSet, so those entries are skipped instead
            // of throwing. The match against the heading is case-sensitive.
            if (mPageHeader.equals(zoneSet.optString(mStartApplication.zoneSet))) {
                return zoneSet;
            }
        }
        // Thrown as a JSONException so that loadZones and getSendData report a missing set through
        // their warning dialogs.
        throw new JSONException(mPageHeader + " not found");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back_icon:
            case R.id.btn_cancel:
                onBackPressed();
                break;
            case R.id.btn_send:
                boolean isZoneFill = false;
                for (Zones zone : mZones) {
                    // Send needs at least one zone whose time is neither empty nor "0". For
                    // example, times "", "0" and "15" pass because of the third.
                    isZoneFill |= !zone.getmTime().equals("") && !zone.getmTime().equals("0");
                }
                if (isZoneFill) {
                    send(true);
                } else {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.smsEmpty)).show();
                }
                break;
            case R.id.btn_view:
                send(false);
                break;
        }
    }

    /**
     * Send: prefix + program + two-digit set number + eight five-digit times (minutes). View: prefix
     * + program + set number.
     */
    private void send(boolean send) {
        isSend = send;
        // A heading of "Zone Set 3" becomes "3", which is then padded to "03"; a two-digit number
        // such as "12" is left as it is.
        String setNo = mPageHeader.toUpperCase().replaceAll("ZONE SET ", "");
        setNo = setNo.length() == 1 ? "0" + setNo : setNo;
        if (send) {
            StringBuilder times = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                // Exactly eight times are always sent. Zones beyond the list and empty fields
                // become "0".
                String time = i < mZones.size() && !mZones.get(i).getmTime().equals("") ? mZones.get(i).getmTime() : "0";
                // addEmpty brings each time to five characters with "0" as filler, which gives the
                // five-digit fields the method comment describes.
                times.append(i == 0 ? "" : ",").append(mCommonMethods.addEmpty(time, 5, "0"));
            }
            // For example, with program "1" and set "03", the command is the send prefix, then
            // "103,", then the eight comma-separated times.
            mCommand = smsSend + mProgramId + setNo + "," + times;
        } else {
            mCommand = smsView + mProgramId + setNo;
        }

        if (mOperationMode.equals(getString(R.string.voicecall))) {
            // This branch opens no progress dialog and does not call record, so nothing is saved
            // on the server or locally.
            mCommonMethods.voiceCallOperationMode(this, PreferenceConnector.readString(this, "controllerSimNumber", ""));
        } else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
            // The dialog is shown before the task starts, so the socket error paths or
            // callbackReturn can dismiss it.
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            new SendSocketData().execute();
        } else {
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            // SMS mode goes straight to record, which passes the mode and mCommand to the server
            // along with the data.
            record();
        }
    }

    /** Records the command and the zones on the server, or only locally when offline. */
    private void record() {
        if (isSend) {
            // View keeps the previously saved sendData, so only send changes the zones that are
            // stored.
            mSendData = getSendData();
        }
        if (mConnectionDetector.isConnectingToInternet()) {
            new SendStatus().execute();
        } else {
            // Offline, the local update's result is fed to callbackReturn as if it were the
            // server's reply. It is therefore read for the same code and message keys.
            callbackReturn(DataBaseHelper.updateSetting(this, mUserID, mControllerID, mReferenceId, mMenuSettingId,
                    mSendData, mReceivedData, mSmsFormat, mNotSync));
        }
    }

    /** All zone sets, with this page's zones as edited. */
    private String getSendData() {
        try {
            JSONArray zones = new JSONArray();
            for (Zones zone : mZones) {
                zones.put(new JSONObject().put(mStartApplication.zoneNumber, zone.getmZoneNumber())
                        .put(mStartApplication.Liters, zone.getmLiters()).put(mStartApplication.Time, zone.getmTime()));
            }
            // Replaces this page's zoneList inside mAllZoneSet in place. If this fails, the
            // unchanged array is still returned below.
            zoneSet(mAllZoneSet).put(mStartApplication.zoneList, zones);
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
        return mAllZoneSet.toString();
    }

    @Override
    public void callbackReturn(String response) {
        mProgressDialog.dismiss();
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.getInt(mStartApplication.code) == 200) {
                // For example, a heading of "ZONE SET 2" becomes "Zone set 2" in the toast.
                String page = mPageHeader.substring(0, 1).toUpperCase() + mPageHeader.substring(1).toLowerCase();
                SendSms.sendToastSms(this, isSend ? page + getString(R.string.juz_sms_sent)
                        : getString(R.string.view_message_send) + " " + page + getString(R.string.view_sms_sent));
                // When online, the local copy is written as synced only after a 200 reply. When
                // offline, record has already written it as not synced.
                if (mConnectionDetector.isConnectingToInternet()) {
                    DataBaseHelper.updateSetting(this, mUserID, mControllerID, mReferenceId, mMenuSettingId, mSendData,
                            mReceivedData, mSmsFormat, mSync);
                }
            } else {
                new AlertDialogView(this, getString(R.string.warning), reply.getString(mStartApplication.message)).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Every exit, including back and cancel, returns OK with "result" so the caller refreshes.
        setResult(RESULT_OK, new Intent().putExtra("result", "ok"));
        finish();
    }

    private class SendSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return WifiSocket.getSocketReceive(ZoneListsTimeBased.this, mCommand);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject reply = new JSONObject(result);
                if (reply.getInt(mStartApplication.code) == 200) {
                    // The controller's reply is kept and saved with the setting in record, for
                    // both send and view.
                    mReceivedData = reply.getString(mStartApplication.message);
                    if (!isSend) {
                        llMsgView.setVisibility(View.VISIBLE);
                        tvResponseMessage.setText(mReceivedData);
                    }
                    // The dialog stays up here, because both of record's paths end in
                    // callbackReturn, which dismisses it.
                    record();
                } else {
                    // Dismissed here because this path skips record and callbackReturn.
                    mProgressDialog.dismiss();
                    new AlertDialogView(ZoneListsTimeBased.this, getString(R.string.warning),
                            reply.getString(mStartApplication.message)).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(ZoneListsTimeBased.this, getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    private class SendStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Sends the mode and command together with the data. The reply reaches callbackReturn
            // through the callback registered in onCreate.
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId, mMenuSettingId, mSendData,
                    mReceivedData, mOperationMode, mCommand);
            return null;
        }
    }

    /** The zones with an editable run time each. */
    private class TimeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mZones.size();
        }

        @Override
        public Object getItem(int position) {
            return mZones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A new row is inflated on every call, so each EditText gets exactly one watcher;
            // reusing the old view would add another watcher to the same field.
            view = LayoutInflater.from(ZoneListsTimeBased.this).inflate(R.layout.list_item_zone_value, parent, false);
            ((TextView) view.findViewById(R.id.tv_zone_number)).setText(mZones.get(position).getmZoneNumber());
            EditText etTime = (EditText) view.findViewById(R.id.et_zone_value);
            etTime.setText(mZones.get(position).getmTime());
            etTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit goes straight into the zone object, which is where send and
                    // getSendData read the times.
                    mZones.get(position).setmTime(s.toString());
                }
            });
            return view;
        }
    }
}
