/*
 * Shows one level of a controller's settings menu and walks deeper into it as rows are tapped.
 * When online the level comes from the web service, otherwise from the local database. Each
 * request that replies through callbackReturn sets API_TYPE first, and that single field decides
 * whether the JSON reply is parsed as a sub-menu list, a final setting, a status send, a hide or
 * an unhide. A row with sub-items reloads the list for its id; a leaf row either opens FinalScreen
 * with its data or, for a few setting ids, shows a send dialog that pushes a command by SMS, Wi-Fi
 * socket or voice call. A configuration dialog collects rows to hide or unhide in mHiddenMenuList,
 * saves them remotely or locally, then reloads the menu.
 */
package com.velrirel.drip;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.adapter.ControllerSettingsMenuAdapter;
import com.velrirel.drip.adapter.MenuConfigAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.LocalJson;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.ControllerSettingsMenu;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.ServiceConnector.ServiceCallBack;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallBack so the connector can hand replies to callbackReturn, and
 * OnClickListener for the three header icons.
 */
public class CommonSettings extends AppBaseActivity implements ServiceCallBack, OnClickListener {

    //WebService call
    public final int API_SUB_SETTINGS = 1;
    public final int API_FINAL_SETTINGS = 2;
    public final int API_SEND_STATUS = 3;
    public final int API_HIDE_MENU = 4;
    public final int API_UNHIDE_MENU = 5;

    /**
     * Selects the parser callbackReturn applies to the next reply; because one field serves every
     * request, starting a request before the previous reply arrives changes how that earlier reply
     * is parsed.
     */
    public int API_TYPE = API_SUB_SETTINGS;

    ListView lvSettings;

    ImageView ivBackIcon, ivMainSettings, ivConfigMenu;

    TextView tvSettingsHeaderName, tvSubmenuStatus;

    ControllerSettingsMenuAdapter mAdapter;

    ProgressDialog mProgressDialog;

    CommonMethods mCommonMethods;

    ServiceConnector mServiceConnector;

    //Common
    int mMenuId = 1, mReferenceId, mSubMenuId = 1, mFinalMenuId = 0, mMenuSettingId = 0;

    /**
     * mMenuItem holds the title of the level now shown; the template, send-data and reference
     * fields are filled from a leaf row by showSendDialog and read later by SendStatus.
     */
    String mUserId, mControllerId, mMenuItem = "Water Pump Controller", mLocalResponse, subUser, mTemplateType = "", mOperationMode = "", mSendData = "", mTemplateJson = "", sReferenceId = "", sMenuItem;

    /**
     * Rows whose hidden flag is "1" go to mMenuListUnHide and are the ones listed and tappable;
     * every other row goes to mMenuListHide, which only the hidden view of the config dialog
     * shows.
     */
    ArrayList<ControllerSettingsMenu> mMenuListUnHide, mMenuListHide;

    /**
     * mSubmenuListResponse is the raw list reply that the config dialog re-parses; mSendSocketData
     * is the command sent over the socket and mReceivedData the controller's answer, which
     * SendStatus forwards to the server.
     */
    String mFinalMenuItem = "", mSubmenuListResponse, mSendSocketData = "", mReceivedData = "";

    /**
     * serviceEnable is set while a row tap is being served and cleared in callbackReturn;
     * mMenuHide tells the config dialog whether it lists active rows (false) or hidden rows
     * (true).
     */
    boolean isInternetPresent = false, mMenuHide = false, serviceEnable = false;

    ConnectionDetector mConnectionDetector;

    //For send
    SendSms smsObject;

    /**
     * Each entry records the parent level before descending: its menu id, its title and its raw
     * list response.
     */
    ArrayList<HashMap<String, String>> mSubmenu;

    /**
     * Values written with hidden-menu records: online saves use mSync (0) and offline saves
     * mNotSync (1); hiding marks a record mActive (1) and unhiding mInActive (0).
     */
    int mSync = 0, mNotSync = 1, mActive = 1, mInActive = 0;

    /**
     * Built once in getCallBack and handed to every MenuConfigAdapter the config dialog creates.
     */
    MenuConfigAdapter.MenuConfigCallBack callBack;

    /**
     * mSmsState is the command text picked from a row's SMS format by setting id; mPreviousList
     * mirrors the last successful list reply.
     */
    String mSmsFormat = "", mSmsState = "", mControllerSimNumber = "", mPreviousList;

    MenuConfigAdapter mMenuConfigAdapter;

    /**
     * Rows toggled in the config dialog: in active view these are rows to hide, in hidden view
     * rows to unhide. Save refuses to send while it is empty.
     */
    ArrayList<ControllerSettingsMenu> mHiddenMenuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: widgets must exist before getIntents writes the header, and getMenu
        // needs the connector and detector created in getObjectConfiguration.
        getLayoutConfiguration();
        getWidgetConfiguration();
        getObjectConfiguration();
        getIntents();
        getMenu();
        getCallBack();
        getItemClickListener();
    }

    @Override
    public void onBackPressed() {
        // Routes through the back icon's handler, so Back just finishes this activity.
        ivBackIcon.performClick();
    }

    private void getLayoutConfiguration() {
        setContentView(R.layout.activity_common_settings);
    }

    private void getWidgetConfiguration() {
        lvSettings = (ListView) findViewById(R.id.lv_settings);
        ivBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        ivMainSettings = (ImageView) findViewById(R.id.iv_main_settings);
        ivConfigMenu = (ImageView) findViewById(R.id.iv_config_menu);
        tvSettingsHeaderName = (TextView) findViewById(R.id.tv_settings_header_name);
        tvSubmenuStatus = (TextView) findViewById(R.id.tv_submenu_status);
        ivBackIcon.setOnClickListener(this);
        ivConfigMenu.setOnClickListener(this);
        ivMainSettings.setOnClickListener(this);
    }

    private void getObjectConfiguration() {
        mServiceConnector = new ServiceConnector();
        // Registers this activity as the connector's ServiceCallBack.
        mServiceConnector.registerCallback(this);
        mCommonMethods = new CommonMethods();
        mConnectionDetector = new ConnectionDetector(this);
        mMenuListUnHide = new ArrayList<>();
        mMenuListHide = new ArrayList<>();
        mHiddenMenuList = new ArrayList<>();
        mSubmenu = new ArrayList<>();
        //For Send Sms Format for View
        smsObject = new SendSms(this);
    }

    @Override
    protected void onStop() {
        smsObject.stopSms(this);
        super.onStop();
    }

    @SuppressLint("SetTextI18n")
    private void getIntents() {
        Intent mIntent = getIntent();
        // Falls back to menu id 1 when the extra is missing.
        mMenuId = mIntent.getIntExtra("mainId", 1);
        mSubMenuId = mMenuId;
        mMenuItem = mIntent.getStringExtra("menuItem");
        // The assignment inside setText replaces the menuItem extra read above with the
        // upper-cased fixed title, so the header and mMenuItem both start with that title.
        tvSettingsHeaderName.setText(mMenuItem = "Water Pump Controller".toUpperCase());
        // Defaults to "SMS"; sendStatus uses it to choose between SMS, socket and voice call.
        mOperationMode = PreferenceConnector.readString(CommonSettings.this, "operationMode", "SMS");
        // Passed on to FinalScreen; the send dialog replaces it with the stored
        // controllerSimNumber before sending.
        mControllerSimNumber = mIntent.getStringExtra("sim_number");
    }

    /**
     * Loads the list for mMenuId. Online, GetControllerSettings sets API_TYPE and shows progress
     * before its request; offline, the same two steps happen here and the stored reply is parsed
     * at once, so both paths end in getSubSettings, which dismisses the dialog.
     */
    private void getMenu() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        // User, controller and shared-user ids are re-read on every load and default to "0" when
        // unset.
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(this, "controllerId", "0");
        subUser = PreferenceConnector.readString(this, "shareUserId", "0");
        if (isInternetPresent) {
            new GetControllerSettings().execute();
        } else {
            API_TYPE = API_SUB_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
            mLocalResponse = DataBaseHelper.getSetting(CommonSettings.this, mUserId, mControllerId, mMenuId, 0);
            callbackReturn(mLocalResponse);
        }
    }

    /**
     * The setting is identified by mReferenceId and mFinalMenuId, which the tap handler sets
     * before calling here; offline the stored setting for that pair is parsed synchronously as a
     * final-settings reply.
     */
    @SuppressLint("SetTextI18n")
    private void getFinalMenu(int currentPosition) {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetFinalMenu().execute();
        } else {
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
            String s = DataBaseHelper.getSetting(CommonSettings.this, mUserId, mControllerId, mReferenceId, mFinalMenuId);
            callbackReturn(s);
        }
    }

    /**
     * Keeps each row's hidden flag and mHiddenMenuList in step with the checkboxes of the config
     * dialog.
     */
    private void getCallBack() {
        callBack = new MenuConfigAdapter.MenuConfigCallBack() {
            @Override
            public void menuSelection(boolean b, int mPosition) {
                // In hidden view, checking a row selects it for unhiding and sets its flag to "1";
                // unchecking resets the flag and deselects it.
                if (mMenuHide) {
                    if (b) {
                        mMenuListHide.get(mPosition).setmHiddenFlag("1");
                        mHiddenMenuList.add(mMenuListHide.get(mPosition));
                    } else {
                        mMenuListHide.get(mPosition).setmHiddenFlag("0");
                        mHiddenMenuList.remove(mMenuListHide.get(mPosition));
                    }
                } else {
                    // In active view the logic is inverted: unchecking selects a row for hiding
                    // and sets its flag to "0", checking it again restores "1" and deselects it.
                    // For example, unchecking then rechecking one row leaves mHiddenMenuList as it
                    // was.
                    if (!b) {
                        mMenuListUnHide.get(mPosition).setmHiddenFlag("0");
                        mHiddenMenuList.add(mMenuListUnHide.get(mPosition));
                    } else {
                        mMenuListUnHide.get(mPosition).setmHiddenFlag("1");
                        mHiddenMenuList.remove(mMenuListUnHide.get(mPosition));
                    }
                }
                // Redraws the checkboxes from the flags just changed.
                mMenuConfigAdapter.notifyDataSetChanged();
            }
        };
    }

    private void getItemClickListener() {

        System.out.println("itemClick0" + mMenuId);

        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Check for avoid the multiple click
                if (!serviceEnable) {
                    HashMap<String, String> map = new HashMap<>();
                    // The guard stays true until callbackReturn runs, so further taps while a load
                    // is pending are dropped.
                    serviceEnable = true;
                    // Sub-menu count and ids arrive as strings; Integer.valueOf throws
                    // NumberFormatException for a non-numeric value, and nothing in this listener
                    // catches it.
                    int mCount = Integer.valueOf(mMenuListUnHide.get(position).getmSubMenuCount());
                    map.put("menuId", String.valueOf(mMenuId));
                    mReferenceId = Integer.valueOf(mMenuListUnHide.get(position).getmReferenceId());
                    // The fertilizer name is cleared on every tap and set again below only for
                    // rows F1 to F4.
                    PreferenceConnector.writeString(CommonSettings.this, "fertilizerName", "");
                    // A row with children descends a level; a row with a count of 0 or less is a
                    // leaf and loads its final setting.
                    if (mCount > 0) {
                        // The map is filled before mMenuItem changes, so it records the parent's
                        // title and list reply, then is pushed onto mSubmenu.
                        map.put("menuItem", mMenuItem);
                        mMenuItem = mMenuListUnHide.get(position).getmMenuItem();
                        // The row's settings id becomes the menu id for the next getMenu, so the
                        // next list shows this row's children.
                        mMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
                        map.put("response", mPreviousList);
                        mSubmenu.add(map);
                        // For rows titled "Program 1" to "Program 6" the row's program id and
                        // title are stored in preferences.
                        if (mMenuItem.equals("Program 1") || mMenuItem.equals("Program 2") || mMenuItem.equals("Program 3") || mMenuItem.equals("Program 4") || mMenuItem.equals("Program 5") || mMenuItem.equals("Program 6")) {
                            String programId = mMenuListUnHide.get(position).getmProgramId();
                            PreferenceConnector.writeString(CommonSettings.this, "programId", programId);
                            PreferenceConnector.writeString(CommonSettings.this, "programName", mMenuItem);
                        }
                        getMenu();
                    } else {
                        mFinalMenuItem = mMenuListUnHide.get(position).getmMenuItem();
                        // The leaf's settings id feeds both the final-settings request and the
                        // menuSettingsId preference.
                        mFinalMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
                        PreferenceConnector.writeString(CommonSettings.this, "menuSettingsId", String.valueOf(mFinalMenuId));
                        // Rows F1 to F4 store a matching label; for example "F3" stores
                        // "FERTILIZER 3".
                        if (mFinalMenuItem.equals("F1") || mFinalMenuItem.equals("F2") || mFinalMenuItem.equals("F3") || mFinalMenuItem.equals("F4")) {
                            if (mFinalMenuItem.equals("F1")) {
                                PreferenceConnector.writeString(CommonSettings.this, "fertilizerName", "FERTILIZER 1");
                            }
                            if (mFinalMenuItem.equals("F2")) {
                                PreferenceConnector.writeString(CommonSettings.this, "fertilizerName", "FERTILIZER 2");
                            }
                            if (mFinalMenuItem.equals("F3")) {
                                PreferenceConnector.writeString(CommonSettings.this, "fertilizerName", "FERTILIZER 3");
                            }
                            if (mFinalMenuItem.equals("F4")) {
                                PreferenceConnector.writeString(CommonSettings.this, "fertilizerName", "FERTILIZER 4");
                            }
                        }
                        getFinalMenu(position);
                    }
                }

            }
        });
    }

    /**
     * Clears the tap guard first so the list accepts taps again whatever the reply, then
     * dispatches on API_TYPE; a value outside 1 to 5 is ignored. Connector replies, stored offline
     * replies and locally built JSON all arrive here.
     */
    @Override
    public void callbackReturn(String response) {
        serviceEnable = false;
        switch (API_TYPE) {
            case API_SUB_SETTINGS:
                getSubSettings(response);
                break;
            case API_FINAL_SETTINGS:
                getFinalSettings(response, 0);
                break;
            case API_SEND_STATUS:
                sendResponse(response);
                break;
            case API_HIDE_MENU:
                getHideMenuResponse(response);
                break;
            case API_UNHIDE_MENU:
                getUnHideMenuResponse(response);
                break;
        }
    }

    /**
     * Reads only data element currentPosition; callbackReturn always passes 0, so the first
     * element describes the chosen setting.
     */
    private void getFinalSettings(String mResponse, int currentPosition) {
        StartApplication mApplication = new StartApplication();
        try {
            JSONObject jResonseObj = new JSONObject(mResponse);
            int jStatusCode = jResonseObj.getInt(mApplication.code);
            String jMessage = jResonseObj.getString(mApplication.message);
            if (jStatusCode == 200) {
                // Dismissed before dispatch, since the send dialog or FinalScreen follows.
                mProgressDialog.dismiss();
                JSONArray jDataArray = jResonseObj.getJSONArray(mApplication.data);
                JSONObject mDataObjects = jDataArray.getJSONObject(currentPosition);
                int menuSettingsId = Integer.valueOf(mDataObjects.get(mApplication.menuSettingId).toString());
                // For setting id 182 the row's program flag is also stored as the currentProgram
                // preference before the normal dispatch.
                if(menuSettingsId == 182) {
                    int currentProgramValue = Integer.valueOf(mDataObjects.get(mApplication.programFlag).toString());
                    PreferenceConnector.writeInteger(getApplicationContext(), "currentProgram", currentProgramValue);
                }
                // Ids 15, 24, 118, 120 and 122 stay on this screen with a send dialog whose
                // description depends on the id; every other id opens FinalScreen with the row's
                // JSON as the "data" extra.
                switch (menuSettingsId) {
                    case 15:
                        // showSendDialog replaces this header with the row's own menu item once
                        // its JSON parses.
                        showSendDialog(mMenuItem, mDataObjects.toString(), getString(R.string.popup_description_date_time));
                        break;
                    case 24:
                        showSendDialog(mMenuItem, mDataObjects.toString(), getString(R.string.popup_description_check_signal_strength));
                        break;
                    case 118:
                        showSendDialog(mMenuItem, mDataObjects.toString(), getString(R.string.popup_description_date_time));
                        break;
                    case 120:
                        showSendDialog(mMenuItem, mDataObjects.toString(), getString(R.string.popup_description_check_signal_strength));
                        break;
                    case 122:
                        showSendDialog(mMenuItem, mDataObjects.toString(), getString(R.string.popup_description_controller_status));
                        break;
                    default:
                        Intent finalScreen = new Intent(CommonSettings.this, FinalScreen.class);
                        finalScreen.putExtra("common_set", "Common Settings");
                        finalScreen.putExtra("sim_num", mControllerSimNumber);
                        finalScreen.putExtra("menuName", mFinalMenuItem);
                        finalScreen.putExtra("data", mDataObjects.toString());
                        startActivity(finalScreen);
                        break;

                }

            } else if (jStatusCode == 502) {
                // Status 502 and any other non-200 status are handled alike: a warning with the
                // server's message.
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            }
        } catch (JSONException e) {
            // A parse failure only dismisses progress and logs; no message is shown.
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
        }

    }

    /**
     * Parses a list reply into the two row lists and shows the visible rows. The config dialog
     * also calls it to re-read mSubmenuListResponse, which rebuilds every row object and so drops
     * flag changes left from an earlier dialog session.
     */
    @SuppressLint("SetTextI18n")
    private void getSubSettings(String mResult) {
        StartApplication mApplication = new StartApplication();
        try {
            JSONObject jResponseObj = new JSONObject(mResult);
            int jStatusCode = jResponseObj.getInt(mApplication.code);
            String jMessage = jResponseObj.getString(mApplication.message);
            if (jStatusCode == 200) {
                System.out.println("mMenuItem=" + mMenuItem);
                // The header follows mMenuItem, which the tap handler set to the tapped row's
                // title.
                tvSettingsHeaderName.setText(mMenuItem.toUpperCase());
                mProgressDialog.dismiss();
                // Both lists are cleared before filling, so a reload never keeps rows from the
                // previous level.
                mMenuListUnHide.clear();
                mMenuListHide.clear();
                // Kept so the config dialog can re-parse it and the next tap can push it onto
                // mSubmenu.
                mPreviousList = mResult;
                mSubmenuListResponse = mResult;
                JSONArray jDataArray = jResponseObj.getJSONArray(mApplication.data);
                for (int i = 0; i < jDataArray.length(); i++) {
                    String reference = jDataArray.getJSONObject(i).get(mApplication.menuSettingId).toString();
                    String referenceId = jDataArray.getJSONObject(i).get(mApplication.referenceId).toString();
                    String menuItem = jDataArray.getJSONObject(i).getString(mApplication.menuItem);
                    String templateType = jDataArray.getJSONObject(i).get(mApplication.templateType).toString();
                    String templateJson = jDataArray.getJSONObject(i).get(mApplication.templateJson).toString();
                    String subMenuCount = jDataArray.getJSONObject(i).get(mApplication.subMenuCount).toString();
                    String hiddenFlag = jDataArray.getJSONObject(i).get(mApplication.hiddenFlag).toString();
                    String sendData = jDataArray.getJSONObject(i).get(mApplication.sendData).toString();
                    String programId = jDataArray.getJSONObject(i).get(mApplication.programId).toString();
                    // A row with settings id 267 or 268 hides the config-menu icon.
                    if (reference.equals("267") || reference.equals("268")) {
                        ivConfigMenu.setVisibility(View.GONE);
                    }
                    // Overwritten for every row, so after the loop it holds the last row's
                    // reference id (unchanged when the list is empty); the hide and unhide
                    // requests use this value.
                    mReferenceId = Integer.valueOf(referenceId);
                    // Only "1" marks a row as shown; any other value, including "0", puts it in
                    // the hidden list.
                    if (hiddenFlag.equals("1")) {
                        mMenuListUnHide.add(new ControllerSettingsMenu(reference, referenceId, menuItem, templateType, templateJson, subMenuCount, hiddenFlag, sendData, programId));
                    } else {
                        mMenuListHide.add(new ControllerSettingsMenu(reference, referenceId, menuItem, templateType, templateJson, subMenuCount, hiddenFlag, sendData, programId));
                    }
                }
                mAdapter = new ControllerSettingsMenuAdapter(CommonSettings.this, mMenuListUnHide);
                lvSettings.setAdapter(mAdapter);
                // With no visible rows the list is replaced by a warning text.
                if (mMenuListUnHide.size() == 0) {
                    tvSubmenuStatus.setText(getString(R.string.warning_no_active_menu));
                    tvSubmenuStatus.setVisibility(View.VISIBLE);
                    lvSettings.setVisibility(View.GONE);
                } else {
                    tvSubmenuStatus.setText("");
                    tvSubmenuStatus.setVisibility(View.GONE);
                    lvSettings.setVisibility(View.VISIBLE);
                }
            } else if (jStatusCode == 502) {
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(jMessage);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
                lvSettings.setVisibility(View.GONE);
            } else {
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(jMessage);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
                lvSettings.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // The exception message itself is shown in the status text.
            mProgressDialog.dismiss();
            tvSubmenuStatus.setText(e.getMessage());
            tvSubmenuStatus.setVisibility(View.VISIBLE);
            lvSettings.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_my_devices_back_icon:
                finish();
                break;
            case R.id.iv_main_settings:
                // Opens ControllerSettings and finishes this activity so it is not left on the
                // back stack.
                startActivity(new Intent(CommonSettings.this, ControllerSettings.class));
                finish();
                break;
            case R.id.iv_config_menu:
                showConfigMenuDialog();
                break;
        }
    }

    private void showConfigMenuDialog() {
        final Dialog mDialog = new Dialog(CommonSettings.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_menu_config);
        Button btnCancel = (Button) mDialog.findViewById(R.id.tv_popup_cancel);
        final Button btnSave = (Button) mDialog.findViewById(R.id.tv_popup_save);
        final ListView lvMenu = (ListView) mDialog.findViewById(R.id.lv_menu);
        final ImageView ivMenuHideUnHide = (ImageView) mDialog.findViewById(R.id.iv_toggle_hide);
        final TextView tvMenuConfigEmpty = (TextView) mDialog.findViewById(R.id.tv_menu_config_empty);
        // Drops selections made in any earlier dialog session.
        mHiddenMenuList.clear();
        // The header is saved and restored around the re-parse because getSubSettings overwrites
        // it with mMenuItem.
        String menuName = tvSettingsHeaderName.getText().toString();
        // Re-parsing the cached reply gives fresh row objects with their server flags, undoing
        // unsaved toggles.
        if (mSubmenuListResponse != null) {
            getSubSettings(mSubmenuListResponse);
        }
        tvSettingsHeaderName.setText(menuName);
        // This is reset before the adapter is built, so the adapter, the save and toggle handlers
        // always start in active-list mode.
        mMenuHide = false;
        mMenuConfigAdapter = new MenuConfigAdapter(CommonSettings.this, mMenuListUnHide, callBack, mMenuHide);
        lvMenu.setAdapter(mMenuConfigAdapter);
        mMenuConfigAdapter.notifyDataSetChanged();
        // With no active rows, Save is disabled and dimmed to 0.4 alpha and the empty text
        // replaces the list.
        if (mMenuListUnHide.size() == 0) {
            tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
            btnSave.setEnabled(false);
            btnSave.setAlpha(Float.valueOf("0.4"));
            lvMenu.setVisibility(View.GONE);
            tvMenuConfigEmpty.setVisibility(View.VISIBLE);
        }
        mDialog.show();
        ivMenuHideUnHide.setOnClickListener(new OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Each toggle resets selections and re-parses, so picks never carry from one view
                // to the other.
                mHiddenMenuList.clear();
                if (mSubmenuListResponse != null) {
                    getSubSettings(mSubmenuListResponse);
                }
                mMenuConfigAdapter = new MenuConfigAdapter(CommonSettings.this, mMenuListUnHide, callBack, mMenuHide);
                lvMenu.setAdapter(mMenuConfigAdapter);
                mMenuConfigAdapter.notifyDataSetChanged();
                // mMenuHide is read before being flipped: true means the hidden view was showing
                // and the dialog returns to active rows; false switches to hidden rows.
                if (mMenuHide) {
                    ivMenuHideUnHide.setImageResource(R.drawable.view_hidden);
                    mMenuHide = false;
                    mMenuConfigAdapter = new MenuConfigAdapter(CommonSettings.this, mMenuListUnHide, callBack, mMenuHide);
                    lvMenu.setAdapter(mMenuConfigAdapter);
                    if (mMenuListUnHide.size() == 0) {
                        btnSave.setEnabled(false);
                        btnSave.setAlpha(Float.valueOf("0.4"));
                        tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
                        lvMenu.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setVisibility(View.VISIBLE);
                    } else {
                        // Save is re-enabled whenever the newly shown list has rows.
                        btnSave.setEnabled(true);
                        btnSave.setAlpha(Float.valueOf("1"));
                        lvMenu.setVisibility(View.VISIBLE);
                        tvMenuConfigEmpty.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setText("");
                    }
                } else {
                    ivMenuHideUnHide.setImageResource(R.drawable.view_active);
                    mMenuHide = true;
                    mMenuConfigAdapter = new MenuConfigAdapter(CommonSettings.this, mMenuListHide, callBack, mMenuHide);
                    lvMenu.setAdapter(mMenuConfigAdapter);
                    if (mMenuListHide.size() == 0) {
                        btnSave.setEnabled(false);
                        btnSave.setAlpha(Float.valueOf("0.4"));
                        tvMenuConfigEmpty.setText(getString(R.string.warning_no_hidden_menu));
                        lvMenu.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setVisibility(View.VISIBLE);
                    } else {
                        btnSave.setEnabled(true);
                        btnSave.setAlpha(Float.valueOf("1"));
                        lvMenu.setVisibility(View.VISIBLE);
                        tvMenuConfigEmpty.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setText("");
                    }
                }
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current view decides the action: hidden view unhides the selected rows,
                // active view hides them. Each goes to the server when online or straight to the
                // local database otherwise, and the dialog closes only when a request starts.
                if (mMenuHide) {
                    if (mHiddenMenuList.size() > 0) {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            mDialog.dismiss();
                            new UnHideMenu().execute();
                        } else {
                            mDialog.dismiss();
                            new OffLineUnHideMenu().execute();
                        }
                    } else {
                        // Nothing selected: the warning shows and the config dialog stays open.
                        new AlertDialogView(CommonSettings.this, getString(R.string.warning), getString(R.string.warning_no_hidden_menu_selected)).show();
                    }
                } else {
                    if (mHiddenMenuList.size() > 0) {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            mDialog.dismiss();
                            new HideMenu().execute();
                        } else {
                            mDialog.dismiss();
                            new offLineHideMenu().execute();
                        }
                    } else {
                        new AlertDialogView(CommonSettings.this, getString(R.string.warning), getString(R.string.warning_no_active_menu_selected)).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Fills the confirmation popup and, as a side effect, copies the row's ids, template, send
     * data and SMS format into fields that sendStatus and SendStatus read later.
     */
    private void showSendDialog(String sHeaderName, String sJsonData, String sDescription) {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_light_innerpage);
        Button btnSend = (Button) mDialog.findViewById(R.id.btn_popup_send);
        Button btnCancel = (Button) mDialog.findViewById(R.id.btn_popup_cancel);
        TextView tvHeader = (TextView) mDialog.findViewById(R.id.tv_popup_header);
        TextView tvDescription = (TextView) mDialog.findViewById(R.id.tv_popup_description);
        tvHeader.setText(sHeaderName.toUpperCase());
        tvDescription.setText(sDescription);

        //For Get values
        StartApplication mApplication = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(sJsonData);
            mMenuSettingId = jObject.getInt(mApplication.menuSettingId);
            sReferenceId = jObject.getString(mApplication.referenceId);
            sMenuItem = jObject.getString(mApplication.menuItem);
            mSmsFormat = jObject.getString(mApplication.smsFormat);
            mTemplateJson = jObject.getString(mApplication.templateJson);
            mTemplateType = jObject.getString(mApplication.templateType);
            mSendData = jObject.getString(mApplication.sendData);
            // smsFormat is itself a JSON string; the command text comes from one of its keys
            // chosen by setting id.
            JSONObject jsonSmsFormat = new JSONObject(mSmsFormat);
            tvHeader.setText(sMenuItem.toUpperCase());
            // Ids 149 and 122 read the same key; an id not listed leaves mSmsState as it was.
            if (mMenuSettingId == 15) {
                mSmsState = jsonSmsFormat.getString("WPCIS003");
            } else if (mMenuSettingId == 24) {
                mSmsState = jsonSmsFormat.getString("WPCIS019");
            } else if (mMenuSettingId == 118) {
                mSmsState = jsonSmsFormat.getString("LSET006");
            } else if (mMenuSettingId == 120) {
                mSmsState = jsonSmsFormat.getString("LSET009");
            } else if (mMenuSettingId == 149) {
                mSmsState = jsonSmsFormat.getString("LSET013");
            } else if (mMenuSettingId == 122) {
                mSmsState = jsonSmsFormat.getString("LSET013");
            }
        } catch (JSONException e) {
            // On a parse failure the dialog still opens and the fields keep the values they held
            // before.
            Log.i("Exception", e.getMessage());
        }

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored controllerSimNumber replaces the number from the intent before
                // sending.
                mControllerSimNumber = PreferenceConnector.readString(CommonSettings.this, "controllerSimNumber", "");
                sendStatus();
                mDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Dispatches the chosen command by operation mode: voice call hands the SIM number to
     * CommonMethods, SMS posts the status to the server (or parses a stored setting offline), and
     * WAP or WPS first exchange the command with the controller over a socket. A mode matching
     * none of these does nothing.
     */
    private void sendStatus() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        // The command picked in showSendDialog is both what the socket path sends and what
        // SendStatus reports.
        mSendSocketData = mSmsState;
        if (!mOperationMode.equals(getString(R.string.voicecall))) {
            if (mOperationMode.equals(getString(R.string.sms))) {
                mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
                if (isInternetPresent) {
                    new SendStatus().execute();
                } else {
                    // Offline, the stored setting for ids 0 and 0 is parsed as the send reply, so
                    // sendResponse dismisses the progress dialog shown above.
                    API_TYPE = API_SEND_STATUS;
                    String s = DataBaseHelper.getSetting(CommonSettings.this, mUserId, mControllerId, 0, 0);
                    callbackReturn(s);
                }
            } else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
                // SendSocketData chains to SendStatus when online, and that request's reply
                // dismisses this progress dialog.
                new SendSocketData().execute();

            }
        } else {
            mCommonMethods.voiceCallOperationMode(this, mControllerSimNumber);
        }
    }

    @SuppressLint("SetTextI18n")
    private void sendResponse(String mResult) {
        // Dismissed first because both the SMS and socket paths leave progress open until this
        // reply.
        mProgressDialog.dismiss();
        StartApplication mApplication = new StartApplication();
        try {
            JSONObject jResponseObj = new JSONObject(mResult);
            int jStatusCode = jResponseObj.getInt(mApplication.code);
            String jMessage = jResponseObj.getString(mApplication.message);
            if (jStatusCode == 200) {
                // The success toast appears only for the five setting ids that open the send
                // dialog.
                if (mMenuSettingId == 118 || mMenuSettingId == 120 || mMenuSettingId == 122 || mMenuSettingId == 15 || mMenuSettingId == 24) {
                    SendSms.sendToastSms(CommonSettings.this, sMenuItem + getString(R.string.juz_sms_sent));
                }
            } else if (jStatusCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * On success it writes the selected rows locally only when online, marking them synced; an
     * offline save has already written them as unsynced in offLineHideMenu before its local
     * success reply reaches here. Either way getMenu then reloads the list.
     */
    private void getHideMenuResponse(String mResult) {
        StartApplication mApplication = new StartApplication();
        try {
            JSONObject jResponseObj = new JSONObject(mResult);
            int jStatusCode = jResponseObj.getInt(mApplication.code);
            String jMessage = jResponseObj.getString(mApplication.message);
            if (jStatusCode == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    for (int i = 0; i < mHiddenMenuList.size(); i++) {
                        int mSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                        int mId = DataBaseHelper.isHiddenMenuAvailable(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId);
                        // An id of 0 means no local record exists, so one is inserted; otherwise
                        // the existing record is updated to active.
                        if (mId == 0) {
                            DataBaseHelper.addHiddenMenu(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId, mSync, "POST");
                        } else {
                            DataBaseHelper.updateHiddenMenu(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId, mId, mSync, mActive, "POST");
                        }
                    }
                }
                getMenu();
            } else if (jStatusCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            }
        } catch (JSONException e) {
            Log.i("JSONException", e.getMessage().toString());
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Mirrors getHideMenuResponse, except that online only rows already having a local record are
     * updated, to inactive; rows without one are left alone.
     */
    private void getUnHideMenuResponse(String mResult) {
        StartApplication mApplication = new StartApplication();
        try {
            JSONObject jResponseObj = new JSONObject(mResult);
            int jStatusCode = jResponseObj.getInt(mApplication.code);
            String jMessage = jResponseObj.getString(mApplication.message);
            if (jStatusCode == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    for (int i = 0; i < mHiddenMenuList.size(); i++) {
                        int mSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                        int mId = DataBaseHelper.isHiddenMenuAvailable(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId);
                        if (mId != 0) {
                            DataBaseHelper.updateHiddenMenu(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId, mId, mSync, mInActive, "PUT");
                        }
                    }
                }
                getMenu();
            } else if (jStatusCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), jMessage).show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Sets API_TYPE and shows progress on the UI thread before the request runs in the background;
     * doInBackground returns nothing, so the reply is handled only through the registered
     * callback.
     */
    private class GetControllerSettings extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SUB_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Passes "0" where GetFinalMenu passes the shared-user id.
            mServiceConnector.getMenuForSettings(mUserId, "0", mControllerId, mMenuId);
            return null;
        }
    }

    /**
     * Same pattern as GetControllerSettings, for the leaf identified by mReferenceId and
     * mFinalMenuId.
     */
    private class GetFinalMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId, mReferenceId, mFinalMenuId);
            return null;
        }
    }


    /**
     * Shows no progress dialog of its own; it relies on the one opened in sendStatus.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {
            StartApplication mApplication = new StartApplication();
            // These locals shadow the fields with fresh preference reads.
            String mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            String mShareUserId = PreferenceConnector.readString(CommonSettings.this, "shareUserId", "0");
            String mControllerId = PreferenceConnector.readString(CommonSettings.this, "controllerId", "0");

            // The settings body carries only the template type.
            JSONObject mJsonObject = new JSONObject();
            try {
                mJsonObject.put(mApplication.type, mTemplateType);
            } catch (JSONException e) {
                Log.i("JSONException", e.getMessage().toString());
            }
            // On the socket path mReceivedData holds the controller's answer; on the SMS path it
            // holds whatever an earlier socket exchange left, or the empty string.
            mServiceConnector.updateSetting(mUserId, mShareUserId, mControllerId, sReferenceId, String.valueOf(mMenuSettingId), mJsonObject.toString(), mReceivedData, mOperationMode, mSendSocketData);
            return null;
        }
    }


    /**
     * Refreshes user and controller ids and shows progress before sending mHiddenMenuList with the
     * current mReferenceId.
     */
    private class HideMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            API_TYPE = API_HIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(CommonSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String mShareUserId = PreferenceConnector.readString(CommonSettings.this, "shareUserId", "0");
            mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            mServiceConnector.menuHide(mUserId, mShareUserId, mControllerId, mReferenceId, mHiddenMenuList);
            return null;
        }
    }

    /**
     * Same as HideMenu but calls menuUnHide and routes the reply to getUnHideMenuResponse.
     */
    private class UnHideMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            API_TYPE = API_UNHIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(CommonSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String mShareUserId = PreferenceConnector.readString(CommonSettings.this, "shareUserId", "0");
            mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            mServiceConnector.menuUnHide(mUserId, mShareUserId, mControllerId, mReferenceId, mHiddenMenuList);
            return null;
        }
    }

    /**
     * Writes each selected row locally as unsynced and active, then returns a locally built
     * success reply that callbackReturn routes to getHideMenuResponse as if the server had
     * answered.
     */
    private class offLineHideMenu extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            API_TYPE = API_HIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(CommonSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < mHiddenMenuList.size(); i++) {
                int mSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                int mId = DataBaseHelper.isHiddenMenuAvailable(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId);
                if (mId == 0) {
                    DataBaseHelper.addHiddenMenu(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId, mNotSync, "POST");
                } else {
                    DataBaseHelper.updateHiddenMenu(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId, mId, mNotSync, mActive, "POST");
                }
            }
            // The database loop runs on the worker thread; only the reply string is handed back to
            // the UI thread.
            return LocalJson.getHiddenSuccess().toString();
        }

        @Override
        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            callbackReturn(r);
        }
    }

    /**
     * Marks each selected row that has a local record as unsynced and inactive, then returns the
     * same local success reply for getUnHideMenuResponse.
     */
    private class OffLineUnHideMenu extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            API_TYPE = API_UNHIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(CommonSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(CommonSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(CommonSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < mHiddenMenuList.size(); i++) {
                int mSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                int mId = DataBaseHelper.isHiddenMenuAvailable(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId);
                if (mId != 0) {
                    DataBaseHelper.updateHiddenMenu(CommonSettings.this, mUserId, mControllerId, mReferenceId, mSettingsId, mId, mNotSync, mInActive, "PUT");
                }
            }
            return LocalJson.getHiddenSuccess().toString();
        }

        @Override
        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            callbackReturn(r);
        }
    }

    /**
     * Exchanges mSendSocketData with the controller in the background; the result is JSON whose
     * message carries the controller's answer.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return WifiSocket.getSocketReceive(CommonSettings.this, mSendSocketData);
        }

        @Override
        protected void onPostExecute(String mResult) {
            super.onPostExecute(mResult);
            StartApplication mApplication = new StartApplication();
            try {
                JSONObject jResponseObj = new JSONObject(mResult);
                // On success the answer is kept in mReceivedData and, when online, forwarded by
                // SendStatus, whose reply dismisses progress; offline it only dismisses.
                if (jResponseObj.getInt(mApplication.code) == 200) {
                    String jMessage = jResponseObj.getString(mApplication.message);
                    mReceivedData = jMessage;
                    Log.i("AFTER RESPONSE", "\n" + jMessage);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mProgressDialog.dismiss();
                    }
                } else {
                    // A non-200 socket result ends the send with the message shown as a warning.
                    mProgressDialog.dismiss();
                    String jMessage = jResponseObj.getString(mApplication.message);
                    new AlertDialogView(CommonSettings.this, getString(R.string.warning), jMessage).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(CommonSettings.this, getString(R.string.warning), e.getMessage()).show();
            }
        }
    }
}
