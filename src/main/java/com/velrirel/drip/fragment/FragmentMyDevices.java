/*
 * Shows the user's controller groups as a vertical list of units read from the local database, and
 * reloads that list on a timer while the fragment is resumed. Setup fills the parallel groupList
 * and groupNameList either from the fragment arguments or from stored groups parsed through
 * callbackReturn. getUnitDetailsOffline then reads each group's units by index and rebuilds the
 * RecyclerGroupAdapter. onResume, a click on txt_dummy and the delayed runnable from autoRefresh
 * each clear groupListArray before reloading, so the list is rebuilt rather than appended to. The
 * shared handler holds at most one pending refresh, and stop, detach and a lost connection remove
 * it.
 */
package com.velrirel.drip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.RecyclerGroupAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.model.GroupDetailsData;
import com.velrirel.drip.model.GroupListWithDetails;
import com.velrirel.drip.model.GroupUnitDetails;
import com.velrirel.drip.mservice.ApiInterface;
import com.velrirel.drip.mservice.response.GetDevicesSms;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.SmsReceiver;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyDevices extends Fragment implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    RecyclerView recyclerView, recycler_user_type;
    TextView txt_server_error;

    /**
     * Parallel to groupList by index: the id at index i belongs to the name at index i, and
     * getUnitDetailsOffline reads groupNameList.get(i) for every groupList index.
     */
    ArrayList<String> groupList;
    ArrayList<String> groupNameList;
    ArrayList<GetDevicesSms> devicesSms;
    /**
     * Static, so every instance shares it; initView replaces it with a new list, and each reload
     * clears it and appends one entry per group whose units loaded.
     */
    public static ArrayList<GroupListWithDetails> groupListArray;
    ArrayList<GroupUnitDetails>unitDetails;

    ApiInterface apiCall;
    public static ArrayList<GroupDetailsData> getGroupDetails;
    private ArrayList<GroupUnitDetails> unitArrayList;

    int userDeviceId, userId_new;
    /**
     * Scratch copies of one unit's fields; after getUnitDetailsOffline they hold the values of the
     * last unit it processed.
     */
    String appSmsMode, status, ctrlStatusFlag, operationMode, gprsMode, dndStatus, mobCctv, webCctv, simNumber, deviceName, deviceId,
            ctrlLatestMsg, wpsIp, wpsPort, wapIp, wapPort, msgDesc, motorStatus, programNo, zoneNo, zoneRunTime, zoneRemainingTime, menuId,
            referenceId,setFlow,remFlow,flowRate,userProgramName;

    int smsCount;
    Handler handler = new Handler();
    Activity mActivity;
    ProgressDialog mProgressDialog;
    ConnectionDetector mConnectionDetector;
    public static TextView txt_dummy, txt_dummy_power;

    ServiceConnector mServiceConnector;

    String userId, mGroupId;

    boolean isInternetPresent = false;

    private boolean backpress = false;
    StartApplication mStartApplication;

    String groupName = "", mSubUserId = "", mStatus = "", mUserCallbackDeviceId = "", mSendSocketData = "";

    int mPosition;
    /**
     * API_TYPE starts equal to API_GET_GROUP_LIST (both 1), so callbackReturn hands every result
     * to getGroupListDetails.
     */
    public int API_TYPE = 1;

    public final int API_GET_GROUP_LIST = 0x01;

    boolean isActive;

    /**
     * Both are passed unchanged to every controller row addController writes: syncStatus as 0 and
     * ownDevice as 1.
     */
    int syncStatus = 0;
    int ownDevice = 1;
    SendSms smsObject;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_devices, container, false);
        mActivity = getActivity();
        // The flag is set on the host activity's window and is cleared again in onDestroyView.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView(rootView);

        return rootView;
    }

    private void initView(View rootView) {
        txt_server_error = (TextView) rootView.findViewById(R.id.txt_error);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_vertical);
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        mStartApplication = new StartApplication();


        // Falls back to the string "0" when no user id is saved; every database read below is
        // keyed by it.
        userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
        groupList = new ArrayList<String>();
        groupNameList = new ArrayList<String>();
        groupListArray = new ArrayList<GroupListWithDetails>();
        getGroupDetails = new ArrayList<GroupDetailsData>();
        devicesSms = new ArrayList<GetDevicesSms>();

        txt_dummy = (TextView) rootView.findViewById(R.id.txt_dummy);
        txt_dummy.setOnClickListener(this);

            // getArguments() returns null for a fragment created without arguments, which throws
            // here and lands in the catch, so the same database path runs.
            try {

                groupList = getArguments().getStringArrayList("group_id");
                groupNameList = getArguments().getStringArrayList("group_name");

                // groupName is the field initialised to an empty string, so only a missing
                // group_name list sends setup to the database branch.
                if (groupName != null && groupNameList != null) {
                    getGroups();
                } else {
                    // Both lists are recreated because getStringArrayList may have left them null;
                    // callbackReturn then appends the stored groups to them.
                    groupList = new ArrayList<String>();
                    groupNameList = new ArrayList<String>();
                    String response = DataBaseHelper.getMyControllerGroups(getActivity(), userId);
                    callbackReturn(response);
                    getGroups();
                }
            } catch (Exception e) {
                e.printStackTrace();

                String response = DataBaseHelper.getMyControllerGroups(getActivity(), userId);
                callbackReturn(response);
                getGroups();
            }

    }

    /**
     * Only resets unitArrayList to an empty list and, when offline, removes every pending callback
     * on the shared handler; during setup this runs before onResume posts its refresh.
     */
    private void getGroups(){
        boolean connectingToInternet = mConnectionDetector.isConnectingToInternet();

        unitArrayList = new ArrayList<>();

        if (!connectingToInternet) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    public void callbackReturn(String result) {

        // The database result is read here as the same code/message/data JSON that the parser
        // expects from the server.
        switch (API_TYPE) {

            case API_GET_GROUP_LIST:
                getGroupListDetails(result);
                break;

        }
    }
    /**
     * Inserts the controller when isControllerAvailable returns 0 and otherwise updates the stored
     * row with the same values plus userId, ownDevice and syncStatus; the boolean each call
     * returns is dropped, and any exception is printed and swallowed.
     */
    private void addController(String userControllerId, String userControllerName, String controllerLatitude, int deviceType, String rtc,
                               String controllerLongitude, String simNumber, String controllerSerialNumber, String controllerName, String appVersion,
                               String macId, String referenceNo, String programNo, String zoneNo, String zoneRuntime, String remainingTime,
                               String powerOnOffStatus, String menuId, String statusFlag, String controllerConfigurationFlag,
                               String waterTankSensor, String phStatus, String ecStatus, String setFlow, String flowRate, String waterSource){

        try {
            if (DataBaseHelper.isControllerAvailable(getActivity(), userControllerId) == 0) {
                DataBaseHelper.addController(getActivity(), userControllerId, userId, deviceType, ownDevice, rtc, userControllerName, controllerLatitude,
                        controllerLongitude, simNumber, controllerSerialNumber, controllerName, appVersion, macId, referenceNo, programNo, zoneNo, zoneRuntime, remainingTime, powerOnOffStatus, syncStatus,
                        menuId, statusFlag, controllerConfigurationFlag, waterTankSensor, phStatus, ecStatus, setFlow, flowRate, waterSource).booleanValue();
            } else {

                DataBaseHelper.updateController(getActivity(), userControllerId, userId, deviceType, ownDevice, rtc, userControllerName, controllerLatitude,
                            controllerLongitude, simNumber, controllerSerialNumber, controllerName, appVersion, macId, referenceNo, programNo, zoneNo, zoneRuntime, remainingTime, powerOnOffStatus, syncStatus,
                            menuId, statusFlag, controllerConfigurationFlag, waterTankSensor, phStatus, ecStatus, setFlow, flowRate, waterSource).booleanValue();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * On code 200, each element of the data array appends its userGroupId to groupList and its
     * groupName to groupNameList at the same index. Any other code shows the message in an alert
     * titled with the server error string. A JSONException leaves whatever was already appended.
     */
    private void getGroupListDetails(String result) {
        StartApplication constants = new StartApplication();
        try {

            JSONObject jsonObj = new JSONObject(result);
            int code = jsonObj.getInt(constants.code);
            String message = jsonObj.getString(constants.message);


            if (code == 200) { // Success response


                String data = jsonObj.getString(constants.data);

                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);


                    String userGroupId = jsonObject.getString(constants.userGroupId);
                    String groupName = jsonObject.getString(constants.groupName);
                    groupList.add(userGroupId);
                    groupNameList.add(groupName);
                }

            } else if (code == 502) {

                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.server_error), message);
                alertDialogView.show();
            } else {
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.server_error), message);
                alertDialogView.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each index i, reads the stored units of group groupList.get(i), pairs them with
     * groupNameList.get(i) and appends the pair to groupListArray. A group whose code isn't 200 is
     * skipped. An exception for one group shows its text in a toast, and the loop goes on to the
     * next group.
     */
    private void getUnitDetailsOffline() {

        for (int i = 0; i < groupList.size(); i++) {

            String response = DataBaseHelper.getMyControllerDetails(getActivity(), userId, groupList.get(i));
            try {

                JSONObject jsonObj = new JSONObject(response);
                int code = jsonObj.getInt(mStartApplication.code);
                String message = jsonObj.getString(mStartApplication.message);

                if (code == 200) { // Success response


                    String data = jsonObj.getString(mStartApplication.data);


                    GroupListWithDetails list = new GroupListWithDetails();

                    // Parsing data as a JSONArray first makes a value that isn't an array throw
                    // before Gson runs, so it ends in the toast.
                    JSONArray jsonArray = new JSONArray(data);

                    Log.d("unitarray", "Result :" + jsonArray);

                    //Convert the response data to Model
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<GroupUnitDetails>>() {
                    }.getType();
                    unitDetails = gson.fromJson(data, listType);

                    // Each pass overwrites the same scratch fields; the units themselves reach the
                    // adapter through unitDetails.
                    for (int j = 0; j < unitDetails.size(); j++) {

                        userDeviceId = unitDetails.get(j).getUserDeviceId();
                        userId_new = unitDetails.get(j).getUserId();
                        appSmsMode = unitDetails.get(j).getAppSmsMode();
                        status = unitDetails.get(j).getStatus();
                        ctrlStatusFlag = unitDetails.get(j).getCtrlStatusFlag();
                        operationMode = unitDetails.get(j).getOperationMode();
                        gprsMode = unitDetails.get(j).getGprsMode();
                        dndStatus = unitDetails.get(j).getDndStatus();
                        mobCctv = unitDetails.get(j).getMobCctv();
                        webCctv = unitDetails.get(j).getWebCctv();
                        simNumber = unitDetails.get(j).getSimNumber();
                        deviceName = unitDetails.get(j).getDeviceName();
                        deviceId = unitDetails.get(j).getDeviceId();
                        smsCount = unitDetails.get(j).getSmsCount();
                        ctrlLatestMsg = unitDetails.get(j).getCtrlLatestMsg();
                        wpsIp = unitDetails.get(j).getWpsIp();
                        wpsPort = unitDetails.get(j).getWpsPort();
                        wapIp = unitDetails.get(j).getWapIp();
                        wapPort = unitDetails.get(j).getWapPort();
                        msgDesc = unitDetails.get(j).getMsgDesc();
                        motorStatus = unitDetails.get(j).getMotorStatus();
                        programNo = unitDetails.get(j).getProgramNo();
                        zoneNo = unitDetails.get(j).getZoneNo();
                        zoneRunTime = unitDetails.get(j).getZoneRunTime();
                        zoneRemainingTime = unitDetails.get(j).getZoneRemainingTime();
                        menuId = unitDetails.get(j).getMenuId();
                        referenceId = unitDetails.get(j).getReferenceId();
                        setFlow = unitDetails.get(j).getSetFlow();
                        remFlow = unitDetails.get(j).getRemFlow();
                        flowRate = unitDetails.get(j).getFlowRate();
                        userProgramName = unitDetails.get(j).getUserProgramName();
                    }
                    list.setGroupName(groupNameList.get(i));
                    list.setUnitArrayList(unitDetails);
                    groupListArray.add(list);

                    recyclerView.setVisibility(View.VISIBLE);
                    // The list is reversed only once, after the last group is added, when the
                    // first group is not named "AGRI FARM".
                    if (i < groupList.size() - 1 || groupListArray.get(0).getGroupName().equals("AGRI FARM")) {

                        // A new adapter and layout manager are set after every group, so the list
                        // on screen grows one group at a time.
                        adapter = new RecyclerGroupAdapter(mActivity, getActivity(), groupListArray);

                        LinearLayoutManager layoutManager
                                = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

                        recyclerView.setLayoutManager(layoutManager);

                        recyclerView.setAdapter(adapter);
                        Log.d("Group Array", "Result :" + groupList);
                    } else {

                        // Example: with groups A, B and C loaded in that order, the screen shows
                        // A, then A B, and at the last index the list becomes C B A. Callers clear
                        // groupListArray first, so every reload starts again from load order.
                        Collections.reverse(groupListArray);
                        adapter = new RecyclerGroupAdapter(mActivity, getActivity(), groupListArray);

                        LinearLayoutManager layoutManager
                                = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

                        recyclerView.setLayoutManager(layoutManager);

                        recyclerView.setAdapter(adapter);
                    }
                }
            } catch (Exception e) {

                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * A click on txt_dummy reloads the units from the database; the power case only refreshes the
     * connectivity flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_dummy:
                loadUnitList();
                break;

            case R.id.txt_dummy_power:
                loadPowerOnOff();
                break;
        }
    }


    private void loadPowerOnOff() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
    }

    /**
     * Refreshes the connectivity flag and shows the stored units again.
     */
    private void loadUnitList() {

        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        // Clearing first stops groups from being appended twice and lets the reversal start again
        // from load order.
        groupListArray.clear();
        getUnitDetailsOffline();
    }

    /**
     * The loop leaves only the last group's unit list in unitArrayList, so mPosition is the index,
     * within that group, of the SIM number held by SmsReceiver, or -1. With no groups loaded,
     * unitArrayList is still the empty list from getGroups, so the result is -1.
     */
    private void getPosition() {

        isActive = true;
        smsObject = new SendSms(getActivity());

        for (int i = 0; i < groupListArray.size(); i++) {

            unitArrayList = groupListArray.get(i).getUnitArrayList();
        }

        //Get Index By Adapter Sim Number
        int index = getIndexByProperty(SmsReceiver.devsimNumber);

        String.valueOf(index);
        mPosition = index;


    }

    /**
     * Linear search that returns the first unit whose SIM number equals Status_sub and skips units
     * that have no SIM number. For SIMs "111", null, "222" and Status_sub "222" the result is 2; a
     * missing or null Status_sub gives -1.
     */
    private int getIndexByProperty(String Status_sub) {

        for (int i = 0; i < unitArrayList.size(); i++) {

            if (unitArrayList.get(i).getSimNumber() != null) {
                if (unitArrayList.get(i).getSimNumber().equals(Status_sub)) {

                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Schedules a single reload 40000 ms later, and the runnable doesn't post itself again, so one
     * call gives one refresh. isInternetPresent is the value last stored by initView, loadUnitList
     * or loadPowerOnOff, not a fresh check.
     */
    private void autoRefresh() {
        if (!backpress) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!backpress) {
                        groupListArray.clear();
                        getUnitDetailsOffline();
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (isInternetPresent) {

                            Log.d("arrayList", "result " + groupListArray);
                        } else {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            }, 40000);
        }
    }


    @Override
    public void onResume() {

        // Reloads at once, then removes any refresh still pending from an earlier resume before
        // posting a new one, so only one is queued.
        groupListArray.clear();
        getUnitDetailsOffline();
        handler.removeCallbacksAndMessages(null);
        autoRefresh();
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing callbacks here keeps the queued reload from running after the fragment stops;
        // the next onResume posts a fresh one.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static and shared, and replaced by getUnitDetailsOffline for every group it loads.
     */
    public static RecyclerGroupAdapter adapter;
}
