/*
 * Shows the controllers of one group in a grid and mirrors each of them into the local database.
 * When the view is created it opens a progress dialog, reads the stored user id and calls
 * loadDataTwo, which requests unit details for the group id held in GroupFragmentPager.group_two.
 * On a 200 reply each returned unit goes through addController, which inserts or updates its row
 * via DataBaseHelper, and the list is then bound to a RecyclerChildHorAdapter. The grid has one
 * column for a single unit and two otherwise. onDestroyView cancels the pending call and closes
 * the dialog, and the failure callback ignores cancelled calls.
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

public class GroupTwoFragment extends Fragment {
    /**
     * Units from the latest 200 reply; the same list object is looped over for the database writes
     * and then handed to the adapter.
     */
    private ArrayList<GroupUnitDetails> data;
    private ApiInterface apiInterface;
    private RecyclerChildHorAdapter adapter;
    private RecyclerView recyclerView;
    private Context context;
    private Activity mActivity;
    private String userId;
    /**
     * userId_new is not assigned in the code shown.
     */
    String userId_new;
    private int userDeviceId;
    /**
     * Per-unit carrier fields: each pass of the response loop overwrites them, so after a reply
     * they hold the values of the last unit in the list.
     */
    String controllerID, appSmsMode, status, ctrlStatusFlag, operationMode, gprsMode, dndStatus, webCctv, mobCctv, simNumber, deviceName, deviceId;
    String ctrlLatestMsg, wpsIp, wapIp, wpsPort, wapPort, msgDesc;
    String motorStatus, programNo, zoneNo, zoneRunTime, zoneRemainingTime, menuId, referenceId, setFlow, remFlow, flowRate, userProgramName;
    /**
     * Read as an int from the unit; strSmsCount holds its string form, which is what gets stored,
     * e.g. 12 becomes "12".
     */
    private int smsCount;
    private String strSmsCount;
    /**
     * Passed unchanged with every insert and update in addController, so each row written here
     * gets sync status 0 and own-device flag 1.
     */
    private int syncStatus = 0, ownDevice = 1;

    /**
     * Created in onViewCreated before loading starts; loadDataTwo only sends the request when this
     * is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroyView can cancel a request that is still in flight.
     */
    private Call<ResUnitDetails> unitDetailsCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container, because the fragment manager
        // attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_group_unit_two, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // context and mActivity both point to the host activity; context is cast back to Activity
        // for the dialog and used for the adapter and toasts.
        context = getActivity();
        mActivity = getActivity();
        recyclerView = view.findViewById(R.id.recycler_view);
        // The dialog must exist before loadDataTwo runs, otherwise that method takes its fallback
        // branch and creates one before retrying.
        progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");
        // Falls back to "0" when no user id is stored; this is the user id written with every
        // controller row, unlike the uid sent in the request, which falls back to null.
        userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
        loadDataTwo();
    }

    @Override
    public void onDestroyView() {
        // A cancelled call reports through onFailure, which returns early, so no toast or dialog
        // call runs against a destroyed view.
        if (unitDetailsCall != null) {
            unitDetailsCall.cancel();
        }
        // Closed here so the dialog window does not outlive the fragment's view.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Requests the group's units and, on success, stores them and fills the grid; the request is
     * sent only when a progress dialog exists.
     */
    private void loadDataTwo() {
        if (progressDialog != null) {
            apiInterface = VelrirelApi.getRetroService();
            String uid = PreferenceConnector.readString(getActivity(), "user_id", null);
            // The group id is sent as the raw string, while the database writes need it parsed to
            // an int below.
            Call<ResUnitDetails> call = apiInterface.getUnitDetails(uid, GroupFragmentPager.group_two);
            // Stored before the group id check, so onDestroyView can also cancel a call that was
            // built but never queued.
            unitDetailsCall = call;
            // group_two must be a decimal integer string. A missing or non-numeric value closes
            // the dialog and the request is not queued.
            final int group_id;
            // group_id is final so the anonymous callback below can capture it; for example "7"
            // parses to 7, which becomes the group id on every row written.
            try {
                group_id = Integer.parseInt(GroupFragmentPager.group_two);
            } catch (NumberFormatException e) {
                progressDialog.dismiss();
                return;
            }
            // Retrofit runs the request in the background and on Android delivers these callbacks
            // on the main thread, which is why they can touch views directly.
            call.enqueue(new Callback<ResUnitDetails>() {
                @Override
                public void onResponse(@NonNull Call<ResUnitDetails> call, @NonNull Response<ResUnitDetails> response) {
                    int statusCode = response.code();
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, ends in the "Failed" toast.
                    if (statusCode == 200) {
                        ResUnitDetails apiResponse = response.body();
                        data = apiResponse.getData();
                        // Exactly one unit gets a one-column grid so its card fills the width;
                        // every other count, including zero, takes the two-column branch.
                        if (data.size() == 1) {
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

                                // The group id comes from the pager, not from the reply, and
                                // deviceId is passed into the password slot of addController.
                                addController(controllerID, deviceName, deviceId, group_id, simNumber, status, strSmsCount,
                                        ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp,
                                        wpsPort, ctrlStatusFlag, motorStatus, programNo, userProgramName, zoneNo,
                                        zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                            }
                            // The adapter receives the same list whose units were just saved, so
                            // the grid and the database rows match.
                            adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
                            // A new spacing decoration is added on each successful reply, which
                            // happens once per view because the request runs once from
                            // onViewCreated.
                            recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                            recyclerView.setLayoutManager(gridLayoutManager);
                            recyclerView.setAdapter(adapter);
                            // The dialog is dismissed only after the grid is bound, so it covers
                            // the database writes as well as the network wait.
                            progressDialog.dismiss();
                        } else {
                            // With zero units this loop does nothing, the grid is bound to an
                            // empty adapter and the dialog is still dismissed.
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

                                addController(controllerID, deviceName, deviceId, group_id, simNumber, status, strSmsCount,
                                        ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp,
                                        wpsPort, ctrlStatusFlag, motorStatus, programNo, userProgramName, zoneNo,
                                        zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                            }
                            adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                            // Two columns: for example 3 units lay out as one row of 2 and one row
                            // of 1.
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
                            recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                            recyclerView.setLayoutManager(gridLayoutManager);
                            recyclerView.setAdapter(adapter);
                            progressDialog.dismiss();
                        }

                    } else {
                        // The dialog is closed before the toast so the message is not hidden
                        // behind it.
                        progressDialog.dismiss();
                        Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResUnitDetails> call, @NonNull Throwable t) {
                    // Cancellation comes from onDestroyView; returning here skips the dialog and
                    // toast for a view that is already gone.
                    if (call.isCanceled()) {
                        return;
                    }
                    progressDialog.dismiss();
                    // The toast shows the throwable's own message, such as a connection error from
                    // the network layer.
                    Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            // Fallback when no dialog exists: one is created and the method runs again, taking the
            // request branch as long as showDialog returned a dialog.
            progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");
            loadDataTwo();
        }
    }

    /**
     * Writes one unit to the local store, inserting it when isControllerAvailable reports 0 for
     * this controller id and updating it otherwise; both calls take the same argument list.
     */
    private void addController(String controllerId, String controllerName, String password, int
            groupId, String simNo, String status, String smsCount, String latestMessage,
                               String smsMode, String gprsMode, String dndMode, String cctv, String
                                       wapIp, String wapPort, String wpsIp, String wpsPort, String
                                       ctrlStatusFlag, String motorStatus, String programNo, String
                                       programName, String zoneNo, String zoneRunTime, String
                                       zoneRemTime, String setFlow, String remFlow, String des) {
        // Any exception from the database is caught here, so one failing unit does not stop the
        // loop in onResponse from saving the rest.
        try {
            if (DataBaseHelper.isControllerAvailable(getActivity(), controllerId) == 0) {
                // The returned success flag is held only in this local variable.
                boolean addSuccess =
                        DataBaseHelper.addController(getActivity(), controllerId, userId, groupId, ownDevice,
                                simNo, controllerName, password, status, smsCount, latestMessage, smsMode,
                                gprsMode, dndMode, cctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag,
                                syncStatus, motorStatus, programNo, programName, zoneNo, zoneRunTime,
                                zoneRemTime, setFlow, remFlow, des);
            } else {
                boolean addSuccess =
                        DataBaseHelper.updateController(getActivity(), controllerId, userId, groupId, ownDevice,
                                simNo, controllerName, password, status, smsCount, latestMessage, smsMode,
                                gprsMode, dndMode, cctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag,
                                syncStatus, motorStatus, programNo, programName, zoneNo, zoneRunTime,
                                zoneRemTime, setFlow, remFlow, des);
            }
        } catch (Exception e) {
            // Failures are only printed; the caller receives no signal and the grid is still
            // shown.
            e.printStackTrace();
        }
    }
}
