/*
 * Shows the users who have shared controllers with the signed-in user as groups of an expandable
 * list, and loads a group's controllers as its children when it is expanded. Each load goes to the
 * web service through ServiceConnector when a connection is present and to the local database
 * otherwise. Every result, online or offline, goes through callbackReturn, which picks its parser
 * from API_TYPE, so each request sets API_TYPE before it starts. Controller details that arrive
 * are written to the local database. Commands raised by the list adapter go out by SMS-mode status
 * update, socket, or voice call, depending on the controller's operation mode.
 */
package com.velrirel.drip;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.adapter.CustomerSharedDeviceExpListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.LocalJson;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallBack so that web service replies from ServiceConnector arrive in
 * callbackReturn; the offline tasks call the same method themselves so both paths share one set of
 * parsers.
 */
public class SharedDevices extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    /**
     * Static lists handed to the adapter: parentListArray holds one map per sharing user
     * (userName, shareUserId), and childListArray holds only the controllers of the group that was
     * last expanded. Both are replaced with new lists in getObjectCreation, and being static they
     * outlive any one activity instance.
     */
    public static ArrayList<HashMap<String, String>> parentListArray, childListArray;
    ExpandableListView mExpandableListView;
    CustomerSharedDeviceExpListAdapter mSharedDeviceExpListAdapter;
    ImageView ivArrow;
    InputMethodManager mInputMethodManager;
    CommonMethods mCommonMethods;
    /**
     * API_TYPE is a single slot that the most recently started request overwrites, so the reply is
     * parsed by whichever handler matches the last request that was started, not necessarily the
     * one that produced it.
     */
    public final int API_GET_SHARED_DEVICE = 1, API_GET_SHARED_DEVICE_CONTROLLER = 2, API_GET_ONOFF_STATUS = 3;
    public int API_TYPE = 1;
    ServiceConnector mServiceConnector;
    ProgressDialog mProgressDialog;
    ConnectionDetector mConnectionDetector;
    StartApplication mStartApplication;
    TextView tvEmpty;
    /**
     * shareUserId and shareUserName are set when a group is expanded and are later written with
     * every controller row in addController, so they must still name the group whose details are
     * being parsed.
     */
    String shareUserId = "0", userId;
    /**
     * mGroupPosition is re-expanded once details arrive; mPosition is the child index of the last
     * command and is used to find the controller name for the result toast.
     */
    int mGroupPosition = 0, mPosition = 0, userType;
    ScrollView svListLay;
    /**
     * Snapshot of the last doSend call, read later by the async tasks and by getOnOffStatusDetails
     * after the UI thread has moved on.
     */
    String shareUserName = "", mSubUserId = "", mStatus = "", mUserDeviceId = "", mSendSocketData = "";
    boolean isInternetPresent = false, isActive = false;
    /**
     * Fixed values passed into every shared controller insert or update in addController.
     */
    int ownDevice = 2, syncStatus = 0;
    SendSms smsObject;
    ImageView img_share_dev;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters: widgets must exist before clickEvents attaches listeners, and
        // clickEvents must assign smsCallBack before getSharedDevices builds an adapter with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_shared_device);
        getWidgetConfiguration();
        getObjectCreation();
        clickEvents();
        // onResume runs right after onCreate, so clearing the flag here stops it from loading the
        // list a second time on first start.
        PreferenceConnector.writeBoolean(SharedDevices.this, "controllerRefresh", false);
        getSharedDevices();
        registerBaseActivityReceiver();
    }

    private void getWidgetConfiguration() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.exp_listview);
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        ivArrow.setOnClickListener(this);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        svListLay = (ScrollView) findViewById(R.id.scrollview);
        img_share_dev=(ImageView)findViewById(R.id.ic_share_dev_icon);
        // Opens MyDevices and finishes this screen, so pressing back from there does not come back
        // here.
        img_share_dev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i2 = new Intent(SharedDevices.this, MyDevices.class);
                startActivity(i2);
                finish();
            }
        });
    }

    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        // Without this registration, online replies would never reach callbackReturn and the
        // progress dialog would stay open.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(SharedDevices.this);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mStartApplication = new StartApplication();
        // Fresh lists replace the static ones that an earlier instance of this screen may have
        // left filled.
        parentListArray = new ArrayList<>();
        childListArray = new ArrayList<>();
        smsObject = new SendSms(SharedDevices.this);
        // Read once with a "0" default; the async tasks read the same preference again, some with
        // an empty-string default.
        userId = PreferenceConnector.readString(SharedDevices.this,
                "user_id", "0");
        userType = PreferenceConnector.readInteger(SharedDevices.this,
                "user_type", 0);
    }

    @Override
    protected void onStop() {
        smsObject.stopSms(SharedDevices.this);
        super.onStop();
    }

    private void clickEvents() {
        // Returns true to consume the click, so the list never expands a group by itself;
        // expansion happens only in getSharedUserListDetails after the children have loaded.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Collapsing needs no data, so no request is made.
                if (mExpandableListView.isGroupExpanded(groupPosition)) {
                    mExpandableListView.collapseGroup(groupPosition);
                } else {
                    mGroupPosition = groupPosition;
                    // Each expand fetches again, because childListArray only ever holds one
                    // group's controllers.
                    shareUserId = parentListArray.get(mGroupPosition).get("shareUserId");
                    shareUserName = parentListArray.get(mGroupPosition).get("userName");
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new GetSharedListDetails().execute(shareUserId);
                    } else {
                        new OffLineGetSharedListDetails().execute(shareUserId);
                    }
                }
                return true;
            }
        });

        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });
        // Keeps at most one group open, which matches childListArray holding the children of a
        // single group. For example, expanding group 0 and then group 2 collapses group 0.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Held in the listener instance; -1 means nothing has been expanded yet. It is not
            // reset when a group collapses, so re-expanding the same group collapses nothing.
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if ((lastExpandedPosition != -1)
                        && (groupPosition != lastExpandedPosition)) {
                    mExpandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                // The list sits inside svListLay, and its height is recalculated after every
                // expand and collapse because the number of visible rows has changed.
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });


        // The field is declared lower down, but it must be assigned here, before getSharedUserList
        // and getSharedUserListDetails pass it to the adapter.
        smsCallBack = new CustomerSharedDeviceExpListAdapter.ShareDeviceSMSCallBack() {
            @Override
            public void doSend(final String controllerId, final String smsBody, String userName, final String userDeviceId, final String status, final String subUserId, String operationMode, int position, boolean isOnOff, String msg) {
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mUserDeviceId = userDeviceId;
                mStatus = status;
                mSubUserId = subUserId;
                mPosition = position;
                isActive = isOnOff;
                mSendSocketData = smsBody;
                Log.i("mOperationMode=",operationMode);
                // Voice-call mode goes straight to CommonMethods and shows no progress dialog;
                // every other mode shows one, which the status or socket handlers dismiss.
                if (!operationMode.equals(getString(R.string.voicecall))) {
                    mProgressDialog = ProgressUtil.showDialog(SharedDevices.this, getString(R.string.loading_message));
                    // In SMS mode the motor state is reported to the server when online, or run
                    // through the local canned reply when offline, so getOnOffStatusDetails
                    // handles both cases.
                    if (operationMode.equals(getString(R.string.sms))) {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                       if (isInternetPresent) {
                            // A msg of "1" first shows a toast and then delays the status update
                            // by 6000 ms (6 seconds). The delayed runnable uses the captured final
                            // parameters, so a later doSend that changes the fields does not alter
                            // this request.
                            if (msg.equals("1")) {
                                smsObject.sendToastSms(SharedDevices.this, "Motor OFF message followed by motor ON");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new GetONOFFStatus().execute(userDeviceId, status, subUserId, smsBody);
                                    }
                                }, 6000);
                            } else {
                                new GetONOFFStatus().execute(mUserDeviceId, mStatus, mSubUserId, smsBody);
                            }
                        } else {
                            if (msg.equals("1")) {
                                smsObject.sendToastSms(SharedDevices.this, "Motor OFF message followed by motor ON");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Offline, API_TYPE is set by hand and the LocalJson reply
                                        // is fed to callbackReturn as if it were a server reply.
                                        // Handler runs this on the thread that created it, which
                                        // is the UI thread here.
                                        API_TYPE = API_GET_ONOFF_STATUS;
                                        String jsonResponse = LocalJson.getControllerStatus();
                                        callbackReturn(jsonResponse);
                                    }
                                }, 6000);
                            } else {
                                API_TYPE = API_GET_ONOFF_STATUS;
                                String jsonResponse = LocalJson.getControllerStatus();
                                callbackReturn(jsonResponse);
                            }
                        }
                    } else if (operationMode.equals(getString(R.string.wap)) ||
                            operationMode.equals(getString(R.string.wps))) {
                        // SendSocketData is started with no arguments and reads the command text
                        // from mSendSocketData.
                        new SendSocketData().execute();
                    }
                } else {
                    mCommonMethods.voiceCallOperationMode(SharedDevices.this, controllerId);
                }
            }

            @Override
            public void doCall(String deviceId) {
                callPhone(deviceId);
            }

            @Override
            public void doStandalone(String deviceId) {
                Intent intent = new Intent(SharedDevices.this, Standalone.class);
                intent.putExtra("controllerId", deviceId);
                startActivity(intent);
            }

            @Override
            public void doGraph(String deviceId) {
                Intent intent = new Intent(SharedDevices.this, Graph.class);
                intent.putExtra("controllerId", deviceId);
                startActivity(intent);
            }

            @Override
            public void doValueStatus(String deviceId) {
                Intent intent = new Intent(SharedDevices.this, ValueStatus.class);
                intent.putExtra("controllerId", deviceId);
                startActivity(intent);
            }
        };

    }

    /**
     * Chooses between the web service and the local database by checking connectivity at the time
     * of the call.
     */
    private void getSharedDevices() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetSharedUserList().execute();
        } else {
            new OffLineGetSharedUserList().execute();
        }
    }

    /**
     * Request code 123 is matched in onRequestPermissionsResult. When permission is missing, no
     * call is placed; the user has to trigger the call again after granting it.
     */
    public void callPhone(String mobileNo) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE}, 123);

        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + mobileNo));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial is only logged and a grant does not retry the call, so the pending number is
        // dropped in both cases.
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("TAG", "Call Permission Not Granted");
                }
                break;
            }
        }
    }

    CustomerSharedDeviceExpListAdapter.ShareDeviceSMSCallBack smsCallBack;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_arrow:
                finish();
                break;
        }
    }

    /**
     * The shared entry point for service and offline results. An API_TYPE value with no matching
     * case is ignored, and in that case the progress dialog is not dismissed here.
     */
    @Override
    public void callbackReturn(String result) {
        switch (API_TYPE) {

            case API_GET_SHARED_DEVICE:
                getSharedUserList(result);
                break;

            case API_GET_SHARED_DEVICE_CONTROLLER:
                getSharedUserListDetails(result);
                break;

            case API_GET_ONOFF_STATUS:
                getOnOffStatusDetails(result);
                break;
        }
    }

    /**
     * Get ONOFF status details
     *
     * @param result The ONOFF status response
     */
    private void getOnOffStatusDetails(String result) {
        // Relies on doSend having assigned mProgressDialog before any status request could reply.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            switch (code) {
                case 200:
                    String userId = PreferenceConnector.readString(SharedDevices.this,
                            "user_id", "");
                    String userDeviceId = mUserDeviceId;
                    String status = mStatus;
                    // Connectivity is checked again at the moment of the update and passed to the
                    // database together with the new status.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    DataBaseHelper.updateControllerOnOff(SharedDevices.this, userId, userDeviceId,
                            status, "MOTOR_ON_OFF", isInternetPresent);

                    // mPosition indexes the current childListArray. If the name is empty, the
                    // device id is used instead; for example, name "" and id "X1" gives the toast
                    // "X1" followed by the switch-on or switch-off text.
                    String deviceName = childListArray.get(mPosition).get("deviceName");
                    if (deviceName.equals("")) {
                        deviceName = childListArray.get(mPosition).get("deviceId");
                    }
                    smsObject.sendToastSms(SharedDevices.this, isActive ? deviceName + " " +
                            getResources().getString(R.string.switch_on) :
                            deviceName + " " + getResources().getString(R.string.switch_off));
                    break;

                case 502:
                    new AlertDialogView(SharedDevices.this, getResources().getString(R.string.warning), message).show();
                    break;

                default:
                    new AlertDialogView(SharedDevices.this, getResources().getString(R.string.warning), message).show();
                    break;
            }
        } catch (JSONException je) {
            new AlertDialogView(SharedDevices.this, getResources().getString(R.string.warning), je.getMessage()).show();
        }
    }

    /**
     * Get shared user list
     *
     * @param result The shared user list response
     */
    private void getSharedUserList(String result) {
        // Rebuilds only the parent groups. childListArray is kept as it is, which is empty on the
        // first load, and a new adapter is created from both lists.
        mProgressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            switch (code) {
                case 200:
                    String data = jsonObject.getString(mStartApplication.data);
                    JSONArray jsonArray = new JSONArray(data);
                    // Cleared before refilling so that a refresh from onResume does not add
                    // duplicate groups.
                    parentListArray.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("userName", jsonObject1.getString(mStartApplication.userName));
                        map.put("shareUserId", jsonObject1.getString(mStartApplication.shareUserId));
                        parentListArray.add(map);
                    }
                    // Any 200 reply shows the list, even one whose data array is empty.
                    tvEmpty.setVisibility(View.GONE);
                    svListLay.setVisibility(View.VISIBLE);
                    mSharedDeviceExpListAdapter = new CustomerSharedDeviceExpListAdapter
                            (SharedDevices.this, smsCallBack, parentListArray, childListArray);

                    // Set to the last child index: 3 loaded children give 2, and an empty list
                    // gives -1.
                    CustomerSharedDeviceExpListAdapter.CHILD_SIZE = childListArray.size() - 1;
                    mExpandableListView.setAdapter(mSharedDeviceExpListAdapter);
                    CommonMethods.setDynamicHeight(mExpandableListView);
                    break;

                // On a non-200 code or a parse error, the message takes the place of the list in
                // tvEmpty.
                case 502:
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(message);
                    svListLay.setVisibility(View.GONE);
                    break;

                default:
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(message);
                    svListLay.setVisibility(View.GONE);
                    break;
            }
        } catch (JSONException je) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(je.getMessage());
            svListLay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when another screen has set controllerRefresh. The flag is cleared first so
        // the reload happens once.
        if (PreferenceConnector.readBoolean(SharedDevices.this, "controllerRefresh", false)) {
            PreferenceConnector.writeBoolean(SharedDevices.this, "controllerRefresh", false);
            getSharedDevices();
        }
    }

    /**
     * Get shared user list details
     *
     * @param result The shared user list response
     */
    private void getSharedUserListDetails(String result) {
        // Parses the controllers of the expanded group, rebuilds childListArray, stores each
        // controller locally through addController, and then reopens the group. The progress
        // dialog is dismissed on every branch.
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            switch (code) {
                case 200:
                    String data = jsonObject.getString(mStartApplication.data);
                    JSONArray jsonArray = new JSONArray(data);
                    // Cleared because the child list holds a single group at a time.
                    childListArray.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Every field is read with getString, so one missing key throws and ends
                        // the loop. Maps and database rows already written for earlier items stay
                        // in place.
                        String gprsMode, wapIp, wapPort, wpsIp, wpsPort, operationMode, ctrlStatusFlag, motorStatus, setFlow, remFlow, msgDesc;
                        String programNo, userProgramName, zoneNo, ZoneRunTime, zoneRemainingTime, subUserId, mobCctv;
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        String userDeviceId = jsonObject1.getString(mStartApplication.userDeviceId);
                        String deviceName = jsonObject1.getString(mStartApplication.deviceName);
                        String deviceId = jsonObject1.getString(mStartApplication.deviceId);
                        String simNumber = jsonObject1.getString(mStartApplication.simNumber);
                        String dndStatus = jsonObject1.getString(mStartApplication.dndStatus);
                        String status = jsonObject1.getString(mStartApplication.status);
                        String smsCount = jsonObject1.getString(mStartApplication.smsCount);
                        String groupId = jsonObject1.getString(mStartApplication.groupId);
                        String groupName = jsonObject1.getString(mStartApplication.groupName);
                        operationMode = jsonObject1.getString(mStartApplication.operationMode);
                        mobCctv = jsonObject1.getString(mStartApplication.mobCctv);
                        subUserId = jsonObject1.getString(mStartApplication.subUserId);
                        gprsMode = jsonObject1.getString(mStartApplication.gprsMode);
                        wapIp = jsonObject1.getString(mStartApplication.wapIp);
                        wapPort = jsonObject1.getString(mStartApplication.wapPort);
                        wpsIp = jsonObject1.getString(mStartApplication.wpsIp);
                        wpsPort = jsonObject1.getString(mStartApplication.wpsPort);
                        String ctrlLatestMsg = jsonObject1.getString(mStartApplication.ctrlLatestMsg);
                        ctrlStatusFlag = jsonObject1.getString(mStartApplication.ctrlStatusFlag);

                        motorStatus = jsonObject1.getString(mStartApplication.motorStatus);
                        programNo = jsonObject1.getString(mStartApplication.programNo);
                        userProgramName = jsonObject1.getString(mStartApplication.userProgramName);
                        zoneNo = jsonObject1.getString(mStartApplication.zoneNo);
                        ZoneRunTime = jsonObject1.getString(mStartApplication.ZoneRunTime);
                        zoneRemainingTime = jsonObject1.getString(mStartApplication.zoneRemainingTime);
                        setFlow = jsonObject1.getString(mStartApplication.setFlow);
                        remFlow = jsonObject1.getString(mStartApplication.remFlow);
                        msgDesc = jsonObject1.getString(mStartApplication.msgDesc);

                        map.put("userDeviceId", userDeviceId);
                        map.put("deviceName", deviceName);
                        map.put("deviceId", deviceId);
                        map.put("simNumber", simNumber);
                        map.put("status", status);
                        map.put("dndStatus", dndStatus);
                        map.put("smsCount", smsCount);
                        // Some keys differ from the JSON field names: ctrlLatestMsg is stored as
                        // "sms" and userProgramName as "programName".
                        map.put("sms", ctrlLatestMsg);
                        map.put("operationMode", operationMode);
                        map.put("subUserId", subUserId);
                        map.put("wapIp", wapIp);
                        map.put("wapPort", wapPort);
                        map.put("wpsIp", wpsIp);
                        map.put("wpsPort", wpsPort);
                        map.put("ctrlStatusFlag", ctrlStatusFlag);
                        map.put("motorStatus", motorStatus);
                        map.put("programNo", programNo);
                        map.put("programName", userProgramName);
                        map.put("zoneNo", zoneNo);
                        map.put("ZoneRunTime", ZoneRunTime);
                        map.put("zoneRemainingTime", zoneRemainingTime);
                        map.put("setFlow", setFlow);
                        map.put("remFlow", remFlow);
                        map.put("msgDesc", msgDesc);
                        childListArray.add(map);
                        // Also receives groupId, groupName, mobCctv and gprsMode, which the row
                        // stores but the list map leaves out.
                        addController(userDeviceId, groupId, deviceName, deviceId, simNumber, status, smsCount, ctrlLatestMsg,
                                groupName, operationMode, mobCctv, subUserId, gprsMode, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag,
                                motorStatus, programNo, userProgramName, zoneNo, ZoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                    }
                    mProgressDialog.dismiss();
                    // A new adapter is built around the refilled list, and expandGroup then
                    // triggers the expand listener, which collapses any other open group.
                    mSharedDeviceExpListAdapter = new CustomerSharedDeviceExpListAdapter(SharedDevices.this,
                            smsCallBack, parentListArray, childListArray);
                    CustomerSharedDeviceExpListAdapter.CHILD_SIZE = childListArray.size() - 1;
                    mExpandableListView.setAdapter(mSharedDeviceExpListAdapter);
                    mSharedDeviceExpListAdapter.notifyDataSetChanged();
                    mExpandableListView.expandGroup(mGroupPosition);
                    CommonMethods.setDynamicHeight(mExpandableListView);
                    break;

                case 502:
                    mProgressDialog.dismiss();
                    new AlertDialogView(SharedDevices.this, getString(R.string.warning), message).show();
                    // A group click is only possible after getSharedUserList has set the adapter,
                    // so it exists here. Every group is collapsed so that none shows stale
                    // children.
                    int count = mSharedDeviceExpListAdapter.getGroupCount();
                    for (int position = 0; position < count; position++)
                        mExpandableListView.collapseGroup(position);
                    break;

                default:
                    mProgressDialog.dismiss();
                    new AlertDialogView(SharedDevices.this, getString(R.string.warning), message).show();
                    int groupCount = mSharedDeviceExpListAdapter.getGroupCount();
                    for (int position = 0; position < groupCount; position++)
                        mExpandableListView.collapseGroup(position);
                    break;
            }
        } catch (JSONException je) {
            mProgressDialog.dismiss();
            new AlertDialogView(SharedDevices.this, getString(R.string.warning), je.getMessage()).show();
            int count = mSharedDeviceExpListAdapter.getGroupCount();
            for (int position = 0; position < count; position++)
                mExpandableListView.collapseGroup(position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    /**
     * Adds the shared controller to the local database, or updates it if it is already stored.
     */
    private void addController(String userDeviceId, String groupId, String deviceName, String deviceId,
                               String simNumber, String status, String smsCount, String sms,
                               String groupName, String operationMode, String mobCctv, String subUserId, String gprsMode, String wapIp,
                               String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag,
                               String motorStatus, String programNo, String programName, String zoneNo, String ZoneRunTime,
                               String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        // A count of 0 means no row exists yet for userDeviceId, so the controller is inserted;
        // otherwise the existing row is updated with the same values. The owner fields come from
        // shareUserId and shareUserName as they are at this moment.
        if (DataBaseHelper.isControllerAvailable(SharedDevices.this, userDeviceId) == 0) {
            DataBaseHelper.addShareController(SharedDevices.this, userDeviceId, userId, groupId, ownDevice,
                    simNumber, deviceName, deviceId, shareUserId, shareUserName, status, smsCount, sms, groupName, operationMode,
                    mobCctv, subUserId, gprsMode, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, syncStatus,
                    motorStatus, programNo, programName, zoneNo, ZoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);

        } else {
            DataBaseHelper.updateShareController(SharedDevices.this, userDeviceId, userId, groupId, ownDevice,
                    simNumber, deviceName, deviceId, shareUserId, shareUserName, status, smsCount, sms, groupName,
                    operationMode, mobCctv, subUserId, gprsMode, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, syncStatus,
                    motorStatus, programNo, programName, zoneNo, ZoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
        }
    }

    /**
     * SEND WAP / WPS Data
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {
        /**
         * Sends the stored command text over the socket and returns the raw reply for
         * onPostExecute to parse.
         */
        @Override
        protected String doInBackground(String... strings) {
            return WifiSocket.getSocketReceive(SharedDevices.this, mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            StartApplication mStartApplication = new StartApplication();
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt(mStartApplication.code);
                switch (code) {
                    // A successful socket reply continues to the same status-update path as SMS
                    // mode, so the motor state is recorded and the toast is shown.
                    case 200:
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            // Argument order must match GetONOFFStatus: userDeviceId, status,
                            // subUserId, command text.
                            new GetONOFFStatus().execute(mUserDeviceId, mStatus, mSubUserId, mSendSocketData);
                        } else {
                            API_TYPE = API_GET_ONOFF_STATUS;
                            String jsonResponse = LocalJson.getControllerStatus();
                            callbackReturn(jsonResponse);
                        }
                        break;

                    // On failure the dialog is dismissed here, because no status request will
                    // follow to do it.
                    default:
                        mProgressDialog.dismiss();
                        String message = jsonObject.getString(mStartApplication.message);
                        new AlertDialogView(SharedDevices.this, getString(R.string.warning), message).show();
                        break;
                }
            } catch (JSONException je) {
                mProgressDialog.dismiss();
                new AlertDialogView(SharedDevices.this, getString(R.string.warning), je.getMessage()).show();
            }
        }
    }

    /**
     * Has no onPostExecute, because the reply arrives through ServiceConnector's callback.
     * API_TYPE is set in onPreExecute on the UI thread before the request starts.
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_ONOFF_STATUS;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String userId = PreferenceConnector.readString(SharedDevices.this,
                    "user_id", "");
            // Positions 0 to 3 are userDeviceId, status, subUserId and the command text, as passed
            // by doSend and SendSocketData.
            mServiceConnector.getOnOffStatus(userId, strings[0], strings[1], strings[2], strings[3]);
            return null;
        }
    }

    /**
     * Get Shared list details
     */
    private class OffLineGetSharedListDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE_CONTROLLER;
            mProgressDialog = ProgressUtil.showDialog(SharedDevices.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            String userId = PreferenceConnector.readString(SharedDevices.this,
                    "user_id", "");
            // params[0] is the shareUserId of the group being expanded.
            return DataBaseHelper.getShareControllerDetails(SharedDevices.this, userId, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callbackReturn(result);
        }
    }

    /**
     * Get Shared list details
     */
    private class GetSharedListDetails extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE_CONTROLLER;
            mProgressDialog = ProgressUtil.showDialog(SharedDevices.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(SharedDevices.this,
                    "user_id", "0");
            mServiceConnector.getCustomerSharedListItem(userId, params[0]);
            return null;
        }
    }

    /**
     * Get offline shared user list
     */
    private class OffLineGetSharedUserList extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE;
            mProgressDialog = ProgressUtil.showDialog(SharedDevices.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... strings) {
            String userId = PreferenceConnector.readString(SharedDevices.this, "user_id", "");
            // A fixed flag value of "2" passed to the user-list query.
            String userFlag = "2";
            return DataBaseHelper.getShareUserList(SharedDevices.this, userId, userFlag);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callbackReturn(result);
        }
    }

    /**
     * Get shared user list
     */
    private class GetSharedUserList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE;
            mProgressDialog = ProgressUtil.showDialog(SharedDevices.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {
            String userId = PreferenceConnector.readString(SharedDevices.this,
                    "user_id", "");
            mServiceConnector.getCustomerSharedList(userId);
            return null;
        }
    }
}
