/*
 * Shows a set of irrigation-setting tiles and, on start, fetches the settings menu for the current
 * controller from the server. onCreate binds the views and reads the "menu_id" extra. It then
 * reads the user, controller and shared-user ids from preferences and registers itself as the
 * ServiceConnector callback before checking connectivity. When online, GetControllerSettings sets
 * API_TYPE, shows a progress dialog and calls the server off the main thread; the reply comes back
 * through callbackReturn, which routes it to getSubSettings to rebuild the static mJSONData and
 * mMenuList. Each tile click opens a detail screen, passing a "type" number to the screens that
 * serve more than one tile.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.ControllerSettingsMenu;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agri_Irrigation_Menu extends AppCompatActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {
    /**
     * Records which request is pending so callbackReturn knows how to parse the reply; with one
     * request kind here it is only ever set to API_SUB_SETTINGS.
     */
    public int API_TYPE = 1;

    public final int API_SUB_SETTINGS = 1;

    /**
     * Value sent as the "type" extra, set in onClick just before each launch; it runs from 1 to 6.
     */
    int TYPE = 0;
    LinearLayout img_time_based, img_flow_based, img_mois_level, img_water_level, img_time_fer, img_flow_fer, img_pro_common,
            img_stand_alone, img_drip_common, img_common_cali, img_change_form, img_adjust_per, lin_menu;
    boolean isInternetPresent = false;
    ImageView ic_back_press;
    ConnectionDetector mConnectionDetector;
    //Userid,Controllerid
    String mUserId;
    String mControllerId;
    ServiceConnector mServiceConnector;
    int mMenuId;
    ProgressDialog mProgressDialog;
    /**
     * Public static, so other classes can read the last parsed menu; mMenuList is replaced on
     * every parsed reply, mJSONData only on a 200 reply.
     */
    public static JSONArray mJSONData;
    public static ArrayList<ControllerSettingsMenu> mMenuList;
    AppCompatTextView txt_error;
    String subUser;
    String mFinalMenuItem = "";
    int mFinalMenuId = 59;
    /**
     * Starts at 2 and is overwritten by getSubSettings with each parsed item's referenceId in
     * turn, so it ends holding the last item's value.
     */
    int mReferenceId = 2;
    Button cancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agri_irrigation);
        // Views must exist before getMenuDetails, whose offline branch hides lin_menu and shows
        // txt_error; mMenuId must be read before the request that sends it is started.
        initViews();
        getIntents();
        getMenuDetails();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the screen closes mid-request, so it is not left
        // attached to a destroyed window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }


    private void getMenuDetails() {
        // Missing preferences fall back to "0", and the request is still sent with that id.
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(this, "controllerId", "0");
        subUser = PreferenceConnector.readString(this, "shareUserId", "0");
        mServiceConnector = new ServiceConnector();
        // Registering before getFinalMenu gives the connector this activity to call back when the
        // reply arrives.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        getFinalMenu(0);
    }

    private void initViews() {
        img_time_based = (LinearLayout) findViewById(R.id.ll_time_based);
        img_flow_based = (LinearLayout) findViewById(R.id.ll_flow_based);
        img_mois_level = (LinearLayout) findViewById(R.id.ll_moisture_level_settings);
        img_water_level = (LinearLayout) findViewById(R.id.ll_water_level);
        img_time_fer = (LinearLayout) findViewById(R.id.ll_time_based_fertilizer);
        img_flow_fer = (LinearLayout) findViewById(R.id.ll_flow_based_fertilizer);
        img_pro_common = (LinearLayout) findViewById(R.id.ll_common_setting);
        img_stand_alone = (LinearLayout) findViewById(R.id.ll_standalone);
        img_drip_common = (LinearLayout) findViewById(R.id.ll_drip_common_setting);
        img_common_cali = (LinearLayout) findViewById(R.id.ll_common_calibration);
        img_change_form = (LinearLayout) findViewById(R.id.ll_change_from);
        img_adjust_per = (LinearLayout) findViewById(R.id.ll_adjust_percentage);
        txt_error = (AppCompatTextView) findViewById(R.id.txt_error_agri_menu);
        cancel = (Button) findViewById(R.id.btn_cancel);
        lin_menu = (LinearLayout) findViewById(R.id.lin_agri_menu);
        ic_back_press = (ImageView) findViewById(R.id.ic_agri_irrigation_back);
        ic_back_press.setOnClickListener(this);
        img_time_based.setOnClickListener(this);
        img_flow_based.setOnClickListener(this);
        img_mois_level.setOnClickListener(this);
        img_water_level.setOnClickListener(this);
        img_time_fer.setOnClickListener(this);
        img_flow_fer.setOnClickListener(this);
        img_pro_common.setOnClickListener(this);
        img_stand_alone.setOnClickListener(this);
        img_drip_common.setOnClickListener(this);
        img_common_cali.setOnClickListener(this);
        img_change_form.setOnClickListener(this);
        img_adjust_per.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }


    private void getFinalMenu(int position) {
        // Offline, no request is made: a warning dialog appears, the menu is hidden and txt_error
        // shows the message in its place, while mMenuList keeps its previous contents.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            // A new task is created each time because an AsyncTask instance can be executed only
            // once.
            new GetControllerSettings().execute();
        } else {
            new AlertDialogView(this, getString(R.string.warning),
                    getString(R.string.server_error)).show();
            lin_menu.setVisibility(View.GONE);
            txt_error.setVisibility(View.VISIBLE);
            txt_error.setText("Please check your internet connection!");
        }

    }

    private void getIntents() {
        Intent intent = getIntent();
        // Defaults to 0 when the caller passes no "menu_id".
        mMenuId = intent.getIntExtra("menu_id", 0);
    }

    @Override
    public void callbackReturn(String response) {
        if (API_TYPE == API_SUB_SETTINGS) {
            getSubSettings(response);
        }
    }

    @Override
    public void onClick(View v) {
        // Back and Cancel both just finish. Tiles 1 and 2 share CommonDetailsLayout, 3 and 4 share
        // CommonMoistureWat, and 5 and 6 share CommonTimeFer, so those screens tell the tiles
        // apart by "type". The other six tiles open their own screens with no extra.
        switch (v.getId()) {
            case R.id.ic_agri_irrigation_back:
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;

            case R.id.ll_time_based:
                TYPE = 1;
                Intent intent_time_based = new Intent(this, CommonDetailsLayout.class);
                intent_time_based.putExtra("type", TYPE);
                startActivity(intent_time_based);
                break;
            case R.id.ll_flow_based:
                TYPE = 2;
                Intent intent_flow_based = new Intent(this, CommonDetailsLayout.class);
                intent_flow_based.putExtra("type", TYPE);
                startActivity(intent_flow_based);
                break;
            case R.id.ll_moisture_level_settings:
                TYPE = 3;
                Intent intent_moisture_level_based = new Intent(this, CommonMoistureWat.class);
                intent_moisture_level_based.putExtra("type", TYPE);
                startActivity(intent_moisture_level_based);
                break;
            case R.id.ll_water_level:
                TYPE = 4;
                Intent intent_water_level = new Intent(this, CommonMoistureWat.class);
                intent_water_level.putExtra("type", TYPE);
                startActivity(intent_water_level);
                break;
            case R.id.ll_time_based_fertilizer:
                TYPE = 5;
                Intent intent_time_based_fer = new Intent(this, CommonTimeFer.class);
                intent_time_based_fer.putExtra("type", TYPE);
                startActivity(intent_time_based_fer);
                break;
            case R.id.ll_flow_based_fertilizer:
                TYPE = 6;
                Intent intent_flow_based_fer = new Intent(this, CommonTimeFer.class);
                intent_flow_based_fer.putExtra("type", TYPE);
                startActivity(intent_flow_based_fer);
                break;
            case R.id.ll_common_setting:
                Intent intent_common_setting = new Intent(this, ProgramCommonSetting.class);
                startActivity(intent_common_setting);
                break;
            case R.id.ll_standalone:
                Intent intent_stand_alone = new Intent(this, Standalone.class);
                startActivity(intent_stand_alone);
                break;
            case R.id.ll_drip_common_setting:
                Intent intent_drip_common_setting = new Intent(this, DripCommonSetting.class);
                startActivity(intent_drip_common_setting);
                break;
            case R.id.ll_common_calibration:
                Intent intent_common_cali = new Intent(this, CommonCalibration.class);
                startActivity(intent_common_cali);
                break;
            case R.id.ll_change_from:
                Intent intent_change_from = new Intent(this, ChangeFrom.class);
                startActivity(intent_change_from);
                break;
            case R.id.ll_adjust_percentage:
                Intent intent_adjust_per = new Intent(this, AdjustPercentage.class);
                startActivity(intent_adjust_per);
                break;
        }
    }

    private class GetControllerSettings extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request is made so callbackReturn, which checks it, sends the reply
            // to getSubSettings.
            API_TYPE = API_SUB_SETTINGS;
            // getSubSettings dismisses this dialog on every path, including a parse failure.
            mProgressDialog = ProgressUtil.showDialog(Agri_Irrigation_Menu.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs on a worker thread and returns nothing; the server reply reaches this activity
            // through callbackReturn.
            mServiceConnector.getMenuForSettings(mUserId, subUser, mControllerId, mMenuId);
            return null;
        }
    }

    /**
     * Parses a JSON object holding a code, a message and, on 200, a data array of menu items. For
     * each item it reads the fields whose keys StartApplication holds, turns numeric values into
     * strings with toString and appends a ControllerSettingsMenu. For example, a data array of
     * three items leaves mMenuList with three entries in server order and mReferenceId set from
     * the third.
     */
    private void getSubSettings(String data) {

        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(data);
            int mCode = jsonObject.getInt(mStartApplication.code);

            String mMessage = jsonObject.getString(mStartApplication.message);
            // The list is replaced with an empty one before the code is checked, so a non-200
            // reply leaves mMenuList empty rather than holding the previous menu.
            mMenuList = new ArrayList<ControllerSettingsMenu>();
            if (mCode == 200) {
                mProgressDialog.dismiss();
                mMenuList.clear();
                mJSONData = jsonObject.getJSONArray(mStartApplication.data);
                for (int i = 0; i < mJSONData.length(); i++) {
                    String mMenuSettingId = mJSONData.getJSONObject(i).get(mStartApplication.menuSettingId).toString();
                    String mReferenceId = mJSONData.getJSONObject(i).get(mStartApplication.referenceId).toString();
                    String mMenuItem = mJSONData.getJSONObject(i).getString(mStartApplication.menuItem);
                    String mTemplateType = mJSONData.getJSONObject(i).get(mStartApplication.templateType).toString();
                    String mTemplateJSON = mJSONData.getJSONObject(i).get(mStartApplication.templateJson).toString();
                    String mSubMenuCount = mJSONData.getJSONObject(i).get(mStartApplication.subMenuCount).toString();
                    String mHideFlag = mJSONData.getJSONObject(i).get(mStartApplication.hiddenFlag).toString();
                    String mDataToSend = mJSONData.getJSONObject(i).get(mStartApplication.sendData).toString();
                    String mIsProgram = mJSONData.getJSONObject(i).get(mStartApplication.programId).toString();
                    // "this." picks the int field over the local String of the same name;
                    // Integer.valueOf converts the string back to a number.
                    this.mReferenceId = Integer.valueOf(mReferenceId);
                    mMenuList.add(new ControllerSettingsMenu(mMenuSettingId, mReferenceId, mMenuItem, mTemplateType, mTemplateJSON, mSubMenuCount,
                            mHideFlag, mDataToSend, mIsProgram));
                }
                int zoneCount = mMenuList.size();
            } else if (mCode == 502) {
                // Codes 502 and any others only close the dialog; unlike the offline path, nothing
                // is shown to the user.
                mProgressDialog.dismiss();
            } else {
                mProgressDialog.dismiss();
            }

        } catch (JSONException je) {
            // A missing key or malformed body closes the dialog here; if the failure comes partway
            // through the items, mMenuList keeps the entries added so far.
            mProgressDialog.dismiss();
        }
    }
}
