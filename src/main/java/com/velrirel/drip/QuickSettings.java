/*
 * Shows a quick-settings menu of tiles that each open a settings screen, and on creation fetches
 * the controller's settings menu from the server. onCreate reads the launching intent, binds and
 * wires the tiles, then reads the user, controller and shared-user ids from preferences and, when
 * online, runs GetControllerSettings in the background. The server reply arrives through
 * callbackReturn, which hands it to getSubSettings to parse into the static mMenuList and
 * mJSONData; every outcome there dismisses the progress dialog that was shown before the request.
 * Tile clicks set TYPE and pass it as the "type" extra to the chosen screen, and the fertilizer
 * tile opens a dialog with three further choices.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Acts as its own click listener for every tile and as the ServiceConnector callback target, so
 * both kinds of events land in this instance.
 */
public class QuickSettings extends AppCompatActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    /**
     * TYPE holds the screen mode last chosen; it is written just before each Intent that carries
     * it as the "type" extra, and its values 1 to 6 are set only in the click handlers.
     */
    int mMenuId, TYPE = 0;
    String mControllerId, mUserId, mFinalMenuItem = "", subUser, simNumber;
    ConnectionDetector mConnectionDetector;
    boolean isInternetPresent = false;
    ServiceConnector mServiceConnector;
    ProgressDialog mProgressDialog;
    /**
     * mReferenceId starts at 2 and is overwritten by getSubSettings with the referenceId of each
     * parsed item, so after a successful reply it holds the last item's value.
     */
    int mFinalMenuId = 59, mReferenceId = 2;
    ImageView ic_back_press;
    AppCompatTextView txt_error;
    LinearLayout time_based, flow_based, program_select, fertlizer, valve_onoff, standalone, pro_common, change_form, adjust_per;
    /**
     * Static, so the parsed reply outlives this activity instance; getSubSettings replaces it on
     * each 200 response.
     */
    public static JSONArray mJSONData;

    /**
     * Rebuilt as a new list on every reply that parses, whatever its code, so a non-200 reply
     * leaves it empty.
     */
    public static ArrayList<ControllerSettingsMenu> mMenuList;

    LinearLayout ll_menu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quicksettings);
        // Order matters: views must be bound before getMenuDetails, because its offline branch
        // writes to ll_menu and txt_error.
        getIntents();
        initViews();
        getMenuDetails();

    }

    private void getMenuDetails() {

        // Missing preferences fall back to "0" for all three ids, so the request still goes out
        // carrying "0" values.
        mUserId = PreferenceConnector.readString(QuickSettings.this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(QuickSettings.this, "controllerId", "0");
        subUser = PreferenceConnector.readString(QuickSettings.this, "shareUserId", "0");
        mServiceConnector = new ServiceConnector();
        // The callback is registered before any request starts so that the reply can reach
        // callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(QuickSettings.this);
        getFinalMenu(0);

    }

    private void initViews() {
        time_based = (LinearLayout) findViewById(R.id.ll_time_based);
        flow_based = (LinearLayout) findViewById(R.id.ll_flow_based);
        program_select = (LinearLayout) findViewById(R.id.ll_program_select);
        fertlizer = (LinearLayout) findViewById(R.id.ll_fertilizer);
        valve_onoff = (LinearLayout) findViewById(R.id.ll_valve_onoff);
        standalone = (LinearLayout) findViewById(R.id.ll_standalone);
        pro_common = (LinearLayout) findViewById(R.id.ll_common_setting);
        change_form = (LinearLayout) findViewById(R.id.ll_change_from);
        adjust_per = (LinearLayout) findViewById(R.id.ll_adjust_percentage);
        txt_error = (AppCompatTextView) findViewById(R.id.txt_error_quick_menu);
        ll_menu = (LinearLayout) findViewById(R.id.ll_quick_menu);
        ic_back_press = (ImageView) findViewById(R.id.ic_agri_irrigation_back);
        ic_back_press.setOnClickListener(this);
        time_based.setOnClickListener(this);
        flow_based.setOnClickListener(this);
        fertlizer.setOnClickListener(this);
        program_select.setOnClickListener(this);
        valve_onoff.setOnClickListener(this);
        standalone.setOnClickListener(this);
        pro_common.setOnClickListener(this);
        change_form.setOnClickListener(this);
        adjust_per.setOnClickListener(this);

    }


    private void getFinalMenu(int mReferenceId) {
        // Connectivity is checked once per call; when offline no request is made and the menu area
        // is swapped for the error text, so no progress dialog is shown on this path.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetControllerSettings().execute();
        } else {
            new AlertDialogView(QuickSettings.this, getString(R.string.warning), getString(R.string.server_error)).show();
            ll_menu.setVisibility(View.GONE);
            txt_error.setVisibility(View.VISIBLE);
            txt_error.setText("Please check your internet connection!");
        }

    }

    private void getIntents() {
        Intent getIntents = getIntent();
        // menu_id defaults to 0 when absent; sim_number is null when absent and is forwarded as it
        // is to CommonSettings.
        mMenuId = getIntents.getIntExtra("menu_id", 0);
        simNumber = getIntents.getStringExtra("sim_number");
    }

    @Override
    public void callbackReturn(String data) {
        // In this class API_TYPE is only ever set to API_SUB_SETTINGS, so every reply is routed to
        // getSubSettings.
        if (API_TYPE == API_SUB_SETTINGS) {
            getSubSettings(data);
        }
    }

    @Override
    public void onClick(View v) {
        // Exceptions from starting a screen are caught and printed, so they do not propagate out
        // of the click handler.
        try {
            switch (v.getId()) {
                case R.id.ic_agri_irrigation_back:
                    finish();
                    break;
                case R.id.ll_time_based:
                    // The time-based and flow-based tiles open the same TimeFlow screen and differ
                    // only in the type extra, 1 or 2.
                    TYPE = 1;
                    Intent i = new Intent(QuickSettings.this, TimeFlow.class);
                    i.putExtra("type", TYPE);
                    startActivity(i);
                    break;
                case R.id.ll_flow_based:
                    TYPE = 2;
                    i = new Intent(QuickSettings.this, TimeFlow.class);
                    i.putExtra("type", TYPE);
                    startActivity(i);
                    break;
                case R.id.ll_program_select:
                    TYPE = 3;
                    i = new Intent(QuickSettings.this, ProgramSelect.class);
                    i.putExtra("type", TYPE);
                    startActivity(i);
                    break;
                case R.id.ll_fertilizer:
                    // The fertilizer tile starts no screen directly; it opens a chooser dialog.
                    showMoreOptionDialog();
                    break;
                case R.id.ll_valve_onoff:
                    TYPE = 4;
                    i = new Intent(QuickSettings.this, ValveOnOff.class);
                    i.putExtra("type", TYPE);
                    startActivity(i);
                    break;
                case R.id.ll_standalone:
                    // Standalone sets TYPE to 5 but sends no extra, so the Standalone screen
                    // receives no type.
                    TYPE = 5;
                    startActivity(new Intent(QuickSettings.this, Standalone.class));
                    break;
                case R.id.ll_common_setting:
                    Intent commonIntent = new Intent(QuickSettings.this, CommonSettings.class);
                    // Forwards the SIM number received in this activity's own intent.
                    commonIntent.putExtra("sim_number", simNumber);
                    startActivity(commonIntent);
                    break;
                case R.id.ll_change_from:
                    startActivity(new Intent(QuickSettings.this, ChangeFrom.class));
                    break;
                case R.id.ll_adjust_percentage:
                    startActivity(new Intent(QuickSettings.this, AdjustPercentQuick.class));
                    break;
                // Opens TimeFlowBasedFert in mode 6, the same mode that the dialog's flow-based
                // choice sends.
                case R.id.ll_flow_based_fertilizer:
                    TYPE = 6;
                    i = new Intent(QuickSettings.this, TimeFlowBasedFert.class);
                    i.putExtra("type", TYPE);
                    startActivity(i);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a title-less dialog with a transparent window background, so only the layout's own
     * drawing shows. Picking an option starts its screen but leaves the dialog open; only the
     * close text dismisses it.
     */
    public void showMoreOptionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_quickfertlizer);
        LinearLayout time_based_fertilizer = (LinearLayout) dialog.findViewById(R.id.time_based_fertilizer);
        LinearLayout flow_based_fertilizer = (LinearLayout) dialog.findViewById(R.id.flow_based_fertilizer);
        LinearLayout fertilizerOnOff = (LinearLayout) dialog.findViewById(R.id.fertilizer_onoff);
        TextView textView = (TextView) dialog.findViewById(R.id.tv_close);
        time_based_fertilizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time-based fertilizer uses mode 5 and flow-based uses mode 6 of the same
                // TimeFlowBasedFert screen.
                TYPE = 5;
                Intent i = new Intent(QuickSettings.this, TimeFlowBasedFert.class);
                i.putExtra("type", TYPE);
                startActivity(i);
            }
        });
        flow_based_fertilizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TYPE = 6;
                Intent i = new Intent(QuickSettings.this, TimeFlowBasedFert.class);
                i.putExtra("type", TYPE);
                startActivity(i);
            }
        });
        fertilizerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(QuickSettings.this, FertilizerOnOff.class);
                startActivity(i);
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * onPreExecute runs before the background work, so API_TYPE is set and the progress dialog is
     * showing before the request is sent; this task has no onPostExecute, and the reply is handled
     * in callbackReturn.
     */
    private class GetControllerSettings extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SUB_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(QuickSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Passes the user, shared-user and controller ids read in getMenuDetails; the last
            // argument is the literal 2, not mReferenceId.
            mServiceConnector.getMenuForSettings(mUserId, subUser, mControllerId, 2);
            return null;
        }
    }

    /**
     * Parses the reply's code and data fields, whose key names come from StartApplication. Every
     * outcome, including a JSON parse error, dismisses the progress dialog, so
     * GetControllerSettings must have created that dialog first.
     */
    private void getSubSettings(String mJsonData) {

        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject mJsonObject = new JSONObject(mJsonData);
            int mServerStatusCode = mJsonObject.getInt(mStartApplication.code);
            // The message value is read and discarded, but the field must still exist, because
            // getString throws JSONException when it is missing and sends control to the catch.
            mJsonObject.getString(mStartApplication.message);
            mMenuList = new ArrayList<ControllerSettingsMenu>();

            switch (mServerStatusCode) {
                case 200:
                    // Dismissed before parsing; a JSON error inside the loop reaches the catch,
                    // which dismisses again.
                    mProgressDialog.dismiss();
                    mMenuList.clear();
                    mJSONData = mJsonObject.getJSONArray(mStartApplication.data);

                    // Each array element becomes one ControllerSettingsMenu, in array order;
                    // values are taken through toString, so a numeric JSON field such as 3 arrives
                    // as the text "3".
                    for (int i = 0; i < mJSONData.length(); i++) {

                        String controllerSettingsMenuId = mJSONData.getJSONObject(i).get(mStartApplication.menuSettingId).toString();
                        String referenceId = mJSONData.getJSONObject(i).get(mStartApplication.referenceId).toString();
                        String menuItem = mJSONData.getJSONObject(i).getString(mStartApplication.menuItem);
                        String templateType = mJSONData.getJSONObject(i).get(mStartApplication.templateType).toString();
                        String templateJSON = mJSONData.getJSONObject(i).get(mStartApplication.templateJson).toString();
                        String subMenuCount = mJSONData.getJSONObject(i).get(mStartApplication.subMenuCount).toString();
                        String hiddenFlag = mJSONData.getJSONObject(i).get(mStartApplication.hiddenFlag).toString();
                        String sendData = mJSONData.getJSONObject(i).get(mStartApplication.sendData).toString();
                        String programId = mJSONData.getJSONObject(i).get(mStartApplication.programId).toString();

                        // Integer.valueOf needs referenceId to be a decimal integer string; for
                        // example "4" sets mReferenceId to 4.
                        mReferenceId = Integer.valueOf(referenceId);
                        mMenuList.add(new ControllerSettingsMenu(controllerSettingsMenuId, referenceId, menuItem, templateType, templateJSON, subMenuCount, hiddenFlag, sendData, programId));

                    }

                    break;

                // 502 and every other code only close the dialog, leaving mMenuList empty.
                case 502:
                    mProgressDialog.dismiss();
                    break;
                default:
                    mProgressDialog.dismiss();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
        }

    }


    /**
     * Both are 1, so the routing check in callbackReturn passes from the start.
     */
    public int API_TYPE = 1;
    public final int API_SUB_SETTINGS = 1;

}
