/*
 * Shows a drip controller's settings menu as a list and lets the user drill into submenus, open a
 * final setting screen, send a status command, or hide and unhide menu entries. Menu lists come
 * from ServiceConnector, which reports back through callbackReturn; a few offline paths read the
 * local database and call callbackReturn directly instead. Each request first sets the shared
 * API_TYPE, and callbackReturn uses that value to pick the parser for the reply, so a reply is
 * always handled by the parser of the last request started. Each submenu step pushes the parent's
 * menu id, title and raw JSON onto mSubmenu, and the back button pops that entry and re-parses it
 * without a network call.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.adapter.ControllerSettingsMenuAdapter;
import com.velrirel.drip.adapter.MenuConfigAdapter;
import com.velrirel.drip.adapter.MenuConfigAdapter.MenuConfigCallBack;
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
 * Activity that is both the ServiceConnector callback target and the click listener for the header
 * icons.
 */
public class DripCommonSetting extends AppBaseActivity implements
		ServiceCallBack, OnClickListener {

	/********************** UI Objects Of DripCommonSetting Class **********************/
	ListView lvSettings;
	/**
	 * tvSubmenuStatus replaces the list with a message when there is nothing to show or a request
	 * fails.
	 */
	TextView tvSettingsHeaderName, tvSubmenuStatus;

	/**
	 * ivConfigMenu opens the hide/unhide dialog; getSubSettings hides it when the list holds
	 * setting id 267 or 268.
	 */
	ImageView ivBackIcon, ivMainSettings, ivConfigMenu;
	/********************** End Of UI Objects **********************/

	/********************** Library Objects of DripCommonSetting Class **********************/
	ServiceConnector mServiceConnector;
	/**
	 * Rebuilt on every successful getSubSettings over mMenuListUnHide.
	 */
	ControllerSettingsMenuAdapter mAdapter;
	/**
	 * Adapter of the hide/unhide dialog; it is recreated whenever the dialog toggles between the
	 * active and hidden lists.
	 */
	MenuConfigAdapter mMenuConfigAdapter;
	/**
	 * Row checkbox callback handed to every MenuConfigAdapter; it edits mHiddenMenuList and the
	 * row's hidden flag.
	 */
	MenuConfigCallBack callBack;
	CommonMethods mCommonMethods;

	ConnectionDetector mConnectionDetector;
	/**
	 * Holds the most recently shown progress dialog; response handlers dismiss whatever dialog
	 * this field refers to when they run.
	 */
	ProgressDialog mProgressDialog;
	/********************** Library Objects End Of DripCommonSetting Class **********************/

	/********************** String Variables Of DripCommonSetting Class **********************/
	String mUserId, mControllerId, mSubmenuListResponse, mPreviousList,
			mLocalResponse, subUser;
	/********************** String Variables Of DripCommonSetting Class **********************/

	/********************** Integer Variables of DripCommonSetting Class **********************/
	public final int API_SUB_SETTINGS = 1;
	/**
	 * API_TYPE values; callbackReturn switches on them to choose the parser for a reply.
	 */
	public final int API_FINAL_SETTINGS = 2;
	public final int API_SEND_STATUS = 3;
	public final int API_HIDE_MENU = 4;
	public final int API_UNHIDE_MENU = 5;

	/**
	 * Set in each AsyncTask's onPreExecute, or just before a direct offline callbackReturn call.
	 */
	public int API_TYPE = API_SUB_SETTINGS;
	/********************** Integer Variables Of DripCommonSetting Class **********************/

	/********************** Msg variables Of DripCommonSetting Class **********************/
	String mTemplateJson = "", mMenuItem = "";
	/**
	 * Filled by showSendDialog from the chosen setting's JSON and read later by sendStatus and
	 * SendStatus.
	 */
	String mTemplateType = "", mSendData = "", mSmsFormat = "";
	/**
	 * mSmsState is the command text picked from the smsFormat JSON by setting id;
	 * mControllerSimNumber is read when Send is tapped.
	 */
	String sReferenceId = "", mSmsState = "", mControllerSimNumber = "";
	/**
	 * mSendSocketData is a copy of mSmsState and is the text written to the socket and reported to
	 * the server.
	 */
	String mFinalMenuItem = "", mOperationMode = "", mSendSocketData = "";
	/**
	 * Text returned by the last successful socket exchange; SendStatus forwards it, or "" if no
	 * exchange has succeeded yet.
	 */
	String mReceivedData = "";
	String sMenuItem; // menu item
	/**
	 * mMenuId is the menu currently listed; mFinalMenuId is the leaf setting last tapped.
	 */
	int mFinalMenuId, mMenuId, mSubMenuId;
	/**
	 * Setting id parsed in showSendDialog; sendResponse uses it to decide whether to show the sent
	 * toast.
	 */
	int mMenuSettingId = 0;
	/**
	 * Reference id sent with every request; set by a list tap, and also by getSubSettings, which
	 * leaves it at the last entry's value.
	 */
	int mReferenceId;
	/********************** Msg Variables Of DripCommonSetting Class **********************/

	SendSms smsObject;
	/********************** Other Variables Of DripCommonSetting Class **********************/
	// Check whether Internet is connected or not
	boolean isInternetPresent = false;
	/**
	 * mMenuHide is true while the config dialog shows hidden entries; serviceEnable blocks list
	 * taps while a tap's request is pending.
	 */
	boolean mMenuHide = false, serviceEnable = false;

	/**
	 * Entries whose hiddenFlag is "1"; this is the list the main ListView shows and the one that
	 * list positions index.
	 */
	ArrayList<ControllerSettingsMenu> mMenuListUnHide;
	/**
	 * Entries with any other hiddenFlag; shown only in the dialog's hidden mode.
	 */
	ArrayList<ControllerSettingsMenu> mMenuListHide;
	/**
	 * Entries the user toggled in the config dialog; this is what hide or unhide sends and writes
	 * to the database.
	 */
	ArrayList<ControllerSettingsMenu> mHiddenMenuList;
	/**
	 * Back stack of parent menus; each map holds "menuId", "menuItem" and the raw "response" JSON.
	 */
	ArrayList<HashMap<String, String>> mSubmenu;

	// sync and non sync
	int mSync = 0;
	/**
	 * Sync flag for database rows: mSync (0) after the server accepted a change, mNotSync (1) for
	 * changes made offline.
	 */
	int mNotSync = 1;
	
	/**
	 * Active/inactive values written by updateHiddenMenu: hiding stores mActive and unhiding
	 * stores mInActive.
	 */
	int mActive = 1;
	int mInActive = 0;
	

	/********************** End of Other Variables Of DripCommonSetting Class **********************/

	/*********************************************************************************************************
	 * End Of Variable Declaration Part
	 **********************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The calls run in this order because getIntents writes to a view that
		// getWidgetConfiguration finds, and getMenu needs the connector and detector that
		// getObjectConfiguration creates.
		super.onCreate(savedInstanceState);
		getLayoutConfiguration();
		getWidgetConfiguration();
		getObjectConfiguration();
		getIntents();
		getMenu();
		getCallBack();
		getItemClickListener();
	}

	/******************************************************
	 * LAYOUT CONFIGURATION
	 *****************************************************/
	private void getLayoutConfiguration() {
		setContentView(R.layout.activity_drip_common_setting);
	}

	/******************************************************
	 * END OF LAYOUT CONFIGURATION
	 *****************************************************/

	/******************************************************
	 * GET WIDGET CONFIGURATION
	 *****************************************************/

	private void getWidgetConfiguration() {
		lvSettings = (ListView) findViewById(R.id.lv_settings);

		ivBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
		ivMainSettings = (ImageView) findViewById(R.id.iv_main_settings);
		ivConfigMenu = (ImageView) findViewById(R.id.iv_config_menu);

		tvSettingsHeaderName = (TextView) findViewById(R.id.tv_settings_header_name);
		tvSubmenuStatus = (TextView) findViewById(R.id.tv_submenu_status);

		// All three header icons route to onClick, which switches on the view id.
		ivBackIcon.setOnClickListener(this);
		ivConfigMenu.setOnClickListener(this);
		ivMainSettings.setOnClickListener(this);
	}

	/******************************************************
	 * END OF GET WIDGET CONFIGURATION
	 *****************************************************/

	/******************************************************
	 * GET OBJECT CONFIGURATION
	 *****************************************************/
	private void getObjectConfiguration() {
		// Registering this activity lets ServiceConnector deliver server replies to
		// callbackReturn; the request tasks without onPostExecute rely on this.
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mCommonMethods = new CommonMethods();
		mConnectionDetector = new ConnectionDetector(this);
		mMenuListUnHide = new ArrayList<ControllerSettingsMenu>();
		mMenuListHide = new ArrayList<ControllerSettingsMenu>();
		mHiddenMenuList = new ArrayList<ControllerSettingsMenu>();
		mSubmenu = new ArrayList<HashMap<String, String>>();
		// SendSms is bound to this activity so onStop can stop it.
		smsObject = new SendSms(DripCommonSetting.this);
	}

	@Override
	protected void onStop() {
		// Stops the SmsSender work before the activity stops.
		smsObject.stopSms(DripCommonSetting.this);
		super.onStop();
	}

	/******************************************************
	 * END OF GET OBJECT CONFIGURATION
	 *****************************************************/

	/******************************************************
	 * GET INTENTS
	 *****************************************************/
	private void getIntents() {
		Intent intent = getIntent();
		// The menu to list first; if the intent has no "mainId", 60 is used.
		mMenuId = intent.getIntExtra("mainId", 60);
		mSubMenuId = mMenuId;
		mMenuItem = intent.getStringExtra("menuItem");
		// The header always reads this fixed title; getSubSettings resets it to the same text.
		tvSettingsHeaderName.setText("DRIP COMMON SETTINGS");
		// Defaults to "SMS"; sendStatus compares it to the voicecall, sms, wap and wps string
		// resources.
		mOperationMode = PreferenceConnector.readString(
				DripCommonSetting.this, "operationMode", "SMS");
	}

	/******************************************************
	 * END OF GET INTENTS
	 *****************************************************/

	/******************************************************
	 * GET METHODS
	 *****************************************************/
	private void getMenu() {
		// Ids are re-read from preferences on every call. Online it fetches the list for mMenuId;
		// offline it shows a warning and clears serviceEnable so the list accepts taps again, and
		// the current list stays on screen.
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		// get local user id
		mUserId = PreferenceConnector.readString(DripCommonSetting.this,
				"user_id", "0");

		// get controller id
		mControllerId = PreferenceConnector.readString(DripCommonSetting.this,
				"controllerId", "0");

		subUser = PreferenceConnector.readString(DripCommonSetting.this,
				"shareUserId", "0");

		if (isInternetPresent) {
			new GetControllerSettings().execute();
		} else {
			serviceEnable = false;
			new AlertDialogView(DripCommonSetting.this,
					getString(R.string.warning),
					getString(R.string.server_error)).show();
		}
	}

	/**
	 * Online it fetches the leaf setting from the server. Offline it sets API_TYPE and shows the
	 * progress dialog before calling callbackReturn synchronously with the database row, because
	 * getFinalSettings dismisses that dialog.
	 */
	private void getFinalMenu(int position) {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new GetFinalMenu().execute();
		} else {

			API_TYPE = API_FINAL_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));

			callbackReturn(DataBaseHelper.getSetting(DripCommonSetting.this,
					mUserId, mControllerId, mReferenceId, mFinalMenuId));
		}
	}

	private void getCallBack() {
		// In hidden mode, checking a row marks it "1" and selects it. In active mode, unchecking
		// marks it "0" and selects it. Reversing either action removes the row again, so
		// mHiddenMenuList holds only rows changed from their list's default. Example: uncheck then
		// recheck an active row and it ends up flagged "1" and unselected.
		callBack = new MenuConfigCallBack() {

			@Override
			public void menuSelection(boolean ischecked, int position) {

				if (mMenuHide) {
					if (ischecked) {
						mMenuListHide.get(position).setmHiddenFlag("1");
						mHiddenMenuList.add(mMenuListHide.get(position));
					} else {
						mMenuListHide.get(position).setmHiddenFlag("0");
						mHiddenMenuList.remove(mMenuListHide.get(position));
					}
				} else {
					if (!ischecked) {
						mMenuListUnHide.get(position).setmHiddenFlag("0");
						mHiddenMenuList.add(mMenuListUnHide.get(position));
					} else {
						mMenuListUnHide.get(position).setmHiddenFlag("1");
						mHiddenMenuList.remove(mMenuListUnHide.get(position));
					}
				}

				// Redraws the rows so the changed flags show.
				mMenuConfigAdapter.notifyDataSetChanged();

			}
		};

	}

	private void getItemClickListener() {
		// Debug output only.
		System.out.println("itemClick0" + mMenuId);
		// set listener to lv_settings
		lvSettings.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Ignores further taps while a request started from the list is pending.
				// serviceEnable is reset in callbackReturn, or at once when offline.
				if(!serviceEnable){
					// The flag is set before any request starts, so a second tap is ignored until
					// callbackReturn clears it.
					HashMap<String, String> submenu = new HashMap<String, String>();
					serviceEnable=true;
					
					// getmSubMenuCount is a string; a non-numeric value throws
					// NumberFormatException here.
					int subMenuCount = Integer.valueOf(mMenuListUnHide.get(position)
							.getmSubMenuCount());
					
					// Records the parent menu id before mMenuId is replaced below, so back can
					// return to it.
					submenu.put("menuId", String.valueOf(mMenuId));
					
					// get controller reference id
					mReferenceId = Integer.valueOf(mMenuListUnHide.get(position)
							.getmReferenceId());
					
					// clear fertilizer name
					PreferenceConnector.writeString(DripCommonSetting.this,
							"fertilizerName", "");
					
					// A row with children becomes the new list. Example: in menu 60, tapping a row
					// with 3 submenus and main id 75 pushes {menuId "60", the old title, the
					// current JSON}, sets mMenuId to 75 and fetches menu 75.
					if (subMenuCount > 0) {
						// Must be stored before the next line replaces mMenuItem with the child's
						// name.
						submenu.put("menuItem", mMenuItem);
						
						mMenuItem = mMenuListUnHide.get(position).getmMenuItem();
						
						mMenuId = Integer.valueOf(mMenuListUnHide.get(position)
								.getmMainSettingsId());
						
						submenu.put("response", mPreviousList);
						
						mSubmenu.add(submenu);

						
						// Opening a program submenu saves its id and name in preferences.
						if (mMenuItem.equals("Program 1")
								|| mMenuItem.equals("Program 2")
								|| mMenuItem.equals("Program 3")
								|| mMenuItem.equals("Program 4")
								|| mMenuItem.equals("Program 5")
								|| mMenuItem.equals("Program 6")) {
							String programId = mMenuListUnHide.get(position)
									.getmProgramId();
							PreferenceConnector.writeString(
									DripCommonSetting.this, "programId",
									programId);
							PreferenceConnector.writeString(
									DripCommonSetting.this, "programName",
									mMenuItem);

						}
						getMenu();

					} else {
						// A row with no children is a leaf setting; its id is saved in preferences
						// and its details are fetched.
						mFinalMenuItem = mMenuListUnHide.get(position).getmMenuItem();
						// final menuitem id
						mFinalMenuId = Integer.valueOf(mMenuListUnHide.get(
								position).getmMainSettingsId());

						PreferenceConnector.writeString(
								DripCommonSetting.this, "menuSettingsId",
								String.valueOf(mFinalMenuId));

						// F1 to F4 map to a fertilizer name in preferences; for any other item the
						// name stays empty from the clear above.
						if (mFinalMenuItem.equals("F1")
								|| mFinalMenuItem.equals("F2")
								|| mFinalMenuItem.equals("F3")
								|| mFinalMenuItem.equals("F4")) {
							if (mFinalMenuItem.equals("F1")) {
								PreferenceConnector.writeString(
										DripCommonSetting.this,
										"fertilizerName", "FERTILIZER 1");
							}
							if (mFinalMenuItem.equals("F2")) {
								PreferenceConnector.writeString(
										DripCommonSetting.this,
										"fertilizerName", "FERTILIZER 2");
							}
							if (mFinalMenuItem.equals("F3")) {
								PreferenceConnector.writeString(
										DripCommonSetting.this,
										"fertilizerName", "FERTILIZER 3");
							}
							if (mFinalMenuItem.equals("F4")) {
								PreferenceConnector.writeString(
										DripCommonSetting.this,
										"fertilizerName", "FERTILIZER 4");
							}
						}
						getFinalMenu(position);
					}// end of else
				}// end of if
			}// end of method

		});

	}

	/***************************************
	 * END OF GET METHODS
	 **************************************/

	/***************************************
	 * SERVICE CALLBACK
	 **************************************/
	@Override
	public void callbackReturn(String responseJson) {

		// Clears the tap guard before dispatching, so the list accepts taps again once any reply
		// arrives.
		serviceEnable=false;
		switch (API_TYPE) {

		case API_SUB_SETTINGS:
			getSubSettings(responseJson);
			break;
		case API_FINAL_SETTINGS:
			getFinalSettings(responseJson, 0);
			break;
		case API_SEND_STATUS:
			sendResponse(responseJson);
			break;
		case API_HIDE_MENU:
			getHideMenuResponse(responseJson);
			break;
		case API_UNHIDE_MENU:
			getUnHideMenuResponse(responseJson);
			break;

		default:
			break;
		}

	}

	/***************************************
	 * END OF SERVICE CALLBACK
	 **************************************/

	private void getFinalSettings(String mLocalResponse2, int position2) {
		// Reads the reply's data array at position2, which callbackReturn always passes as 0.
		// Setting ids 15, 24, 118, 120 and 122 open the send dialog; any other id opens
		// FinalScreen with the object as JSON.
		StartApplication application = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(mLocalResponse2);

			int code = jsonObject.getInt(application.code);
			String message = jsonObject.getString(application.message);

			if (code == 200) {
				mProgressDialog.dismiss();

				JSONArray dataArray = jsonObject.getJSONArray(application.data);

				JSONObject object = dataArray.getJSONObject(position2);

				// Get the data from the json

				int mMenuSetId = Integer.valueOf(object.get(
						application.menuSettingId).toString());

				// For setting id 182 the reply's programFlag is also stored as "currentProgram".
				if (mMenuSetId == 182) {
					int programFlag;
					programFlag = Integer.valueOf(object.get(
							application.programFlag).toString());
					PreferenceConnector.writeInteger(getApplicationContext(),
							"currentProgram", programFlag);

				}
				switch (mMenuSetId) {
				case 15:
					// date and time
					showSendDialog(mMenuItem,
							object.toString(),
							getString(R.string.popup_description_date_time));
					break;
				case 24:
					// check signal strength
					showSendDialog(mMenuItem,
							object.toString(),
							getString(R.string.popup_description_check_signal_strength));
					break;
				case 118:
					// date and time
					showSendDialog(mMenuItem,
							object.toString(),
							getString(R.string.popup_description_date_time));
					break;
				case 120:
					// check signal strength
					showSendDialog(mMenuItem,
							object.toString(),
							getString(R.string.popup_description_check_signal_strength));
					break;
				case 122:
					// controller status
					showSendDialog(mMenuItem,
							object.toString(),
							getString(R.string.popup_description_controller_status));
					break;

				default:// other settings open the final screen
					Intent mIntent = new Intent(DripCommonSetting.this,
							FinalScreen.class);
					mIntent.putExtra("menuName", mFinalMenuItem);
					mIntent.putExtra("data", object.toString());
					startActivity(mIntent);
					break;
				}

			} else if (code == 502) // Exception Case
			{
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			} else// Exception Case-2
			{
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			}
		}

		catch (JSONException e) {
			mProgressDialog.dismiss();
			Log.i("JSONException", e.getMessage().toString());
		}

	}

	/**
	 * Parses a menu reply and rebuilds both entry lists. It is also used offline by the back
	 * button and the config dialog to re-render stored JSON, which gives the dialog fresh entry
	 * objects with unedited flags.
	 */
	private void getSubSettings(String mLocalResponse2) {

		StartApplication application = new StartApplication();

		try {
			JSONObject jsonObject2 = new JSONObject(mLocalResponse2);

			int code = jsonObject2.getInt(application.code);
			String message = jsonObject2.getString(application.message);

			if (code == 200) {
				System.out.println("mMenuItem=" + mMenuItem);
				tvSettingsHeaderName.setText("DRIP COMMON SETTINGS");

				mProgressDialog.dismiss();

				mMenuListUnHide.clear();
				mMenuListHide.clear();

				// Both copies keep the last successfully parsed reply: mPreviousList is pushed on
				// the back stack, and mSubmenuListResponse feeds the config dialog.
				mPreviousList = mLocalResponse2;
				mSubmenuListResponse = mLocalResponse2;

				JSONArray dataArray = jsonObject2.getJSONArray(application.data);

				// Shown by default, then hidden below if any entry is 267 or 268.
				ivConfigMenu.setVisibility(View.VISIBLE);

				for (int i = 0; i < dataArray.length(); i++) {

					// Get the objects from the array sequentially
					String menusetId = dataArray.getJSONObject(i)
							.get(application.menuSettingId).toString();
					String referenceId = dataArray.getJSONObject(i)
							.get(application.referenceId).toString();
					String menuItem = dataArray.getJSONObject(i).getString(
							application.menuItem);
					String templateType = dataArray.getJSONObject(i)
							.get(application.templateType).toString();
					String templateJson = dataArray.getJSONObject(i)
							.get(application.templateJson).toString();
					String mSubMenuCount = dataArray.getJSONObject(i)
							.get(application.subMenuCount).toString();

					String mHiddenFlag = dataArray.getJSONObject(i)
							.get(application.hiddenFlag).toString();
					
					String mSendData = dataArray.getJSONObject(i)
							.get(application.sendData).toString();
					
					String mProgramId = dataArray.getJSONObject(i)
							.get(application.programId).toString();

					
					// hide the config menu for the below main settings
					if (menusetId.equals("267") || menusetId.equals("268")) {
						ivConfigMenu.setVisibility(View.GONE);
					}

					// Overwritten on each entry, so after the loop it holds the last entry's
					// reference id.
					mReferenceId = Integer.valueOf(referenceId);

					// hiddenFlag "1" puts an entry in the visible list; any other value puts it in
					// the hidden list.
					if (mHiddenFlag.equals("1")) {

						mMenuListUnHide.add(new ControllerSettingsMenu(
								menusetId, referenceId, menuItem, templateType,
								templateJson, mSubMenuCount, mHiddenFlag,
								mSendData,mProgramId));
					} else {
						mMenuListHide.add(new ControllerSettingsMenu(menusetId,
								referenceId, menuItem, templateType,
								templateJson, mSubMenuCount, mHiddenFlag,
								mSendData,mProgramId));
					}
				}// end of for loop

				// The adapter is rebuilt each time because both lists were cleared and refilled
				// above.
				mAdapter = new ControllerSettingsMenuAdapter(
						DripCommonSetting.this, mMenuListUnHide);
				lvSettings.setAdapter(mAdapter);
				// If every entry is hidden, the list is replaced by the no-active-menu message.
				if (mMenuListUnHide.size() == 0) {
					// no active menu to show
					tvSubmenuStatus
							.setText(getString(R.string.warning_no_active_menu));
					tvSubmenuStatus.setVisibility(View.VISIBLE);
					lvSettings.setVisibility(View.GONE);
				} else {
					tvSubmenuStatus.setText("");
					tvSubmenuStatus.setVisibility(View.GONE);
					lvSettings.setVisibility(View.VISIBLE);
				}

			} else if (code == 502) {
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

			try {
				// An empty stack closes the activity. Otherwise the top entry's title, list JSON
				// and menu id are restored and the entry is removed. Example: with one stored
				// entry for menu 60, back shows menu 60 again and empties the stack, and the next
				// back finishes. Any exception, such as a non-numeric id, is only logged.
				if (mSubmenu.size() < 1) {
					finish();
				} else {

					mMenuItem = mSubmenu.get(mSubmenu.size() - 1).get(
							"menuItem");

					getSubSettings(mSubmenu.get(mSubmenu.size() - 1).get(
							"response"));
					mMenuId = Integer.valueOf(mSubmenu.get(mSubmenu.size() - 1)
							.get("menuId"));
					System.out.println("mMenuItem" + mMenuItem);
					mSubmenu.remove(mSubmenu.get(mSubmenu.size() - 1));
				}
			} catch (Exception e) {
				Log.i("JSONException", e.getMessage().toString());
			}
			break;

		case R.id.iv_main_settings:

			// Goes to the main controller settings and closes this screen, so the submenu stack is
			// discarded.
			Intent mSettingsIntent = new Intent(this, ControllerSettings.class);
			startActivity(mSettingsIntent);
			finish();
			break;

		case R.id.iv_config_menu:

			showConfigMenuDialog();

			break;

		default:
			break;
		}

	}

	/**
	 * Returns at once until a menu reply has parsed successfully. Each opening clears the
	 * selection and re-parses the stored reply so that flags edited earlier are reset, and the
	 * dialog starts in active mode.
	 */
	private void showConfigMenuDialog() {
		if (mSubmenuListResponse == null) {
			return;
		}
		/* Configure the alertdialog content view */
		final Dialog mDialog = new Dialog(DripCommonSetting.this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A colour value of 0 is fully transparent, so only the layout's own background shows.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(R.layout.dialog_menu_config);

		// button widgets
		Button btnCancel = (Button) mDialog.findViewById(R.id.tv_popup_cancel);
		final Button btnSave = (Button) mDialog.findViewById(R.id.tv_popup_save);

		// listview widgets
		final ListView lvMenu = (ListView) mDialog.findViewById(R.id.lv_menu);

		final ImageView ivMenuHideUnHide = (ImageView) mDialog
				.findViewById(R.id.iv_toggle_hide);

		final TextView tvMenuConfigEmpty = (TextView) mDialog
				.findViewById(R.id.tv_menu_config_empty);

		
		mHiddenMenuList.clear();

		// getSubSettings resets the header text, so the current header is saved and put back
		// around the call.
		String previousItem = tvSettingsHeaderName.getText().toString();
		getSubSettings(mSubmenuListResponse);
		tvSettingsHeaderName.setText(previousItem);

		mMenuHide = false;

		mMenuConfigAdapter = new MenuConfigAdapter(DripCommonSetting.this,
				mMenuListUnHide, callBack, mMenuHide);
		lvMenu.setAdapter(mMenuConfigAdapter);
		mMenuConfigAdapter.notifyDataSetChanged();

		// With no active entries, Save is dimmed and disabled and the empty message replaces the
		// list.
		if (mMenuListUnHide.size() == 0) {

			tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
			btnSave.setEnabled(false);
			btnSave.setAlpha(.4f);
			lvMenu.setVisibility(View.GONE);
			tvMenuConfigEmpty.setVisibility(View.VISIBLE);

		}
		mDialog.show();
		// Each toggle clears the selection, re-parses the stored reply and flips mMenuHide. The
		// adapter built last in the chosen branch is the one that stays: the hidden list when
		// entering hidden mode, the active list when leaving it. Save is disabled whenever the
		// chosen list is empty.
		ivMenuHideUnHide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// get all the data
				mHiddenMenuList.clear();

			
				getSubSettings(mSubmenuListResponse);
				
				mMenuConfigAdapter = new MenuConfigAdapter(
						DripCommonSetting.this, mMenuListUnHide, callBack,
						mMenuHide);
				lvMenu.setAdapter(mMenuConfigAdapter);
				mMenuConfigAdapter.notifyDataSetChanged();

				if (mMenuHide) {
					ivMenuHideUnHide.setImageResource(R.drawable.view_hidden);
					mMenuHide = false;

					mMenuConfigAdapter = new MenuConfigAdapter(
							DripCommonSetting.this, mMenuListUnHide, callBack,
							mMenuHide);
					lvMenu.setAdapter(mMenuConfigAdapter);

					if (mMenuListUnHide.size() == 0) {
						btnSave.setEnabled(false);
						btnSave.setAlpha(.4f);
						tvMenuConfigEmpty
								.setText(getString(R.string.warning_no_active_menu));
						lvMenu.setVisibility(View.GONE);
						tvMenuConfigEmpty.setVisibility(View.VISIBLE);
					} else {
						btnSave.setEnabled(true);
						btnSave.setAlpha(1);
						lvMenu.setVisibility(View.VISIBLE);
						tvMenuConfigEmpty.setVisibility(View.GONE);
						tvMenuConfigEmpty.setText("");
					}

				} else {
					ivMenuHideUnHide.setImageResource(R.drawable.view_active);
					mMenuHide = true;

					mMenuConfigAdapter = new MenuConfigAdapter(
							DripCommonSetting.this, mMenuListHide, callBack,
							mMenuHide);
					lvMenu.setAdapter(mMenuConfigAdapter);
					if (mMenuListHide.size() == 0) {

						btnSave.setEnabled(false);
						btnSave.setAlpha(.4f);
						tvMenuConfigEmpty
								.setText(getString(R.string.warning_no_hidden_menu));
						lvMenu.setVisibility(View.GONE);
						tvMenuConfigEmpty.setVisibility(View.VISIBLE);

					} else {
						btnSave.setEnabled(true);
						btnSave.setAlpha(1);
						lvMenu.setVisibility(View.VISIBLE);
						tvMenuConfigEmpty.setVisibility(View.GONE);
						tvMenuConfigEmpty.setText("");
					}

				}

			}
		});

		// Needs at least one toggled row. In hidden mode the selection is unhidden, otherwise it
		// is hidden. Online sends it to the server and offline writes it to the database; either
		// way the dialog closes before the task starts.
		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMenuHide) {

					if (mHiddenMenuList.size() > 0) {
						isInternetPresent = mConnectionDetector
								.isConnectingToInternet();
						if (isInternetPresent) {
							mDialog.dismiss();
							new UnHideMenu().execute();
						} else {
							mDialog.dismiss();
							new OffLineUnHideMenu().execute();
						}

					} else {
						new AlertDialogView(
								DripCommonSetting.this,
								getString(R.string.warning),
								getString(R.string.warning_no_hidden_menu_selected))
								.show();

					}
				} else {
					if (mHiddenMenuList.size() > 0) {
						isInternetPresent = mConnectionDetector
								.isConnectingToInternet();
						if (isInternetPresent) {
							mDialog.dismiss();
							new HideMenu().execute();
						} else {
							mDialog.dismiss();
							new offLineHideMenu().execute();
						}

					} else {
						new AlertDialogView(
								DripCommonSetting.this,
								getString(R.string.warning),
								getString(R.string.warning_no_active_menu_selected))
								.show();

					}
				}

			}
		});
		// if cancel clicked, close the custom dialog
		btnCancel.setOnClickListener(new OnClickListener() {
			// Closes the dialog without sending; toggled rows stay in mHiddenMenuList until the
			// next opening clears them.
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

	}

	/**
	 * Parses the setting JSON into the message fields. smsFormat is itself a JSON string, and the
	 * command text is read from it under a key chosen by setting id. If parsing fails it is only
	 * logged, and the dialog still shows with the fields from the previous setting.
	 */
	private void showSendDialog(String mTitle, String mSetting,
			String description) {
		/* Configure the alertdialog content view */
		final Dialog inPage = new Dialog(DripCommonSetting.this);
		inPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inPage.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		inPage.setContentView(R.layout.dialog_light_innerpage);

		/* Configure the widgets of alertdialog */
		Button btnSend = (Button) inPage.findViewById(R.id.btn_popup_send);
		Button btnCancel = (Button) inPage.findViewById(R.id.btn_popup_cancel);

		TextView tvTitle = (TextView) inPage.findViewById(R.id.tv_popup_header);
		TextView tvDescription = (TextView) inPage
				.findViewById(R.id.tv_popup_description);

		tvTitle.setText(mTitle.toUpperCase());
		tvDescription.setText(description);

		StartApplication application = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(mSetting);

			mMenuSettingId = jsonObject.getInt(application.menuSettingId);
			sReferenceId = jsonObject.getString(application.referenceId);
			sMenuItem = jsonObject.getString(application.menuItem);
			mSmsFormat = jsonObject.getString(application.smsFormat);
			mTemplateJson = jsonObject.getString(application.templateJson);
			mTemplateType = jsonObject.getString(application.templateType);
			mSendData = jsonObject.getString(application.sendData);
			JSONObject jsonObject1 = new JSONObject(mSmsFormat);
			tvTitle.setText(sMenuItem.toUpperCase());
			if (mMenuSettingId == 15)
				mSmsState = jsonObject1.getString("WPCIS003");
			else if (mMenuSettingId == 24)
				mSmsState = jsonObject1.getString("WPCIS019");
			else if (mMenuSettingId == 118)
				mSmsState = jsonObject1.getString("LSET006");
			else if (mMenuSettingId == 120)
				mSmsState = jsonObject1.getString("LSET009");
			else if (mMenuSettingId == 149)
				mSmsState = jsonObject1.getString("LSET013");
			else if (mMenuSettingId == 122)
				mSmsState = jsonObject1.getString("LSET013");

		} catch (JSONException e) {
			Log.i("Exception", e.getMessage());
		}

		// The SIM number is read at tap time, so a number changed in preferences since the dialog
		// opened is used.
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mControllerSimNumber = PreferenceConnector.readString(
						DripCommonSetting.this, "controllerSimNumber", "");
				sendStatus();
				inPage.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inPage.dismiss();
			}
		});

		inPage.show();
	}

	// ======================================================================================================================

	/******************************************************
	 * SENDSTATUS FUNCTIONS
	 *****************************************************/
	private void sendStatus() {
		// Dispatches by operation mode. Voice call dials the controller SIM. SMS reports to the
		// server when online; offline it sets API_TYPE and passes a database row to callbackReturn
		// so sendResponse runs. WAP or WPS writes the command to the socket first. Any other mode
		// does nothing.
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		mSendSocketData = mSmsState;
		if (mOperationMode.equals(getString(R.string.voicecall))) {
			mCommonMethods.voiceCallOperationMode(this, mControllerSimNumber);
		} else if (mOperationMode.equals(getString(R.string.sms))) {
			// call service to send data
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));
			if (isInternetPresent) {
				new SendStatus().execute();
			} else {
				API_TYPE = API_SEND_STATUS;
				callbackReturn(DataBaseHelper.getSetting(DripCommonSetting.this,
						mUserId, mControllerId, 0, 0));
			}
		} else if (mOperationMode.equals(getString(R.string.wap))
				|| mOperationMode.equals(getString(R.string.wps))) {
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));
			new SendSocketData().execute();
		}
	}

	/**
	 * Closes the progress dialog shown by sendStatus before the reply is parsed.
	 */
	private void sendResponse(String mNewLocalResponse) {
		mProgressDialog.dismiss();

		StartApplication application = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(mNewLocalResponse);
			int code = jsonObject.getInt(application.code);
			String message = jsonObject.getString(application.message);
			if (code == 200) {

				// The sent toast appears only for the five setting ids that open the send dialog.
				if (mMenuSettingId == 118 || mMenuSettingId == 120
						|| mMenuSettingId == 122 || mMenuSettingId == 15
						|| mMenuSettingId == 24) {
					SendSms.sendToastSms(DripCommonSetting.this, sMenuItem
							+ getString(R.string.juz_sms_sent));
				}

			} else if (code == 502) {
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();

			} else {
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			}

		} catch (JSONException e) {
			AlertDialogView alertDialog = new AlertDialogView(
					DripCommonSetting.this,
					getString(R.string.warning), e.getMessage());
			alertDialog.show();

		}

	}

	/**
	 * On 200, if still online, each toggled entry is written to the database as synced and active
	 * with "POST", added if absent or updated if present. The list is then reloaded from the
	 * server. Every row uses the single shared mReferenceId.
	 */
	private void getHideMenuResponse(String hideResponse) {

		// get the response from the webservice

		StartApplication application = new StartApplication();

		try {
			JSONObject jsonObject = new JSONObject(hideResponse);

			int code = jsonObject.getInt(application.code);
			String message = jsonObject.getString(application.message);

			if (code == 200) {
				mProgressDialog.dismiss();

				// sync local db with server
				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent) {
					for (int i = 0; i < mHiddenMenuList.size(); i++) {

						int mainSettingId = Integer.valueOf(mHiddenMenuList
								.get(i).getmMainSettingsId());

						// check already present or not
						int id = DataBaseHelper.isHiddenMenuAvailable(
								DripCommonSetting.this, mUserId, mControllerId,
								mReferenceId, mainSettingId);
						if (id == 0) // if not present add it
						{
							DataBaseHelper.addHiddenMenu(DripCommonSetting.this,
									mUserId, mControllerId, mReferenceId,
									mainSettingId, mSync,"POST");
						} else {
							DataBaseHelper.updateHiddenMenu(
									DripCommonSetting.this, mUserId,
									mControllerId, mReferenceId,
									mainSettingId, id, mSync,mActive,"POST");
						}
					}
				}

				getMenu();

			} else if (code == 502) // Exception Case
			{
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			} else// Exception Case-2
			{
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			}
		}

		catch (JSONException e) {
			Log.i("JSONException", e.getMessage().toString());
			mProgressDialog.dismiss();
			AlertDialogView alertDialog = new AlertDialogView(
					DripCommonSetting.this, getString(R.string.warning),
					e.getMessage());
			alertDialog.show();
		}// end of try catch

	}

	/**
	 * On 200, if online, only entries that already have a database row are set to synced and
	 * inactive with "PUT"; entries with no row are skipped. The list is then reloaded.
	 */
	private void getUnHideMenuResponse(String unHideResponse) {

		// get the response from the webservice

		StartApplication application = new StartApplication();

		try {
			JSONObject jsonObject = new JSONObject(unHideResponse);

			int code = jsonObject.getInt(application.code);
			String message = jsonObject.getString(application.message);
			if (code == 200) {
				mProgressDialog.dismiss();

				// sync logic
				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent) {
					for (int i = 0; i < mHiddenMenuList.size(); i++) {

						int mainSettingId = Integer.valueOf(mHiddenMenuList
								.get(i).getmMainSettingsId());

						// check already present or not
						int id = DataBaseHelper.isHiddenMenuAvailable(
								DripCommonSetting.this, mUserId, mControllerId,
								mReferenceId, mainSettingId);

						if (id != 0) // if  present just edit i.e update
						{
							DataBaseHelper.updateHiddenMenu(
									DripCommonSetting.this, mUserId,
									mControllerId, mReferenceId,
									mainSettingId, id, mSync,mInActive,"PUT");
						}
					}
				}

				getMenu();
			} else if (code == 502) // Exception Case
			{
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			} else// Exception Case-2
			{
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this,
						getString(R.string.warning), message);
				alertDialog.show();
			}
		}

		catch (JSONException e) {
			mProgressDialog.dismiss();
			Log.i("JSONException", e.getMessage().toString());
			AlertDialogView alertDialog = new AlertDialogView(
					DripCommonSetting.this, getString(R.string.warning),
					e.getMessage());
			alertDialog.show();
		}// end of try catch

	}//end of method

	/*****************************************************************************************************************************
	 * ASYNC TASK
	 ***************************************************************************************************************************/
	/*************************
	 * Asynctask for offline unHide menu
	 ************************/
	private class OffLineUnHideMenu extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// API type Set to UNHIDE MENU
			API_TYPE = API_UNHIDE_MENU;

			// user id
			mUserId = PreferenceConnector.readString(DripCommonSetting.this,
					"user_id", "0");

			// controller id
			mControllerId = PreferenceConnector.readString(
					DripCommonSetting.this, "controllerId", "0");

			// open progress dialog
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));

		}

		@Override
		protected String doInBackground(String... params) {

			// update hidden menus in db
			for (int i = 0; i < mHiddenMenuList.size(); i++) {

				int mainSettingId = Integer.valueOf(mHiddenMenuList.get(i)
						.getmMainSettingsId());

				// check already present or not
				int id = DataBaseHelper.isHiddenMenuAvailable(
						DripCommonSetting.this, mUserId, mControllerId,
						mReferenceId, mainSettingId);

				if (id != 0) // if  present just edit i.e update
				{
					DataBaseHelper.updateHiddenMenu(DripCommonSetting.this,
							mUserId, mControllerId, mReferenceId, mainSettingId,
							id, mNotSync, mInActive,"PUT");
				}
			}
			String hiddenResponse = "";
			hiddenResponse = LocalJson.getHiddenSuccess().toString();

			return hiddenResponse;
		}// end of doInBackground

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			callbackReturn(result);

		}

	}

	/******************** Asynctask For Unhide menu********************/
	private class UnHideMenu extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// API type Set to UNHIDE MENU
			API_TYPE = API_UNHIDE_MENU;
			super.onPreExecute();

			// user id
			mUserId = PreferenceConnector.readString(DripCommonSetting.this,
					"user_id", "0");

			// controller id
			mControllerId = PreferenceConnector.readString(
					DripCommonSetting.this, "controllerId", "0");

			// open progress dialog
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));

		}

		@Override
		protected Void doInBackground(String... params) {

			// The ids are read again on the background thread just before the request is sent.
			String mSubUserId = PreferenceConnector.readString(
					DripCommonSetting.this, "shareUserId", "0");
			mUserId = PreferenceConnector.readString(DripCommonSetting.this,
					"user_id", "0");

			// get webservice response
			mServiceConnector.menuUnHide(mUserId, mSubUserId, mControllerId,
					mReferenceId, mHiddenMenuList);
			return null;
		}

	}

	/******************** Asynctask for offline hide menu ********************/
	private class offLineHideMenu extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// API type Set to HIDE MENU
			API_TYPE = API_HIDE_MENU;
			super.onPreExecute();

			// user id
			mUserId = PreferenceConnector.readString(DripCommonSetting.this,
					"user_id", "0");

			// controller id
			mControllerId = PreferenceConnector.readString(
					DripCommonSetting.this, "controllerId", "0");

			// open progress dialog
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {
			// check and add hidden menu to db
			for (int i = 0; i < mHiddenMenuList.size(); i++) {

				int mainSettingId = Integer.valueOf(mHiddenMenuList.get(i)
						.getmMainSettingsId());

				// check already present or not
				int id = DataBaseHelper.isHiddenMenuAvailable(
						DripCommonSetting.this, mUserId, mControllerId,
						mReferenceId, mainSettingId);
				if (id == 0) // if not present add it
				{
					DataBaseHelper.addHiddenMenu(DripCommonSetting.this,
							mUserId, mControllerId, mReferenceId,
							mainSettingId, mNotSync, "POST");
				} else {
					DataBaseHelper.updateHiddenMenu(DripCommonSetting.this,
							mUserId, mControllerId, mReferenceId,
							mainSettingId, id, mNotSync, mActive, "POST");
				}
			}

			String hiddenResponse = "";
			// get hidden success json
			hiddenResponse = LocalJson.getHiddenSuccess().toString();

			return hiddenResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			callbackReturn(result);
		}

	}

	/******************** Asynctask For Hide menu ********************/
	private class HideMenu extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// API TYPE SET TO HIDE_MENU
			API_TYPE = API_HIDE_MENU;
			super.onPreExecute();

			// user id
			mUserId = PreferenceConnector.readString(DripCommonSetting.this,
					"user_id", "0");

			// controller id
			mControllerId = PreferenceConnector.readString(
					DripCommonSetting.this, "controllerId", "0");

			// open progress dialog
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));

		}

		@Override
		protected Void doInBackground(String... params) {

			String mSubUserId = PreferenceConnector.readString(
					DripCommonSetting.this, "shareUserId", "0");
			mUserId = PreferenceConnector.readString(DripCommonSetting.this,
					"user_id", "0");

			// get webservice response
			mServiceConnector.menuHide(mUserId, mSubUserId, mControllerId,
					mReferenceId, mHiddenMenuList);
			return null;
		}

	}

	/**
	 * Reports a sent command to the server. The template type is wrapped as {type: …}, and the
	 * last socket reply and the sent command text go with it. The reply goes to sendResponse,
	 * which closes the progress dialog.
	 */
	private class SendStatus extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SEND_STATUS;
		}

		@Override
		protected Void doInBackground(String... params) {

			StartApplication application = new StartApplication();

			// get app instance user id
			String mInstanceUserId = PreferenceConnector.readString(
					DripCommonSetting.this, "user_id", "0");

			// get sub user id
			String subUserId = PreferenceConnector.readString(
					DripCommonSetting.this, "shareUserId", "0");

			String mInstanceControllerId = PreferenceConnector.readString(
					DripCommonSetting.this, "controllerId", "0");
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(application.type, mTemplateType);
			} catch (JSONException e) {
				Log.i("JSONException", e.getMessage().toString());
			}

			mServiceConnector.updateSetting(
					mInstanceUserId, // mInstanceUserId
					subUserId, // subUserId
					mInstanceControllerId, // mInstanceControllerId
					sReferenceId, // referenceId
					String.valueOf(mMenuSettingId), // menuSetttingId
					jsonObject.toString(), // template type json
					mReceivedData,// received socket data
					mOperationMode, mSendSocketData);

			return null;
		}
	}

	/**
	 * Writes the command over the Wi-Fi socket off the UI thread. On code 200 the reply message is
	 * stored and, if online, forwarded with SendStatus, which leaves the progress dialog for
	 * sendResponse to close. Otherwise the dialog is closed here and any error message is shown.
	 */
	private class SendSocketData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return WifiSocket.getSocketReceive(DripCommonSetting.this,
					mSendSocketData);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication application = new StartApplication();
			try {
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt(application.code);
				// check the response was success
				if (code == 200) {
					// get the message
					String resMessage = jsonObject
							.getString(application.message);
					mReceivedData = resMessage;

					Log.i("AFTER RESPONSE", "\n" + resMessage);
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();

					if (isInternetPresent) {
						new SendStatus().execute();
					} else {
						mProgressDialog.dismiss();
					}
				} else {
					mProgressDialog.dismiss();
					String message = jsonObject.getString(application.message);
					AlertDialogView alertDialog = new AlertDialogView(
							DripCommonSetting.this,
							getString(R.string.warning), message);
					alertDialog.show();
				}

			} catch (JSONException j) {
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(
						DripCommonSetting.this, getString(R.string.warning),
						j.getMessage());
				alertDialog.show();
			}

		}
	}

	/**
	 * Fetches the leaf setting for mReferenceId and mFinalMenuId; getFinalSettings handles the
	 * reply.
	 */
	private class GetFinalMenu extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_FINAL_SETTINGS;
			// open progress dialog
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId,
					mReferenceId, mFinalMenuId);
			return null;
		}

	}

	/**
	 * Fetches the menu list for mMenuId; getSubSettings handles the reply.
	 */
	private class GetControllerSettings extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SUB_SETTINGS;

			// open progress dialog
			mProgressDialog = ProgressUtil.showDialog(DripCommonSetting.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.d("CONTROLLER SETTING", "URL:" + mServiceConnector);
			mServiceConnector.getMenuForSettings(mUserId, subUser,
					mControllerId, mMenuId);
			return null;

		}
	}

	/***************************************************************************************************************************
	 * END OF ASYNC TASK
	 **************************************************************************************************************************/

	@Override
	public void onBackPressed() {
		// The hardware back key follows the same path as the back icon: it pops a submenu level or
		// finishes.
		ivBackIcon.performClick();
	}

}// end of class
