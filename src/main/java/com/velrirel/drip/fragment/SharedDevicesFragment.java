/*
 * Shows the users who have shared controllers with the signed-in user as an expandable list, loads
 * a user's controllers when their group is tapped, and sends motor on/off commands for those
 * controllers. Each load runs in an AsyncTask. Online tasks call ServiceConnector, whose reply
 * reaches callbackReturn because the fragment registers itself as its callback; offline tasks read
 * the local database and pass its JSON string to callbackReturn themselves. callbackReturn routes
 * every reply by API_TYPE, which each task sets before it starts, so a reply is parsed as
 * whichever request set API_TYPE last. Details of the latest command are kept in fields that the
 * reply handler reads later, and loaded controllers are saved to the database.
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.Graph;
import com.velrirel.drip.R;
import com.velrirel.drip.Standalone;
import com.velrirel.drip.ValueStatus;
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

public class SharedDevicesFragment extends AppBaseFragment implements ServiceConnector.ServiceCallBack {

    // Creat LIst View Objects
    ExpandableListView mExpandableListView;
    /**
     * parentListArray holds one map per sharing user, with keys userName and shareUserId.
     * childListArray holds one map per device of the group loaded last. Both lists are static, so
     * every instance of this fragment shares them, and getObjectCreation replaces them with new
     * empty lists each time the view is created.
     */
    public static ArrayList<HashMap<String, String>> parentListArray, childListArray;
    CustomerSharedDeviceExpListAdapter mSharedDeviceExpListAdapter;
    TextView tvEmpty;
    ScrollView svListLay;
    // Common Usage Objects
    ConnectionDetector mConnectionDetector;
    InputMethodManager mInputMethodManager;
    CommonMethods mCommonMethods;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;

    public interface getContextDetails {
        public void getContextDet(Context mContext);
    }

    /**
     * These are the values of API_TYPE, and callbackReturn switches on them to pick the parser for
     * a reply. Every task sets API_TYPE in onPreExecute, on the main thread, before its request
     * starts.
     */
    public final int API_GET_SHARED_DEVICE = 1, API_GET_SHARED_DEVICE_CONTROLLER = 2, API_GET_ONOFF_STATUS = 3;
    public int API_TYPE = API_GET_SHARED_DEVICE;
    /**
     * shareUserId and shareUserName hold the group tapped last. addController stores them with
     * every controller it saves, so they must be set before the details reply is parsed.
     */
    String shareUserId = "0", userId;
    int userType, mGroupPosition = 0, mPosition = 0;
    String shareUserName = "", mSubUserId = "",
            mStatus = "", mUserDeviceId = "", mSendSocketData = "";
    boolean isInternetPresent = false, isActive = false;
    /**
     * addController stores these fixed values with every shared controller. ownDevice is 2, the
     * same value the offline user list passes to the database as deviceVerify.
     */
    int ownDevice = 2, syncStatus = 0;

    SendSms smsObject;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The steps run in this order because the widgets must exist before listeners attach to
        // them, and clickEvents must build smsCallBack before any adapter is created from the
        // user-list reply. controllerRefresh is cleared because this call already loads the list.
        // The receiver registered here is unregistered in onDestroy.
        View mRootView = inflater.inflate(R.layout.fragment_customer_shared_device, container, false);
        getWidgetConfiguration(mRootView);
        getObjectCreation();
        clickEvents();
        PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
        getSharedDevices();
        registerBaseActivityReceiver();
        return mRootView;
    }

    private void getWidgetConfiguration(View widgetView) {
        mExpandableListView = (ExpandableListView) widgetView.findViewById(R.id.frag_exp_listview);
        tvEmpty = (TextView) widgetView.findViewById(R.id.frag_tv_empty);
        svListLay = (ScrollView) widgetView.findViewById(R.id.frag_scrollview);
    }

    /**
     * Registering this fragment as the ServiceConnector callback is how online replies reach
     * callbackReturn. The stored userId falls back to "0" when no value is saved.
     */
    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mStartApplication = new StartApplication();
        parentListArray = new ArrayList<HashMap<String, String>>();
        childListArray = new ArrayList<HashMap<String, String>>();

        smsObject = new SendSms(getActivity());
        userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
        userType = PreferenceConnector.readInteger(getActivity(), "user_type", 0);
    }

    @Override
    public void onStop() {
        // Stops the same SendSms object that getObjectCreation created, before the base class runs
        // its own onStop.
        smsObject.stopSms(getActivity());
        super.onStop();
    }

    /**
     * *********To perform click events for the widget********
     */
    private void clickEvents() {
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The listener returns true, so the list never expands a group on its own. Tapping
                // a closed group only starts a load, and the group opens later when
                // getSharedUserListDetails calls expandGroup with mGroupPosition. Tapping an open
                // group just collapses it.
                if (mExpandableListView.isGroupExpanded(groupPosition)) {
                    mExpandableListView.collapseGroup(groupPosition);
                } else {
                    // The position is saved so the details reply can expand the right group. The
                    // sharing user's id and name are saved so addController can record who shared
                    // the devices.
                    mGroupPosition = groupPosition;
                    shareUserId = parentListArray.get(mGroupPosition).get("shareUserId");
                    shareUserName = parentListArray.get(mGroupPosition).get("userName");
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // When online, the details come from the server. When offline, they come from
                    // the database, looked up by the sharing user's id.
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
                // The list height is recomputed with CommonMethods.setDynamicHeight after every
                // collapse and expand, and after every adapter change.
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });

        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // This field lives in the listener instance, so it keeps the last opened group across
            // taps; -1 means no group has been opened yet. For example, if group 0 is open and
            // group 2 expands, group 0 collapses and this field becomes 2.
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Keep only one group expanded at a time
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    mExpandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                CommonMethods.setDynamicHeight(mExpandableListView);
            }

        });

        // smsCallBack is passed to every adapter built in this class. The adapter uses it to send
        // device taps back here: commands, phone calls, and the Standalone, Graph and ValueStatus
        // screens.
        smsCallBack = new CustomerSharedDeviceExpListAdapter.ShareDeviceSMSCallBack() {

            @Override
            public void doSend(String phoneNumber, final String message, String deviceId, final String userDeviceId,
                               final String status, final String flag, String mode, int position, boolean isOnOFFModeExe, final String delayTime) {
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // These fields carry the request into SendSocketData and getOnOffStatusDetails,
                // which run later. A second tap before the first answer overwrites them. The
                // delayed Runnable uses this call's parameters.
                mUserDeviceId = userDeviceId;
                mStatus = status;
                mSubUserId = flag;
                mPosition = position;
                isActive = isOnOFFModeExe;
                mSendSocketData = message;
                Log.i("mOperationMode=", mode);
                // Voice call mode sends nothing and shows no progress dialog. Every other mode
                // shows the dialog first; getOnOffStatusDetails dismisses it, or SendSocketData
                // does when the socket fails.
                if (!mode.equals(getString(R.string.voicecall))) {
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    //Send SMS Data
                    if (mode.equals(getString(R.string.sms))) {

                        isInternetPresent = mConnectionDetector.isConnectingToInternet();

                        // When online, the command is reported to the server through
                        // GetONOFFStatus. With delayTime "1", a toast is shown and the report
                        // waits 6000 ms. The Runnable skips the report if the fragment has left
                        // its activity by then.
                        if (isInternetPresent) {
                            // if its 1 means that it is “Motor OFF message followed by motor ON”
                            if (delayTime.equals("1")) {
                                smsObject.sendToastSms(mActivity, "Motor OFF message followed by motor ON");
                                // After a delay means wait for 6 seconds for the txt message to send.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses the values from when the tap happened.
                                        if (getActivity() != null) {
                                            new GetONOFFStatus().execute(userDeviceId, status, flag, message);
                                        }
                                    }
                                }, 6000);
                            } else {
                                // The fields were set from this call's parameters just above, so
                                // at this moment they hold the same values as the parameters.
                                new GetONOFFStatus().execute(mUserDeviceId, mStatus, mSubUserId, message);
                            }

                        } else {
                            // When offline, nothing goes to the server. A status JSON from
                            // LocalJson.getControllerStatus is passed to callbackReturn with
                            // API_TYPE set first, so it is parsed as an on/off reply. With
                            // delayTime "1", this happens after 6000 ms.
                            if (delayTime.equals("1")) {
                                // After a delay means wait for 6 seconds for the txt message to send.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // API_TYPE is set inside the Runnable, right before
                                        // callbackReturn, because other tasks may have changed it
                                        // during the 6000 ms wait.
                                        API_TYPE = API_GET_ONOFF_STATUS;
                                        String jsonString = LocalJson.getControllerStatus();
                                        callbackReturn(jsonString);
                                    }
                                }, 6000);
                            } else {
                                API_TYPE = API_GET_ONOFF_STATUS;
                                String jsonString = LocalJson.getControllerStatus();
                                callbackReturn(jsonString);
                            }
                        }
                    }
                    // Send Socket Data
                    else if (mode.equals(getString(R.string.wap)) || mode.equals(getString(R.string.wps))) {
                        // WAP and WPS modes send mSendSocketData over a socket. SendSocketData
                        // reports the change only after the socket returns code 200.
                        new SendSocketData().execute();
                    }
                } else {
                    // Voice call mode hands the phone number to CommonMethods and leaves
                    // mProgressDialog untouched.
                    mCommonMethods.voiceCallOperationMode(getActivity(), phoneNumber);
                }
            }

            @Override
            public void doCall(String phoneNumber) {
                callPhone(phoneNumber);
            }

            @Override
            public void doStandalone(String id) {
                // Each of the three screens receives the controller id under the extra key
                // controllerId.
                Intent mIntent = null;
                mIntent = new Intent(getActivity(), Standalone.class);

                mIntent.putExtra("controllerId", id);
                startActivity(mIntent);
            }

            @Override
            public void doGraph(String id) {
                Intent mIntent = null;
                mIntent = new Intent(getActivity(), Graph.class);
                mIntent.putExtra("controllerId", id);
                startActivity(mIntent);
            }

            @Override
            public void doValueStatus(String id) {
                Intent mIntent = null;
                mIntent = new Intent(getActivity(), ValueStatus.class);
                mIntent.putExtra("controllerId", id);
                startActivity(mIntent);
            }
        };
    }

    /**
     * This field is assigned in clickEvents and is null until then, so every adapter must be built
     * after clickEvents has run.
     */
    CustomerSharedDeviceExpListAdapter.ShareDeviceSMSCallBack smsCallBack;

    /**
     * When online, GetSharedUserList asks the server and the reply arrives through callbackReturn.
     * When offline, OffLineGetSharedUserList reads the database. Both paths end in
     * getSharedUserList.
     */
    private void getSharedDevices() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetSharedUserList().execute();
        } else {
            new OffLineGetSharedUserList().execute();
        }
    }

    public void callPhone(String phoneNumber) {

        // Without CALL_PHONE permission, no call is placed and the permission is requested under
        // code 123. onRequestPermissionsResult handles only that code and logs a denial. A grant
        // does not place the call, so the user has to tap again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsList, int[] grantResults) {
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

    @Override
    public void callbackReturn(String value) {
        // A reply that comes after the screen was left is dropped: getActivity() is null then.
        if (getActivity() == null) {
            return;
        }

        // The parser is chosen by API_TYPE, not by the content of the reply. A value outside the
        // three constants drops the reply.
        switch (API_TYPE) {
            case API_GET_SHARED_DEVICE:
                getSharedUserList(value);
                break;

            case API_GET_SHARED_DEVICE_CONTROLLER:
                getSharedUserListDetails(value);
                break;

            case API_GET_ONOFF_STATUS:
                getOnOffStatusDetails(value);
                break;
        }
    }

    //Handles the motor ON/OFF status response
    private void getOnOffStatusDetails(String value) {
        // Dismisses the dialog that doSend showed. The database update and the toast use
        // mUserDeviceId, mStatus, mPosition and isActive from the latest doSend, not values taken
        // from this reply.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObj = new JSONObject(value);
            int statusCode = jsonObj.getInt(mStartApplication.code);
            String message = jsonObj.getString(mStartApplication.message);

            // Only code 200 records the new on/off state. Any other code, including 502, shows the
            // server's message in a warning dialog.
            if (statusCode == 200) {

                //Updating DataBase
                String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
                String userDeviceId = mUserDeviceId;
                String status = mStatus;
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // The current connectivity is passed to updateControllerOnOff together with the
                // tag MOTOR_ON_OFF.
                DataBaseHelper.updateControllerOnOff(getActivity(), userId, userDeviceId, status, "MOTOR_ON_OFF", isInternetPresent);

                //Showing Motor On\OFF Status String

                String deviceName = childListArray.get(mPosition).get("deviceName");
                if (deviceName.equals("")) {
                    deviceName = childListArray.get(mPosition).get("deviceId");
                }

                String displayMessage = "";
                if (isActive) {
                    displayMessage = deviceName + " " + getResources().getString(R.string.switch_on);
                } else {
                    displayMessage = deviceName + " " + getResources().getString(R.string.switch_off);
                }
                smsObject.sendToastSms(getActivity(), displayMessage);
            } else if (statusCode == 502) {
                new AlertDialogView(getActivity(), getResources().getString(
                        R.string.warning), message).show();
            } else {
                new AlertDialogView(getActivity(), getResources().getString(
                        R.string.warning), message).show();
            }
        } catch (JSONException exception) {
            // A reply that is not a JSON object, or that lacks the code or message key, ends up
            // here, and the parser's error text is shown.
            new AlertDialogView(getActivity(), getResources().getString(
                    R.string.warning), exception.getMessage()).show();
        }
    }

    /**
     * *********Method to update the listadapter********
     */
    private void getSharedUserList(String value) {
        // Dismisses the dialog shown by GetSharedUserList or OffLineGetSharedUserList. It then
        // reads a JSON object whose code, message and data keys are named by StartApplication;
        // data holds the array of sharing users.
        mProgressDialog.dismiss();
        try {
            JSONObject jsonObj = new JSONObject(value);
            int statusCode = jsonObj.getInt(mStartApplication.code);
            String message = jsonObj.getString(mStartApplication.message);

            if (statusCode == 200) {

                String data = jsonObj.getString(mStartApplication.data);

                JSONArray jsonArray = new JSONArray(data);

                // The list is cleared first so that a reload replaces the groups instead of
                // appending duplicates.
                parentListArray.clear();

                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject dataJsonObj = jsonArray.getJSONObject(k);

                    HashMap<String, String> mDigiTxt = new HashMap<>();

                    String userName = dataJsonObj.getString(mStartApplication.userName);
                    String shareId = dataJsonObj.getString(mStartApplication.shareUserId);

                    mDigiTxt.put("userName", userName);
                    mDigiTxt.put("shareUserId", shareId);

                    parentListArray.add(mDigiTxt);
                }
                // A 200 reply with an empty array still shows the list area, with no groups in it.
                tvEmpty.setVisibility(View.GONE);
                svListLay.setVisibility(View.VISIBLE);

                // A new adapter is built on every load from both shared lists and smsCallBack.
                // CHILD_SIZE is set to the last child index, so three loaded devices give 2.
                mSharedDeviceExpListAdapter = new CustomerSharedDeviceExpListAdapter(getActivity(), smsCallBack, parentListArray, childListArray);
                CustomerSharedDeviceExpListAdapter.CHILD_SIZE = childListArray.size() - 1;
                mExpandableListView.setAdapter(mSharedDeviceExpListAdapter);
                CommonMethods.setDynamicHeight(mExpandableListView);


            } else if (statusCode == 502) {
                // For code 502, for any other non-200 code, and for a parse error, the list is
                // hidden and tvEmpty shows the server message or the error text.
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(message);
                svListLay.setVisibility(View.GONE);

            } else {
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(message);
                svListLay.setVisibility(View.GONE);
            }
        } catch (JSONException exception) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(exception.getMessage());
            svListLay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when controllerRefresh reads true. The flag is cleared first, so one true
        // value causes one reload.
        boolean controllerRefresh = PreferenceConnector.readBoolean(getActivity(), "controllerRefresh", false);
        if (controllerRefresh) {
            PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
            getSharedDevices();
        }
    }

    /**
     * Parses the controllers of the tapped sharing user. Unlike getSharedUserList, it dismisses
     * the dialog inside each branch, after the loop that parses and saves.
     */
    private void getSharedUserListDetails(String value) {
        try {
            JSONObject jsonObj = new JSONObject(value);
            int statusCode = jsonObj.getInt(mStartApplication.code);
            String message = jsonObj.getString(mStartApplication.message);

            if (statusCode == 200) {

                String data = jsonObj.getString(mStartApplication.data);

                JSONArray jsonArray = new JSONArray(data);
                // The list is cleared so childListArray holds only the tapped user's devices,
                // which is the list that mPosition later indexes.
                childListArray.clear();

                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject dataJsonObj = jsonArray.getJSONObject(k);

                    HashMap<String, String> mDigiTxt = new HashMap<>();

                    // Every key is read with getString, so a missing key throws JSONException and
                    // the catch block runs. Entries parsed before the failing one stay in
                    // childListArray and in the database.
                    String userDeviceId = dataJsonObj.getString(mStartApplication.userDeviceId);
                    String deviceName = dataJsonObj.getString(mStartApplication.deviceName);
                    String deviceId = dataJsonObj.getString(mStartApplication.deviceId);
                    String smsNumber = dataJsonObj.getString(mStartApplication.simNumber);
                    String dndStatus = dataJsonObj.getString(mStartApplication.dndStatus);
                    String status = dataJsonObj.getString(mStartApplication.status);
                    String smsCount = dataJsonObj.getString(mStartApplication.smsCount);
                    String groupId = dataJsonObj.getString(mStartApplication.groupId);
                    String groupName = dataJsonObj.getString(mStartApplication.groupName);
                    String operationMode = dataJsonObj.getString(mStartApplication.operationMode);
                    String mobCCTv = dataJsonObj.getString(mStartApplication.mobCctv);
                    String flag = dataJsonObj.getString(mStartApplication.subUserId);
                    String gprsMode = dataJsonObj.getString(mStartApplication.gprsMode);
                    String wapIpAddress = dataJsonObj.getString(mStartApplication.wapIp);
                    String wapPort = dataJsonObj.getString(mStartApplication.wapPort);
                    String wpsIpAddress = dataJsonObj.getString(mStartApplication.wpsIp);
                    String wpsPort = dataJsonObj.getString(mStartApplication.wpsPort);
                    String sms = dataJsonObj.getString(mStartApplication.ctrlLatestMsg);
                    String ctrlStatusFlag = dataJsonObj.getString(mStartApplication.ctrlStatusFlag);
                    String motorStatus = dataJsonObj.getString(mStartApplication.motorStatus);
                    String programNo = dataJsonObj.getString(mStartApplication.programNo);
                    String programName = dataJsonObj.getString(mStartApplication.userProgramName);
                    String zoneNo = dataJsonObj.getString(mStartApplication.zoneNo);
                    String zoneRunTime = dataJsonObj.getString(mStartApplication.ZoneRunTime);
                    String zoneRemainingTime = dataJsonObj.getString(mStartApplication.zoneRemainingTime);
                    String setFlow = dataJsonObj.getString(mStartApplication.setFlow);
                    String remFlow = dataJsonObj.getString(mStartApplication.remFlow);
                    String msgDesc = dataJsonObj.getString(mStartApplication.msgDesc);

                    // The value read as smsNumber is stored under the key simNumber. groupId,
                    // groupName, mobCCTv and gprsMode go only to the database, not into the map.
                    mDigiTxt.put("userDeviceId", userDeviceId);
                    mDigiTxt.put("deviceName", deviceName);
                    mDigiTxt.put("deviceId", deviceId);
                    mDigiTxt.put("simNumber", smsNumber);
                    mDigiTxt.put("status", status);
                    mDigiTxt.put("dndStatus", dndStatus);
                    mDigiTxt.put("smsCount", smsCount);
                    mDigiTxt.put("sms", sms);
                    mDigiTxt.put("operationMode", operationMode);
                    mDigiTxt.put("subUserId", flag);
                    mDigiTxt.put("wapIp", wapIpAddress);
                    mDigiTxt.put("wapPort", wapPort);
                    mDigiTxt.put("wpsIp", wpsIpAddress);
                    mDigiTxt.put("wpsPort", wpsPort);
                    mDigiTxt.put("ctrlStatusFlag", ctrlStatusFlag);
                    mDigiTxt.put("motorStatus", motorStatus);
                    mDigiTxt.put("programNo", programNo);
                    mDigiTxt.put("programName", programName);
                    mDigiTxt.put("zoneNo", zoneNo);
                    mDigiTxt.put("ZoneRunTime", zoneRunTime);
                    mDigiTxt.put("zoneRemainingTime", zoneRemainingTime);
                    mDigiTxt.put("setFlow", setFlow);
                    mDigiTxt.put("remFlow", remFlow);
                    mDigiTxt.put("msgDesc", msgDesc);
                    // Each controller is added to the map list and also inserted or updated in the
                    // database, together with the sharing user's id and name from the last group
                    // click.
                    childListArray.add(mDigiTxt);

                    //Adding to the Database

                    addController(userDeviceId, groupId, deviceName, deviceId, smsNumber,
                            status, smsCount, sms, groupName, operationMode,
                            mobCCTv, flag, gprsMode, wapIpAddress, wapPort,
                            wpsIpAddress, wpsPort, ctrlStatusFlag,
                            motorStatus, programNo, programName, zoneNo, zoneRunTime, zoneRemainingTime,
                            setFlow, remFlow, msgDesc);
                }

                mProgressDialog.dismiss();
                mSharedDeviceExpListAdapter = new CustomerSharedDeviceExpListAdapter(getActivity(), smsCallBack, parentListArray, childListArray);
                CustomerSharedDeviceExpListAdapter.CHILD_SIZE = childListArray.size() - 1;
                mExpandableListView.setAdapter(mSharedDeviceExpListAdapter);
                mSharedDeviceExpListAdapter.notifyDataSetChanged();
                // The tapped group is opened now that its children are loaded. The expand listener
                // then collapses whichever group was open before.
                mExpandableListView.expandGroup(mGroupPosition);
                CommonMethods.setDynamicHeight(mExpandableListView);

            } else if (statusCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                // On failure, every group is collapsed. The adapter exists at this point, because
                // a group can only be tapped after getSharedUserList has built it.
                int count = mSharedDeviceExpListAdapter.getGroupCount();
                for (int g = 0; g < count; g++)
                    mExpandableListView.collapseGroup(g);
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                int count = mSharedDeviceExpListAdapter.getGroupCount();
                for (int g = 0; g < count; g++)
                    mExpandableListView.collapseGroup(g);
            }
        } catch (JSONException exception) {
            mProgressDialog.dismiss();
            new AlertDialogView(getActivity(), getString(R.string.warning), exception.getMessage()).show();
            int count = mSharedDeviceExpListAdapter.getGroupCount();
            for (int g = 0; g < count; g++)
                mExpandableListView.collapseGroup(g);

        }
    }

    /**
     * ********Sends the motor ON/OFF status to the server*******
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown here, because doSend already showed one and getOnOffStatusDetails
            // dismisses it.
            API_TYPE = API_GET_ONOFF_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The parameters arrive in the order userDeviceId, status, flag (the sub user id),
            // message. The signed-in user id comes from preferences and is empty when missing.
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
            String userDeviceId = params[0];
            String status = params[1];
            String flag = params[2];
            String message = params[3];
            mServiceConnector.getOnOffStatus(userId, userDeviceId, status, flag, message);
            return null;
        }

    }

    /**
     * *********Stores or updates a shared controller in the local database************
     */
    private void addController(String userDeviceId, String groupId, String deviceName, String deviceId, String smsNumber, String status,
                               String smsCount, String sms, String groupName, String operationMode, String mobCCTv, String flag, String gprsMode, String wapIpAddress,
                               String wapPort, String wpsIpAddress, String wpsPort, String ctrlStatusFlag, String motorStatus, String programNo, String programName, String zoneNo
            , String zoneRuntime, String zoneRemTime, String setFlow, String remFlow, String msgDesc) {

        // A count of 0 from isControllerAvailable adds a new row. Any other value updates the
        // existing row for userDeviceId. Both calls also store userId, shareUserId, shareUserName,
        // ownDevice 2 and syncStatus 0 from the fields.
        if (DataBaseHelper.isControllerAvailable(getActivity(), userDeviceId) == 0) {
            DataBaseHelper.addShareController(getActivity(), userDeviceId, userId, groupId, ownDevice,
                    smsNumber, deviceName, deviceId, shareUserId, shareUserName, status, smsCount, sms, groupName,
                    operationMode, mobCCTv, flag, gprsMode, wapIpAddress, wapPort, wpsIpAddress, wpsPort,
                    ctrlStatusFlag, syncStatus, motorStatus, programNo, programName, zoneNo, zoneRuntime,
                    zoneRemTime, setFlow, remFlow, msgDesc);
        } else {
            DataBaseHelper.updateShareController(getActivity(), userDeviceId, userId, groupId, ownDevice,
                    smsNumber, deviceName, deviceId, shareUserId, shareUserName, status, smsCount, sms, groupName,
                    operationMode, mobCCTv, flag, gprsMode, wapIpAddress, wapPort, wpsIpAddress, wpsPort,
                    ctrlStatusFlag, syncStatus, motorStatus, programNo, programName, zoneNo, zoneRuntime,
                    zoneRemTime, setFlow, remFlow, msgDesc);
        }
    }

    //////////////////////////// AsyncTasks///////////////////////////////
    private class GetSharedUserList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
            // The task returns nothing itself; the server reply reaches callbackReturn through the
            // registered callback.
            mServiceConnector.getCustomerSharedList(userId);
            return null;
        }
    }

    private class OffLineGetSharedUserList extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
            // The offline list is filtered with deviceVerify "2", the same value that
            // addController stores as ownDevice.
            String deviceVerify = "2";
            return DataBaseHelper.getShareUserList(getActivity(), userId, deviceVerify);
        }

        @Override
        protected void onPostExecute(String value) {
            // onPostExecute runs on the main thread, so the database string is parsed there just
            // as a server reply would be.
            super.onPostExecute(value);
            callbackReturn(value);
        }
    }

    private class GetSharedListDetails extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE_CONTROLLER;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // The user id defaults to "0" here, while the other tasks default to an empty string.
            // params[0] is the id of the tapped sharing user.
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            String shareId = params[0];
            mServiceConnector.getCustomerSharedListItem(userId, shareId);
            return null;
        }
    }

    private class OffLineGetSharedListDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_SHARED_DEVICE_CONTROLLER;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
            String userIdNo = params[0];
            return DataBaseHelper.getShareControllerDetails(getActivity(), userId, userIdNo);
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            callbackReturn(value);

        }
    }

    /**
     * Sends mSendSocketData through WifiSocket on a background thread. doSend sets that field
     * before calling execute, so the task takes no parameters.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            StartApplication mStartApplication = new StartApplication();
            try {
                // On code 200, the command is reported to the server, or, when offline, a local
                // status JSON is routed to getOnOffStatusDetails, which dismisses the dialog. Any
                // other code dismisses the dialog here and shows the reply's message, which is
                // read only in that branch.
                JSONObject jsonObj = new JSONObject(value);
                int statusCode = jsonObj.getInt(mStartApplication.code);
                if (statusCode == 200) {
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new GetONOFFStatus().execute(mUserDeviceId, mStatus, mSubUserId, mSendSocketData);
                    } else {
                        API_TYPE = API_GET_ONOFF_STATUS;
                        String jsonString = LocalJson.getControllerStatus();
                        callbackReturn(jsonString);
                    }
                } else {
                    mProgressDialog.dismiss();
                    String message = jsonObj.getString(mStartApplication.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                }
            } catch (JSONException exception) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), exception.getMessage()).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreateView registered.
        unRegisterBaseActivityReceiver();
    }

}
