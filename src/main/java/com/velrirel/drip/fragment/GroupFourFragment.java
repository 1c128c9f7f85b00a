/*
 * Fetches the controller list for the group whose id is held in GroupFragmentPager.group_four and
 * the user id from preferences, stores each controller in the local database and shows the list in
 * a RecyclerView grid. Control runs from onViewCreated to loadDataTwo, which shows a progress
 * dialog and enqueues a Retrofit call. The callback copies each returned item into shared String
 * fields, passes them to addController (insert or update) and then binds an adapter over the same
 * list. onDestroyView cancels the pending call and closes the dialog, so a late reply is dropped.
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
 * One screen of the group pager; a single request per view creation fills both the database and
 * the list.
 */
public class GroupFourFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerChildHorAdapter adapter;
    private Context context;
    private Activity mActivity;
    private ProgressDialog progressDialog;
    private ApiInterface apiInterface;
    /**
     * Kept so onDestroyView can cancel the request that loadDataTwo started.
     */
    private Call<ResUnitDetails> unitDetailsCall;
    private String userId;
    private int userDeviceId;
    private int smsCount;
    private String strSmsCount;
    /**
     * Both values are written unchanged into every row that addController inserts or updates.
     */
    private int syncStatus = 0;
    private int ownDevice = 1;
    private ArrayList<GroupUnitDetails> data;
    /**
     * Per-item scratch fields that are overwritten on each pass of the response loop, so after the
     * loop they hold the values of the last item.
     */
    String simNumber, status, deviceName, controllerID, appSmsMode,deviceId,ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, webCctv,
            wpsIp , wpsPort,wapIp,wapPort,msgDesc,motorStatus,programNo,userProgramName, menuId, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, flowRate,
            ctrlStatusFlag, referenceId, userId_new;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_group_four, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fields point at the same host activity, which is why loadDataTwo can cast context
        // to Activity.
        context = getActivity();
        mActivity = getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        loadDataTwo();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here makes Retrofit report onFailure with isCanceled() true, which the
        // callback treats as a silent exit.
        if (unitDetailsCall != null) {
            unitDetailsCall.cancel();
        }
        // The dialog belongs to the activity window, so it is closed before the fragment view goes
        // away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void loadDataTwo() {
        progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");
        apiInterface = VelrirelApi.getRetroService();
        // Defaults to null when no user id was saved; the value is sent to the API and also stored
        // with each controller row.
        userId = PreferenceConnector.readString(getActivity(), "user_id", null);
        // The call is created and stored before the group id is parsed, so onDestroyView can still
        // cancel it even if it is never enqueued.
        Call<ResUnitDetails> unitDetails = apiInterface.getUnitDetails(userId, GroupFragmentPager.group_four);
        unitDetailsCall = unitDetails;

        // This parse happens before the request is enqueued. If group_four is missing or not a
        // decimal integer, the dialog is closed and no request is sent.
        int finalGroupId;
        try {
            finalGroupId = Integer.parseInt(GroupFragmentPager.group_four);
        } catch (NumberFormatException e) {
            progressDialog.dismiss();
            return;
        }
        unitDetails.enqueue(new Callback<ResUnitDetails>() {
            @Override
            public void onResponse(Call<ResUnitDetails> call, Response<ResUnitDetails> response) {
                // Any code other than 200, including other 2xx codes, falls through to the
                // "Failed" toast.
                int statusCode = response.code();
                if (statusCode == 200) {
                    progressDialog.dismiss();
                    ResUnitDetails resUnitDetails = response.body();
                    // The body's list becomes the data field and is later handed to the adapter as
                    // is, so the database rows and the grid come from the same items.
                    data = resUnitDetails.getData();

                    // The size picks the column count: one controller fills a single-column grid,
                    // any other count uses two columns.
                    if (data.size() == 1) {
                        for (int i = 0; i < data.size(); i++) {
                            // The user device id is turned into a String and used as the
                            // controller key in the database.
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
                            msgDesc=data.get(i).getMsgDesc();
                            motorStatus=data.get(i).getMotorStatus();
                            programNo=data.get(i).getProgramNo();
                            zoneNo=data.get(i).getZoneNo();
                            zoneRunTime=data.get(i).getZoneRunTime();
                            zoneRemainingTime=data.get(i).getZoneRemainingTime();
                            menuId=data.get(i).getMenuId();
                            referenceId = data.get(i).getReferenceId();
                            setFlow=data.get(i).getSetFlow();
                            remFlow=data.get(i).getRemFlow();
                            flowRate=data.get(i).getFlowRate();
                            userProgramName=data.get(i).getUserProgramName();

                            // Each item is saved before the adapter is built, so the database
                            // already holds every row when the grid first appears.
                            addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status, strSmsCount, ctrlLatestMsg,
                                    operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag,
                                    motorStatus,programNo,userProgramName,zoneNo,zoneRunTime,zoneRemainingTime,setFlow,remFlow,msgDesc);
                        }

                        adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                        // One column, so a single controller spans the full width.
                        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 1);
                        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                        // The dialog was already dismissed once at the top of the 200 branch; this
                        // second call repeats it.
                        progressDialog.dismiss();

                    }
                    else {
                        // Also taken for an empty list: the loop then does nothing and an empty
                        // two-column grid is shown.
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
                            msgDesc=data.get(i).getMsgDesc();
                            motorStatus=data.get(i).getMotorStatus();
                            programNo=data.get(i).getProgramNo();
                            zoneNo=data.get(i).getZoneNo();
                            zoneRunTime=data.get(i).getZoneRunTime();
                            zoneRemainingTime=data.get(i).getZoneRemainingTime();
                            menuId=data.get(i).getMenuId();
                            referenceId = data.get(i).getReferenceId();
                            setFlow=data.get(i).getSetFlow();
                            remFlow=data.get(i).getRemFlow();
                            flowRate=data.get(i).getFlowRate();
                            userProgramName=data.get(i).getUserProgramName();

                            addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status, strSmsCount, ctrlLatestMsg,
                                    operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag,
                                    motorStatus,programNo,userProgramName,zoneNo,zoneRunTime,zoneRemainingTime,setFlow,remFlow,msgDesc);
                        }

                        adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                        // Two columns; for example five controllers fill three rows, and the last
                        // row holds one item.
                        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
                        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                        progressDialog.dismiss();

                    }


                } else {
                    // Closes the dialog before the toast so the message is not hidden behind it.
                    progressDialog.dismiss();
                    Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call<ResUnitDetails> call, Throwable t) {
                // Set after onDestroyView cancels the call; the view and dialog are already gone,
                // so nothing more is done.
                if (call.isCanceled()) {
                    return;
                }
                progressDialog.dismiss();
                // Shows the exception message as is; it may be null for some failures.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });


    }

    /**
     * Arguments bind by position, so the names here do not match the caller's fields: the
     * parameter called zoneNo receives ctrlStatusFlag, threshold receives zoneNo, desc receives
     * zoneRunTime, ip and port receive the wap values, and sSid and securityKey receive the wps
     * values.
     */
    private void addController(String deviceId, String deviceName, String webIpDevice, int groupId, String serialNumber,
                               String status, String smsCount, String latestMsg, String currentMode, String deviceGprsMode,
                               String deviceDndMode, String cctvMobile, String ip, String port, String sSid,
                               String securityKey, String zoneNo,String motorStatus,String programNo,String userProgramName
            , String threshold, String desc, String remainingTime, String setFlow, String remFlow, String msgDesc) {

        try {
            // A result of 0 means no row exists yet for this controller id, so a new one is
            // inserted; any other result updates the existing row with the same argument list.
            if (DataBaseHelper.isControllerAvailable(getActivity(), deviceId) == 0) {
                // The Boolean result is unboxed and dropped; if the helper returned null, the
                // unboxing would throw a NullPointerException that the catch below absorbs.
                DataBaseHelper.addController(getActivity(), deviceId, userId, groupId, ownDevice,
                        serialNumber, deviceName, webIpDevice, status, smsCount, latestMsg, currentMode, deviceGprsMode,
                        deviceDndMode, cctvMobile, ip, port, sSid, securityKey, zoneNo,syncStatus,motorStatus,programNo,
                        userProgramName,threshold,desc,remainingTime,setFlow,remFlow,msgDesc).booleanValue();
            } else {
                DataBaseHelper.updateController(getActivity(), deviceId, userId, groupId, ownDevice,
                        serialNumber, deviceName, webIpDevice, status, smsCount, latestMsg, currentMode, deviceGprsMode,
                        deviceDndMode, cctvMobile, ip, port, sSid, securityKey, zoneNo,syncStatus,motorStatus,programNo,
                        userProgramName,threshold,desc,remainingTime,setFlow,remFlow,msgDesc).booleanValue();
            }

        } catch (Exception e) {
            // A database error for one controller is only printed, so the loop moves on to the
            // next item and the grid is still shown.
            e.printStackTrace();
        }

    }


}
