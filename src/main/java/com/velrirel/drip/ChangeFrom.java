/*
 * Loads one settings record, from the server or from the local cache, and hands it to a
 * ViewTypeDripLastZone fragment for display. On create it reads the ids from preferences. Online,
 * GetFinalMenu asks the server; offline, a saved response from DataBaseHelper goes straight to
 * callbackReturn. Both paths set API_TYPE first, so callbackReturn routes the reply to
 * getFinalSettings, which takes the first data item, may record the current program and then swaps
 * in the fragment. The finish-all receiver from AppBaseActivity is registered on create and
 * unregistered on destroy.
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
import com.velrirel.drip.fragment.ViewTypeDripLastZone;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeFrom extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {
    ImageView ivBackIcon;

    StartApplication mStartApplication;
    CommonMethods mCommonMethods;
    public int API_TYPE = 1;
    public final int API_FINAL_SETTINGS = 1;
    ProgressDialog mProgressDialog;
    //Userid,Controllerid
    String mUserId;
    String mControllerId;
    ServiceConnector mServiceConnector;
    String standalon_data;
    String subUser;

    /**
     * Both ids go to the server call and to the offline cache lookup, so both paths fetch the same
     * record.
     */
    int mFinalMenuId = 101;
    int mReferenceId = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_from);
        // Offline, the whole load, parse and fragment swap happen inside this call, before
        // getWidgetConfiguration runs.
        getMenuDetails();
        getWidgetConfiguration();
        registerBaseActivityReceiver();
    }

    private void getMenuDetails() {
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(this, "controllerId", "0");
        subUser = PreferenceConnector.readString(this, "shareUserId", "0");
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        getFinalMenu(0);
    }


    private void getFinalMenu(int position) {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetFinalMenu().execute();
        } else {
            // Mirrors the task's setup: API_TYPE and a progress dialog are prepared so the
            // synchronous callbackReturn call below behaves like a server reply, including
            // dismissing the dialog.
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            String mResponse = DataBaseHelper.getSetting(this, mUserId, mControllerId, mReferenceId, mFinalMenuId);
            callbackReturn(mResponse);
        }
    }

    @Override
    public void callbackReturn(String response) {
        if (API_TYPE == API_FINAL_SETTINGS) {
            getFinalSettings(response, 0);
        }
    }

    private void getFinalSettings(String data, int Mposition) {
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(data);
            int mCode = jsonObject.getInt(mStartApplication.code);
            String mMessage = jsonObject.getString(mStartApplication.message);
            if (mCode == 200) {
                mProgressDialog.dismiss();
                // callbackReturn passes Mposition 0, so only the first item of the data array is
                // used, and its full JSON becomes the fragment's data.
                JSONObject mAlarmRelated = jsonObject.getJSONArray(mStartApplication.data).getJSONObject(Mposition);
                standalon_data = mAlarmRelated.toString();
                String menuId = mAlarmRelated.get(mStartApplication.menuSettingId).toString();
                // Only an item whose menuSettingId is 182 updates the "currentProgram" preference,
                // which stores its programFlag as an int; for example, programFlag 3 stores 3.
                if (Integer.valueOf(menuId) == 182) {
                    String mProgramId = mAlarmRelated.get(mStartApplication.programFlag).toString();
                    int mProgramIdToInt = Integer.valueOf(mProgramId);
                    PreferenceConnector.writeInteger(getApplicationContext(), "currentProgram", mProgramIdToInt);
                }
            } else if (mCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning),
                        mMessage).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning),
                        mMessage).show();
            }


        } catch (JSONException je) {
            mProgressDialog.dismiss();
            Log.i("JSONException", je.getMessage().toString());
            new AlertDialogView(this, getString(R.string.warning),
                    je.getMessage()).show();
            // Returning here skips the fragment swap, so a malformed reply adds no fragment for
            // this load.
            return;
        }
        // Runs for every response code. After a non-200 code, standalon_data keeps its earlier
        // value, null on first load, and the fragment gets that as "data".
        intent();
    }

    private void getWidgetConfiguration() {

        ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);

        // Set onclick listeners
        ivBackIcon.setOnClickListener(this);

        mStartApplication = new StartApplication();
        mCommonMethods = new CommonMethods();
    }

    /**
     * replace removes whatever fl_settings holds, so repeated loads show only the latest fragment.
     */
    private void intent() {
        String str_standalon_data = standalon_data;
        Bundle bundle = new Bundle();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        bundle.putString("data", str_standalon_data);
        Log.i("SCREEN", "SettingsChangeFrom");
        Fragment fragobj = new ViewTypeDripLastZone();
        fragobj.setArguments(bundle);
        fragmentTransaction.replace(R.id.fl_settings, fragobj);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_icon:
                // keyboardDisable runs before finish; if it throws, the exception is logged and
                // the screen stays open.
                try {
                    mCommonMethods.keyboardDisable(this, v);
                    finish();
                    break;
                } catch (IllegalStateException ise) {
                    Log.e("IllegalStateException", ise.getMessage());
                } catch (NullPointerException npe) {
                    Log.e("NullPointerException", npe.getMessage());
                }

        }
    }


    private class GetFinalMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request so callbackReturn sends the reply to getFinalSettings.
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(ChangeFrom.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs on a worker thread; the reply arrives through callbackReturn.
            mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId, mReferenceId, mFinalMenuId);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBaseActivityReceiver in onCreate.
        unRegisterBaseActivityReceiver();
    }
}
