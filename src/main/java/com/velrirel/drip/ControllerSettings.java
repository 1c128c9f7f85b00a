/*
 * Shows a controller's settings menu as a list and opens the screen that each tapped entry leads
 * to. When a connection is detected the menu comes from the web service; otherwise it comes
 * synchronously from DataBaseHelper.getSetting. Both paths end in callbackReturn, which picks a
 * parser from API_TYPE, so API_TYPE must be set before each request. getMainMenu fills mMenuList
 * and the adapter. A tap copies the entry's ids into fields and then either starts another
 * activity or asks for the final settings, which getFinalSettings passes to FinalScreen as JSON
 * text.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.adapter.ControllerSettingsMenuAdapter;
import com.velrirel.drip.database.DataBaseHelper;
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

public class ControllerSettings extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {
    ImageView ivBackIcon;
    ProgressDialog mProgressDialog;
    ConnectionDetector mConnectionDetector;
    ControllerSettingsMenuAdapter mAdapter;
    ListView lvSettings;
    TextView tvNoMessage;
    /**
     * Ids and label of the current selection. The item click listener fills mMenuItem,
     * mReferenceId and mMenuId before getFinalMenu reads them. mControllerId and mUserId come from
     * preferences, with "0" as the default.
     */
    String mControllerId, mUserId, mReferenceId, mMenuItem;
    /**
     * Backs the adapter. The positions passed to the click listener index into this list, so it is
     * cleared and refilled in place on each successful main menu reply.
     */
    ArrayList<ControllerSettingsMenu> mMenuList;
    ServiceConnector mServiceConnector;
    /**
     * The two values API_TYPE can hold. One is set just before each request so that callbackReturn
     * routes the reply to getMainMenu or to getFinalSettings.
     */
    public final int API_MAIN_MENU = 1, API_FINAL_SETTINGS = 2;
    public int API_TYPE = API_MAIN_MENU;
    /**
     * Settings id of the last tapped entry. It stays 0 until a tap, so the first main menu request
     * sends 0.
     */
    int mMenuId = 0;
    boolean isInternetPresent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Widgets must exist before getMenu runs, because the offline path parses its result at
        // once and writes into lvSettings and tvNoMessage.
        getLayoutConfiguration();
        getWidgetConfiguration();
        getObjectConfiguration();
        getMenu();
        getItemClickListener();
    }

    private void getLayoutConfiguration() {
        setContentView(R.layout.activity_settings);
    }

    private void getWidgetConfiguration() {
        lvSettings = (ListView)findViewById(R.id.lv_settings);
        ivBackIcon = (ImageView)findViewById(R.id.iv_my_devices_back_icon);
        tvNoMessage = (TextView)findViewById(R.id.tv_settings_status);
        ivBackIcon.setOnClickListener(this);
    }

    private void getObjectConfiguration() {
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mMenuList = new ArrayList<ControllerSettingsMenu>();
    }
    /**
     * Make get the menu list for settings from web service, or from the local database when offline
     */
    private void getMenu() {
        // The connection check chooses between the background web request and the local database
        // read below.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        mControllerId = PreferenceConnector.readString(ControllerSettings.this, "controllerId", "0");
        mUserId = PreferenceConnector.readString(ControllerSettings.this, "user_id", "0");
        if (isInternetPresent) {
            new GetControllerSettings().execute();
        } else {
            // The offline path calls callbackReturn directly on this thread, so API_TYPE and the
            // dialog are set here rather than in a task's onPreExecute. It passes 0 for both the
            // reference id and the menu id.
            API_TYPE = API_MAIN_MENU;
            mProgressDialog = ProgressUtil.showDialog(ControllerSettings.this, getString(R.string.loading_message));
            callbackReturn(DataBaseHelper.getSetting(ControllerSettings.this, mUserId, mControllerId, 0, 0));
        }
    }

    private void getItemClickListener() {
        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A non-numeric submenu count, settings id or reference id throws
                    // NumberFormatException. It is logged below and the tap does nothing else.
                    int submenuCount = Integer.valueOf(mMenuList.get(position).getmSubMenuCount());
                    mMenuItem = mMenuList.get(position).getmMenuItem();
                    mReferenceId = mMenuList.get(position).getmReferenceId();
                    mMenuId = Integer.valueOf(mMenuList.get(position).getmMainSettingsId());
                    // The checks run in this order: settings id 332 opens Notification, id 2 opens
                    // Agri_Irrigation_Menu with the id and label, then any entry with a positive
                    // submenu count opens SubMenuSettings, and every other entry fetches its final
                    // settings. For example, id 5 with submenu count "3" starts SubMenuSettings
                    // with mainId 5 and finishes this activity, while id 5 with count "0" calls
                    // getFinalMenu.
                    if (mMenuId == 332) {
                        Intent intent = new Intent(ControllerSettings.this, Notification.class);
                        startActivity(intent);
                    }else if (mMenuId == 2) {
                        Intent intent = new Intent(ControllerSettings.this, Agri_Irrigation_Menu.class);
                        intent.putExtra("menu_id", mMenuId);
                        intent.putExtra("menuItem",mMenuList.get(position).getmMenuItem());
                       startActivity(intent);
                    } else if (submenuCount > 0) {
                        Intent intent = new Intent(ControllerSettings.this, SubMenuSettings.class);
                        intent.putExtra("mainId", mMenuId);
                        intent.putExtra("menuItem",mMenuList.get(position).getmMenuItem());
                        startActivity(intent);
                        // Only the submenu branch finishes this activity; the other branches leave
                        // it on the back stack.
                        finish();
                    } else {
                        // getFinalMenu relies on mReferenceId, mMenuId and mMenuItem, which were
                        // set from this entry just above.
                        getFinalMenu();
                    }
                } catch (NumberFormatException excepiton) {
                    Log.e("NumberFormatException", excepiton.getMessage());
                }
            }
        });
    }

    private void getFinalMenu() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            // The result is discarded. Parsing here makes a non-numeric reference id throw on the
            // UI thread, inside the click listener's catch, before the background task starts.
            Integer.valueOf(mReferenceId);
            new GetFinalMenu().execute();
        } else {
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(ControllerSettings.this, getString(R.string.loading_message));
            // Offline, the reply is handled synchronously, the same way as in getMenu.
            callbackReturn(DataBaseHelper.getSetting(ControllerSettings.this, mUserId, mControllerId, Integer.valueOf(mReferenceId), mMenuId));
        }
    }

    private class GetControllerSettings extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Set before the request so that the reply, whenever it arrives, is parsed as a main
            // menu.
            API_TYPE = API_MAIN_MENU;
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(ControllerSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String shareUserId = PreferenceConnector.readString(ControllerSettings.this, "shareUserId", "0");
            // The reply is not returned here; it is expected through the ServiceCallBack
            // registered in getObjectConfiguration.
            mServiceConnector.getMenuForSettings(mUserId, shareUserId, mControllerId, mMenuId);
            return null;
        }
    }

    private class GetFinalMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_FINAL_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(ControllerSettings.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // User and controller ids are read again from preferences before the request,
            // replacing the values getMenu stored in the fields.
            mUserId = PreferenceConnector.readString(ControllerSettings.this, "user_id", "0");
            mControllerId = PreferenceConnector.readString(ControllerSettings.this, "controllerId", "0");
            String shareUserId = PreferenceConnector.readString(ControllerSettings.this, "shareUserId", "0");
            mServiceConnector.getFinalSettings(mUserId, shareUserId, mControllerId, Integer.valueOf(mReferenceId), mMenuId);
            return null;
        }
    }

    @Override
    public void callbackReturn(String response) {
        // Dispatch depends only on the current API_TYPE, which the most recently started request
        // has set.
        switch (API_TYPE) {
            case API_MAIN_MENU:
                getMainMenu(response);
                break;
            case API_FINAL_SETTINGS:
                getFinalSettings(response);
                break;
        }
    }

    private void getMainMenu(String response) {
        // The dialog is dismissed first, so every branch below, including the JSON error path,
        // runs with it already gone.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject objMenu = new JSONObject(response);
            int errorCode = objMenu.getInt(mStartApplication.code);
            String errorMessage = objMenu.getString(mStartApplication.message);
            // A code of 200 rebuilds the list from the data array. Any other code, including 502,
            // hides the list and shows the server's message instead.
            if (errorCode == 200) {
                mMenuList.clear();
                ControllerSettingsMenu mMenu;
                JSONArray jsonArray = objMenu.getJSONArray(mStartApplication.data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Most fields are read with get(...).toString(), so numeric JSON values become
                    // strings; menuItem is read with getString. A missing key throws
                    // JSONException, and the catch below then hides the list.
                    String mMenuSettingId = jsonArray.getJSONObject(i).get(mStartApplication.menuSettingId).toString();
                    String mReferenceId = jsonArray.getJSONObject(i).get(mStartApplication.referenceId).toString();
                    String mMenuItem = jsonArray.getJSONObject(i).getString(mStartApplication.menuItem);
                    String mTemplateType = jsonArray.getJSONObject(i).get(mStartApplication.templateType).toString();
                    String mTemplateJson = jsonArray.getJSONObject(i).get(mStartApplication.templateJson).toString();
                    String mSubMenuCount = jsonArray.getJSONObject(i).get(mStartApplication.subMenuCount).toString();
                    String mProgramId = jsonArray.getJSONObject(i).get(mStartApplication.programId).toString();
                    String isSendData = jsonArray.getJSONObject(i).get(mStartApplication.sendData).toString();
                    // The empty string fills a constructor slot that this reply does not supply.
                    mMenu = new ControllerSettingsMenu(mMenuSettingId, mReferenceId, mMenuItem, mTemplateType, mTemplateJson, mSubMenuCount, "", isSendData, mProgramId);
                    mMenuList.add(mMenu);
                }
                mAdapter = new ControllerSettingsMenuAdapter(this, mMenuList);
                lvSettings.setAdapter(mAdapter);
                tvNoMessage.setText("");
                tvNoMessage.setVisibility(View.GONE);
            } else if (errorCode == 502) {
                mProgressDialog.dismiss();
                lvSettings.setVisibility(View.GONE);
                tvNoMessage.setText(errorMessage);
                tvNoMessage.setVisibility(View.VISIBLE);
            } else {
                mProgressDialog.dismiss();
                lvSettings.setVisibility(View.GONE);
                tvNoMessage.setText(errorMessage);
                tvNoMessage.setVisibility(View.VISIBLE);
            }
        } catch (JSONException jsonException) {
            // Malformed JSON, or a missing code, message or data key, lands here and shows the
            // parser's message in place of the list.
            lvSettings.setVisibility(View.GONE);
            tvNoMessage.setText(jsonException.getMessage().toString());
            tvNoMessage.setVisibility(View.VISIBLE);
        }
    }
    private void getFinalSettings(String response) {
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject objFinalMenu = new JSONObject(response);
            int errorCode = objFinalMenu.getInt(mStartApplication.code);
            String errorMessage = objFinalMenu.getString(mStartApplication.message);
            if (errorCode == 200) {
                mProgressDialog.dismiss();
                JSONArray jsonArray = objFinalMenu.getJSONArray(mStartApplication.data);
                // Only the first element of data is used. An empty array throws JSONException and
                // ends in the warning dialog.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                Intent mIntent = new Intent(ControllerSettings.this, FinalScreen.class);
                // mMenuItem is the label of the entry tapped before the request, and the entry
                // itself is passed on as JSON text.
                mIntent.putExtra("menuName", mMenuItem);
                mIntent.putExtra("data", jsonObject.toString());
                startActivity(mIntent);
            } else if (errorCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(ControllerSettings.this, getString(R.string.warning), errorMessage).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(ControllerSettings.this, getString(R.string.warning), errorMessage).show();
            }
        } catch (JSONException jsonException) {
            mProgressDialog.dismiss();
            new AlertDialogView(ControllerSettings.this, getString(R.string.warning), jsonException.getMessage()).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is registered with this listener, and tapping it closes the screen.
        switch (view.getId()) {
            case R.id.iv_my_devices_back_icon:
                finish();
                break;
        }
    }
}
