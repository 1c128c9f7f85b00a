/*
 * Shows the controllers of one group in a grid and mirrors each of them into the local database.
 * Once the view exists, onViewCreated shows a progress dialog, reads the stored user id and calls
 * loadData, which asks the API for the unit details of the group held in
 * GroupFragmentPager.group_one. Each returned row is copied into this fragment's fields and passed
 * to addController, which inserts or updates that controller's local record; the whole list then
 * feeds a RecyclerChildHorAdapter. The success, error-code, failure and bad-group-id paths each
 * dismiss the dialog, and onDestroyView also dismisses it if the view goes away first.
 */
package com.velrirel.drip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.GroupFragmentPager;
import com.velrirel.drip.adapter.RecyclerChildHorAdapter;
import com.velrirel.drip.adapter.SpacesItemDecoration;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GroupUnitDetails;
import com.velrirel.drip.mservice.VelrirelApi;
import com.velrirel.drip.mservice.ApiInterface;
import com.velrirel.drip.mservice.response.ResUnitDetails;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes no arguments: the group it shows is read from the static GroupFragmentPager.group_one when
 * loadData runs, so that value has to be set before the view is created or the request is dropped.
 */
public class GroupOneFragment extends Fragment {
    public GroupOneFragment() {
        // Required empty public constructor
    }

    private RecyclerView recyclerView;
    private RecyclerChildHorAdapter adapter;
    private ApiInterface apiInterface;
    /**
     * Rows from the last 200 response; the same list object is handed to the adapter, so it is
     * exactly what the grid shows.
     */
    private ArrayList<GroupUnitDetails> data;
    private Context context;
    private Activity mActivity;
    private int userDeviceId;
    /**
     * These fields only carry one row's values from the loop in onResponse into its addController
     * call; after the loop they hold the last row's values.
     */
    String appSmsMode;
    String status;
    String ctrlStatusFlag;
    String operationMode;
    String gprsMode;
    String dndStatus;
    String mobCctv;
    String webCctv;
    String simNumber;
    String deviceName;
    String deviceId;
    private int smsCount;
    private String strSmsCount;
    String ctrlLatestMsg;
    String wpsIp, wpsPort, wapIp, wapPort;
    String msgDesc;
    String motorStatus, programNo, zoneNo, zoneRunTime, zoneRemainingTime, menuId, referenceId, setFlow, remFlow, flowRate, userProgramName;
    String controllerID;
    /**
     * Set in onViewCreated, falling back to "0" when nothing is stored; addController writes it
     * into every database row, while loadData sends its own separately read copy to the API.
     */
    private String userId;
    /**
     * Both values go unchanged into every add and update, so every controller saved here is stored
     * with sync status 0 and own-device flag 1.
     */
    private int syncStatus = 0;
    private int ownDevice = 1;
    /**
     * Non-null once onViewCreated has run; loadData treats null as a cue to create a dialog before
     * requesting.
     */
    private ProgressDialog progressDialog;
    String userId_new;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_unit, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // The request can still be running when the view is torn down, so the dialog is closed
        // here rather than left on screen with no view behind it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both fields hold the same activity; context is cast back to Activity for the dialog, and
        // the adapter receives both.
        context = getActivity();
        mActivity = getActivity();

        recyclerView = view.findViewById(R.id.recycler_view);

        // Creating the dialog before loadData means loadData takes its request branch on the first
        // call.
        progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");

        userId = PreferenceConnector.readString(getActivity(), "user_id", "0");

        loadData();
    }

    /**
     * Starts one asynchronous request for the group's units; the grid and the database are only
     * touched later, inside the callback.
     */
    public void loadData() {

        if (progressDialog != null) {

            apiInterface = VelrirelApi.getRetroService();

            // This local shadows the field and defaults to null instead of "0", so the API
            // receives null when no user id is stored.
            String userId = PreferenceConnector.readString(getActivity(), "user_id", null);

            Call<ResUnitDetails> unitDetailsCall = apiInterface.getUnitDetails(userId, GroupFragmentPager.group_one);
            // group_one is sent as text and also parsed here. A missing or non-numeric value
            // closes the dialog and the call is not queued.
            int finalGroupId;
            try {
                finalGroupId = Integer.parseInt(GroupFragmentPager.group_one);
            } catch (NumberFormatException e) {
                progressDialog.dismiss();
                return;
            }
            // Retrofit on Android runs these callbacks on the main thread, which is why they can
            // touch the RecyclerView and show toasts directly.
            unitDetailsCall.enqueue(new Callback<ResUnitDetails>() {
                @Override
                public void onResponse(Call<ResUnitDetails> call, Response<ResUnitDetails> response) {

                    // Only code 200 counts as success; any other code, including other 2xx codes,
                    // goes to the "Failed" branch.
                    if (response.code() == 200) {

                        ResUnitDetails unitDetails = response.body();
                        data = unitDetails.getData();

                        // The row count picks the grid width: one row gets a single full-width
                        // column, anything else gets two columns.
                        if (data.size() == 1) {

                            // With exactly one row this loop runs once, storing that controller
                            // before the adapter is built.
                            for (int i = 0; i < data.size(); i++) {

                                userDeviceId = data.get(i).getUserDeviceId();
                                // The numeric user device id, as text, is the key addController
                                // uses to decide between insert and update.
                                controllerID = String.valueOf(userDeviceId);

                                appSmsMode = data.get(i).getAppSmsMode();
                                status = data.get(i).getStatus();
                                ctrlStatusFlag = data.get(i).getCtrlStatusFlag();
                                operationMode = data.get(i).getOperationMode();
                                gprsMode = data.get(i).getGprsMode();
                                dndStatus = data.get(i).getDndStatus();
                                mobCctv = data.get(i).getMobCctv();
                                webCctv = data.get(i).getWebCctv();
                                simNumber = data.get(i).getSimNumber();
                                deviceName = data.get(i).getDeviceName();
                                deviceId = data.get(i).getDeviceId();
                                smsCount = data.get(i).getSmsCount();
                                // The count is turned into text because addController and the
                                // database calls take every value as a String.
                                strSmsCount = String.valueOf(smsCount);
                                ctrlLatestMsg = data.get(i).getCtrlLatestMsg();
                                wpsIp = data.get(i).getWpsIp();
                                wpsPort = data.get(i).getWpsPort();
                                wapIp = data.get(i).getWapIp();
                                wapPort = data.get(i).getWapPort();
                                msgDesc = data.get(i).getMsgDesc();
                                motorStatus = data.get(i).getMotorStatus();
                                programNo = data.get(i).getProgramNo();
                                zoneNo = data.get(i).getZoneNo();
                                zoneRunTime = data.get(i).getZoneRunTime();
                                zoneRemainingTime = data.get(i).getZoneRemainingTime();
                                menuId = data.get(i).getMenuId();
                                referenceId = data.get(i).getReferenceId();
                                setFlow = data.get(i).getSetFlow();
                                remFlow = data.get(i).getRemFlow();
                                flowRate = data.get(i).getFlowRate();
                                userProgramName = data.get(i).getUserProgramName();

                                // All of these are Strings, so a swapped argument still compiles;
                                // the order maps status to wpsStatus, gprsMode to download,
                                // dndStatus to alarmStatus, wapIp and wapPort to the controller
                                // address, wpsIp and wpsPort to the CCTV address and msgDesc to
                                // errorMessage.
                                addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status,
                                        strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv,
                                        wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, motorStatus,
                                        programNo, userProgramName,
                                        zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                            }

                            // The adapter gets the response list itself, so the grid shows the
                            // same rows that were just saved.
                            adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
                            recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                            recyclerView.setLayoutManager(gridLayoutManager);
                            recyclerView.setAdapter(adapter);
                            progressDialog.dismiss();

                        } else {

                            // This branch also takes an empty list: with zero rows nothing is
                            // saved and an empty two-column grid is shown.
                            for (int i = 0; i < data.size(); i++) {

                                userDeviceId = data.get(i).getUserDeviceId();
                                controllerID = String.valueOf(userDeviceId);

                                appSmsMode = data.get(i).getAppSmsMode();
                                status = data.get(i).getStatus();
                                ctrlStatusFlag = data.get(i).getCtrlStatusFlag();
                                operationMode = data.get(i).getOperationMode();
                                gprsMode = data.get(i).getGprsMode();
                                dndStatus = data.get(i).getDndStatus();
                                mobCctv = data.get(i).getMobCctv();
                                webCctv = data.get(i).getWebCctv();
                                simNumber = data.get(i).getSimNumber();
                                deviceName = data.get(i).getDeviceName();
                                deviceId = data.get(i).getDeviceId();
                                smsCount = data.get(i).getSmsCount();
                                strSmsCount = String.valueOf(smsCount);
                                ctrlLatestMsg = data.get(i).getCtrlLatestMsg();
                                wpsIp = data.get(i).getWpsIp();
                                wpsPort = data.get(i).getWpsPort();
                                wapIp = data.get(i).getWapIp();
                                wapPort = data.get(i).getWapPort();
                                msgDesc = data.get(i).getMsgDesc();
                                motorStatus = data.get(i).getMotorStatus();
                                programNo = data.get(i).getProgramNo();
                                zoneNo = data.get(i).getZoneNo();
                                zoneRunTime = data.get(i).getZoneRunTime();
                                zoneRemainingTime = data.get(i).getZoneRemainingTime();
                                menuId = data.get(i).getMenuId();
                                referenceId = data.get(i).getReferenceId();
                                setFlow = data.get(i).getSetFlow();
                                remFlow = data.get(i).getRemFlow();
                                flowRate = data.get(i).getFlowRate();
                                userProgramName = data.get(i).getUserProgramName();

                                addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status,
                                        strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv,
                                        wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, motorStatus,
                                        programNo, userProgramName,
                                        zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                            }

                            adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                            // Two columns; for example five controllers fill three grid rows, the
                            // last holding one card.
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
                            recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                            recyclerView.setLayoutManager(gridLayoutManager);
                            recyclerView.setAdapter(adapter);
                            progressDialog.dismiss();

                        }

                    } else {
                        progressDialog.dismiss();
                        // The fragment may have been detached by the time the response arrives, so
                        // the toast is only shown while an activity is attached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResUnitDetails> call, Throwable t) {

                    // Reached when no HTTP response was obtained at all; the throwable's message
                    // is shown as the toast text.
                    progressDialog.dismiss();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            // With no dialog yet, one is created and loadData calls itself so the request then
            // proceeds with the dialog showing.
            progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");
            loadData();

        }

    }


    /**
     * Inserts the controller when its id is not yet stored, otherwise updates the existing record
     * with the same values, using the field userId, ownDevice and syncStatus for every row.
     */
    private void addController(String controllerID, String deviceName, String deviceSerial,
                               int groupID, String simCardNumber, String wpsStatus, String messageCount, String message,
                               String mode, String download, String alarmStatus, String mobileCamera,
                               String controllerIP, String controllerPort, String cctvIP, String cctvPort, String ctrlStatusFlag,
                               String motorState, String scheduleNumber, String scheduleName, String zoneNumber,
                               String zoneRunTime, String zoneRemainingTime, String setFlowString, String remFlowString, String errorMessage) {

        try {

            // A result of 0 means no stored controller has this id; for example a first load of id
            // "42" inserts it and a reload updates it.
            if (DataBaseHelper.isControllerAvailable(context, controllerID) == 0) {
                DataBaseHelper.addController(context, controllerID, userId, groupID, ownDevice,
                        simCardNumber, deviceName, deviceSerial, wpsStatus, messageCount, message, mode,
                        download, alarmStatus, mobileCamera, controllerIP, controllerPort, cctvIP, cctvPort, ctrlStatusFlag, syncStatus,
                        motorState, scheduleNumber, scheduleName, zoneNumber, zoneRunTime, zoneRemainingTime, setFlowString, remFlowString, errorMessage);

            } else {
                DataBaseHelper.updateController(context, controllerID, userId, groupID, ownDevice,
                        simCardNumber, deviceName, deviceSerial, wpsStatus, messageCount, message, mode,
                        download, alarmStatus, mobileCamera, controllerIP, controllerPort, cctvIP, cctvPort, ctrlStatusFlag, syncStatus,
                        motorState, scheduleNumber, scheduleName, zoneNumber, zoneRunTime, zoneRemainingTime, setFlowString, remFlowString, errorMessage);

            }

        } catch (Exception e) {
            // Errors are printed and swallowed, so one failing row does not stop the loop from
            // saving the rest or the grid from being shown.
            e.printStackTrace();
        }

    }


}
