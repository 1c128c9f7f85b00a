/*
 * Loads the controllers of one group for the logged-in user and shows them in a grid. Once the
 * view exists, loadDataTwo reads the user id from preferences, opens a progress dialog and sends
 * an asynchronous request for the group's unit details. For each returned record, the callback
 * copies the record's values into fields and saves them to the local database through
 * addController, which inserts or updates by controller id. It then sets a one-column grid for a
 * single record or a two-column grid otherwise. onDestroyView cancels the pending request and
 * closes the dialog, so the callback does not reach a view that has gone.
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
 * Each instance handles one group, whose id comes from the static GroupFragmentPager.group_three
 * read at request time.
 */
public class GroupThreeFragment extends Fragment {

    /**
     * Both this and mActivity are set to the host activity in onViewCreated; the dialog, adapter,
     * layout manager and toasts use them after that.
     */
    private Context context;
    private Activity mActivity;
    private RecyclerView recyclerView;
    private RecyclerChildHorAdapter adapter;
    /**
     * Replaced by the server's list on each successful response, and handed as-is to the adapter,
     * so the adapter shows the same records that were saved.
     */
    private ArrayList<GroupUnitDetails> data;
    /**
     * Set in loadDataTwo before the request is sent; addController reads it for every saved row,
     * so it must not be called before loadDataTwo.
     */
    private String userId;
    private ProgressDialog progressDialog;
    private ApiInterface apiInterface;
    /**
     * Kept as a field only so onDestroyView can cancel the request while it is still pending.
     */
    private Call<ResUnitDetails> resControllerDetailsCall;
    /**
     * Overwritten for each record in the response loop; after the loop they hold the values of the
     * last record.
     */
    private int userDeviceId, smsCount;
    /**
     * Scratch fields filled from each record in turn; only the ones passed to addController reach
     * the database.
     */
    String controllerID, simNumber, ctrlLatestMsg, userId_new, referenceId, deviceName, deviceId, status, gprsMode, dndStatus, mobCctv, webCctv, operationMode, wpsIp, wpsPort, wapIp, wapPort;
    String motorStatus, programNo, zoneNo, zoneRunTime, zoneRemainingTime;
    String ctrlStatusFlag, menuId, setFlow, remFlow, flowRate, msgDesc, userProgramName;
    /**
     * Decimal text of smsCount, because the database call takes the count as a string; for example
     * 12 becomes "12".
     */
    private String strSmsCount;

    /**
     * Fixed values written into every inserted or updated row: ownDevice 1 and syncStatus 0.
     */
    private int ownDevice = 1, syncStatus = 0;


    String appSmsMode;

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_group_three, container, false);
        return v;
    }

    /**
     * The context and the RecyclerView are captured here, before the request starts, because the
     * callback uses both when the response arrives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.context = getActivity();
        mActivity = getActivity();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        loadDataTwo();
    }

    /**
     * Cancelling makes Retrofit report the call through onFailure with isCanceled() true, and that
     * path returns at once. The dialog is dismissed here because that path leaves it open.
     */
    @Override
    public void onDestroyView() {
        if (resControllerDetailsCall != null) {
            resControllerDetailsCall.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Runs once for each created view. Each call replaces the request and dialog fields, so
     * onDestroyView only ever cancels the latest request.
     */
    private void loadDataTwo() {

        // The dialog is opened before the request is sent. Every callback path below dismisses it,
        // except a cancelled request, whose dialog onDestroyView dismisses; any new exit path must
        // do the same.
        progressDialog = ProgressUtil.showDialog((Activity) context, "Please Wait");

        // The service comes from VelrirelApi; the request is created from it just below.
        apiInterface = VelrirelApi.getRetroService();

        //User Id from Shared Preference
        String prefUserId = PreferenceConnector.readString(getActivity(), "user_id", null);
        userId = prefUserId;

        // Creating a Retrofit call sends nothing; only enqueue does, so returning early below
        // means no network traffic.
        resControllerDetailsCall = apiInterface.getUnitDetails(prefUserId, GroupFragmentPager.group_three);
        // The group id goes to the API as a string and is parsed here as an int for the database
        // rows, so it must be a decimal integer string; for example "3" gives 3. A missing or
        // non-numeric value closes the dialog and the request is not enqueued.
        final int finalGroupId;
        try {
            finalGroupId = Integer.parseInt(GroupFragmentPager.group_three);
        } catch (NumberFormatException e) {
            progressDialog.dismiss();
            return;
        }
        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the RecyclerView and show toasts directly.
        resControllerDetailsCall.enqueue(new Callback<ResUnitDetails>() {
            @Override
            public void onResponse(Call<ResUnitDetails> call, Response<ResUnitDetails> response) {
                // Only exactly 200 counts as success; any other code, such as 201 or 404, goes to
                // the "Failed" toast branch.
                if (response.code() == 200) {

                    ResUnitDetails model = response.body();
                    data = model.getData();

                    // The record count chooses the column count: one record gets a single
                    // full-width column, and any other count gets two columns. Zero records also
                    // take the else branch, whose loop saves nothing and shows an empty two-column
                    // grid.
                    if (data.size() == 1) {
                        // With exactly one record this loop runs once, so it saves that record and
                        // leaves its values in the fields.
                        for (int i = 0; i < data.size(); i++) {
                            userDeviceId = data.get(i).getUserDeviceId();
                            controllerID = String.valueOf(userDeviceId);
                            appSmsMode=data.get(i).getAppSmsMode();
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

                            // Every row gets the same group id parsed before the request, plus the
                            // userId field that addController reads itself.
                            addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status, strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                        }

                        adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
                        // Each call adds one more decoration. It runs once per response, and a
                        // recreated view brings a fresh RecyclerView, so spacing does not stack.
                        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.setAdapter(adapter);
                        // The dialog closes only after the adapter is attached, so the list is in
                        // place when the spinner goes away.
                        progressDialog.dismiss();
                    } else {
                        // Each pass overwrites the shared fields with the next record and saves it
                        // before moving on. Records are written in list order, so if two share a
                        // controller id, the later one's values are the ones stored.
                        for (int i = 0; i < data.size(); i++) {
                            userDeviceId = data.get(i).getUserDeviceId();
                            controllerID = String.valueOf(userDeviceId);
                            appSmsMode=data.get(i).getAppSmsMode();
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

                            addController(controllerID, deviceName, deviceId, finalGroupId, simNumber, status, strSmsCount, ctrlLatestMsg, operationMode, gprsMode, dndStatus, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc);
                        }

                        adapter = new RecyclerChildHorAdapter(mActivity, context, data);
                        // Two columns are used for every count other than one; for example, five
                        // records fill three rows, with the last holding one card.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
                        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.setAdapter(adapter);
                        progressDialog.dismiss();
                    }

                } else {
                    // A non-200 response saves nothing and leaves the RecyclerView without an
                    // adapter.
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResUnitDetails> call, Throwable t) {
                // A cancelled call comes from onDestroyView, which has already closed the dialog;
                // the view may be gone, so nothing is touched here.
                if (call.isCanceled()) {
                    return;
                }
                progressDialog.dismiss();
                // Shows the throwable's own message, such as a connection error, using the context
                // captured in onViewCreated.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes one controller row keyed by controllerID, choosing insert or update from the current
     * database state. The same argument list goes to both branches, so an update replaces every
     * stored column listed here with the latest server values.
     */
    private void addController(String controllerID, String deviceName, String deviceId, int finalGroupId, String simNumber, String status, String smsCount, String ctrlLatestMsg, String operationMode, String gprsMode, String dndStatus, String mobCctv, String wapIp, String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag, String motorStatus, String programNo, String userProgramName, String zoneNo, String zoneRunTime, String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        //save details to database
        try {
            // A result of 0 means no row exists for this id. For example, controller "57" seen for
            // the first time is inserted, and on a later load the same id is updated in place.
            if (DataBaseHelper.isControllerAvailable(getActivity(), controllerID) == 0) {
                DataBaseHelper.addController(getActivity(),
                        controllerID,//controller id
                        userId,//user id
                        finalGroupId,//group id
                        ownDevice,//own device status
                        simNumber,
                        deviceName,
                        deviceId,
                        status,
                        smsCount,//sms count
                        ctrlLatestMsg,
                        operationMode,
                        gprsMode,
                        dndStatus,
                        mobCctv,
                        wapIp,
                        wapPort,
                        wpsIp,
                        wpsPort,
                        ctrlStatusFlag,
                        syncStatus,
                        motorStatus,
                        programNo,
                        userProgramName,
                        zoneNo,
                        zoneRunTime,
                        zoneRemainingTime,
                        setFlow,
                        remFlow,
                        msgDesc
                );
            } else {
                //update controller
                DataBaseHelper.updateController(getActivity(),
                        controllerID,//controller id
                        userId,//user id
                        finalGroupId,//group id
                        ownDevice,//own device status
                        simNumber,
                        deviceName,
                        deviceId,
                        status,
                        smsCount,//sms count
                        ctrlLatestMsg,
                        operationMode,
                        gprsMode,
                        dndStatus,
                        mobCctv,
                        wapIp,
                        wapPort,
                        wpsIp,
                        wpsPort,
                        ctrlStatusFlag,
                        syncStatus,
                        motorStatus,
                        programNo,
                        userProgramName,
                        zoneNo,
                        zoneRunTime,
                        zoneRemainingTime,
                        setFlow,
                        remFlow,
                        msgDesc
                );
            }
        } catch (Exception e) {
            // Any failure in the lookup or write is printed and swallowed, so the caller's loop
            // goes on to the next record and the list is still shown.
            e.printStackTrace();
        }
    }
}
