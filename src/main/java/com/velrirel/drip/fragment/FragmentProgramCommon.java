/*
 * Shows one level of a controller's settings menu for a program, lets the user drill into
 * sub-menus and back, and opens or sends a leaf setting. Menu lists come from the web service when
 * a connection is present, or from the local database through DataBaseHelper when offline. Every
 * result is routed through callbackReturn, which picks a handler by the shared API_TYPE field, so
 * API_TYPE must be set before each request starts. Hide and unhide choices made in a config dialog
 * are sent to the server or written to the local database as unsynced rows, and the menu is then
 * reloaded.
 */
package com.velrirel.drip.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.FinalScreen;
import com.velrirel.drip.R;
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
 * A support Fragment that is also the ServiceConnector callback target and the click listener for
 * the config and back icons; onClick dispatches on the view id.
 */
public class FragmentProgramCommon extends Fragment implements ServiceCallBack, OnClickListener {

    ListView lvSettings;
    TextView tvSettingsHeaderName, tvSubmenuStatus, tvSubHeading;
    ControllerSettingsMenuAdapter mAdapter;
    /**
     * Rows with hiddenFlag "1" go to mMenuListUnHide, which the main list shows; all other rows go
     * to mMenuListHide. mHiddenMenuList collects the rows the user picked in the config dialog for
     * the next hide or unhide request.
     */
    ArrayList<ControllerSettingsMenu> mMenuListUnHide, mMenuListHide, mHiddenMenuList;
    ServiceConnector mServiceConnector;

    /**
     * Request kinds that callbackReturn switches on; each request path sets API_TYPE to one of
     * these before its response can arrive.
     */
    public final int API_SUB_SETTINGS = 1, API_FINAL_SETTINGS = 2, API_SEND_STATUS = 3, API_HIDE_MENU = 4, API_UNHIDE_MENU = 5;
    /**
     * Shared routing state: only one request kind is tracked at a time, so a response is handled
     * by whichever kind was set last.
     */
    public int API_TYPE = API_SUB_SETTINGS;

    /**
     * Mutable state shared between the click handlers, the send dialog and the AsyncTasks; for
     * example showSendDialog fills mTemplateType, sReferenceId and mSmsState, which sendStatus and
     * SendStatus later read.
     */
    String mControllerId, mUserId, subUser, mMenuItem = "", mPreviousList, mTemplateJson = "", mTemplateType = "", mSendData = "", mSmsFormat = "", sReferenceId = "", mSmsState = "", mControllerSimNumber = "", mProgramName, mFinalMenuItem = "";
    String mLocalResponse, mSubmenuListResponse, mOperationMode = "";
    String sMenuItem;
    /**
     * Back stack of visited menu levels; each entry holds "menuId", "menuItem" and the raw
     * "response" JSON of the parent level so it can be redrawn without a new request.
     */
    ArrayList<HashMap<String, String>> mSubmenu;
    /**
     * mReferenceId is set both from a tapped row and from the last row parsed in getSubSettings;
     * hide, unhide and final-setting requests send it.
     */
    int mReferenceId, mFinalMenuId = 0;
    int mMenuId = 0, mSubMenuId = 0, mMenuSettingId = 0;

    ProgressDialog mProgressDialog;

    ConnectionDetector mConnectionDetector;
    boolean isInternetPresent = false;
    /**
     * serviceEnable is true while a menu request started by a row tap is pending; callbackReturn
     * clears it. mMenuHide is true when the config dialog shows the hidden list.
     */
    boolean mMenuHide = false, serviceEnable = false;
    MenuConfigAdapter mMenuConfigAdapter;
    ImageView ivMainSettings, ivConfigMenu;
    /**
     * Flags written to hidden-menu rows in the local database: offline writes use mNotSync (1),
     * writes after a server success use mSync (0); mActive (1) marks a hidden entry and mInActive
     * (0) an unhidden one.
     */
    int mSync = 0, mNotSync = 1, mActive = 1, mInActive = 0;

    CommonMethods mCommonMethods;

    String mSendSocketData = "", mReceivedData = "";

    SendSms smsObject;

    /**
     * Static, so the last parsed menu array is shared by every instance of this fragment and
     * outlives it.
     */
    public static JSONArray mJSONData;

    MenuConfigAdapter.MenuConfigCallBack callBack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set-up order matters: views are bound before getIntents writes the sub heading, and
        // helpers are built before getMenu uses the connection detector and service connector.
        View v = inflater.inflate(R.layout.fragment_sub_menu, container, false);
        getWidgetConfiguration(v);
        getObjectConfiguration();
        getIntents();
        getMenu();
        getCallBack();
        getItemClickListener();
        return v;
    }

    private void getWidgetConfiguration(View view) {
        lvSettings = (ListView) view.findViewById(R.id.lv_settings);
        tvSettingsHeaderName = (TextView) view.findViewById(R.id.tv_settings_header_name);
        tvSubmenuStatus = (TextView) view.findViewById(R.id.tv_submenu_status);
        tvSubHeading = (TextView) view.findViewById(R.id.tv_sub_heading);
    }

    private void getObjectConfiguration() {
        mServiceConnector = new ServiceConnector();
        // Registering this fragment lets callbackReturn receive the service responses; the online
        // AsyncTasks below do not call callbackReturn themselves.
        mServiceConnector.registerCallback(this);
        mCommonMethods = new CommonMethods();
        mConnectionDetector = new ConnectionDetector(getActivity());
        mMenuListUnHide = new ArrayList<>();
        mMenuListHide = new ArrayList<>();
        mHiddenMenuList = new ArrayList<>();
        mSubmenu = new ArrayList<>();
        // The SendSms object is kept so onStop can stop it when the fragment leaves the screen.
        smsObject = new SendSms(getActivity());
    }

    @Override
    public void onStop() {
        // Stops SMS work before the fragment stops.
        smsObject.stopSms(getActivity());
        super.onStop();
    }

    /**
     * Reads the fragment arguments; "menu_id" must be present and numeric, since Integer.parseInt
     * throws on null or non-numeric text.
     */
    private void getIntents() {
        String mMenuString = getArguments().getString("menu_id", null);
        mProgramName = getArguments().getString("pro_name");
        mMenuId = Integer.parseInt(mMenuString);
        mSubMenuId = mMenuId;


        // Defaults to "SMS" when no operation mode has been stored; sendStatus compares this value
        // against string resources to pick the send channel.
        mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");

        tvSubHeading.setText(mProgramName);

    }

    /**
     * Loads the menu level for mMenuId: online through GetControllerSettings, offline by reading
     * the stored setting and passing it straight to callbackReturn on the calling thread.
     */
    private void getMenu() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        // User, controller and shared-user ids are read again on each load so the request uses the
        // current stored values.
        mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
        mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
        subUser = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
        if (isInternetPresent) {
            new GetControllerSettings().execute();
        } else {
            API_TYPE = API_SUB_SETTINGS;
            // The progress dialog is shown first because getSubSettings dismisses mProgressDialog
            // on every outcome.
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            // The trailing 0 asks the local store for the menu level itself rather than a final
            // setting, mirroring getFinalMenu which passes mFinalMenuId there.
            mLocalResponse = DataBaseHelper.getSetting(getActivity(), mUserId, mControllerId, mMenuId, 0);
            callbackReturn(mLocalResponse);
        }
    }

    /**
     * Loads the leaf setting identified by mReferenceId and mFinalMenuId, which the row tap sets
     * beforehand; the offline path answers synchronously from the database under
     * API_FINAL_SETTINGS.
     */
    private void getFinalMenu(int i) {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetFinalMenu().execute();
        } else {
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            callbackReturn(DataBaseHelper.getSetting(getActivity(), mUserId, mControllerId, mReferenceId, mFinalMenuId));
        }
    }

    /**
     * Builds the selection callback that MenuConfigAdapter calls when a row in the config dialog
     * is checked or unchecked.
     */
    private void getCallBack() {

        callBack = new MenuConfigAdapter.MenuConfigCallBack() {
            @Override
            public void menuSelection(boolean selection, int position) {

                // Selection meaning depends on the list shown: in the hidden list, checking a row
                // marks it visible ("1") and queues it for unhide; in the visible list, unchecking
                // a row marks it hidden ("0") and queues it for hide. Reversing the choice removes
                // it from the queue again.
                if (mMenuHide) {
                    if (selection) {
                        mMenuListHide.get(position).setmHiddenFlag("1");
                        mHiddenMenuList.add(mMenuListHide.get(position));
                    } else {
                        mMenuListHide.get(position).setmHiddenFlag("0");
                        mHiddenMenuList.remove(mMenuListHide.get(position));
                    }
                } else {
                    if (!selection) {
                        mMenuListUnHide.get(position).setmHiddenFlag("0");
                        mHiddenMenuList.add(mMenuListUnHide.get(position));
                    } else {
                        mMenuListUnHide.get(position).setmHiddenFlag("1");
                        mHiddenMenuList.remove(mMenuListUnHide.get(position));
                    }
                }

                // Refreshes the dialog list so the changed flag is drawn.
                mMenuConfigAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Handles taps on menu rows: rows with sub-menus drill one level deeper, rows without open the
     * final setting.
     */
    private void getItemClickListener() {
        System.out.println("itemClick0" + mMenuId);

        lvSettings.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                // Taps are ignored while a previous request is pending; serviceEnable stays true
                // until callbackReturn runs, which in the offline paths happens before this
                // handler returns.
                if (!serviceEnable) {
                    HashMap<String, String> menu = new HashMap<>();
                    serviceEnable = true;
                    // Row fields are stored as strings, so they are parsed here; a non-numeric
                    // count or id throws NumberFormatException.
                    int mSubMenuCount = Integer.valueOf(mMenuListUnHide.get(position).getmSubMenuCount());
                    menu.put("menuId", String.valueOf(mMenuId));
                    mReferenceId = Integer.valueOf(mMenuListUnHide.get(position).getmReferenceId());
                    // Clears any fertilizer name left from an earlier leaf tap; only F1 to F4 set
                    // it again below.
                    PreferenceConnector.writeString(getActivity(), "fertilizerName", "");
                    if (mSubMenuCount > 0) {
                        // The entry records the parent level: mMenuItem is stored before it is
                        // replaced by the tapped row's name. Example: at menu 10 showing response
                        // R, tapping a row with subMenuCount 3 and main settings id 42 pushes
                        // {menuId "10", menuItem previous name, response R}, then loads menu 42.
                        menu.put("menuItem", mMenuItem);
                        mMenuItem = mMenuListUnHide.get(position).getmMenuItem();

                        mMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
                        menu.put("response", mPreviousList);
                        mSubmenu.add(menu);
                        String view_program_id = getArguments().getString("pro_id", null);
                        mMenuListUnHide.get(position).getmProgramId();
                        // Stores the program id from the fragment arguments and the tapped row's
                        // name for later screens.
                        PreferenceConnector.writeString(getActivity(), "programId", view_program_id);
                        PreferenceConnector.writeString(getActivity(), "programName", mMenuItem);
                        if (mMenuItem.equals("Program 1")) {
                        } else if (mMenuItem.equals("Program 2")) {
                        } else if (mMenuItem.equals("Program 3")) {
                        } else if (mMenuItem.equals("Program 4")) {
                        } else if (mMenuItem.equals("Program 5")) {
                        } else if (mMenuItem.equals("Program 6")) {
                        }
                        // Reloads using the new mMenuId; getSubSettings then replaces both lists
                        // with the child level.
                        getMenu();
                    } else {
                        // Leaf row: its main settings id becomes mFinalMenuId and is also stored
                        // under "menuSettingsId".
                        mFinalMenuItem = mMenuListUnHide.get(position).getmMenuItem();

                        mFinalMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
                        PreferenceConnector.writeString(getActivity(), "menuSettingsId", String.valueOf(mFinalMenuId));
                        // Leaf items named F1, F2, F3 or F4 store "FERTILIZER 1" to "FERTILIZER 4"
                        // respectively; any other name keeps the empty value written above.
                        if (mFinalMenuItem.equals("F1") || mFinalMenuItem.equals("F2") || mFinalMenuItem.equals("F3") || mFinalMenuItem.equals("F4")) {
                            if (mFinalMenuItem.equals("F1")) {
                                PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 1");
                            }
                        }
                        if (mFinalMenuItem.equals("F2")) {
                            PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 2");
                        }
                        if (mFinalMenuItem.equals("F3")) {
                            PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 3");
                        }
                        if (mFinalMenuItem.equals("F4")) {
                            PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 4");
                        }
                        getFinalMenu(position);
                    }
                }
            }
        });
    }


    @Override
    public void callbackReturn(String jsonData) {
        // Clearing serviceEnable first re-enables row taps whatever the outcome of the response.
        serviceEnable = false;
        // Dispatches on the request kind set last; an API_TYPE outside the five constants is
        // ignored.
        switch (API_TYPE) {
            case API_SUB_SETTINGS:
                getSubSettings(jsonData);
                break;
            case API_FINAL_SETTINGS:
                // Index 0 is always passed, so only the first object of the returned data array is
                // used.
                getFinalSettings(jsonData, 0);
                break;
            case API_SEND_STATUS:
                sendResponse(jsonData);
                break;
            case API_HIDE_MENU:
                getHideMenuResponse(jsonData);
                break;
            case API_UNHIDE_MENU:
                getUnHideMenuResponse(jsonData);
                break;
        }
    }


    /**
     * Handles a final-setting response: on code 200 it either opens a confirm-and-send dialog or
     * starts FinalScreen; other codes show the server message in a warning dialog.
     */
    private void getFinalSettings(String jsonString, int position) {
        StartApplication startApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int mCode = jsonObject.getInt(startApplication.code);
            String mMessage = jsonObject.getString(startApplication.message);

            if (mCode == 200) {
                mProgressDialog.dismiss();
                JSONArray mJsonArray = jsonObject.getJSONArray(startApplication.data);
                JSONObject mJSONobject = mJsonArray.getJSONObject(position);

                // The settings id arrives as any JSON value and is converted through its string
                // form, so "24" and 24 both parse.
                int mMenuSettingsId = Integer.valueOf(mJSONobject.get(startApplication.menuSettingId).toString());
                // For settings id 182 the programFlag value is stored as "currentProgram" before
                // the switch below runs.
                if (mMenuSettingsId == 182) {
                    int mCurrentProgram = Integer.valueOf(mJSONobject.get(startApplication.programFlag).toString());
                    PreferenceConnector.writeInteger(getActivity(), "currentProgram", mCurrentProgram);
                }
                // Settings ids 24, 15, 118, 120 and 122 open the send dialog with a matching
                // description; showSendDialog then takes the SMS text for that id from the row's
                // smsFormat.
                switch (mMenuSettingsId) {
                    case 24:
                        showSendDialog(mMenuItem, mJSONobject.toString(), getString(R.string.popup_description_check_signal_strength));
                        break;
                    case 15:
                        showSendDialog(mMenuItem, mJSONobject.toString(), getString(R.string.popup_description_date_time));
                        break;
                    case 118:
                        showSendDialog(mMenuItem, mJSONobject.toString(), getString(R.string.popup_description_date_time));
                        break;
                    case 120:
                        showSendDialog(mMenuItem, mJSONobject.toString(), getString(R.string.popup_description_check_signal_strength));
                        break;
                    case 122:
                        showSendDialog(mMenuItem, mJSONobject.toString(), getString(R.string.popup_description_controller_status));
                        break;
                    default:
                        // Any other settings id opens FinalScreen with the program id and name
                        // from the fragment arguments and the whole setting object as "data".
                        Intent mIntent = new Intent(getActivity(), FinalScreen.class);
                        String view_program_id = getArguments().getString("pro_id");
                        String mProgramName = getArguments().getString("pro_name");
                        mIntent.putExtra("pro_id", view_program_id);
                        mIntent.putExtra("data", mJSONobject.toString());
                        mIntent.putExtra("pro_name", mProgramName);
                        startActivity(mIntent);
                        break;
                }
            } else if (mCode == 502) {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            } else {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            // JSON errors only close the progress dialog and log, so the screen stays as it was.
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
        }
    }

    /**
     * Parses a menu-level response and redraws the list. It is also called with saved JSON by the
     * back button and the config dialog, so it must not depend on a request being in flight.
     */
    private void getSubSettings(String jsonString) {
        StartApplication startApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int mCode = jsonObject.getInt(startApplication.code);
            String mMessage = jsonObject.getString(startApplication.message);
            if (mCode == 200) {
                System.out.println("mMenuItem=" + mMenuItem);
                mProgressDialog.dismiss();
                // Both lists are cleared before refilling, so reparsing the same response never
                // duplicates rows.
                mMenuListUnHide.clear();
                mMenuListHide.clear();
                // mPreviousList is what the next drill-down pushes onto mSubmenu;
                // mSubmenuListResponse is what the config dialog reparses to reset its lists.
                mPreviousList = jsonString;
                mSubmenuListResponse = jsonString;
                mJSONData = jsonObject.getJSONArray(startApplication.data);

                for (int i = 0; i < mJSONData.length(); i++) {

                    String menuSettingId = mJSONData.getJSONObject(i).get(startApplication.menuSettingId).toString();
                    String referenceId = mJSONData.getJSONObject(i).get(startApplication.referenceId).toString();
                    String menuItem = mJSONData.getJSONObject(i).getString(startApplication.menuItem);
                    String templateType = mJSONData.getJSONObject(i).get(startApplication.templateType).toString();
                    String templateJson = mJSONData.getJSONObject(i).get(startApplication.templateJson).toString();
                    String subMenuCount = mJSONData.getJSONObject(i).get(startApplication.subMenuCount).toString();

                    String hiddenFlag = mJSONData.getJSONObject(i).get(startApplication.hiddenFlag).toString();
                    String sendData = mJSONData.getJSONObject(i).get(startApplication.sendData).toString();
                    String programId = mJSONData.getJSONObject(i).get(startApplication.programId).toString();

                    if (menuSettingId.equals("267") || menuSettingId.equals("268")) {
                    }
                    // Overwritten on each pass, so after the loop mReferenceId holds the last
                    // row's reference id; an empty data array leaves it unchanged.
                    mReferenceId = Integer.valueOf(referenceId);
                    if (hiddenFlag.equals("1")) {
                        ControllerSettingsMenu menu = new ControllerSettingsMenu(menuSettingId, referenceId, menuItem, templateType, templateJson,
                                subMenuCount, hiddenFlag, sendData, programId);
                        mMenuListUnHide.add(menu);
                    } else {
                        ControllerSettingsMenu menu = new ControllerSettingsMenu(menuSettingId, referenceId, menuItem, templateType, templateJson,
                                subMenuCount, hiddenFlag, sendData, programId);
                        mMenuListHide.add(menu);
                    }
                }

                // Only visible rows are shown; hidden rows appear only in the config dialog.
                mAdapter = new ControllerSettingsMenuAdapter(getActivity(), mMenuListUnHide);
                lvSettings.setAdapter(mAdapter);
                // An empty visible list swaps the list for a "no active menu" message.
                if (mMenuListUnHide.size() == 0) {
                    tvSubmenuStatus.setText(getString(R.string.warning_no_active_menu));
                    tvSubmenuStatus.setVisibility(View.VISIBLE);
                    lvSettings.setVisibility(View.GONE);
                } else {
                    tvSubmenuStatus.setText("");
                    tvSubmenuStatus.setVisibility(View.GONE);
                    lvSettings.setVisibility(View.VISIBLE);

                }

            } else if (mCode == 502) {
                mProgressDialog.dismiss();

                tvSubmenuStatus.setText(mMessage);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
                lvSettings.setVisibility(View.GONE);

            } else {
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(mMessage);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
                lvSettings.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A parse error shows the exception text in the status view and hides the list.
            mProgressDialog.dismiss();
            tvSubmenuStatus.setText(e.getMessage());
            tvSubmenuStatus.setVisibility(View.VISIBLE);
            lvSettings.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_config_menu:
                showConfigMenuDialog();
                break;

            // Back pops one level: it restores the parent's item name, redraws the saved response
            // without a request, restores the parent menu id and removes the entry. With an empty
            // stack nothing happens.
            case R.id.iv_my_devices_back_icon:
                try {
                    if (mSubmenu.size() >= 1) {

                        // The last index is size - 1, the most recently pushed level; for a stack
                        // of 2 entries, index 1 is read and then removed.
                        mMenuItem = mSubmenu.get((mSubmenu.size() - 1)).get("menuItem");
                        getSubSettings(mSubmenu.get((mSubmenu.size() - 1)).get("response"));
                        mMenuId = Integer.valueOf(mSubmenu.get((mSubmenu.size() - 1)).get("menuId"));
                        System.out.println("mMenuItem" + mMenuItem);
                        mSubmenu.remove((mSubmenu.get((mSubmenu.size() - 1))));
                    }
                } catch (Exception e) {
                    Log.i("JSONException", e.getMessage().toString());
                }
                break;
        }
    }

    /**
     * Opens the dialog for choosing menus to hide or unhide. It starts on the visible list and the
     * toggle icon switches between the visible and hidden lists.
     */
    private void showConfigMenuDialog() {

        final Dialog mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_menu_config);

        final Button btnCancel = (Button) mDialog.findViewById(R.id.tv_popup_cancel);
        final Button btnSave = (Button) mDialog.findViewById(R.id.tv_popup_save);
        final ListView lvMenu = (ListView) mDialog.findViewById(R.id.lv_menu);
        final ImageView ivToggleHide = (ImageView) mDialog.findViewById(R.id.iv_toggle_hide);
        final TextView tvHiddenMessage = (TextView) mDialog.findViewById(R.id.tv_menu_config_empty);

        // Pending selections are dropped and the lists are rebuilt from the saved response, so
        // flag edits made in an earlier dialog do not carry over.
        mHiddenMenuList.clear();
        // The header text is saved and set back so the reparse leaves it as shown.
        String mHeaderName = tvSettingsHeaderName.getText().toString();
        getSubSettings(mSubmenuListResponse);
        tvSettingsHeaderName.setText(mHeaderName);
        mMenuConfigAdapter = new MenuConfigAdapter(getActivity(), mMenuListUnHide, callBack, false);
        lvMenu.setAdapter(mMenuConfigAdapter);
        mMenuConfigAdapter.notifyDataSetChanged();
        mMenuHide = false;
        // With no visible menus, Save is disabled and dimmed to 0.4 alpha and the empty message
        // replaces the list.
        if (mMenuListUnHide.size() == 0) {
            tvHiddenMessage.setText(getString(R.string.warning_no_active_menu));
            btnSave.setEnabled(false);
            btnSave.setAlpha(0.4f);
            lvMenu.setVisibility(View.GONE);
            tvHiddenMessage.setVisibility(View.VISIBLE);
        }
        mDialog.show();

        ivToggleHide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each toggle also clears the selection and reparses, so switching lists discards
                // choices made in the other list.
                mHiddenMenuList.clear();
                getSubSettings(mSubmenuListResponse);
                mMenuConfigAdapter = new MenuConfigAdapter(getActivity(), mMenuListUnHide, callBack, mMenuHide);
                lvMenu.setAdapter(mMenuConfigAdapter);
                mMenuConfigAdapter.notifyDataSetChanged();
                // mMenuHide tells which list was showing; the branch flips it and binds the other
                // list, re-enabling Save only when that list has rows.
                if (mMenuHide) {
                    ivToggleHide.setImageResource(R.drawable.view_hidden);
                    mMenuHide = false;
                    mMenuConfigAdapter = new MenuConfigAdapter(getActivity(), mMenuListUnHide, callBack, mMenuHide);
                    lvMenu.setAdapter(mMenuConfigAdapter);

                    if (mMenuListUnHide.size() == 0) {
                        btnSave.setEnabled(false);
                        btnSave.setAlpha(0.4f);
                        tvHiddenMessage.setText(getString(R.string.warning_no_active_menu));
                        lvMenu.setVisibility(View.GONE);
                        tvHiddenMessage.setVisibility(View.VISIBLE);

                    } else {
                        btnSave.setEnabled(true);
                        btnSave.setAlpha(1.0f);
                        lvMenu.setVisibility(View.VISIBLE);
                        tvHiddenMessage.setVisibility(View.GONE);
                        tvHiddenMessage.setText("");
                    }
                } else {
                    ivToggleHide.setImageResource(R.drawable.view_active);
                    mMenuHide = true;
                    mMenuConfigAdapter = new MenuConfigAdapter(getActivity(), mMenuListHide, callBack, mMenuHide);
                    lvMenu.setAdapter(mMenuConfigAdapter);

                    if (mMenuListHide.size() == 0) {
                        btnSave.setEnabled(false);
                        btnSave.setAlpha(0.4f);
                        tvHiddenMessage.setText(getString(R.string.warning_no_hidden_menu));
                        lvMenu.setVisibility(View.GONE);
                        tvHiddenMessage.setVisibility(View.VISIBLE);
                    } else {
                        btnSave.setEnabled(true);
                        btnSave.setAlpha(1.0f);
                        lvMenu.setVisibility(View.VISIBLE);
                        tvHiddenMessage.setVisibility(View.GONE);
                        tvHiddenMessage.setText("");
                    }
                }
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save sends the queued rows as an unhide when the hidden list is showing and as a
                // hide otherwise; an empty queue only shows a warning and keeps the dialog open.
                if (mMenuHide) {
                    if (mHiddenMenuList.size() > 0) {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        // The connection is checked at save time to choose the server request or
                        // the offline database write.
                        if (isInternetPresent) {
                            mDialog.dismiss();
                            new UnHideMenu().execute();
                        } else {
                            mDialog.dismiss();
                            new OffLineUnHideMenu().execute();
                        }
                    } else {
                        new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.warning_no_hidden_menu_selected)).show();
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
                        new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.warning_no_active_menu_selected)).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Confirms a one-tap command for a leaf setting. Parsing copies the setting's fields into
     * shared state that sendStatus and SendStatus read after the Send tap.
     */
    private void showSendDialog(String menuItem, String jsonString, String description) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_light_innerpage);

        Button mButtonSend = (Button) dialog.findViewById(R.id.btn_popup_send);
        Button mButtonCancel = (Button) dialog.findViewById(R.id.btn_popup_cancel);
        TextView mPopupHeader = (TextView) dialog.findViewById(R.id.tv_popup_header);
        TextView mPopupDescription = (TextView) dialog.findViewById(R.id.tv_popup_description);

        // Header starts as the passed name and is replaced by the setting's own menuItem once
        // parsing succeeds.
        mPopupHeader.setText(menuItem.toUpperCase());
        mPopupDescription.setText(description);


        StartApplication startApplication = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            mMenuSettingId = jsonObject.getInt(startApplication.menuSettingId);
            sReferenceId = jsonObject.getString(startApplication.referenceId);
            sMenuItem = jsonObject.getString(startApplication.menuItem);
            mSmsFormat = jsonObject.getString(startApplication.smsFormat);
            mTemplateJson = jsonObject.getString(startApplication.templateJson);
            mTemplateType = jsonObject.getString(startApplication.templateType);
            mSendData = jsonObject.getString(startApplication.sendData);

            // smsFormat is itself a JSON string whose keys hold the command text for each settings
            // id.
            JSONObject jsonObjectSms = new JSONObject(mSmsFormat);
            mPopupHeader.setText(sMenuItem.toUpperCase());


            // Picks the command for settings ids 15, 24, 118, 120, 122 and 149; for any other id
            // mSmsState keeps its previous value.
            if (mMenuSettingId == 15) {
                mSmsState = jsonObjectSms.getString("WPCIS003");
            } else if (mMenuSettingId == 24) {
                mSmsState = jsonObjectSms.getString("WPCIS019");
            } else if (mMenuSettingId == 118) {
                mSmsState = jsonObjectSms.getString("LSET006");
            } else if (mMenuSettingId == 120) {
                mSmsState = jsonObjectSms.getString("LSET009");
            } else if (mMenuSettingId == 149 || mMenuSettingId == 122) {
                mSmsState = jsonObjectSms.getString("LSET013");
            }


        } catch (JSONException e) {
            // A parse failure is only logged; the dialog still opens and the shared fields keep
            // whatever an earlier parse left in them.
            Log.i("Exception", e.getMessage());
        }


        mButtonSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SIM number is read at tap time so the voice-call mode uses the current
                // stored value.
                mControllerSimNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
                sendStatus();
                dialog.dismiss();
            }
        });

        mButtonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Sends the chosen command through the stored operation mode: voice call dials the controller,
     * SMS reports to the server or local store, and the WAP or WPS modes send it over the Wi-Fi
     * socket first. A mode matching none of these does nothing.
     */
    private void sendStatus() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();

        // The command text is what the socket sends and also what SendStatus reports as the sent
        // data.
        mSendSocketData = mSmsState;

        if (mOperationMode.equals(getString(R.string.voicecall))) {
            mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSimNumber);
        } else if (mOperationMode.equals(getString(R.string.sms))) {
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            if (isInternetPresent) {
                new SendStatus().execute();
            } else {
                // Offline SMS mode routes a locally stored setting read with ids 0 and 0 through
                // sendResponse, which closes the progress dialog shown above.
                API_TYPE = API_SEND_STATUS;
                callbackReturn(DataBaseHelper.getSetting(getActivity(), mUserId, mControllerId, 0, 0));
            }
        } else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            new SendSocketData().execute();
        }
    }


    /**
     * Sends mSendSocketData over the Wi-Fi socket off the main thread and handles the reply on it.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            StartApplication startApplication = new StartApplication();
            try {
                JSONObject jsonObject = new JSONObject(s);
                int mCode = jsonObject.getInt(startApplication.code);

                // On code 200 the controller's reply is kept as mReceivedData and, when online,
                // reported to the server by SendStatus; offline the exchange ends there.
                if (mCode == 200) {
                    String mMessage = jsonObject.getString(startApplication.message);
                    mReceivedData = mMessage;
                    Log.i("AFTER RESPONSE", "\n" + mMessage);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendStatus().execute();
                    } else {
                        mProgressDialog.dismiss();
                    }
                } else {
                    mProgressDialog.dismiss();
                    String mMessage = jsonObject.getString(startApplication.message);
                    AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                    alertDialogView.show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage());
                alertDialogView.show();
            }

        }
    }


    /**
     * Reports a sent command to the server. API_TYPE is set before the background call so the
     * response is routed to sendResponse.
     */
    private class SendStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SEND_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {

            StartApplication startApplication = new StartApplication();

            // These locals shadow the fields with freshly read preference values for this request
            // only.
            String mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            String subUser = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
            String mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");

            JSONObject jsonObject = new JSONObject();
            try {
                // The settings payload holds only the template type under the type key.
                jsonObject.put(startApplication.type, mTemplateType);

            } catch (JSONException e) {
                Log.i("JSONException", e.getMessage().toString());
            }
            // Sends the ids, settings id, payload, the controller's reply (empty unless a socket
            // exchange set it) and the command that was sent.
            mServiceConnector.updateSetting(mUserId, subUser, mControllerId, sReferenceId, String.valueOf(mMenuSettingId), jsonObject.toString(), mReceivedData, mOperationMode, mSendSocketData);

            return null;
        }
    }

    /**
     * Handles the send-status response; it closes the progress dialog first so every outcome ends
     * the loading state.
     */
    private void sendResponse(String jsonString) {
        mProgressDialog.dismiss();

        StartApplication startApplication = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int mCode = jsonObject.getInt(startApplication.code);
            String mMessage = jsonObject.getString(startApplication.message);
            if (mCode == 200) {
                // The "sent" toast appears only for the five settings ids that open the send
                // dialog; other successes stay silent.
                if (mMenuSettingId == 118 || mMenuSettingId == 120 || mMenuSettingId == 122 || mMenuSettingId == 15 || mMenuSettingId == 24) {
                    SendSms.sendToastSms(getActivity(), sMenuItem + getString(R.string.juz_sms_sent));
                }
            } else {
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage());
            alertDialogView.show();
        }
    }

    /**
     * Online menu-level load; onPreExecute runs on the main thread, so API_TYPE and the progress
     * dialog are ready before the request starts.
     */
    private class GetControllerSettings extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SUB_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.getMenuForSettings(mUserId, subUser, mControllerId, mMenuId);
            return null;
        }
    }

    /**
     * Online final-setting load, the counterpart of GetControllerSettings for leaf rows.
     */
    private class GetFinalMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId, mReferenceId, mFinalMenuId);
            return null;
        }
    }

    /**
     * Sends the queued rows to the server to be hidden under the current mReferenceId; the
     * response goes to getHideMenuResponse.
     */
    private class HideMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            API_TYPE = API_HIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String subUser = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
            mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mServiceConnector.menuHide(mUserId, subUser, mControllerId, mReferenceId, mHiddenMenuList);
            return null;
        }
    }

    /**
     * Offline hide: writes each queued row to the local hidden-menu table as unsynced, then hands
     * a locally built success response to callbackReturn.
     */
    private class offLineHideMenu extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            API_TYPE = API_HIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < mHiddenMenuList.size(); i++) {
                int mMenuSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                // A record id of 0 means no stored row for this menu, so a new one is added;
                // otherwise the existing row is marked active again. Both are tagged "POST" and
                // unsynced.
                int mRecordId = DataBaseHelper.isHiddenMenuAvailable(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId);
                if (mRecordId == 0) {
                    DataBaseHelper.addHiddenMenu(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId, mNotSync, "POST");
                } else {
                    DataBaseHelper.updateHiddenMenu(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId, mRecordId, mNotSync, mActive, "POST");
                }
            }
            JSONObject jsonObject = LocalJson.getHiddenSuccess();
            return jsonObject.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onPostExecute runs on the main thread, so the result is handled as if it came from
            // the server, under the API_HIDE_MENU set in onPreExecute.
            callbackReturn(s);
        }
    }

    /**
     * Sends the queued rows to the server to be shown again; the response goes to
     * getUnHideMenuResponse.
     */
    private class UnHideMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            API_TYPE = API_UNHIDE_MENU;
            super.onPreExecute();
            mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String subUser = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
            mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mServiceConnector.menuUnHide(mUserId, subUser, mControllerId, mReferenceId, mHiddenMenuList);
            return null;
        }
    }

    /**
     * Offline unhide: marks stored hidden rows inactive and unsynced with "PUT", then reports a
     * local success.
     */
    private class OffLineUnHideMenu extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_UNHIDE_MENU;
            mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "0");
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < mHiddenMenuList.size(); i++) {
                int mMenuSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                int mRecordId = DataBaseHelper.isHiddenMenuAvailable(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId);
                // Rows with no stored record (id 0) are skipped, since there is nothing local to
                // mark inactive.
                if (mRecordId != 0) {
                    DataBaseHelper.updateHiddenMenu(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId, mRecordId, mNotSync, mInActive, "PUT");
                }
            }
            JSONObject jsonObject = LocalJson.getHiddenSuccess();
            return jsonObject.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            callbackReturn(s);
        }
    }

    /**
     * On success, when a connection is present it stores each hidden row as synced, adding or
     * reactivating as offLineHideMenu does; without one the database is not touched here. It then
     * reloads the menu so hidden rows leave the list.
     */
    private void getHideMenuResponse(String jsonString) {

        StartApplication startApplication = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int mCode = jsonObject.getInt(startApplication.code);
            String mMessage = jsonObject.getString(startApplication.message);

            if (mCode == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    for (int i = 0; i < mHiddenMenuList.size(); i++) {
                        int mMenuSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                        int mRecordId = DataBaseHelper.isHiddenMenuAvailable(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId);
                        if (mRecordId == 0) {
                            DataBaseHelper.addHiddenMenu(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId, mSync, "POST");
                        } else {
                            DataBaseHelper.updateHiddenMenu(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId, mRecordId, mSync, mActive, "POST");
                        }
                    }
                }
                getMenu();
            } else if (mCode == 502) {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            } else {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            Log.i("JSONException", e.getMessage().toString());
            mProgressDialog.dismiss();
            AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage());
            alertDialogView.show();
        }
    }

    /**
     * Mirror of getHideMenuResponse for unhide: on success, when online, it marks existing stored
     * rows inactive and synced, then reloads the menu.
     */
    private void getUnHideMenuResponse(String jsonString) {
        StartApplication startApplication = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int mCode = jsonObject.getInt(startApplication.code);
            String mMessage = jsonObject.getString(startApplication.message);

            if (mCode == 200) {
                mProgressDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    for (int i = 0; i < mHiddenMenuList.size(); i++) {
                        int mMenuSettingsId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
                        int mRecordId = DataBaseHelper.isHiddenMenuAvailable(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId);
                        if (mRecordId != 0) {
                            DataBaseHelper.updateHiddenMenu(getActivity(), mUserId, mControllerId, mReferenceId, mMenuSettingsId, mRecordId, mSync, mInActive, "PUT");
                        }
                    }
                }
                // Reloading shows the unhidden rows again in the main list.
                getMenu();
            } else if (mCode == 502) {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            } else {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), mMessage);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
            AlertDialogView alertDialogView = new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage());
            alertDialogView.show();
        }
    }
}
