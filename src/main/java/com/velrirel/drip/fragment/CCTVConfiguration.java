/*
 * Edits a controller's CCTV setting, an on/off toggle plus a mobile app id typed into a text
 * field, starting from a settings JSON passed in the fragment arguments. The stored send data
 * fills the screen. On Send, the new values go either to the server, through an AsyncTask that
 * calls ServiceConnector.updateSetting, or, with no network, into the local database. Both paths
 * end in callbackReturn, which shows the result and commits or rolls back the toggle. On success
 * it also copies the status and app id into ViewControllerDetails' static fields. The
 * mToggleCurrentStatus/mTogglePrevStatus pair keeps the pending value apart from the last
 * confirmed one.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velrirel.drip.R;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class CCTVConfiguration extends Fragment implements View.OnClickListener,ServiceConnector.ServiceCallBack {

    //Widgets
    ImageView imgLToggleStatus;
    Button btnLSend;
    EditText etURL;

      // Integers
    public final int API_SEND_STATUS=1;
    /**
     * Selects what callbackReturn does with a reply; it starts at API_SEND_STATUS, and that is the
     * only value it is ever set to.
     */
    public int API_TYPE=1;

      // Class
    CommonMethods mCommonMethods;
    ConnectionDetector mConnectionDetector;
    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;
    ProgressDialog mProgressDialog;
    SendSms smsObject;

      // Boolean
    Boolean isInternetPresent=false;

      // String
    String mControllerSimNumber="",mToggleCurrentStatus="0",mTogglePrevStatus="0",mReferenceId="",mTemplateJson="",
            mMenuItem="",mTemplateType="",mType="",mSendData="",mSmsFormat="",mData="",mReceivedData="",
    mOperationMode="",mSendSocketData="",mUserID="",mShareUserID="",mControllerID="";

      // Integer
    int mMenuSettingId=0,mSync=0,mNotSync=1;

    /**
     * Web CCTV value read from the stored send data; this screen never edits it, but getSendData
     * writes it back so it is kept.
     */
    String webCctv="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_cctv_configuration, null);
        // Order matters: getViewData, called from getIntentValues, writes to these widgets and
        // uses mStartApplication and mConnectionDetector, so both must exist first.
        getWidgetConfiguration(view);
        getObjectCreation();
        getIntentValues();
        return view;
    }

    private void getWidgetConfiguration(View view) {
        imgLToggleStatus=(ImageView)view.findViewById(R.id.img_toggle_type7);
        btnLSend=(Button)view.findViewById(R.id.btn_send);
        etURL=(EditText)view.findViewById(R.id.et_url);

        imgLToggleStatus.setOnClickListener(this);
        btnLSend.setOnClickListener(this);
    }

    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        mCommonMethods = new CommonMethods();
        mServiceConnector.registerCallback(this);
        mConnectionDetector=new ConnectionDetector(getActivity());
        mStartApplication=new StartApplication();

    }
    private void getIntentValues() {
        mUserID= PreferenceConnector.readString(getActivity(),"user_id","0");
        mShareUserID=PreferenceConnector.readString(getActivity(),"shareUserId","0");
        mControllerID=PreferenceConnector.readString(getActivity(),"controllerId","0");
        mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");

        // A missing arguments bundle ends in this catch and is only logged, leaving the screen at
        // its defaults.
        try {
            mData=getArguments().getString("data");
            getViewData(mData);
        }catch (Exception ex){
            Log.i("Exception",ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        smsObject=new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }


    private void getViewData(String data) {
        try {

            JSONObject jsonObject=new JSONObject(data);
            mMenuSettingId=jsonObject.getInt(mStartApplication.menuSettingId);
            mMenuItem=jsonObject.getString(mStartApplication.menuItem);
            mReferenceId=jsonObject.getString(mStartApplication.referenceId);
            mTemplateJson=jsonObject.getString(mStartApplication.templateJson);
            mTemplateType=jsonObject.getString(mStartApplication.templateType);
            mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);
            mReceivedData = jsonObject.getString(mStartApplication.receivedData);
            mSendData=jsonObject.getString(mStartApplication.sendData);


            // With empty send data the toggle stays at its default "0" and the URL field stays
            // blank. The same stored toggle value seeds both current and previous status, since
            // nothing is pending yet.
            if(!mSendData.equals("")){
                JSONObject jsonObjectSendData=new JSONObject(mSendData);
                mToggleCurrentStatus=jsonObjectSendData.getString(mStartApplication.toggleStatus);
                mTogglePrevStatus=jsonObjectSendData.getString(mStartApplication.toggleStatus);
                String cctvUrl=jsonObjectSendData.getString(mStartApplication.mobCctv);
                webCctv=jsonObjectSendData.getString(mStartApplication.webCctv);
                etURL.setText( cctvUrl);
                mType=jsonObjectSendData.getString(mStartApplication.type);
                // A value other than "1" or "0" leaves the image unchanged.
                if(mTogglePrevStatus.equals("1")){
                    imgLToggleStatus.setImageResource(R.drawable.on_light);
                }else if(mTogglePrevStatus.equals("0")){
                    imgLToggleStatus.setImageResource(R.drawable.off_light);
                }
            }
            isInternetPresent=mConnectionDetector.isConnectingToInternet();
            // When online, the row is rewritten with the loaded data and mSync; sendStatus passes
            // mNotSync instead when it saves a change offline.
            if(isInternetPresent){
                DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId,
                        String.valueOf(mMenuSettingId),mSendData, mReceivedData,mSmsFormat,mSync);
            }

        } catch (JSONException e) {
            Log.i("Exception",e.getMessage());
        }
    }

    private void sendStatus() {
        isInternetPresent=mConnectionDetector.isConnectingToInternet();
        // The dialog opens before either branch, and sendResponse dismisses it in both.
        mProgressDialog=ProgressUtil.showDialog(getActivity(),getString(R.string.loading_message));
        if(isInternetPresent){
            new SendStatus().execute();
        }else{
            mSendData=getSendData(mTemplateType,mToggleCurrentStatus);
            // Offline, the change is saved locally with mNotSync, and the string the database
            // returns is parsed exactly like a server reply; API_TYPE is set first so
            // callbackReturn accepts it.
            String mResponse= DataBaseHelper.updateSetting(getActivity(), mUserID,mControllerID,
                    mReferenceId,String.valueOf(mMenuSettingId),
                    mSendData,mReceivedData,mSmsFormat,mNotSync);
            API_TYPE=API_SEND_STATUS;
            callbackReturn(mResponse);
        }

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_toggle_type7:
                // Tapping only flips the pending value and the light between "0" and "1"; nothing
                // is saved until Send.
                if(mToggleCurrentStatus.equals("0")){
                    imgLToggleStatus.setImageResource(R.drawable.on_light);
                    mToggleCurrentStatus="1";
                }else if(mToggleCurrentStatus.equals("1")){
                    imgLToggleStatus.setImageResource(R.drawable.off_light);
                    mToggleCurrentStatus="0";
                }

                break;

            case R.id.btn_send:

                // A blank or all-space id shows a toast and nothing is sent.
                if(etURL.getText().toString().trim().length()==0){
                    SendSms.sendToastSms(getActivity(),"Please enter CCTV Playstore Id");
                }else{
                    sendStatus();
                }
                break;
        }
    }

    @Override
    public void callbackReturn(String send) {
        if (API_TYPE==API_SEND_STATUS)
            sendResponse(send);
    }

    private void sendResponse(String send) {
        mProgressDialog.dismiss();
        StartApplication mStartApplication =new StartApplication();
        try {
            JSONObject jsonObject=new JSONObject(send);
            int code=jsonObject.getInt(mStartApplication.code);
            String message=jsonObject.getString(mStartApplication.message);

            if(code==200){

                SendSms.sendToastSms(getActivity(), "Controller Configuration updated Successfully ");
                // Success: the pending status becomes the confirmed one and is published to
                // ViewControllerDetails, together with the app id as typed, untrimmed.
                if(mToggleCurrentStatus.equals("1")){
                    ViewControllerDetails.cctvStatusFlag = 1;
                }else if(mToggleCurrentStatus.equals("0")){
                    ViewControllerDetails.cctvStatusFlag =0;
                }
                ViewControllerDetails.cctvPackage = etURL.getText().toString();
                
                mTogglePrevStatus=mToggleCurrentStatus;
                mSendData=getSendData(mTemplateType,mToggleCurrentStatus);
                isInternetPresent=mConnectionDetector.isConnectingToInternet();
                // The local copy gets the synced flag only when online; offline changes were
                // already written with mNotSync in sendStatus.
                if(isInternetPresent){
                    DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID, mReferenceId,
                            String.valueOf(mMenuSettingId),mSendData, mReceivedData,mSmsFormat,mSync);
                }
            }else if(code==502){
                // A 502 and any other non-200 code are handled the same way: roll back and show
                // the message. For example, the previous status is "0", the user taps to "1" and
                // the server answers 400, so current returns to "0" and the light goes off.
                changeImageToPrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning),message).show();
            }else{
                changeImageToPrevStatus();
                new AlertDialogView(getActivity(), getString(R.string.warning),message).show();
            }

        } catch (JSONException e) {
            // Unparseable replies also roll back the toggle.
            changeImageToPrevStatus();
            new AlertDialogView(getActivity(), getString(R.string.warning),e.getMessage()).show();

        }
    }

    private void changeImageToPrevStatus() {
        mToggleCurrentStatus=mTogglePrevStatus;
        if(mTogglePrevStatus.equals("1")){
            imgLToggleStatus.setImageResource(R.drawable.on_light);
        }else if(mTogglePrevStatus.equals("0")){
            imgLToggleStatus.setImageResource(R.drawable.off_light);
        }
    }

    /**
     * Builds the send-data JSON from the status and type passed in, the kept web value and the URL
     * field's current text.
     */
    private String getSendData(String type,String status) {
        StartApplication mStartApplication = new StartApplication();
        JSONObject obj = new JSONObject();
        try {
           obj.put(mStartApplication.toggleStatus, status);
            obj.put(mStartApplication.webCctv, webCctv);
            obj.put(mStartApplication.mobCctv, etURL.getText().toString());
            obj.put(mStartApplication.type,type);

        }catch (JSONException ex){
            Log.e("JSONException",ex.getMessage());
        }
        return obj.toString();
    }

    private class SendStatus extends AsyncTask<String,Void,Void> {
        JSONObject jsonObject = new JSONObject();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so the reply is routed to
            // sendResponse.
            API_TYPE=API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {
            mSendData=getSendData(mTemplateType,mToggleCurrentStatus);
            // The server reply is delivered through the callback registered in getObjectCreation,
            // not returned from this task.
            mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, mReferenceId,
                    String.valueOf(mMenuSettingId), mSendData,mReceivedData, mOperationMode,mSendSocketData);
            return null;
        }

    }
}
