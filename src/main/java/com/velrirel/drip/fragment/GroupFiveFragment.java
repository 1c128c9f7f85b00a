/*
 * Fetches the units of the group whose id is held in GroupFragmentPager.group_five, saves each
 * unit into the local database and shows them in a grid. onViewCreated stores the activity and the
 * RecyclerView, then calls loadDataTwo. loadDataTwo shows a progress dialog, reads the user id
 * from preferences and enqueues a Retrofit request. The callback copies each returned unit into
 * the fragment's fields and passes them to addController, which inserts or updates a row through
 * DataBaseHelper. onDestroyView cancels the stored call, and onFailure ignores cancelled calls, so
 * nothing in the callback runs against a destroyed view.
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

public class GroupFiveFragment extends Fragment {

    /**
     * These fields are overwritten on every pass of the response loop, so once a response is
     * handled they hold the values of the last unit in the list.
     */
    String appSmsMode;
    String status;
    String userId_new;
    String ctrlStatusFlag;
    String operationMode;
    String gprsMode;
    String dndStatus;
    String mobCctv;
    String webCctv;
    String simNumber;
    String deviceName;
    String deviceId;
    String ctrlLatestMsg;
    String wpsIp;
    String wpsPort;
    String wapIp;
    String wapPort;
    String msgDesc;
    String motorStatus;
    String programNo;
    String userProgramName;
    String zoneNo;
    String zoneRunTime;
    String zoneRemainingTime;
    String setFlow;
    String remFlow;
    String flowRate;
    String referenceId;

    /**
     * Both fields are set to the same host activity in onViewCreated; loadDataTwo casts context to
     * Activity to show the dialog.
     */
    private Activity mActivity;
    private Context context;
    private RecyclerView recyclerView;
    private RecyclerChildHorAdapter adapter;
    private ArrayList<GroupUnitDetails> data;
    private String userId;
    private int userDeviceId;
    String controllerID;
    /**
     * Both values are passed unchanged to every insert and update in addController, so each stored
     * controller gets sync status 0 and own-device flag 1.
     */
    private int syncStatus = 0;
    private int ownDevice = 1;
    private int smsCount;
    private String strSmsCount;
    private ProgressDialog progressDialog;
    private ApiInterface  apiInterface;
    /**
     * Holds the in-flight request so onDestroyView can cancel it.
     */
    private Call<ResUnitDetails> unitDetailsCall;
    String menuId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_group_five, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assigned before loadDataTwo runs, because the dialog, the toasts and the adapter all
        // take these references.
        context = getActivity();
        mActivity = getActivity();
        recyclerView = view.findViewById(R.id.recycler_view);
        // Runs once per created view, so each new RecyclerView receives exactly one item
        // decoration from the response handler.
        loadDataTwo();
    }

    @Override
    public void onDestroyView() {
        // Cancelling routes the callback to onFailure with isCanceled() true, where it returns
        // before touching the dialog or showing a toast.
        if (unitDetailsCall != null) {
            unitDetailsCall.cancel();
        }
        // The dialog belongs to the activity, which outlives this view, so it is closed here
        // rather than left on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }


    /**
     * The dialog shown here is closed on every exit path: a group id that fails to parse, a 200
     * response, a non-200 response and a non-cancelled failure.
     */
    private void loadDataTwo(){
        progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");
        apiInterface = VelrirelApi.getRetroService();
        // Falls back to null when no user id has been saved, and that value is sent with the
        // request as it is.
        userId = PreferenceConnector.readString(getActivity(), "user_id", null);
        Call<ResUnitDetails> call = apiInterface.getUnitDetails(userId, GroupFragmentPager.group_five);
        // Stored before enqueue so that a view destroyed while the request is pending can still
        // cancel it.
        unitDetailsCall = call;
        // The group id is parsed before the request is enqueued, so a missing or non-numeric
        // group value closes the dialog here and no callback ever runs.
        final int finalGroupId;
        try {
            finalGroupId = Integer.parseInt(GroupFragmentPager.group_five);
        } catch (NumberFormatException e) {
            progressDialog.dismiss();
            return;
        }
        call.enqueue(new Callback<ResUnitDetails>() {
            @Override
            public void onResponse(Call<ResUnitDetails> call, Response<ResUnitDetails> response) {
                // Only status 200 counts as success; any other code, even another 2xx such as 201,
                // goes to the "Failed" toast branch.
                if (response.code() == 200) {
                    progressDialog.dismiss();
                    ResUnitDetails resUnitDetails = response.body();
                    // The 200 branch relies on the body and its data list being non-null, since
                    // data.size() is called next with no check.
                    data = resUnitDetails.getData();

                    // The list length sets the grid width. One unit gets a single full-width
                    // column. Any other count gets two columns, so 3 units show as a row of two
                    // and then a row of one. An empty list also takes the two-column branch, which
                    // saves nothing and shows an empty grid.
                    if (data.size() == 1){
                        // With exactly one element this loop runs once, for index 0.
                        for (int i = 0 ; i < data.size() ; i++) {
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
                            //Adding data to Local DataBase
                            addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status , strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                        }

                        // The adapter receives the same list object that is stored in data.
                        adapter = new RecyclerChildHorAdapter(mActivity, context, data);

                        // A span count of 1 makes the grid behave as a single vertical column.
                        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
                        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);
                        progressDialog.dismiss();
                    }
                    else {
                        // Units are saved in list order. If two units share a user device id, the
                        // first inserts a row and the second takes the update branch of
                        // addController for that row.
                        for (int i = 0 ; i < data.size() ; i++) {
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
                            //Adding data to Local DataBase
                            addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status , strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                        }

                        adapter = new RecyclerChildHorAdapter(mActivity, context, data);

                        // Two spans place the units side by side in pairs.
                        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
                        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);
                        progressDialog.dismiss();
                    }



                }
                else {
                    // Any non-200 response closes the dialog and shows only a generic message; the
                    // response body is not read.
                    progressDialog.dismiss();
                    Toast.makeText(context,"Failed",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResUnitDetails> call, Throwable t) {
                // This return handles cancellations from onDestroyView: the view is gone and the
                // dialog is already closed there, so nothing else in this method should run.
                if (call.isCanceled()) {
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(context,t.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Adding Controller to Local DataBase
    private void addController(String controllerId, String deviceName, String deviceId, int groupId, String simNumber, String status , String strSmsCount, String ctrlLatestMsg, String operationMode, String gprsMode, String dndStatus, String mobCctv, String wapIp, String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag, String motorStatus, String programNo, String userProgramName, String zoneNo, String zoneRunTime, String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        // A result of 0 from isControllerAvailable means no row exists yet for this controller id,
        // so it is inserted; any other result updates the existing row. Either way the userId,
        // ownDevice and syncStatus fields are used, so loadDataTwo must have read userId before
        // the first save.
        try {
            if (DataBaseHelper.isControllerAvailable(getActivity(), controllerId) == 0) {
                DataBaseHelper.addController(getActivity(), controllerId, userId, groupId, ownDevice, simNumber, deviceName, deviceId, status, strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, syncStatus, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
            } else {
                DataBaseHelper.updateController(getActivity(), controllerId, userId, groupId, ownDevice, simNumber, deviceName, deviceId, status , strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, syncStatus, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
            }
        }
        catch(Exception e)
        {
            // The exception is printed and swallowed, so a failed save for one unit does not stop
            // the loop over the remaining units or the grid setup that follows.
            e.printStackTrace();
        }
    }
}
