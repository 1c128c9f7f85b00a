/*
 * Shows one level of a controller's settings menu tree, loaded from the server through
 * ServiceConnector when online or from DataBaseHelper when offline, and lets the user walk down
 * it. Every request first sets API_TYPE, and callbackReturn uses that value to send the reply to
 * the matching parser, so the two must stay in step. Tapping a row with children pushes the
 * current level onto mSubmenu and loads the next level; tapping a leaf opens FinalScreen or a send
 * dialog that reaches the controller by voice call, SMS or socket. A configuration dialog hides or
 * unhides rows and mirrors the choice into the local database, with a sync flag that records
 * whether the server already has it. Program rows can also be renamed, online or offline.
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.adapter.MenuConfigAdapter;
import com.velrirel.drip.adapter.ProgramEditAdapter;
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
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the ServiceConnector callback, so server replies come back
 * through callbackReturn. It is also the click listener for the three header icons.
 */
public class SubMenuSettings extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    /**
     * One progress dialog is shared by every request. Each path that shows it leaves the dismissal
     * to the parser that handles the reply, so a new request replaces the reference to the old
     * dialog.
     */
    ProgressDialog mProgressDialog;

    // CUSTOM ADAPTER
    MenuConfigAdapter mMenuConfigAdapter;

    // LISTVIEW
    ListView lvSettings;

    // OBJECT DECLARATION
    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    /**
     * Rows whose hiddenFlag is "1". These are the rows shown in the main list, and every list
     * click position indexes into this list.
     */
    ArrayList<ControllerSettingsMenu> mMenuListUnHide;
    /**
     * Rows whose hiddenFlag is anything other than "1". The configuration dialog lists them when
     * it is in unhide mode.
     */
    ArrayList<ControllerSettingsMenu> mMenuListHide;
    /**
     * The rows ticked in the configuration dialog, whether they are being hidden or unhidden. The
     * hide and unhide tasks send this list, and their replies walk it again to update the local
     * database.
     */
    ArrayList<ControllerSettingsMenu> mHiddenMenuList;
    /**
     * Back stack of parent levels. Each entry keeps the parent's menuId, its title and its raw
     * JSON reply, so a back step can redraw the parent without a new request.
     */
    ArrayList<HashMap<String, String>> mSubmenu;
    CommonMethods mCommonMethods;
    ProgramEditAdapter mAdapter;

    /* APIs */
    public final int API_SUB_SETTINGS = 1;
    public final int API_FINAL_SETTINGS = 2;
    public final int API_SEND_STATUS = 3;
    public final int API_HIDE_MENU = 4;
    public final int API_UNHIDE_MENU = 5;
    public final int API_UPDATE_PROGRAM_NAME = 6;
    /**
     * Holds which parser callbackReturn should use for the next reply. It starts at
     * API_SUB_SETTINGS, and each task or offline path overwrites it before a reply can arrive.
     */
    public int API_TYPE = 1;

    // VARIABLE DECLARATION
    String mLocalResponse, mSubmenuListResponse, mPreviousList, mTemplateJson = "",
            mMenuItem = "", mTemplateType = "", mSendData = "", mSmsFormat = "", sReferenceId = "", sMenuItem,
            mSmsState = "", mControllerSimNumber = "", mFinalMenuItem = "", mOperationMode = "", mSendSocketData = "",
            mReceivedData = "", mUserId, mControllerId, subUser;
    /**
     * programId defaults to 1 and is reset to the row's programId whenever a program name edit
     * starts.
     */
    int mReferenceId, mFinalMenuId = 0, mMenuId = 0, mSubMenuId = 0, mMenuSettingId = 0, programId = 1;
    /**
     * serviceEnable blocks further row taps while a request is pending, and callbackReturn clears
     * it. mMenuHide is true while the configuration dialog shows the hidden rows.
     */
    boolean isInternetPresent = false, mMenuHide = false, serviceEnable = false;
    /**
     * Flag values passed to DataBaseHelper. mSync or mNotSync marks whether the server already
     * holds the change, and mActive or mInActive sets whether a hidden-menu record is in force.
     */
    int mSync = 0, mNotSync = 1, mActive = 1, mInActive = 0;
    /**
     * Created with this activity and stopped in onStop.
     */
    SendSms smsObject;

    // WIDGETS LAYOUT
    ImageView ivBackIcon, ivConfigMenu, ivMainSettings;

    // CALLBACKS AND INPUT
    MenuConfigAdapter.MenuConfigCallBack callBack;
    ProgramEditAdapter.CallBackEdit callBackEdit;
    InputMethodManager inputMethodManagers;

    // WIDGETS LAYOUT
    TextView tvSettingsHeaderName, tvSubmenuStatus;
    /**
     * The full display name being saved, for example "(P2) Morning". It is built in programEdit
     * and read again by the online update task and its reply handler.
     */
    String programName;
    /**
     * Set when a rename is saved. No other code here reads these two fields.
     */
    String programNameEditReferenceId;
    String programNameEditMenuId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. The widgets must exist before getIntents writes the header, and the
        // detector and lists must exist before getMenu. callBackEdit must be ready before getMenu,
        // because the offline path parses the reply synchronously and builds the
        // ProgramEditAdapter with it.
        getLayoutConfiguration();
        getWidgetConfiguration();
        getObjectConfiguration();
        callBackEditView();
        getIntents();
        getMenu();
        getCallBack();
        getItemClickListener();

    }

    /*
     * ADAPTER CALLBACK
     */
    private void callBackEditView() {
        callBackEdit = new ProgramEditAdapter.CallBackEdit() {
            @Override
            public void showEditProgram(int position) {
                // The program number comes from the row's programId field, not from list position.
                // For example, a row with programId 3 edits program 3.
                programId = Integer.valueOf(mMenuListUnHide.get(position).getmProgramId());
                // Passes the row's title, reference id, main settings id and program number to the
                // rename dialog.
                programEdit(mMenuListUnHide.get(position).getmMenuItem(),
                        mMenuListUnHide.get(position).getmReferenceId(),
                        mMenuListUnHide.get(position).getmMainSettingsId(), String.valueOf(programId));
            }
        };
    }

    /*
     * LAYOUT CONFIGURATION
     */
    private void getLayoutConfiguration() {
        setContentView(R.layout.activity_submenu_settings);
    }

    // WIDGETS CONFIGURATION
    private void getWidgetConfiguration() {

        lvSettings = (ListView) findViewById(R.id.lv_settings);

        ivBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        ivMainSettings = (ImageView) findViewById(R.id.iv_main_settings);
        ivConfigMenu = (ImageView) findViewById(R.id.iv_config_menu);

        tvSettingsHeaderName = (TextView) findViewById(R.id.tv_settings_header_name);
        tvSubmenuStatus = (TextView) findViewById(R.id.tv_submenu_status);

        // All three icons are routed to onClick, which switches on the view id.
        ivBackIcon.setOnClickListener(this);
        ivConfigMenu.setOnClickListener(this);
        ivMainSettings.setOnClickListener(this);

    }

    /*
     * OBJECT CONFIGURATION
     */
    private void getObjectConfiguration() {

        // SERVICE CONNECTOR
        mServiceConnector = new ServiceConnector();
        // Without this registration no server reply would reach callbackReturn.
        mServiceConnector.registerCallback(this);

        // COMMON METHODS
        mCommonMethods = new CommonMethods();

        // INTERNET DETECTOR
        mConnectionDetector = new ConnectionDetector(this);

        // Used only to close the soft keyboard when the rename dialog's Save or Cancel is pressed.
        inputMethodManagers = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // ALLOCATING MEMORY
        mMenuListUnHide = new ArrayList<>();
        mMenuListHide = new ArrayList<>();
        mHiddenMenuList = new ArrayList<>();
        mSubmenu = new ArrayList<>();

        // Stopped in onStop before super.onStop().
        smsObject = new SendSms(this);
    }

    @Override
    protected void onStop() {
        // Stops the SMS object when the activity leaves the foreground.
        smsObject.stopSms(this);

        super.onStop();
    }

    /*
     * GET INTENTS FROM MAIN MENU
     */
    private void getIntents() {
        Intent intent = getIntent();
        mMenuId = intent.getIntExtra("mainId", 0);
        // Keeps the entry menu id. mMenuId itself changes on every drill-down.
        mSubMenuId = mMenuId;
        mMenuItem = intent.getStringExtra("menuItem");
        // The caller must supply a non-null "menuItem" extra, because toUpperCase is called on it
        // directly.
        tvSettingsHeaderName.setText(mMenuItem.toUpperCase());
        // Defaults to "SMS" when no mode is stored. sendStatus compares this value against string
        // resources to pick a transport.
        mOperationMode = PreferenceConnector.readString(this, "operationMode", "SMS");
    }

    // API FOR GET SUB SETTINGS
    private void getMenu() {

        // Loads the level identified by mMenuId. The user and controller ids are refreshed from
        // preferences on every call so that later requests use the current values.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        // USER DETAILS
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(this, "controllerId", "0");
        subUser = PreferenceConnector.readString(this, "shareUserId", "0");

        // CHECKING INTERNET CONNECTION
        if (isInternetPresent) {
            // The task sets API_TYPE and shows the progress dialog in onPreExecute, then requests
            // the level. The reply is parsed by getSubSettings.
            new GetControllerSettings().execute();
        } else {
            // LOAD LOCAL SETTINGS
            API_TYPE = 1;
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            mLocalResponse = DataBaseHelper.getSetting(this, mUserId, mControllerId, mMenuId, 0);
            callbackReturn(mLocalResponse);
        }
    }

    /**
     * Loads a leaf setting identified by mReferenceId and mFinalMenuId, which the row click sets
     * just before calling this method.
     */
    private void getFinalMenu(int position) {

        isInternetPresent = mConnectionDetector.isConnectingToInternet();

        // CHECKING INTERNET CONNECTION
        if (isInternetPresent) {
            new GetFinalMenu().execute();
        } else {
            // SHOW LOCAL DATA
            API_TYPE = 2;
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            // The local lookup uses the reference id and the leaf id, where the level lookup in
            // getMenu uses the menu id and 0.
            callbackReturn(DataBaseHelper.getSetting(this, mUserId, mControllerId, mReferenceId, mFinalMenuId));
        }
    }

    /*
     * CALLBACK CONFIGURATION RESPONSE
     */
    private void getCallBack() {
        // The adapter reports each checkbox change with the row's position in whichever list the
        // dialog is showing. The handler keeps both the row's hiddenFlag and mHiddenMenuList in
        // step with that change.
        callBack = new MenuConfigAdapter.MenuConfigCallBack() {
            @Override
            public void menuSelection(boolean isSelected, int position) {
                // In unhide mode, ticking a hidden row marks it "1" (visible) and queues it.
                // Unticking restores "0" and drops it from the queue.
                if (mMenuHide) {
                    if (isSelected) {
                        mMenuListHide.get(position).setmHiddenFlag("1");
                        mHiddenMenuList.add(mMenuListHide.get(position));
                    } else {
                        mMenuListHide.get(position).setmHiddenFlag("0");
                        mHiddenMenuList.remove(mMenuListHide.get(position));
                    }
                } else {
                    // In active mode the meaning flips: unticking a visible row marks it "0" and
                    // queues it for hiding, and ticking it again restores "1".
                    if (!isSelected) {
                        mMenuListUnHide.get(position).setmHiddenFlag("0");
                        mHiddenMenuList.add(mMenuListUnHide.get(position));
                    } else {
                        mMenuListUnHide.get(position).setmHiddenFlag("1");
                        mHiddenMenuList.remove(mMenuListUnHide.get(position));
                    }
                }
                // Redraws the checkboxes from the updated flags.
                mMenuConfigAdapter.notifyDataSetChanged();
            }
        };
    }

    /*
     * ITEM CLICK ON LIST VIEW SETTINGS
     */
    private void getItemClickListener() {
        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Ignores taps while a request is pending. serviceEnable stays true until
                // callbackReturn runs, so a reply that never arrives keeps the list unresponsive.
                if (!serviceEnable) {
                    HashMap<String, String> map = new HashMap<>();
                    serviceEnable = true;
                    // A positive submenu count means the row opens another level; zero means it is
                    // a leaf.
                    int subMenuCount = Integer.valueOf(mMenuListUnHide.get(position).getmSubMenuCount());
                    map.put("menuId", String.valueOf(mMenuId));
                    // The tapped row's reference id is used by the leaf request and by later hide
                    // or unhide calls. The fertilizer name preference is cleared just below, so
                    // only F1 to F4 leave a value set.
                    mReferenceId = Integer.valueOf(mMenuListUnHide.get(position).getmReferenceId());

                    /*
                     * CLEARING FERTILIZER NAME FROM PREFERENCES
                     */
                    PreferenceConnector.writeString(SubMenuSettings.this, "fertilizerName", "");

                    // Before drilling down, the current level's id, title and raw reply are
                    // captured so the back icon can restore them. For example, from menu 10 titled
                    // "IRRIGATION", tapping a row with id 53 pushes {menuId 10, menuItem
                    // IRRIGATION, response …} and then loads menu 53.
                    if (subMenuCount > 0) {
                        // The map saves the title before mMenuItem is overwritten with the tapped
                        // row's title on the next lines.
                        map.put("menuItem", mMenuItem);

                        mMenuItem = mMenuListUnHide.get(position).getmMenuItem();
                        // getMenu reads mMenuId, so the next level is fetched with the tapped
                        // row's id.
                        mMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
                        String mainSettingsId = mMenuListUnHide.get(position).getmMainSettingsId();

                        // TO HOLD PREVIOUS MENU
                        map.put("response", mPreviousList);
                        // mPreviousList holds the reply last parsed by getSubSettings, which is
                        // the level being left.
                        mSubmenu.add(map);

                        // For rows 53 to 58, the row's program id and title are stored in
                        // preferences before their submenu opens.
                        if (mainSettingsId.equals("53") || mainSettingsId.equals("54") || mainSettingsId.equals("55")
                                || mainSettingsId.equals("56") || mainSettingsId.equals("57")
                                || mainSettingsId.equals("58")) {
                            String programIdString = mMenuListUnHide.get(position).getmProgramId();
                            PreferenceConnector.writeString(SubMenuSettings.this, "programId", programIdString);
                            PreferenceConnector.writeString(SubMenuSettings.this, "programName", mMenuItem);
                        }

                        // GET NEXT LEVEL
                        getMenu();
                    } else {
                        // Leaf branch. The tapped row's title and id are kept for the final
                        // request, and the id is also stored under "menuSettingsId".
                        mFinalMenuItem = mMenuListUnHide.get(position).getmMenuItem();
                        mFinalMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
                        PreferenceConnector.writeString(SubMenuSettings.this, "menuSettingsId",
                                String.valueOf(mFinalMenuId));

                        // FERTILIZER SETTINGS

                        if ((mFinalMenuItem.equals("F1") || mFinalMenuItem.equals("F2") || mFinalMenuItem.equals("F3")
                                || mFinalMenuItem.equals("F4"))) {
                            // Maps the items F1 to F4 to the stored names "FERTILIZER 1" to
                            // "FERTILIZER 4". getFinalMenu is called afterwards whatever the item.
                            if (mFinalMenuItem.equals("F1")) {
                                PreferenceConnector.writeString(SubMenuSettings.this, "fertilizerName",
                                        "FERTILIZER 1");
                            }
                            if (mFinalMenuItem.equals("F2")) {
                                PreferenceConnector.writeString(SubMenuSettings.this, "fertilizerName",
                                        "FERTILIZER 2");
                            }
                            if (mFinalMenuItem.equals("F3")) {
                                PreferenceConnector.writeString(SubMenuSettings.this, "fertilizerName",
                                        "FERTILIZER 3");
                            }
                            if (mFinalMenuItem.equals("F4")) {
                                PreferenceConnector.writeString(SubMenuSettings.this, "fertilizerName",
                                        "FERTILIZER 4");
                            }
                        }
                        // GET FINAL MENU
                        getFinalMenu(position);
                    }
                }

            }
        });

    }

    /*
     * GET RESPONSE FROM SERVICE CALLS
     */
    @Override
    public void callbackReturn(String data) {
        // Every reply, online or offline, enters here. Clearing serviceEnable first lets row taps
        // through again even if the parser then fails.
        serviceEnable = false;
        // Dispatches on the value that the most recent request left in API_TYPE. An unknown value
        // drops the reply.
        switch (API_TYPE) {
        case API_SUB_SETTINGS:
            getSubSettings(data);
            break;

        case API_FINAL_SETTINGS:
            getFinalSettings(data, 0);
            break;

        case API_SEND_STATUS:
            sendResponse(data);
            break;

        case API_HIDE_MENU:
            getHideMenuResponse(data);
            break;

        case API_UNHIDE_MENU:
            getUnHideMenuResponse(data);
            break;

        case API_UPDATE_PROGRAM_NAME:
            getUpdateProgramNameResponse(data);
            break;

        default:
            // DO NOTHING
            break;
        }
    }

    /*
     * GET FINAL SETTINGS RESPONSE
     */
    private void getFinalSettings(String data, int position) {
        // Parses a leaf reply. The dispatcher always passes position 0, so only the first element
        // of the data array is used. Code 200 continues; any other code, or malformed JSON,
        // dismisses the dialog and shows the message or logs the error.
        StartApplication start = new StartApplication();
        try {
            JSONObject object = new JSONObject(data);
            int code = object.getInt(start.code);
            String message = object.getString(start.message);
            if (code == 200) {
                mProgressDialog.dismiss();
                JSONArray jArray = object.getJSONArray(start.data);
                // If the data array is empty this throws JSONException, and the catch block below
                // only dismisses the dialog and logs.
                JSONObject settingsDataResult = jArray.getJSONObject(position);
                // SETTING CURRENT PROGRAM
                int menuSettingId = Integer.valueOf(settingsDataResult.get(start.menuSettingId).toString());
                int programFlag;
                // For setting 182, the element's programFlag is stored as "currentProgram" before
                // the normal routing below.
                if (menuSettingId == 182) {
                    programFlag = Integer.valueOf(settingsDataResult.get(start.programFlag).toString());
                    PreferenceConnector.writeInteger(getApplicationContext(), "currentProgram", programFlag);
                }
                // Settings 15 and 118, 24 and 120, and 122 do not open a screen. They open a
                // confirm-and-send dialog, each pair with its own description text.
                switch (menuSettingId) {
                case 15:
                case 118:
                    showSendDialog(mMenuItem, settingsDataResult.toString(), getString(
                            R.string.popup_description_date_time));

                    break;
                case 24:
                case 120:
                    showSendDialog(mMenuItem, settingsDataResult.toString(), getString(
                            R.string.popup_description_check_signal_strength));
                    break;

                case 122:
                    showSendDialog(mMenuItem, settingsDataResult.toString(), getString(
                            R.string.popup_description_controller_status));
                    break;

                default:

                    // Every other setting opens FinalScreen with the leaf title and the element's
                    // JSON.
                    Intent intent = new Intent(this, FinalScreen.class);
                    intent.putExtra("menuName", mFinalMenuItem);
                    intent.putExtra("data", settingsDataResult.toString());
                    startActivity(intent);
                    break;

                }
            } else if (code == 502) {
                // Codes 502 and others are handled the same way: dismiss the dialog and show the
                // server message.
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            // A parse failure here is only logged; nothing is shown to the user.
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
        }
    }

    /*
     * GET SUB SETTINGS RESPONSE
     */
    private void getSubSettings(String data) {

        // Parses a level reply and rebuilds both row lists from it. It is used for fresh replies,
        // for back-stack restores, and to reset the dialog's lists from mSubmenuListResponse.
        String controllerType = PreferenceConnector.readString(this, "controllerType", "OWN");
        String userId = PreferenceConnector.readString(this, "user_id", "0");
        String controllerId = PreferenceConnector.readString(this, "controllerId", "0");

        StartApplication start = new StartApplication();
        try {
            JSONObject object = new JSONObject(data);
            int code = object.getInt(start.code);
            String message = object.getString(start.message);
            // Only code 200 rebuilds the lists. Any other code, or bad JSON, replaces the list
            // with the message text in tvSubmenuStatus.
            if (code == 200) {
                System.out.println("mMenuItem=" + mMenuItem);
                // mMenuItem is set by the caller (intent, drill-down or back pop) before this
                // runs, so the header follows the level being shown.
                tvSettingsHeaderName.setText(mMenuItem.toUpperCase());
                mProgressDialog.dismiss();
                mMenuListUnHide.clear();
                mMenuListHide.clear();
                // Both fields keep this reply. mPreviousList becomes the back-stack entry on the
                // next drill-down, and mSubmenuListResponse is what the configuration dialog
                // re-parses.
                mPreviousList = data;
                mSubmenuListResponse = data;
                String menuSettingId, referenceId, menuItem, templateType, templateJson, subMenuCount, hiddenFlag,
                        sendData, programId = "";
                // The config icon is made visible here so that the check inside the loop can hide
                // it again for this level.
                JSONArray jArray = object.getJSONArray(start.data);
                ivConfigMenu.setVisibility(View.VISIBLE);
                // Each element becomes a new ControllerSettingsMenu, so flag changes made on the
                // earlier objects are lost on every parse.
                for (int i = 0; i < jArray.length(); i++) {

                    menuSettingId = jArray.getJSONObject(i).get(start.menuSettingId).toString();
                    referenceId = jArray.getJSONObject(i).get(start.referenceId).toString();
                    menuItem = jArray.getJSONObject(i).getString(start.menuItem);
                    templateType = jArray.getJSONObject(i).get(start.templateType).toString();
                    templateJson = jArray.getJSONObject(i).get(start.templateJson).toString();
                    subMenuCount = jArray.getJSONObject(i).get(start.subMenuCount).toString();
                    hiddenFlag = jArray.getJSONObject(i).get(start.hiddenFlag).toString();
                    sendData = jArray.getJSONObject(i).get(start.sendData).toString();
                    programId = jArray.getJSONObject(i).get(start.programId).toString();

                    // Either of these rows hides the config icon for this list.
                    if (menuSettingId.equals("267")) {
                        ivConfigMenu.setVisibility(View.GONE);
                    } else if (menuSettingId.equals("268")) {
                        ivConfigMenu.setVisibility(View.GONE);
                    }
                    // Overwritten on every row, so after the loop mReferenceId holds the last
                    // row's reference id.
                    mReferenceId = Integer.valueOf(referenceId);

                    // hiddenFlag "1" means shown. Any other value, including "0", puts the row in
                    // the hidden list.
                    if (hiddenFlag.equals("1")) {
                        mMenuListUnHide.add(new ControllerSettingsMenu(menuSettingId, referenceId, menuItem,
                                templateType, templateJson, subMenuCount, hiddenFlag, sendData, programId));
                    } else {
                        mMenuListHide.add(new ControllerSettingsMenu(menuSettingId, referenceId, menuItem, templateType,
                                templateJson, subMenuCount, hiddenFlag, sendData, programId));

                    }

                    /*
                     * STORING PROGRAM NAMES IN LOCAL DATABASE
                     */
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // Only while online are program rows 53 to 58 copied into the local
                    // program-name table with mSync. Offline, the table is the source and is left
                    // as it is.
                    if (isInternetPresent) {
                        boolean verify;
                        if (menuSettingId.equals("53") || menuSettingId.equals("54") || menuSettingId.equals("55")
                                || menuSettingId.equals("56") || menuSettingId.equals("57")
                                || menuSettingId.equals("58")) {
                            if (controllerType.equals("OWN")) {
                                verify = DataBaseHelper.verifyInsertProgramName(this, menuItem, userId, controllerId,
                                        Integer.valueOf(programId), mSync);

                            } else {
                                // For shared controllers the share user id is used instead. userId
                                // stays replaced for the rest of the loop.
                                userId = PreferenceConnector.readString(this, "shareUserId", "0");
                                verify = DataBaseHelper.verifyInsertProgramName(this, menuItem, userId, controllerId,
                                        Integer.valueOf(programId), mSync);
                            }

                            Log.i("Updated : ", verify + "");
                        }
                    }
                }
                // Only visible rows are listed. The adapter receives callBackEdit so that its rows
                // can open the rename dialog.
                mAdapter = new ProgramEditAdapter(SubMenuSettings.this, callBackEdit, mMenuListUnHide);
                lvSettings.setAdapter(mAdapter);
                // When nothing is visible, the list is swapped for a warning text.
                if (mMenuListUnHide.size() == 0) {
                    tvSubmenuStatus.setText(getString(R.string.warning_no_active_menu));
                    tvSubmenuStatus.setVisibility(View.VISIBLE);
                    lvSettings.setVisibility(View.GONE);
                } else {
                    tvSubmenuStatus.setText("");
                    tvSubmenuStatus.setVisibility(View.GONE);
                    lvSettings.setVisibility(View.VISIBLE);
                }
            } else if (code == 502) {
                // Code 502 and other codes are treated the same way: the server message replaces
                // the list.
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(message);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
                lvSettings.setVisibility(View.GONE);
            } else {
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(message);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
                lvSettings.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // The parse error text is shown in the status view in place of the list.
            mProgressDialog.dismiss();
            tvSubmenuStatus.setText(e.getMessage());
            tvSubmenuStatus.setVisibility(View.VISIBLE);
            lvSettings.setVisibility(View.GONE);
        }

    }

    // CLICK EVENT LISTENER
    @Override
    public void onClick(View v) {
        // Dispatches header-icon clicks by view id.
        switch (v.getId()) {
        case R.id.iv_config_menu:
            showConfigMenuDialog();
            break;

        // The settings icon leaves this screen for ControllerSettings whatever the depth.
        case R.id.iv_main_settings:
            startActivity(new Intent(this, ControllerSettings.class));
            finish();
            break;

        case R.id.iv_my_devices_back_icon:
            try {
                // With an empty back stack, back returns to ControllerSettings. Otherwise the top
                // entry is restored.
                if (mSubmenu.size() < 1) {
                    startActivity(new Intent(this, ControllerSettings.class));
                    finish();
                } else {
                    // The title is restored before getSubSettings so the header shows the parent
                    // title. mMenuId is restored afterwards, and then the entry is popped. For
                    // example, at menu 53, the popped entry {10, IRRIGATION, reply} redraws menu
                    // 10 from that reply without a request.
                    mMenuItem = mSubmenu.get((mSubmenu.size() - 1)).get("menuItem");
                    getSubSettings(mSubmenu.get((mSubmenu.size() - 1)).get("response"));
                    mMenuId = Integer.valueOf(mSubmenu.get((mSubmenu.size() - 1)).get("menuId"));
                    System.out.println("mMenuItem" + mMenuItem);
                    mSubmenu.remove(mSubmenu.get((mSubmenu.size() - 1)));
                }
            } catch (Exception e) {
                // Errors during a restore, such as a non-numeric menuId, are only logged.
                Log.i("JSONException", e.getMessage().toString());
            }
            break;

        default:
            break;

        }
    }

    // SHOW CONFIGURATION MENU DIALOG
    private void showConfigMenuDialog() {

        // Builds the hide/unhide dialog. It opens in active mode, listing visible rows where
        // unticking a row marks it for hiding.
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_menu_config);

        final Button btnCancel = (Button) mDialog.findViewById(R.id.tv_popup_cancel);
        final Button btnSave = (Button) mDialog.findViewById(R.id.tv_popup_save);

        final ListView lvMenu = (ListView) mDialog.findViewById(R.id.lv_menu);
        final ImageView ivMenuHideUnHide = (ImageView) mDialog.findViewById(R.id.iv_toggle_hide);
        final TextView tvMenuConfigEmpty = (TextView) mDialog.findViewById(R.id.tv_menu_config_empty);

        // The selection starts empty on each open.
        mHiddenMenuList.clear();
        final String headerName = tvSettingsHeaderName.getText().toString();

        // Re-parsing the saved reply rebuilds both lists with their original flags, which undoes
        // any ticks left on the row objects by an earlier dialog.
        if (mSubmenuListResponse != null) {
            getSubSettings(mSubmenuListResponse);
        }

        // getSubSettings overwrote the header with mMenuItem, so the text read before the re-parse
        // is put back.
        tvSettingsHeaderName.setText(headerName);
        mMenuHide = false;
        mMenuConfigAdapter = new MenuConfigAdapter(this, mMenuListUnHide, callBack, mMenuHide);
        lvMenu.setAdapter(mMenuConfigAdapter);
        mMenuConfigAdapter.notifyDataSetChanged();

        // With no visible rows, Save is greyed out and disabled, and the empty message replaces
        // the list.
        if (mMenuListUnHide.size() == 0) {
            tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
            btnSave.setEnabled(false);
            btnSave.setAlpha((float) .4);
            lvMenu.setVisibility(View.GONE);
            tvMenuConfigEmpty.setVisibility(View.VISIBLE);
        }

        mDialog.show();

        // Switches between active and hidden mode. Each switch first clears the selection and
        // re-parses the reply, so ticks never carry over from one mode to the other.
        ivMenuHideUnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHiddenMenuList.clear();
                if (mSubmenuListResponse != null) {
                    getSubSettings(mSubmenuListResponse);
                }
                mMenuConfigAdapter = new MenuConfigAdapter(SubMenuSettings.this, mMenuListUnHide, callBack, mMenuHide);
                lvMenu.setAdapter(mMenuConfigAdapter);
                mMenuConfigAdapter.notifyDataSetChanged();

                // Leaving hidden mode: the visible rows are shown, and Save is enabled only if
                // there is at least one.
                if (mMenuHide) {
                    ivMenuHideUnHide.setImageResource(R.drawable.view_hidden);
                    mMenuHide = false;
                    mMenuConfigAdapter = new MenuConfigAdapter(SubMenuSettings.this, mMenuListUnHide, callBack,
                            mMenuHide);
                    lvMenu.setAdapter(mMenuConfigAdapter);
                    if (mMenuListUnHide.size() == 0) {
                        btnSave.setEnabled(false);
                        btnSave.setAlpha((float) .4);
                        tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
                        lvMenu.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setVisibility(View.VISIBLE);
                    } else {
                        btnSave.setEnabled(true);
                        btnSave.setAlpha((float) 1);
                        lvMenu.setVisibility(View.VISIBLE);
                        tvMenuConfigEmpty.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setText("");
                    }
                } else {
                    // Entering hidden mode: the hidden rows are listed and the icon changes. An
                    // empty hidden list disables Save and shows the no-hidden-menu warning.
                    ivMenuHideUnHide.setImageResource(R.drawable.view_active);
                    mMenuHide = true;
                    mMenuConfigAdapter = new MenuConfigAdapter(SubMenuSettings.this, mMenuListHide, callBack, mMenuHide);
                    lvMenu.setAdapter(mMenuConfigAdapter);

                    if (mMenuListHide.size() == 0) {
                        btnSave.setEnabled(false);
                        btnSave.setAlpha((float) .4);
                        tvMenuConfigEmpty.setText(getString(R.string.warning_no_hidden_menu));
                        lvMenu.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setVisibility(View.VISIBLE);
                    } else {
                        btnSave.setEnabled(true);
                        btnSave.setAlpha((float) 1);
                        lvMenu.setVisibility(View.VISIBLE);
                        tvMenuConfigEmpty.setVisibility(View.GONE);
                        tvMenuConfigEmpty.setText("");
                    }
                }
            }
        });

        // Save acts on mHiddenMenuList according to the current mode. An empty selection shows a
        // warning and leaves the dialog open.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In hidden mode the queued rows are unhidden: on the server when online,
                // otherwise locally with mNotSync.
                if (mMenuHide) {
                    if (mHiddenMenuList.size() > 0) {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        // CHECKING INTERNET CONNECTION
                        if (isInternetPresent) {
                            mDialog.dismiss();
                            new UnHideMenu().execute();
                        } else {
                            // The dialog closes before the offline task starts. The task's result
                            // goes through callbackReturn like a server reply.
                            mDialog.dismiss();
                            // UNHIDE IN OFFLINE MODE
                            new OffLineUnHideMenu().execute();
                        }
                    } else {
                        new AlertDialogView(SubMenuSettings.this, getString(R.string.warning),
                                getString(R.string.warning_no_hidden_menu_selected)).show();
                    }
                } else {
                    // CHECKING SELECTED MENU IS AVAILABLE
                    if (mHiddenMenuList.size() > 0) {
                        // CHECKING INTERNET AVAILABILITY
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        // CHECKING INTERNET CONNECTION
                        if (isInternetPresent) {
                            mDialog.dismiss();
                            // In active mode the queued rows are hidden, on the server or locally.
                            new HideMenu().execute();
                        } else {
                            mDialog.dismiss();
                            // HIDE IN OFFLINE MODE
                            new offLineHideMenu().execute();
                        }
                    } else {
                        // SHOW ALERT NO SELECTION FOR HIDING
                        new AlertDialogView(SubMenuSettings.this, getString(R.string.warning),
                                getString(R.string.warning_no_active_menu_selected)).show();
                    }
                }
            }
        });

        // Cancel only closes the dialog. Flags already changed on the row objects are reset by the
        // next parse.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    /*
     * SEND DIALOG : WITH DESCRIPTION
     */
    private void showSendDialog(String headerName, String data, String description) {

        // Shows a confirmation dialog for a direct controller command. It also pulls from the
        // setting JSON the fields that sendStatus and SendStatus later read from the shared
        // fields.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_light_innerpage);

        Button btnSend = (Button) dialog.findViewById(R.id.btn_popup_send);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_popup_cancel);
        TextView tvHeader = (TextView) dialog.findViewById(R.id.tv_popup_header);
        TextView tvDescription = (TextView) dialog.findViewById(R.id.tv_popup_description);

        tvHeader.setText(headerName.toUpperCase());
        tvDescription.setText(description);

        StartApplication start = new StartApplication();

        /*
         * JSON EXTRACT
         */
        try {
            // These fields are shared state. They stay set after the dialog closes and are read by
            // sendStatus, SendStatus and sendResponse.
            JSONObject jsonObj = new JSONObject(data);
            mMenuSettingId = jsonObj.getInt(start.menuSettingId);
            sReferenceId = jsonObj.getString(start.referenceId);
            sMenuItem = jsonObj.getString(start.menuItem);
            mSmsFormat = jsonObj.getString(start.smsFormat);
            mTemplateJson = jsonObj.getString(start.templateJson);
            mTemplateType = jsonObj.getString(start.templateType);
            mSendData = jsonObj.getString(start.sendData);
            // smsFormat is itself a JSON string. The command text is looked up in it under a key
            // chosen by the setting id.
            JSONObject smsFormat = new JSONObject(mSmsFormat);

            tvHeader.setText(sMenuItem.toUpperCase());

            // Each setting id picks one key: 15 and 24 use the WPCIS keys, and 118, 120, 149 and
            // 122 use LSET keys, with 149 and 122 sharing LSET013. For any other id, mSmsState
            // keeps its previous value.
            if (mMenuSettingId == 15) {

                mSmsState = smsFormat.getString("WPCIS003");

            } else if (mMenuSettingId == 24) {

                mSmsState = smsFormat.getString("WPCIS019");

            } else if (mMenuSettingId == 118) {

                mSmsState = smsFormat.getString("LSET006");

            } else if (mMenuSettingId == 120) {

                mSmsState = smsFormat.getString("LSET009");

            } else if (mMenuSettingId == 149) {

                mSmsState = smsFormat.getString("LSET013");

            } else if (mMenuSettingId == 122) {
                mSmsState = smsFormat.getString("LSET013");
            }

        } catch (JSONException e) {
            // If a field is missing, the dialog still opens, and any shared fields not yet reached
            // keep their old values.
            Log.i("Exception", e.getMessage());
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SIM number is read on each send, so a number changed in preferences takes
                // effect without reopening the screen.
                mControllerSimNumber = PreferenceConnector.readString(SubMenuSettings.this,
                        "controllerSimNumber", "");
                // Sends first, then closes the dialog.
                sendStatus();
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /*
     * POPUP TO EDIT PROGRAM
     */
    private void programEdit(String value, final String referenceId, final String menuId, final String programId) {

        // Opens a non-cancellable rename dialog for a program row. Save validates the name and
        // stores it on the server or locally; Cancel or Save closes the keyboard first.
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_program_edit);
        mDialog.setCancelable(false);

        final Button btnCancel = (Button) mDialog.findViewById(R.id.tv_popup_cancel);
        final Button btnSave = (Button) mDialog.findViewById(R.id.tv_popup_save);
        final EditText tvProgram = (EditText) mDialog.findViewById(R.id.tv_program);
        final ImageView ivClear = (ImageView) mDialog.findViewById(R.id.img_clear_program);

        // If the title already carries this program's prefix, the first five characters are
        // dropped before editing. For example, "(P3) Morning" with programId "3" shows "Morning".
        if (value.contains("P" + programId)) {
            tvProgram.setText(value.substring(5, value.length()));
        } else {
            tvProgram.setText(value);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManagers.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The prefix is rebuilt from the program number around the trimmed input. For
                // example, programId "2" and input "  Morning " give "(P2) Morning".
                programName = "(P" + programId + ") " + tvProgram.getText().toString().trim();

                // Input that is blank after trimming is rejected with a warning, and the dialog
                // stays open.
                if (tvProgram.getText().toString().trim().length() != 0) {
                    programNameEditReferenceId = referenceId;
                    programNameEditMenuId = menuId;
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // Online, the server update runs first, and the local row is written only
                    // after a 200 reply.
                    if (isInternetPresent) {
                        mDialog.dismiss();
                        new UpdateProgramName().execute();
                    } else {
                        // CHECK DUPLICATE
                        if (!checkDuplicateName(programName)) {
                            // Offline, the name must not already be stored for this user and
                            // controller. It is then written locally with mNotSync so it can be
                            // synced later.
                            String controllerType = PreferenceConnector.readString(SubMenuSettings.this,
                                    "controllerType", "OWN");
                            boolean verify;
                            String userId = PreferenceConnector.readString(SubMenuSettings.this,
                                    "user_id", "0");
                            String controllerId = PreferenceConnector.readString(SubMenuSettings.this,
                                    "controllerId", "0");

                            // Owned controllers are keyed by user_id and shared ones by
                            // shareUserId. The program number comes from the String parameter,
                            // which carries the same value as the programId field.
                            if (controllerType.equals("OWN")) {
                                verify = DataBaseHelper.updateProgramName(SubMenuSettings.this, programName, userId,
                                        controllerId, Integer.valueOf(programId), mNotSync);
                            } else {
                                String shareUserId = PreferenceConnector.readString(SubMenuSettings.this,
                                        "shareUserId", "0");
                                verify = DataBaseHelper.updateProgramName(SubMenuSettings.this, programName,
                                        shareUserId, controllerId, Integer.valueOf(programId), mNotSync);
                            }
                            // The dialog closes even if the local update fails. The screen is
                            // rebuilt only when it succeeds.
                            mDialog.dismiss();
                            if (verify) {
                                // Runs the whole onCreate setup again. This creates fresh lists,
                                // including an empty mSubmenu, and reloads mainId from the intent,
                                // so the screen returns to its first level and the back stack is
                                // dropped.
                                getLayoutConfiguration();
                                getWidgetConfiguration();
                                getObjectConfiguration();
                                callBackEditView();
                                getIntents();
                                getMenu();
                                getCallBack();
                                getItemClickListener();
                            }

                        } else {
                            // A duplicate name keeps the dialog open.
                            new AlertDialogView(SubMenuSettings.this, getString(R.string.warning),
                                    "The program name already exists!").show();
                        }
                    }
                } else {
                    new AlertDialogView(SubMenuSettings.this, getString(R.string.warning), "Invalid program name!")
                            .show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManagers.hideSoftInputFromWindow(v.getWindowToken(), 0);
                mDialog.dismiss();
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tvProgram.setText("");
            }
        });

        mDialog.show();

    }

    /*
     * CHECKING PROGRAMNAME DUPLICATE
     */
    private boolean checkDuplicateName(String programNameNew) {
        // Returns the DataBaseHelper result, and the caller treats true as meaning the name is
        // taken.
        String controllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");
        // The duplicate check is keyed by mUserId, or by shareUserId for shared controllers.
        String userId = mUserId;
        if (!PreferenceConnector.readString(SubMenuSettings.this, "controllerType", "OWN").equals("OWN")) {
            userId = PreferenceConnector.readString(SubMenuSettings.this, "shareUserId", "0");
        }
        // The user id is mUserId as last loaded by getMenu, unless it was swapped for the share
        // user id above.
        return DataBaseHelper.checkProgramName(SubMenuSettings.this, programNameNew, userId, controllerId);

    }

    /*
     * SENDING STATUS
     */
    private void sendStatus() {
        // Sends the command chosen in showSendDialog by the current operation mode. A mode that
        // matches none of the string resources does nothing.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        // MENU SETTINGS
        mSendSocketData = mSmsState;
        // In voice-call mode the controller SIM is called directly. No progress dialog is shown
        // and no reply is expected.
        if (mOperationMode.equals(getString(R.string.voicecall))) {
            mCommonMethods.voiceCallOperationMode(this, mControllerSimNumber);
        } else if (mOperationMode.equals(getString(R.string.sms))) {
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            if (isInternetPresent) {
                new SendStatus().execute();
            } else {
                // SMS mode while offline reads a local setting row and parses it as a send reply,
                // with API_TYPE set first so the reply reaches sendResponse.
                API_TYPE = 3;
                callbackReturn(DataBaseHelper.getSetting(this, mUserId, mControllerId, 0, 0));
            }
        } else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
            // WAP or WPS mode sends the command over the socket first. SendStatus follows only if
            // the socket reply is 200 and the device is online.
            new SendSocketData().execute();
        }
    }

    /*
     * RESPONSE FOR SEND OPERATION
     */
    private void sendResponse(String data) {
        // Dismisses first, so every branch below leaves no dialog open.
        mProgressDialog.dismiss();
        StartApplication start = new StartApplication();

        /*
         * JSON EXTRACT
         */
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.getInt(start.code);
            String message = jsonObject.getString(start.message);
            if (code == 200) {
                // On 200, a toast is shown only for the five direct-command settings, combining
                // the item title with the sent text.
                if (mMenuSettingId == 118 || mMenuSettingId == 120 || mMenuSettingId == 122 || mMenuSettingId == 15
                        || mMenuSettingId == 24) {
                    SendSms.sendToastSms(this, sMenuItem + getString(R.string.juz_sms_sent));
                }
            } else if (code == 502) {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /*
     * HIDE MENU RESPONSE
     */
    private void getHideMenuResponse(String data) {
        // Handles both the server hide reply and the offline task's result. On 200 it records the
        // hidden rows locally and reloads the level.
        StartApplication start = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.getInt(start.code);
            String message = jsonObject.getString(start.message);
            if (code == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // Online, every queued row is saved as hidden with mSync. If the device is offline
                // here, as after the offline task, the loop is skipped, and the rows that task
                // wrote keep mNotSync.
                if (isInternetPresent) {
                    int mSubMenuId;
                    int mHiddenMenuId;
                    for (int i = 0; i < mHiddenMenuList.size(); i++) {
                        mSubMenuId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                        // A return of 0 means no record exists, so one is added. Otherwise the
                        // existing record is updated to mActive.
                        mHiddenMenuId = DataBaseHelper.isHiddenMenuAvailable(this, mUserId, mControllerId, mReferenceId,
                                mSubMenuId);
                        if (mHiddenMenuId == 0) {
                            DataBaseHelper.addHiddenMenu(this, mUserId, mControllerId, mReferenceId, mSubMenuId, mSync,
                                    "POST");
                        } else {
                            DataBaseHelper.updateHiddenMenu(this, mUserId, mControllerId, mReferenceId, mSubMenuId,
                                    mHiddenMenuId, mSync, mActive, "POST");
                        }
                    }
                }
                // Reloading the level moves the rows between the visible and hidden lists
                // according to their new flags.
                getMenu();
            } else if (code == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            Log.i("JSONException", e.getMessage().toString());
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /*
     * UNHIDE MENU RESPONSE
     */
    private void getUnHideMenuResponse(String data) {

        // Handles the server unhide reply and the offline unhide result. On 200, existing hidden
        // records are set to mInActive with mSync, and the level is reloaded.
        StartApplication start = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(data);

            int code = jsonObject.getInt(start.code);
            String message = jsonObject.getString(start.message);
            if (code == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    int mSubMenuId;
                    int mHiddenMenuId;
                    for (int i = 0; i < mHiddenMenuList.size(); i++) {
                        mSubMenuId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                        mHiddenMenuId = DataBaseHelper.isHiddenMenuAvailable(this, mUserId, mControllerId, mReferenceId,
                                mSubMenuId);
                        // Rows with no stored hidden record are skipped, because there is nothing
                        // to deactivate.
                        if (mHiddenMenuId != 0) {
                            DataBaseHelper.updateHiddenMenu(this, mUserId, mControllerId, mReferenceId, mSubMenuId,
                                    mHiddenMenuId, mSync, mInActive, "PUT");
                        }
                    }
                }
                getMenu();
            } else if (code == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /*
     * UPDATED PROGRAM NAME RESPONSE
     */
    private void getUpdateProgramNameResponse(String data) {
        // After the server accepts a rename, the name is written locally with mSync and the level
        // is reloaded to show it. A failed local write leaves the list as it was.
        StartApplication start = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.getInt(start.code);
            String message = jsonObject.getString(start.message);

            if (code == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    boolean verify;
                    String controllerType = PreferenceConnector.readString(this, "controllerType", "OWN");
                    String userId = PreferenceConnector.readString(this, "user_id", "0");
                    String controllerId = PreferenceConnector.readString(this, "controllerId", "0");
                    if (controllerType.equals("OWN")) {
                        // Uses the int programId field, which showEditProgram set from the edited
                        // row.
                        verify = DataBaseHelper.updateProgramName(this, programName, userId, controllerId,
                                programId, mSync);
                    } else {
                        String shareUserId = PreferenceConnector.readString(this, "shareUserId", "0");
                        verify = DataBaseHelper.updateProgramName(this, programName, shareUserId, controllerId,
                                programId, mSync);
                    }
                    // The list is reloaded only when the local write succeeded.
                    if (verify) {
                        getMenu();
                    }
                }
            } else if (code == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /*
     * BACK PRESS ACTS AS THE BACK ICON
     */
    @Override
    public void onBackPressed() {
        // The hardware back button runs the back icon's handler, so it pops the submenu stack
        // before it leaves the screen.
        ivBackIcon.performClick();
    }

    /*
     * API FOR UPDATED PROGRAM NAME
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateProgramName extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the UI thread before the request starts, so the reply is parsed by
            // getUpdateProgramNameResponse.
            API_TYPE = API_UPDATE_PROGRAM_NAME;
            // PROGRESS BAR VISIBLE
            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(String... params) {
            String controllerType = PreferenceConnector.readString(SubMenuSettings.this, "controllerType", "OWN");
            String userId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            String controllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");

            // Owned controllers send user_id; shared controllers send shareUserId. programName and
            // programId were set when Save was pressed.
            if (controllerType.equals("OWN")) {
                mServiceConnector.updateProgramName(userId, String.valueOf(programId), programName, controllerId);
            } else {
                String shareUserId = PreferenceConnector.readString(SubMenuSettings.this, "shareUserId", "0");
                mServiceConnector.updateProgramName(shareUserId, String.valueOf(programId), programName, controllerId);
            }
            return null;
        }
    }

    /*
     * SOCKET API
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            // Sends the command text from mSmsState through WifiSocket and returns its JSON reply
            // for onPostExecute.
            return WifiSocket.getSocketReceive(SubMenuSettings.this, mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            StartApplication start = new StartApplication();
            try {
                JSONObject jObject = new JSONObject(result);
                int code = jObject.getInt(start.code);

                // Any non-200 code shows the socket reply's message and ends the send.
                if (code == 200) {
                    String message = jObject.getString(start.message);
                    // The controller's answer is kept so SendStatus can report it to the server.
                    mReceivedData = message;
                    Log.i("AFTER RESPONSE", "" + "\n" + message);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        // Online, the result is reported to the server. Offline, the exchange ends
                        // here and nothing is stored.
                        new SendStatus().execute();
                    } else {
                        mProgressDialog.dismiss();
                    }
                } else {
                    mProgressDialog.dismiss();
                    String message = jObject.getString(start.message);
                    new AlertDialogView(SubMenuSettings.this, getString(R.string.warning), message).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(SubMenuSettings.this, getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /*
     * API FOR SEND STATUS
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // SETTING API TYPE
            API_TYPE = API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {

            // Reports a sent command to the server. It uses the fields filled by showSendDialog
            // and sendStatus, plus mReceivedData, which stays at its last value and is empty until
            // a socket exchange sets it.
            StartApplication startApplication = new StartApplication();
            String userId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            String shareUserId = PreferenceConnector.readString(SubMenuSettings.this, "shareUserId", "0");
            String controllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");

            JSONObject jsonObj = new JSONObject();
            try {
                // The template type is wrapped as a one-field JSON object under the type key.
                jsonObj.put(startApplication.type, mTemplateType);
            } catch (JSONException e) {
                Log.i("JSONException", e.getMessage().toString());
            }

            // Sends the reference id, setting id, template object, controller answer, operation
            // mode and command text in one call.
            mServiceConnector.updateSetting(userId, shareUserId, controllerId, sReferenceId,
                    String.valueOf(mMenuSettingId), jsonObj.toString(), mReceivedData, mOperationMode,
                    mSendSocketData);
            return null;
        }

    }

    /*
     * HIDE MENU SERVICE CALL
     */
    private class HideMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Sets API_TYPE before anything else so the reply goes to getHideMenuResponse, then
            // refreshes the ids the reply handler writes with.
            API_TYPE = API_HIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");

            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String shareUserId = PreferenceConnector.readString(SubMenuSettings.this, "shareUserId", "0");
            mUserId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            // Sends the whole selection together with the current mReferenceId, which is the last
            // row of the level parsed most recently.
            mServiceConnector.menuHide(mUserId, shareUserId, mControllerId, mReferenceId, mHiddenMenuList);
            return null;
        }
    }

    /*
     * HIDE MENU OFFLINE MODE
     */
    private class offLineHideMenu extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Shares API_HIDE_MENU with the online task, so its result passes through
            // getHideMenuResponse as well.
            API_TYPE = API_HIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            int mSubMenuId;
            int mHiddenMenuId;
            for (int i = 0; i < mHiddenMenuList.size(); i++) {
                mSubMenuId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());

                mHiddenMenuId = DataBaseHelper.isHiddenMenuAvailable(SubMenuSettings.this, mUserId, mControllerId,
                        mReferenceId, mSubMenuId);
                // Adds a record when none exists, otherwise reactivates it. Both paths use
                // mNotSync to mark the change for later upload.
                if (mHiddenMenuId == 0) {
                    DataBaseHelper.addHiddenMenu(SubMenuSettings.this, mUserId, mControllerId, mReferenceId, mSubMenuId,
                            mNotSync, "POST");
                } else {
                    DataBaseHelper.updateHiddenMenu(SubMenuSettings.this, mUserId, mControllerId, mReferenceId,
                            mSubMenuId, mHiddenMenuId, mNotSync, mActive, "POST");
                }
            }

            // A fixed local reply stands in for the server response, so the usual reply handler
            // reloads the menu.
            return LocalJson.getHiddenSuccess().toString();
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // Runs on the UI thread, so callbackReturn can update views.
            callbackReturn(data);
        }
    }

    /*
     * UNHIDE MENU OFFLINE MODE
     */
    private class OffLineUnHideMenu extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Routes the local result to getUnHideMenuResponse and refreshes the ids the database
            // lookups use.
            API_TYPE = API_UNHIDE_MENU;
            mUserId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            int mSubMenuId;
            int mHiddenMenuId;

            for (int i = 0; i < mHiddenMenuList.size(); i++) {
                mSubMenuId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                mHiddenMenuId = DataBaseHelper.isHiddenMenuAvailable(SubMenuSettings.this, mUserId, mControllerId,
                        mReferenceId, mSubMenuId);
                // Only rows that already have a hidden record are set to mInActive with mNotSync.
                // Rows without one are left alone.
                if (mHiddenMenuId != 0) {
                    DataBaseHelper.updateHiddenMenu(SubMenuSettings.this, mUserId, mControllerId, mReferenceId,
                            mSubMenuId, mHiddenMenuId, mNotSync, mInActive, "PUT");
                }
            }

            return LocalJson.getHiddenSuccess().toString();
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // Hands the local reply to the same dispatcher that server replies use.
            callbackReturn(data);
        }
    }

    /*
     * UNHIDE MENU SERVICE CALL
     */
    private class UnHideMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Set before the request so the reply is parsed by getUnHideMenuResponse.
            API_TYPE = API_UNHIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(SubMenuSettings.this, "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(String... params) {
            String shareUserId = PreferenceConnector.readString(SubMenuSettings.this, "shareUserId", "0");
            mUserId = PreferenceConnector.readString(SubMenuSettings.this, "user_id", "0");
            // Sends the selection and the current reference id to be unhidden on the server.
            mServiceConnector.menuUnHide(mUserId, shareUserId, mControllerId, mReferenceId, mHiddenMenuList);
            return null;
        }
    }

    /*
     * API CALL FOR FINAL MENU
     */
    private class GetFinalMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request so the reply is parsed by getFinalSettings.
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(String... params) {
            // Requests the leaf chosen in the row click, passing both the user id and the share
            // user id read by getMenu.
            mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId, mReferenceId, mFinalMenuId);
            return null;
        }
    }

    /*
     * API FOR SUB SETTINGS
     */
    private class GetControllerSettings extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before the request so the reply is parsed by getSubSettings.
            API_TYPE = API_SUB_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(SubMenuSettings.this, getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(String... params) {

            // Requests the children of mMenuId, which is the entry id at first and the tapped
            // row's id after a drill-down.
            mServiceConnector.getMenuForSettings(mUserId, subUser, mControllerId, mMenuId);
            return null;
        }

    }
}
