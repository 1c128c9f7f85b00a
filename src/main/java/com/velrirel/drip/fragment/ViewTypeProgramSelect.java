/*
 * Lets the user pick a program from a spinner and send that choice to a controller, either through
 * the server or, when offline, into the local database. onCreateView wires the widgets, creates
 * the helpers and loads the program list. It then parses the "data" argument to learn the
 * setting's metadata and the previously sent program. Every result reaches callbackReturn, which
 * routes it by API_TYPE, so each request sets that field before its result can arrive. In SMS mode
 * the send goes straight to the server or database. In WAP/WPS mode a socket exchange comes first,
 * and its reply is then forwarded the same way. A failed send puts the selection back to the
 * previous program.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.velrirel.drip.ProgramNameEdit;
import com.velrirel.drip.R;
import com.velrirel.drip.adapter.ProgramAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.model.Program;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTypeProgramSelect extends Fragment implements View.OnClickListener,ServiceConnector.ServiceCallBack{

    /**
     * Request-kind tags compared in callbackReturn, which routes send results to sendResponse and
     * list results to getProgramDetails.
     */
    public final int API_SEND_STATUS = 1, API_GET_PROGRAM_LIST = 2;
    /**
     * Shared routing state: whichever path issues a request must set this first, because
     * callbackReturn reads it only when the result comes back.
     */
    public int API_TYPE = API_SEND_STATUS;

    EditText etSelectProgram;
    Spinner spSelectProgram;
    ImageView ivSend;
    Button btnCancel,btnEditProgram;

    GlobalData mGlobalData;
    ArrayList<Program> mProgramList;

    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;
    CommonMethods mCommonMethods;
    ConnectionDetector mConnectionDetector;
    ProgressDialog mProgressDialog;
    InputMethodManager mInputMethodManager;
    SendSms smsObject;


    Boolean isInternetPresent = false;
    /**
     * previousProgramId holds the program found in the incoming send data and is what
     * changePrevStatus restores. mProgramId holds the id of the spinner entry currently selected.
     */
    String mControllerSimNumber = "",mMenuItem = "", mReferenceId = "", mTemplateJson= "",mTemplateType = "", mSmsFormat = "",
            mSendData = "", mData = "",mSendType = "",mPlaceHolder = "",mSmsState = "", previousProgramId = "", currentProgramId = "",
            mUserID = "",mShareUserID = "",mControllerID = "", mProgramId = "", mReceivedData = "", mOperationMode = "", mSendSocketData = "";
    /**
     * mSync and mNotSync are the flags passed to DataBaseHelper.updateSetting: writes made while
     * online use mSync (0), and offline writes use mNotSync (1).
     */
    int mMenuSettingId = 0,programId=0,mSync = 0,mNotSync = 1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_type_program_select,null);

        getWidgetConfiguration(rootView);

        getObjectCreation();

        // Runs before getIntentValues. When offline, the list is filled synchronously, so
        // getViewData can already preselect. When online, the list arrives later, and
        // getProgramResponseDetails reapplies the selection from currentProgramId.
        getProgramList();

        getIntentValues();

        return rootView;
    }

    @Override
    public void onResume() {
        // The SMS helper is created on every resume and stopped on pause, so sendResponse's toast
        // relies on the fragment having been resumed.
        smsObject = new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    private void getWidgetConfiguration(View view){
        etSelectProgram = (EditText)view.findViewById(R.id.et_programselection);
        spSelectProgram = (Spinner)view.findViewById(R.id.tv_spinner);
        ivSend = (ImageView)view.findViewById(R.id.img_send_type1);
        btnCancel = (Button)view.findViewById(R.id.btn_cancel_type1);
        btnEditProgram = (Button)view.findViewById(R.id.btn_edit_program);

        ivSend.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        etSelectProgram.setOnClickListener(this);
        btnEditProgram.setOnClickListener(this);
    }

    private void getObjectCreation(){
        mGlobalData = GlobalData.getInstance();
        mProgramList = new ArrayList<>();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * When online, the list is fetched by GetProgramList and delivered through the registered
     * callback. When offline, the same JSON shape is read from the database and passed to
     * callbackReturn directly, after setting API_TYPE and opening the dialog that
     * getProgramDetails dismisses.
     */
    private void getProgramList(){
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if(isInternetPresent){
            new GetProgramList().execute();
        }else {
            API_TYPE = API_GET_PROGRAM_LIST;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            String controllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
            mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");

            // For a controller whose type is not "OWN", the list is looked up under the shared
            // user id instead of the user's own id.
            if(PreferenceConnector.readString(getActivity(), "controllerType", "OWN").equals("OWN")){
                callbackReturn(DataBaseHelper.getProgramList(getActivity(),mUserID,controllerId));
            }else {
                mUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
                callbackReturn(DataBaseHelper.getProgramList(getActivity(),mUserID,controllerId));
            }
        }
    }

    private void getIntentValues(){
        // A stored "currentProgram" of 1 makes onClick refuse to send.
        programId=PreferenceConnector.readInteger(getActivity(),"currentProgram",0);
        mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        mOperationMode = PreferenceConnector.readString(getActivity(),"operationMode","SMS");
        try {
            // Any failure here, such as missing arguments, is only logged, and the fragment stays
            // without setting metadata.
            mData = getArguments().getString("data");
            getViewData(mData);


        }catch (Exception e){
            Log.i("Exception",e.getMessage());
        }

    }
    private void getViewData(String data){

        try {
            JSONObject json = new JSONObject(data);
            // All eight keys must be present, or the JSONException skips the rest, including
            // preselection and the local cache update.
            mReferenceId = json.getString(mStartApplication.referenceId);
            mMenuItem = json.getString(mStartApplication.menuItem);
            mMenuSettingId = json.getInt(mStartApplication.menuSettingId);
            mTemplateJson = json.getString(mStartApplication.templateJson);
            mSmsFormat = json.getString(mStartApplication.smsFormat);
            mReceivedData = json.getString(mStartApplication.receivedData);
            mTemplateType = json.getString(mStartApplication.templateType);
            mSendData = json.getString(mStartApplication.sendData);
            JSONObject jsonObject = new JSONObject(mSmsFormat);
            // The value under the "D001" key of the SMS format is kept as the prefix of the socket
            // payload built in sendStatus.
            mSmsState = jsonObject.getString(("D001"));
            if(!mSendData.equals("")){
                JSONObject receivedData = new JSONObject(mSendData);
                // Only setting 106 reads the program out of the send data. For any other setting
                // previousProgramId stays "", so currentProgramId is "" and nothing is
                // preselected.
                if(mMenuSettingId==106){
                    previousProgramId=(receivedData.getString(mStartApplication.program));
                }
                currentProgramId=previousProgramId;
                Log.i("mCurrentLastZoneLimit",currentProgramId);
            }

            if(!currentProgramId.equals("")){
                // With several matches, the last matching index wins. With an empty list (the
                // online case before the fetch returns), nothing happens here.
                for(int i=0;i<mProgramList.size();i++){
                    if(mProgramList.get(i).getProgramId().equals(currentProgramId)){
                        spSelectProgram.setSelection(i);
                    }
                }
            }

            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            // While online, the incoming setting is cached in the local database marked as synced.
            if(isInternetPresent){
                DataBaseHelper.updateSetting(getActivity(),mUserID,mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
                        mSendData,mReceivedData,mSmsFormat,mSync);
            }

        } catch (JSONException e) {
            Log.e("JSONException",e.getMessage());
        }
    }

    private void sendStatus(){
        // The payload is the stored state string followed by the selected program id, for example
        // "ABC" and "4" give "ABC4". It is built for both modes, since SendStatus also passes it
        // to the server.
        mSendSocketData = mSmsState + mProgramId;
        if(mOperationMode.equals(getActivity().getString(R.string.sms))){
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            // The dialog is opened before branching because both the async result and the offline
            // callbackReturn path end in sendResponse, which dismisses it.
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            if(isInternetPresent) {
                new SendStatus().execute();
            }else {
                // Offline: the choice is written locally with the not-synced flag, and the
                // helper's result string is fed through the normal callback as if it were a server
                // reply.
                mSendData = getSendData(mTemplateType,mProgramId);
                String result = DataBaseHelper.updateSetting(getActivity(),mUserID,mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
                        mSendData,mReceivedData,mSmsFormat,mNotSync);
                API_TYPE = API_SEND_STATUS;
                callbackReturn(result);
            }
        }else if(mOperationMode.equals(getActivity().getString(R.string.wap)) || mOperationMode.equals(getActivity().getString(R.string.wps))){

            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            new SendSocketData().execute();
        }
    }

    //Click Event
    @Override
    public void onClick(View view) {
        // Sending requires a visible selection and is blocked when the stored current program is
        // 1. The text field itself opens the spinner, and cancel closes the hosting activity.
        switch (view.getId()){
            case R.id.img_send_type1:
                if (etSelectProgram.getText().toString().trim().equals("")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.smsEmpty)).show();
                }else if(programId==1){

                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.stanalone_active)).show();

                }else {
                    currentProgramId = etSelectProgram.getText().toString().trim();
                    sendStatus();
                }
                break;
            case R.id.btn_cancel_type1:
                getActivity().finish();
                break;
            case R.id.et_programselection:
                spSelectProgram.performClick();
                break;
            case R.id.btn_edit_program:
                startActivity(new Intent(getContext(),ProgramNameEdit.class));
                break;
        }
    }

    //call back return method from ServiceConnector
    @Override
    public void callbackReturn(String result) {
        // Dispatches on whichever request kind was set last. A value matching neither case is
        // ignored.
        switch (API_TYPE){
            case API_SEND_STATUS:
                sendResponse(result);
                break;
            case API_GET_PROGRAM_LIST:
                getProgramDetails(result);
                break;
        }
    }

    //To get send status response
    private void sendResponse(String result){
        // Expects a JSON reply with a code and a message. Code 200 counts as success, and any
        // other code or a parse error reverts the spinner and shows the message.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObj = new JSONObject(result);
            int code = jsonObj.getInt(mStartApplication.code);
            String message = jsonObj.getString(mStartApplication.message);

            if (code == 200) {
                smsObject.sendToastSms(getActivity(), mMenuItem + getActivity().getString(R.string.juz_sms_sent));
                // After success the send data is rebuilt from the now-confirmed program id and, if
                // online, cached locally as synced.
                mSendData = getSendData(mTemplateType, mProgramId);
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId, String.valueOf(mMenuSettingId),
                            mSendData, mReceivedData, mSmsFormat, mSync);
                }
            }else if (code == 502) {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }else {
                changePrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            changePrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    //To get program name list response
    private void getProgramDetails(String result){
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();

        try {
            JSONObject jsonObj = new JSONObject(result);
            int code = jsonObj.getInt(mStartApplication.code);
            String message = jsonObj.getString(mStartApplication.message);

            // On 200, each element of the data array becomes a Program(name, id) appended to
            // mProgramList. The adapter is then attached, so the spinner shows entries only after
            // a successful load.
            if (code == 200) {
                String data = jsonObj.getString(mStartApplication.data);
                JSONArray array = new JSONArray(data);
                for (int index = 0; index < array.length(); index++) {
                    String mProgramName = array.getJSONObject(index).getString(mStartApplication.programName);
                    String mProgramId = array.getJSONObject(index).getString(mStartApplication.programId);
                    mProgramList.add(new Program(mProgramName,mProgramId));
                }
                getProgramResponseDetails();
            }else if (code == 502) {
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }else {
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            changePrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    //To set the program name list values to spinner
    private void getProgramResponseDetails(){
        // The listener keeps three things in step on every selection: the text field shows the
        // name, GlobalData receives the position, and mProgramId receives the id that getSendData
        // and sendStatus use.
        ProgramAdapter mProgramAdapter = new ProgramAdapter(getActivity(),R.layout.list_item_country,mProgramList);
        spSelectProgram.setAdapter(mProgramAdapter);
        spSelectProgram.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String mCountryName = mProgramList.get(position).getProgramName();
                mGlobalData.setProgramId(position);
                etSelectProgram.setText(mCountryName);
                mProgramId = String.valueOf(mProgramList.get(position).getProgramId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Reapplies the selection remembered from the arguments once the list exists. This covers
        // the online case, where getViewData ran before the list arrived.
        if (!currentProgramId.equals("")){
            for (int i=0;i<mProgramList.size();i++){
                if (mProgramList.get(i).getProgramId().equals(currentProgramId)){
                    spSelectProgram.setSelection(i);
                }
            }
        }
    }

    /**
     * Rolls back to the program loaded from the arguments. If no entry matches (for example
     * previousProgramId is ""), the field is cleared and mProgramId is left unchanged.
     */
    private void changePrevStatus() {
        currentProgramId = previousProgramId;
        String previousName = "";
        for (int i=0;i<mProgramList.size();i++){
            if (mProgramList.get(i).getProgramId().equals(currentProgramId)){
                previousName = mProgramList.get(i).getProgramName();
                mProgramId = currentProgramId;
                spSelectProgram.setSelection(i);
            }
        }
        etSelectProgram.setText(previousName);
    }

    /*Async Task */
    //Getting program list
    private class GetProgramList extends AsyncTask<String,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request starts, so the callback is routed to
            // getProgramDetails.
            API_TYPE = API_GET_PROGRAM_LIST;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {
            String controllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
            String listUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");

            // Uses the same own/shared user-id choice as the offline branch of getProgramList.
            if(PreferenceConnector.readString(getActivity(), "controllerType", "OWN").equals("OWN")){
                mServiceConnector.getProgramNameList(listUserId,controllerId);
            }else {
                listUserId = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
                mServiceConnector.getProgramNameList(listUserId,controllerId);
            }
            return null;
        }
    }

    //Send values to server
    private class SendStatus extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = new JSONObject();

        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SEND_STATUS;
        }

        protected Void doInBackground(String... arg0) {
            // Includes the operation mode and socket payload, so the server receives the same data
            // that was sent over the socket in WAP/WPS mode.
            mSendData = getSendData(mTemplateType,mProgramId);
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
                    mSendData,mReceivedData,mOperationMode,mSendSocketData);
            return null;
        }
    }

    //Returns SendData value holding the program and the template type
    private String getSendData(String SmsType,String ProgramName){

        StartApplication mStartApplication = new StartApplication();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(mStartApplication.program, ProgramName);
            jsonObj.put(mStartApplication.type,SmsType);
        }catch (JSONException e){
            Log.e("JSONException",e.getMessage());
        }
        return jsonObj.toString();
    }

    /**
     * Exchanges the payload with the controller over the local socket off the main thread, then
     * continues in onPostExecute on the UI thread.
     */
    private class SendSocketData extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... strings) {
            return WifiSocket.getSocketReceive(getActivity(),mSendSocketData);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            StartApplication mStartApplication = new StartApplication();
            try {
                // A reply that is not valid JSON ends the send with an error dialog, and no server
                // or database write is made.
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt(mStartApplication.code);
                if (code == 200){
                    String message = jsonObject.getString(mStartApplication.message);
                    // The controller's message on success becomes mReceivedData, so the server or
                    // local record stores what the controller answered.
                    mReceivedData = message;
                    Log.i("AFTER RESPONSE","\n"+message);

                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if(isInternetPresent){
                        new SendStatus().execute();
                    }else {
                        // Mirrors the offline SMS path: a local not-synced write whose result goes
                        // through callbackReturn to sendResponse, which also dismisses the dialog.
                        mSendData = getSendData(mTemplateType,mProgramId);
                        String result = DataBaseHelper.updateSetting(getActivity(),mUserID,mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
                                mSendData,mReceivedData,mSmsFormat,mNotSync);
                        API_TYPE = API_SEND_STATUS;
                        callbackReturn(result);
                    }
                }else {
                    // On failure the dialog is dismissed here because sendResponse will not run.
                    // Unlike a server failure, the spinner is not reverted.
                    mProgressDialog.dismiss();
                    String message = jsonObject.getString(mStartApplication.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                }

            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
            }
        }
    }
}
