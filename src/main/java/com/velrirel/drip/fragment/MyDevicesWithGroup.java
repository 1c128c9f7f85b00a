/*
 * Shows the user's controller groups in an expandable list, loads a group's controllers when the
 * group is opened, and sends on/off commands for a controller. The group list and a group's
 * controllers come from the web service when ConnectionDetector reports internet, and from
 * DataBaseHelper otherwise. Either way the JSON reply ends in callbackReturn, which picks a parser
 * from API_TYPE, so API_TYPE must be set before each request starts. Parsed rows fill the static
 * parentListArray and childListArray, and a new MyDeviceExpListAdapter is built over them after
 * each parse. Adapter actions come back through smsCallBack, which saves the chosen controller in
 * fields that the status parser and SendSocketData read later.
 */
package com.velrirel.drip.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.FaultMessages;
import com.velrirel.drip.Graph;
import com.velrirel.drip.MyDevices;
import com.velrirel.drip.R;
import com.velrirel.drip.Report;
import com.velrirel.drip.Standalone;
import com.velrirel.drip.ValueStatus;
import com.velrirel.drip.adapter.MyDeviceExpListAdapter;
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
 * Receives web service replies through callbackReturn as a registered ServiceCallBack. Its onClick
 * handles only the tv_dummy view.
 */
public class MyDevicesWithGroup extends Fragment implements ServiceConnector.ServiceCallBack, View.OnClickListener {
    /**
     * Request kinds stored in API_TYPE. callbackReturn uses them to choose getGroupListDetails,
     * getGroupItemListDetails or getOnOffStatusDetails.
     */
    public final int API_GET_GROUP_LIST = 1;
    public final int API_GET_GROUP_LIST_ITEM = 2;
    public final int API_GET_ONOFF_STATUS = 3;
    SendSms smsObject;
    CommonMethods mCommonMethods;
    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;
    ProgressDialog mProgressDialog;
    ConnectionDetector mConnectionDetector;
    String userId;
    MyDeviceExpListAdapter mMyDeviceExpListAdapter;
    ExpandableListView mExpandableListView;
    TextView tvEmpty;
    ScrollView svListLay;
    InputMethodManager mInputMethodManager;
    MyDeviceExpListAdapter.MyDeviceSMSCallBack smsCallBack;
    /**
     * Parent rows hold groupName and userGroupId. Child rows hold the controllers of the one group
     * loaded last, because each item load clears the list first. getObjectCreation replaces both
     * lists with new empty lists.
     */
    public static ArrayList<HashMap<String, String>> parentListArray, childListArray;
    /**
     * There is one field for all requests, so a reply is parsed as whichever kind was set most
     * recently. It starts at 1, the group list.
     */
    public int API_TYPE = 1;
    /**
     * Holds the userGroupId of the group being loaded. It is passed as the group argument to
     * GetGroupItemList and getControllerDetails.
     */
    String mUserDeviceId = "0";
    /**
     * mGroupPosition is the group whose controllers are loaded and expanded. mCurrentPosition is
     * the open group, or -1 when a group is collapsed. getGroupListDetails uses it to reopen a
     * group after a reload. mPosition is the child index from the last doSend.
     */
    int mGroupPosition = 0;
    int mPosition = 0, mCurrentPosition = -1;
    public static TextView tvGroup;
    boolean isInternetPresent = false;
    boolean isActive = false;
    /**
     * ownDevice and syncStatus are passed unchanged to every DataBaseHelper add or update in
     * addController.
     */
    int ownDevice = 1;
    /**
     * Set when a group is opened. addController uses it to look up the local group id for the
     * controllers being saved.
     */
    String groupName = "";
    String mSubUserId = "";
    /**
     * Values from the last doSend. They are read later by getOnOffStatusDetails and
     * SendSocketData, so a second doSend before the first reply arrives replaces them.
     */
    String mStatus = "";
    String mUserCallbackDeviceId = "";
    String mSendSocketData = "";
    int syncStatus = 0;
    // number to dial once the call permission is granted
    String mCallNumber = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent. The fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_my_device_with_group, null);
        // -1 marks that no group is open, so a tv_dummy click does nothing until the user expands
        // a group.
        PreferenceConnector.writeInteger(getActivity(), "groupPosition", -1);
        getObjectCreation();
        MyDevices.isCurrentFragment = "with_Group";
        getWidgetConfiguration(view);
        getObjectCreation();
        // getGroups needs the connection detector, the service connector and the widgets, so it
        // runs after getWidgetConfiguration and getObjectCreation.
        getGroups();
        clickEvents();
        // Cleared so that the onResume right after creation does not reload the groups a second
        // time.
        PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
        return view;
    }

    private void getWidgetConfiguration(View view) {
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.exp_listview);
        svListLay = (ScrollView) view.findViewById(R.id.scrollview);
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
        // A static reference to the tv_dummy view. A click on it goes to onClick, which reloads
        // the group saved in the "groupPosition" preference.
        tvGroup = (TextView) view.findViewById(R.id.tv_dummy);
        tvGroup.setOnClickListener(this);
    }

    /**
     * Creates the helpers, registers this fragment as the service callback and resets both row
     * lists. It reads user_id with "0" as the fallback and builds smsCallBack, which is handed to
     * every adapter this class builds.
     */
    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mStartApplication = new StartApplication();
        mConnectionDetector = new ConnectionDetector(getActivity());
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        parentListArray = new ArrayList<HashMap<String, String>>();
        childListArray = new ArrayList<HashMap<String, String>>();
        userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
        // The adapter calls these methods for actions on a controller row. doSend issues commands,
        // and the other methods dial a number or open another screen for a controller.
        smsCallBack = new MyDeviceExpListAdapter.MyDeviceSMSCallBack() {
            @Override
            public void doSend(String number, final String smsBody, String userDeviceId, final String userCId, final String status,
                               final String subUserId, String mOperationMode, int position, boolean active, String motorONstatus) {
                // This first internet check is overwritten by the check in the SMS branch. The
                // WAP/WPS path checks again in SendSocketData.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mUserCallbackDeviceId = userCId;
                mStatus = status;
                mSubUserId = subUserId;
                mPosition = position;
                isActive = active;
                mSendSocketData = smsBody;
                Log.i("mOperationMode=", mOperationMode);
                if (!mOperationMode.equals(getString(R.string.voicecall))) {
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    if (mOperationMode.equals(getString(R.string.sms))) {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            if (motorONstatus.equals("1") && mStatus.equals("1")) {
                                smsObject.sendToastSms(getActivity(), "Motor OFF message followed by motor ON");
                                // When the motor is already on and an ON is requested, a toast is
                                // shown first and the status request waits 6000 ms (6 s). The
                                // runnable sends this call's device, status, sub-user and
                                // smsBody, unless the screen has been left by then.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            new GetONOFFStatus().execute(userCId, status, subUserId, smsBody);
                                        }
                                    }
                                }, 6000);
                            } else {
                                // No delay is needed here. The fields passed were just set from
                                // this call's arguments.
                                new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, smsBody);
                            }
                        } else {
                            // Offline: no request is sent. The local status JSON goes straight to
                            // callbackReturn with API_TYPE set so getOnOffStatusDetails parses it.
                            // The motor-already-on case waits 6000 ms, as the online path does.
                            mProgressDialog.dismiss();
                            if (motorONstatus.equals("1") && mStatus.equals("1")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // API_TYPE is set inside the runnable, so the parser is
                                        // chosen when the delayed reply is delivered and not when
                                        // it was scheduled.
                                        API_TYPE = API_GET_ONOFF_STATUS;
                                        String mJson = LocalJson.getControllerStatus();
                                        callbackReturn(mJson);
                                    }
                                }, 6000);
                            } else {
                                API_TYPE = API_GET_ONOFF_STATUS;
                                String mJson = LocalJson.getControllerStatus();
                                callbackReturn(mJson);
                            }
                        }
                    } else if (mOperationMode.equals(getString(R.string.wap)) ||
                            mOperationMode.equals(getString(R.string.wps))) {
                        new SendSocketData().execute();
                    }
                } else {
                    // Voice call mode shows no progress dialog and sends no status request. The
                    // number is handed to CommonMethods.voiceCallOperationMode.
                    mCommonMethods.voiceCallOperationMode(getActivity(), number);
                }
            }

            @Override
            public void doCall(String number) {
                // callPhone handles the CALL_PHONE permission before dialing.
                callPhone(number);
            }

            @Override
            public void doReport(String controllerId) {
                // Each navigation callback starts an activity with the controller id. The extra
                // key differs per screen ("DeviceID", "userDeviceId", "controllerId"), and each
                // key must match what that screen reads.
                Intent intent = new Intent(getActivity(), Report.class);
                intent.putExtra("DeviceID", controllerId);
                startActivity(intent);
            }

            @Override
            public void doRedirectFaultPage(String controllerId, String userId, String subuserId) {
                Intent intent = new Intent(getActivity(), FaultMessages.class);
                intent.putExtra("userDeviceId", controllerId);
                intent.putExtra("userId", userId);
                intent.putExtra("subUserId", subuserId);
                getActivity().startActivity(intent);
            }

            @Override
            public void doStandalone(String controllerId) {
                Intent intent = new Intent(getActivity(), Standalone.class);
                intent.putExtra("controllerId", controllerId);
                startActivity(intent);
            }

            @Override
            public void doGraph(String controllerId) {
                Intent intent = new Intent(getActivity(), Graph.class);
                intent.putExtra("controllerId", controllerId);
                startActivity(intent);
            }

            @Override
            public void doValueStatus(String controllerId) {
                Intent intent = new Intent(getActivity(), ValueStatus.class);
                intent.putExtra("controllerId", controllerId);
                startActivity(intent);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only tv_dummy is handled. It reloads the open group's controllers the same way a group
        // click in clickEvents does.
        switch (v.getId()) {
            case R.id.tv_dummy:
                // The stored position falls back to 0 when it was never written. -1, written on
                // collapse and at creation, means no group is open. Example: a stored value of 2
                // loads parentListArray row 2 by its userGroupId.
                int groupPosition = PreferenceConnector.readInteger(getActivity(), "groupPosition", 0);
                Log.i("groupPosition", groupPosition + "");
                if (groupPosition != -1) {
                    mGroupPosition = groupPosition;
                    mCurrentPosition = groupPosition;
                    mUserDeviceId = parentListArray.get(mGroupPosition).get("userGroupId");
                    groupName = parentListArray.get(mGroupPosition).get("groupName");
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    API_TYPE = API_GET_GROUP_LIST_ITEM;
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    if (isInternetPresent) {
                        new GetGroupItemList().execute(mUserDeviceId);
                    } else {
                        // Offline: controllers come from the local database. callbackReturn parses
                        // them because API_TYPE was set above.
                        getControllerDetails(mUserDeviceId, userId);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // The SendSms helper is recreated on each resume and stopped in onPause.
        smsObject = new SendSms(getActivity());
        // When "controllerRefresh" is true, the flag is cleared before reloading so the next
        // resume does not reload again.
        if (PreferenceConnector.readBoolean(getActivity(), "controllerRefresh", false)) {
            PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
            getGroups();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    /**
     * Sets API_TYPE before starting either path. Online, GetGroupList requests the list in the
     * background. Offline, getGroupsfromDb reads the database and calls callbackReturn before this
     * method returns.
     */
    public void getGroups() {
        API_TYPE = API_GET_GROUP_LIST;
        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        if (mConnectionDetector.isConnectingToInternet()) {
            new GetGroupList().execute();
        } else {
            getGroupsfromDb(userId);
        }
    }

    /**
     * Wires the list so that at most one group is open. A group opens only after its controllers
     * have loaded.
     */
    private void clickEvents() {
        PreferenceConnector.writeInteger(getActivity(), "groupPosition", -1);
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1, int position, long id) {
                // Hides the keyboard on each group tap.
                mInputMethodManager.hideSoftInputFromWindow(arg1.getWindowToken(), 0);
                // Collapsing writes -1 to "groupPosition", so a later tv_dummy click does nothing.
                if (mExpandableListView.isGroupExpanded(position)) {
                    mExpandableListView.collapseGroup(position);
                    mCurrentPosition = -1;
                    PreferenceConnector.writeInteger(getActivity(), "groupPosition", mCurrentPosition);
                } else {
                    // The position is saved before loading so that tv_dummy can reload the same
                    // group later.
                    PreferenceConnector.writeInteger(getActivity(), "groupPosition", position);
                    mGroupPosition = position;
                    mCurrentPosition = position;
                    mUserDeviceId = parentListArray.get(mGroupPosition).get("userGroupId");
                    groupName = parentListArray.get(mGroupPosition).get("groupName");
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    API_TYPE = API_GET_GROUP_LIST_ITEM;
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    if (isInternetPresent) {
                        new GetGroupItemList().execute(mUserDeviceId);
                    } else {
                        getControllerDetails(mUserDeviceId, userId);
                    }
                }
                // Returning true consumes the click, so the list does not expand the group itself.
                // getGroupItemListDetails expands it once the children are parsed.
                return true;
            }
        });
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Recomputes the list height after each collapse and after each expand below.
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Remembers the last expanded group across calls. It is not reset on collapse.
            private int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps a single group open. Example: expanding 3 while 1 was expanded last
                // collapses 1. Expanding 1 again after collapsing it collapses nothing, since the
                // positions match.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    mExpandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });
    }

    /**
     * The number is saved before the permission request because the grant arrives later in
     * onRequestPermissionsResult without it. Request code 123 links the two methods.
     */
    public void callPhone(String phoneNumber) {
        mCallNumber = phoneNumber;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + phoneNumber)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // grantResults can be empty when the permission request is cancelled, so its
                // length is checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + mCallNumber)));
                } else {
                    Log.d("TAG", "Call Permission Not Granted");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Offline source for a group's controllers. The database returns a JSON string, which goes
     * through the same callbackReturn path as a service reply.
     */
    private void getControllerDetails(String userDeviceId, String userId) {
        String json = DataBaseHelper.getMyControllerDetails(getActivity(), userId, userDeviceId);
        callbackReturn(json);
    }

    @Override
    public void callbackReturn(String responce) {
        // A reply that comes after the screen was left is dropped: getActivity() is null then.
        if (getActivity() == null) {
            return;
        }
        // These preferences are cleared before every reply, whatever its kind.
        PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
        PreferenceConnector.writeString(getActivity(), "smsBody", "");
        PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
        PreferenceConnector.writeString(getActivity(), "msgCode", "");
        switch (API_TYPE) {
            case API_GET_GROUP_LIST:
                getGroupListDetails(responce);
                break;
            case API_GET_GROUP_LIST_ITEM:
                getGroupItemListDetails(responce);
                break;
            case API_GET_ONOFF_STATUS:
                getOnOffStatusDetails(responce);
                break;
            default:
                break;
        }
    }

    /**
     * On code 200, writes the new motor status for the last doSend controller to the local
     * database and shows a toast. The toast text is the device name, or the device id when the
     * name is empty, followed by the switch_on or switch_off text chosen by isActive. Example:
     * name "" and id "D1" with isActive true give "D1 " plus switch_on. Other codes show the reply
     * message in a warning dialog.
     */
    private void getOnOffStatusDetails(String responce) {
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject json = new JSONObject(responce);
            int mCode = json.getInt(mStartApplication.code);
            String message = json.getString(mStartApplication.message);
            switch (mCode) {
                case 200:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    String mCurrentUserId = PreferenceConnector.readString(getActivity(), "user_id", "");
                    // The last argument also refreshes isInternetPresent with a new connection
                    // check before it is passed.
                    DataBaseHelper.updateControllerOnOff(getActivity(), mCurrentUserId, mUserCallbackDeviceId, mStatus, "MOTOR_ON_OFF",
                            isInternetPresent = mConnectionDetector.isConnectingToInternet());
                    // mPosition is the child index the adapter passed to doSend. The lookup
                    // assumes childListArray still holds that group's controllers.
                    String mDeviceName = childListArray.get(mPosition).get("deviceName");
                    if (mDeviceName.equals("")) {
                        mDeviceName = childListArray.get(mPosition).get("deviceId");
                    }
                    String msg = isActive ? mDeviceName + " " + getResources().getString(R.string.switch_on) :
                            mDeviceName + " " + getResources().getString(R.string.switch_off);
                    smsObject.sendToastSms(getActivity(), msg);
                    break;
                case 502:
                    new AlertDialogView(getActivity(), getResources().getString(R.string.warning), message).show();
                    break;
                default:
                    new AlertDialogView(getActivity(), getResources().getString(R.string.warning), message).show();
                    break;
            }
        } catch (JSONException ex) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            new AlertDialogView(getActivity(), getResources().getString(R.string.warning), ex.getMessage()).show();
        }
    }

    /**
     * On code 200, parses the data string as a JSON array and rebuilds parentListArray with a
     * groupName and userGroupId per entry. It then shows the list with a new adapter. Any other
     * code, or a parse error, hides the list and shows the message in tvEmpty.
     */
    private void getGroupListDetails(String responce) {
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject json = new JSONObject(responce);
            int mCode = json.getInt(mStartApplication.code);
            String message = json.getString(mStartApplication.message);
            switch (mCode) {
                case 200:
                    String mData = json.getString(mStartApplication.data);
                    JSONArray jsonArray = new JSONArray(mData);
                    // Clearing before the loop keeps repeated loads from adding the same groups
                    // twice.
                    parentListArray.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonDevice = jsonArray.getJSONObject(i);

                        // This local groupName shadows the field, so the field set on group click
                        // is not changed.
                        String groupName = jsonDevice.getString(mStartApplication.groupName);
                        String userGroupId = jsonDevice.getString(mStartApplication.userGroupId);

                        HashMap<String, String> mData1 = new HashMap<String, String>();
                        mData1.put("groupName", groupName);
                        mData1.put("userGroupId", userGroupId);
                        parentListArray.add(mData1);
                    }
                    tvEmpty.setVisibility(View.GONE);
                    svListLay.setVisibility(View.VISIBLE);
                    mMyDeviceExpListAdapter = new MyDeviceExpListAdapter(getActivity(), smsCallBack, parentListArray, childListArray);
                    // One less than the child count. Example: 0 controllers give -1, and 5 give 4.
                    MyDeviceExpListAdapter.CHILD_SIZE = childListArray.size() - 1;
                    mExpandableListView.setAdapter(mMyDeviceExpListAdapter);
                    CommonMethods.setDynamicHeight(mExpandableListView);
                    // The "currentlistcollapse" flag is consumed once. The last open group is
                    // reopened only when one was open.
                    if (PreferenceConnector.readBoolean(getActivity(), "currentlistcollapse", false)) {
                        PreferenceConnector.writeBoolean(getActivity(), "currentlistcollapse", false);
                        if(mCurrentPosition>=0)
                            mExpandableListView.expandGroup(mCurrentPosition);
                    }
                    break;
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
        } catch (JSONException ex) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(ex.getMessage());
            svListLay.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the group before parsing. On code 200, replaces childListArray with the group's
     * controllers and saves each one locally through addController. It then rebuilds the adapter
     * and expands the group, and the expand listener closes any other open group. A missing key
     * throws JSONException. Failures and non-200 codes show a warning and collapse every group,
     * counted from the adapter built earlier.
     */
    private void getGroupItemListDetails(String responce) {
        try {
            mExpandableListView.collapseGroup(mGroupPosition);
            JSONObject json = new JSONObject(responce);
            int mCode = json.getInt(mStartApplication.code);
            String message = json.getString(mStartApplication.message);
            switch (mCode) {
                case 200:
                    String mData = json.getString(mStartApplication.data);
                    // Cleared so childListArray holds only this group's controllers. The adapter
                    // and doSend positions index into it.
                    childListArray.clear();
                    JSONArray jsonArray = new JSONArray(mData);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonDevice = jsonArray.getJSONObject(i);

                        String userDeviceId = jsonDevice.getString(mStartApplication.userDeviceId);
                        String deviceName = jsonDevice.getString(mStartApplication.deviceName);
                        String deviceId = jsonDevice.getString(mStartApplication.deviceId);
                        String simNumber = jsonDevice.getString(mStartApplication.simNumber);
                        String status = jsonDevice.getString(mStartApplication.status);
                        String smsCount = jsonDevice.getString(mStartApplication.smsCount);
                        String mOperationMode = jsonDevice.getString(mStartApplication.operationMode);
                        String mGprsMode = jsonDevice.getString(mStartApplication.gprsMode);
                        String mDndStatus = jsonDevice.getString(mStartApplication.dndStatus);
                        String mDndStatusFlag = jsonDevice.getString(mStartApplication.dndStatus);
                        String mWapIp = jsonDevice.getString(mStartApplication.wapIp);
                        String mWapPort = jsonDevice.getString(mStartApplication.wapPort);
                        String mWpsIp = jsonDevice.getString(mStartApplication.wpsIp);
                        String mWpsPort = jsonDevice.getString(mStartApplication.wpsPort);
                        String mCtrlLatestMsg = jsonDevice.getString(mStartApplication.ctrlLatestMsg);
                        String mCtrlStatusFlag = jsonDevice.getString(mStartApplication.ctrlStatusFlag);
                        String mMotorStatus = jsonDevice.getString(mStartApplication.motorStatus);
                        String mProgramNo = jsonDevice.getString(mStartApplication.programNo);
                        String mProgramName = jsonDevice.getString(mStartApplication.userProgramName);
                        String mZoneNo = jsonDevice.getString(mStartApplication.zoneNo);
                        String mRunTime = jsonDevice.getString(mStartApplication.ZoneRunTime);
                        String mRemTime = jsonDevice.getString(mStartApplication.zoneRemainingTime);
                        String mSetFlow = jsonDevice.getString(mStartApplication.setFlow);
                        String mRemFlow = jsonDevice.getString(mStartApplication.remFlow);
                        String msgDesc = jsonDevice.getString(mStartApplication.msgDesc);

                        // Each row stores 24 keys. The "sms" key holds the controller's latest
                        // message, ctrlLatestMsg.
                        HashMap<String, String> mData1 = new HashMap<String, String>();
                        mData1.put("userDeviceId", userDeviceId);
                        mData1.put("deviceName", deviceName);
                        mData1.put("deviceId", deviceId);
                        mData1.put("simNumber", simNumber);
                        mData1.put("status", status);
                        mData1.put("smsCount", smsCount);
                        mData1.put("sms", mCtrlLatestMsg);
                        mData1.put("operationMode", mOperationMode);
                        mData1.put("gprsMode", mGprsMode);
                        mData1.put("dndStatus", mDndStatus);
                        mData1.put("wapIp", mWapIp);
                        mData1.put("wapPort", mWapPort);
                        mData1.put("wpsIp", mWpsIp);
                        mData1.put("wpsPort", mWpsPort);
                        mData1.put("ctrlStatusFlag", mCtrlStatusFlag);
                        mData1.put("motorStatus", mMotorStatus);
                        mData1.put("programNo", mProgramNo);
                        mData1.put("programName", mProgramName);
                        mData1.put("zoneNo", mZoneNo);
                        mData1.put("ZoneRunTime", mRunTime);
                        mData1.put("zoneRemainingTime", mRemTime);
                        mData1.put("setFlow", mSetFlow);
                        mData1.put("remFlow", mRemFlow);
                        mData1.put("msgDesc", msgDesc);

                        childListArray.add(mData1);

                        //add Controller
                        addController(userDeviceId, deviceName, deviceId, simNumber, status, smsCount, mCtrlLatestMsg,
                                mOperationMode, mGprsMode, mDndStatus, mDndStatusFlag, mWapIp, mWapPort, mWpsIp, mWpsPort, mCtrlStatusFlag,
                                mMotorStatus, mProgramNo, mProgramName, mZoneNo, mRunTime, mRemTime, mSetFlow, mRemFlow, msgDesc);
                    }
                    mMyDeviceExpListAdapter = new MyDeviceExpListAdapter(getActivity(), smsCallBack, parentListArray, childListArray);
                    MyDeviceExpListAdapter.CHILD_SIZE = childListArray.size() - 1;
                    mExpandableListView.setAdapter(mMyDeviceExpListAdapter);
                    mMyDeviceExpListAdapter.notifyDataSetChanged();
                    // Expanding runs the expand listener, which collapses the previously expanded
                    // group and resizes the list.
                    mExpandableListView.expandGroup(mGroupPosition);
                    CommonMethods.setDynamicHeight(mExpandableListView);
                    mProgressDialog.dismiss();
                    break;
                case 502:
                    mProgressDialog.dismiss();
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                    int count = mMyDeviceExpListAdapter.getGroupCount();
                    for (int i = 0; i < count; i++)
                        mExpandableListView.collapseGroup(i);
                    break;
                default:
                    mProgressDialog.dismiss();
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                    int mcount = mMyDeviceExpListAdapter.getGroupCount();
                    for (int i = 0; i < mcount; i++)
                        mExpandableListView.collapseGroup(i);
                    break;
            }
        } catch (JSONException ex) {
            mProgressDialog.dismiss();
            new AlertDialogView(getActivity(), getString(R.string.warning), ex.getMessage()).show();
            int count = mMyDeviceExpListAdapter.getGroupCount();
            for (int i = 0; i < count; i++)
                mExpandableListView.collapseGroup(i);
        }
    }

    /**
     * Inserts or updates one controller in the local database. The group id is looked up by user
     * and the groupName field. When that id is 0 nothing is saved. isControllerAvailable returning
     * 0 means insert, and any other value means update.
     */
    private void addController(String userDeviceId, String deviceName, String deviceId, String simNumber, String status, String smsCount,
                               String sms, String operationMode, String gprsMode, String dndStatus, String dndStatusFlag,
                               String wapIp, String wapPort, String wpsIp, String wpsPort, String ctrStatusFlag, String motorStatus,
                               String programNo, String programName, String zoneNo, String runTime, String remTime, String setFlow,
                               String remFlow, String msgDesc) {
        int groupId = DataBaseHelper.getGroupId(getActivity(), userId, groupName);
        if (groupId != 0) {
            if (DataBaseHelper.isControllerAvailable(getActivity(), userDeviceId) == 0) {
                DataBaseHelper.addController(getActivity(), userDeviceId, userId, groupId, ownDevice, simNumber, deviceName, deviceId, status, smsCount,
                        sms, operationMode, gprsMode, dndStatus, dndStatusFlag, wapIp, wapPort, wpsIp, wpsPort, ctrStatusFlag, syncStatus, motorStatus, programNo, programName, zoneNo, runTime, remTime, setFlow, remFlow, msgDesc);
            } else {
                DataBaseHelper.updateController(getActivity(), userDeviceId, userId, groupId, ownDevice, simNumber, deviceName, deviceId, status, smsCount,
                        sms, operationMode, gprsMode, dndStatus, dndStatusFlag, wapIp, wapPort, wpsIp, wpsPort, ctrStatusFlag, syncStatus, motorStatus, programNo, programName, zoneNo, runTime, remTime, setFlow, remFlow, msgDesc);
            }
        }
    }

    /**
     * Offline source for the group list. Its JSON goes to callbackReturn, which parses it as the
     * group list because getGroups set API_TYPE first.
     */
    private void getGroupsfromDb(String userId) {
        String json = DataBaseHelper.getMyControllerGroups(getActivity(), userId);
        callbackReturn(json);
    }

    /**
     * Runs the group list request off the main thread. Nothing is returned here, and the reply is
     * expected through the callback registered in getObjectCreation.
     */
    class GetGroupList extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            mServiceConnector.myDeviceWithGroupList(userId);
            return null;
        }
    }

    private class GetGroupItemList extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            // arg0[0] is the userGroupId of the group to load.
            mServiceConnector.myDeviceWithGroupItemList(userId, arg0[0]);
            return null;
        }
    }

    /**
     * onPreExecute runs on the calling thread before doInBackground, so API_TYPE is set before the
     * reply can arrive. The arguments are controller id, status, sub-user id and message body, in
     * that order.
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_ONOFF_STATUS;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            String mUserId = PreferenceConnector.readString(getActivity(), "user_id", "");
            mServiceConnector.getOnOffStatus(mUserId, arg0[0], arg0[1], arg0[2], arg0[3]);
            return null;
        }
    }

    /**
     * Sends mSendSocketData to the controller through WifiSocket in the background. The reply is
     * read as JSON on the main thread.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            StartApplication mStartApplication = new StartApplication();
            try {
                JSONObject json = new JSONObject(result);
                int mCode = json.getInt(mStartApplication.code);
                // On 200, continues like the SMS path but with no 6000 ms delay. Online requests
                // the status, and offline passes the local status JSON to callbackReturn. Other
                // codes show the socket reply's message, and a JSON error shows the exception
                // text.
                if (mCode == 200) {
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, mSendSocketData);
                    } else {
                        API_TYPE = API_GET_ONOFF_STATUS;
                        String mJson = LocalJson.getControllerStatus();
                        callbackReturn(mJson);
                    }
                } else {
                    mProgressDialog.dismiss();
                    String mMessage = json.getString(mStartApplication.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), mMessage).show();
                }
            } catch (JSONException ex) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), ex.getMessage()).show();
            }
        }
    }
}
