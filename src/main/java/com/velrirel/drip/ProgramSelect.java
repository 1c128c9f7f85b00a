/*
 * Loads one settings entry for the controller and shows it in a ViewTypeProgramSelect fragment.
 * Online, GetFinalMenu requests it in the background; offline, the same entry is read from
 * DataBaseHelper and passed straight to callbackReturn, so both paths parse the same JSON shape.
 * getFinalSettings keeps the first entry of the data array and saves its programFlag as the
 * "currentProgram" preference when menuSettingId is 182, then intent() replaces fl_settings with
 * the fragment. The base activity receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.fragment.ViewTypeProgramSelect;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramSelect extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    /**
     * JSON text of the chosen settings entry, passed to the fragment as its "data" argument.
     */
    String standalon_data;

    ProgressDialog mProgressDialog;

    /**
     * With a single API id, every reply is parsed as final settings.
     */
    public final int API_FINAL_SETTINGS = 1;
    public int API_TYPE = API_FINAL_SETTINGS;

    String subUser, mControllerId, mUserId;
    /**
     * The same reference and menu ids are passed to both the server request and the offline
     * database lookup.
     */
    int mReferenceId = 60;
    int mFinalMenuId = 106;

    ImageView ivBackIcon;

    ServiceConnector mServiceConnector;

    CommonMethods mCommonMethods;

    StartApplication mStartApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_select);

        getMenuDetails();

        getWidgetConfiguration();

        registerBaseActivityReceiver();
    }

    /**
     * Ids are read once at creation, and the connector and detector must exist before getFinalMenu
     * runs.
     */
    private void getMenuDetails() {

        mUserId          = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId    = PreferenceConnector.readString(this, "controllerId", "0");
        subUser          = PreferenceConnector.readString(this, "shareUserId", "0");

        mServiceConnector    = new ServiceConnector();
        mServiceConnector.registerCallback(this);

        mConnectionDetector = new ConnectionDetector(this);
        getFinalMenu(0);
    }

    private void getFinalMenu(int level) {
        //. Check For Data Connection
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if(isInternetPresent) {
            new GetFinalMenu().execute();
        } else {
            // No task's onPreExecute runs offline, so API_TYPE and the progress dialog are set
            // here, since getFinalSettings dismisses the dialog on every path.
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            // Called synchronously from onCreate, so offline the fragment is committed before
            // getWidgetConfiguration runs.
            callbackReturn(DataBaseHelper.getSetting(this, mUserId, mControllerId, mReferenceId, mFinalMenuId));
        }
    }

    @Override
    public void callbackReturn(String callbackReturn) {
        switch (API_TYPE){
            case API_FINAL_SETTINGS:
                getFinalSettings(callbackReturn, 0);
                break;
        }
    }

    /**
     * level picks the element of the data array, and callbackReturn always passes 0. An empty
     * array makes getJSONObject throw, so a warning is shown and no fragment opens.
     */
    private void getFinalSettings(String callbackReturn, int level){
        StartApplication mStartApplication = new StartApplication();

        try {
            JSONObject object = new JSONObject(callbackReturn);

            int code = object.getInt(mStartApplication.code);
            String msg = object.getString(mStartApplication.message);

            if (code == 200) {
                mProgressDialog.dismiss();

                JSONArray data_array = object.getJSONArray(mStartApplication.data);

                JSONObject obj = data_array.getJSONObject(level);

                // Stays null when the reply is not 200, and the fragment then gets a null "data".
                // A parse failure shows a warning and opens no fragment.
                standalon_data = obj.toString();

                // Both values are read through toString and Integer.valueOf, so the stored
                // "currentProgram" is the numeric programFlag of this entry.
                if(Integer.valueOf(obj.get(mStartApplication.menuSettingId).toString()) == 182){
                    int programID = Integer.valueOf(obj.get(mStartApplication.programFlag).toString());
                    PreferenceConnector.writeInteger(getApplicationContext(),
                            "currentProgram", programID);
                }

            } else if(code == 502) {
                mProgressDialog.dismiss();
                AlertDialogView alert = new AlertDialogView(this, getString(R.string.warning), msg);
                alert.show();
            } else {
                mProgressDialog.dismiss();
                AlertDialogView alert = new AlertDialogView(this, getString(R.string.warning), msg);
                alert.show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
            return;
        }
        // Runs unless the reply could not be parsed.
        intent();
    }

    private void getWidgetConfiguration() {
        ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
        ivBackIcon.setOnClickListener(this);

        mStartApplication = new StartApplication();
        mCommonMethods = new CommonMethods();
    }

    /**
     * replace leaves a single fragment in fl_settings even if this runs more than once.
     */
    private void intent() {
        String data = standalon_data;

        Fragment fragment;
        Bundle args;

        args = new Bundle();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        args.putString("data", data);

        Log.i("SCREEN", "SettingsProgramSelect");
        fragment = new ViewTypeProgramSelect();
        fragment.setArguments(args);

        transaction.replace(R.id.fl_settings, fragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // The back icon hides the keyboard, then finishes; IllegalStateException and
        // NullPointerException from these steps are logged and the switch ends.
        int id = v.getId();
        switch(id){
            case R.id.iv_back_icon:
                try{
                    mCommonMethods.keyboardDisable(this, v);
                    finish();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", e.getMessage());
                } catch (NullPointerException e) {
                    Log.e("NullPointerException", e.getMessage());
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    //. Final Menu Settings
    private class GetFinalMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background request, so API_TYPE and the dialog are
            // ready when the reply reaches callbackReturn.
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(ProgramSelect.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Both the user id and the shared user id are sent, and this call does not choose
            // between them.
            mServiceConnector.getFinalSettings(mUserId, subUser,
                    mControllerId, mReferenceId, mFinalMenuId);
            return null;
        }
    }
}
