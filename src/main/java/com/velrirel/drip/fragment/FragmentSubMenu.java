/*
 * Shows one level of a controller's settings menu as a list, lets the user drill into sub-levels
 * or open a final setting, and lets them hide or unhide entries. When online, each request runs in
 * an AsyncTask through ServiceConnector, which has this fragment registered as its
 * ServiceCallBack. When offline, the reply is built from DataBaseHelper or LocalJson and passed
 * straight to callbackReturn. callbackReturn picks a parser from the shared API_TYPE field, so
 * every path that ends there sets API_TYPE before its request. Parsers read the keys named by
 * StartApplication, dismiss the shared mProgressDialog, then refresh the list, show a dialog or
 * start TimeFlowFertlizer.
 */
package com.velrirel.drip.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.TimeFlowFertlizer;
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
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the whole menu flow. The ListView shows only visible entries, and a back
 * stack in mSubmenu lets a level be shown again without a new request.
 */
public class FragmentSubMenu extends Fragment implements
		ServiceConnector.ServiceCallBack, View.OnClickListener {

	/**
	 * Request kinds that callbackReturn switches on; each one names the parser for the next reply.
	 */
	public final int API_SUB_SETTINGS = 1;
	public final int API_FINAL_SETTINGS = 2;
	public final int API_SEND_STATUS = 3;
	public final int API_HIDE_MENU = 4;
	public final int API_UNHIDE_MENU = 5;
	/**
	 * Shared routing state. A later request overwrites it, so with two requests in flight both
	 * replies go to the parser of the later one.
	 */
	public int API_TYPE = API_SUB_SETTINGS;
	/**
	 * mPreviousList and mSubmenuListResponse both keep the raw JSON of the last successfully
	 * parsed level. The back stack and the config dialog re-parse it without a new request.
	 */
	String mSubmenuListResponse, mLocalResponse, mPreviousList,
			mUserId, mControllerId, subUser, mMenuItem = "", mTemplateType = "",mSendData="", mTemplateJson = "";
	/**
	 * Static, so the data array of the most recently parsed level is shared by every instance of
	 * this fragment.
	 */
	public static JSONArray mJSONData;
	/**
	 * mMenuId is the level to fetch next. mFinalMenuId and mReferenceId address a final setting
	 * and the parent used by hide and unhide requests.
	 */
	int mMenuId, mSubMenuId, mFinalMenuId, mReferenceId;
	ListView lvSettings;
	TextView tvSubmenuStatus, tvSettingsHeaderName;
	ImageView ivMainSettings, ivConfigMenu;
	String mProgramName, mProgramId,mSmsFormat="";
	ConnectionDetector mConnectionDetector;
	ControllerSettingsMenuAdapter mAdapter;
	/**
	 * mMenuListUnHide holds rows whose hidden flag is "1" and are listed and clickable.
	 * mMenuListHide holds every other row. mHiddenMenuList is the selection the config dialog will
	 * send.
	 */
	ArrayList<ControllerSettingsMenu> mMenuListUnHide, mHiddenMenuList, mMenuListHide;
	/**
	 * When mMenuHide is true, the config dialog shows the hidden entries (mMenuListHide) instead
	 * of the visible ones.
	 */
	boolean isInternetPresent = false, mMenuHide = false;
	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	/**
	 * Set on an item tap and cleared in callbackReturn, so further taps are ignored until a reply
	 * arrives.
	 */
	boolean serviceEnable = false;
	MenuConfigAdapter mMenuConfigAdapter;
	MenuConfigAdapter.MenuConfigCallBack callBack;
	CommonMethods mCommonMethods;
	/**
	 * Back stack of earlier levels. Each map holds "menuId", "menuItem" and "response" as strings.
	 */
	ArrayList<HashMap<String, String>> mSubmenu;
	String sReferenceId="";
	String sMenuItem;
	/**
	 * The SMS payload chosen in showSendDialog, later copied to mSendSocketData for socket sends.
	 */
	String mSmsState = "";
	String mControllerSimNumber="";
	String mFinalMenuItem = "";
	String mOperationMode="";
	String mSendSocketData="";
	String mReceivedData="";
	SendSms smsObject;
	int mMenuSettingId=0;
	
	/**
	 * Sync and active flags passed to DataBaseHelper. mNotSync marks local rows written while
	 * offline.
	 */
	int mSync = 0, mNotSync = 1,mActive = 1,mInActive = 0;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sub_menu, container,
				false);
		// Order matters: the widgets must exist before getIntents writes the header text, and the
		// objects must exist before getMenu uses mConnectionDetector.
		getWidgetConfiguration(rootView);
		getObjectConfiguration();
		getIntents();
		getMenu();
		getCallBack();
		getItemClickListener();
		return rootView;
	}

	private void getWidgetConfiguration(View rootView) {

		lvSettings = (ListView) rootView.findViewById(R.id.lv_settings);
		tvSettingsHeaderName = (TextView) rootView
				.findViewById(R.id.tv_settings_header_name);
		tvSubmenuStatus = (TextView) rootView
				.findViewById(R.id.tv_submenu_status);
		tvSettingsHeaderName = (TextView) rootView
				.findViewById(R.id.tv_sub_heading);
	}

	private void getObjectConfiguration() {

		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mCommonMethods = new CommonMethods();
		mConnectionDetector = new ConnectionDetector(getActivity());
		mMenuListUnHide = new ArrayList<ControllerSettingsMenu>();
		mMenuListHide = new ArrayList<ControllerSettingsMenu>();
		mHiddenMenuList = new ArrayList<ControllerSettingsMenu>();
		mSubmenu = new ArrayList<HashMap<String, String>>();
		smsObject =new SendSms(getActivity());
	}
	
	@Override
	public void onStop() {
		// Passes the activity to SendSms on stop, before the superclass is stopped.
		smsObject.stopSms(getActivity());
		super.onStop();
	}

	private void getIntents() {

		// The "data" argument must be an integer string. If it is missing, the null value makes
		// Integer.parseInt throw NumberFormatException.
		String data = getArguments().getString("data", null);
		mProgramName = getArguments().getString("pro_name");
		mMenuId = Integer.parseInt(data);
		mProgramId = getArguments().getString("pro_id");
		// The starting level id is kept as mSubMenuId, while mMenuId changes as the user drills
		// down.
		mSubMenuId = mMenuId;
		// The stored operation mode decides how sendStatus reaches the controller, with "SMS" when
		// none is saved.
		mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
		tvSettingsHeaderName.setText(mProgramName);
	}

	/**
	 * Loads the level named by mMenuId. It is called at start, after a drill-down and after a hide
	 * or unhide save.
	 */
	private void getMenu() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
		mControllerId = PreferenceConnector.readString(getActivity(),
				"controllerId", "0");
		subUser = PreferenceConnector.readString(getActivity(), "shareUserId",
				"0");
		// Online, GetControllerSettings requests the level. Offline, the stored setting for this
		// level, with final id 0, is parsed at once on the UI thread.
		if (isInternetPresent) {
			new GetControllerSettings().execute();
		} else {
			// Set before the synchronous callbackReturn call so that the reply is parsed as a
			// sub-settings list.
			API_TYPE = API_SUB_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			mLocalResponse = DataBaseHelper.getSetting(getActivity(), mUserId,
					mControllerId, mMenuId, 0);
			callbackReturn(mLocalResponse);
		}
	}

	/**
	 * Fetches the single setting addressed by mReferenceId and mFinalMenuId, which the item click
	 * handler has already set.
	 */
	private void getFinalMenu(int position) {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new GetFinalMenu().execute();
		} else {
			API_TYPE = API_FINAL_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			// Offline, the local copy is looked up by reference id and final id and routed to
			// getFinalSettings.
			callbackReturn(DataBaseHelper.getSetting(getActivity(), mUserId,
					mControllerId, mReferenceId, mFinalMenuId));
		}
	}
	
	/**
	 * Builds the checkbox callback shared by every MenuConfigAdapter. It changes the hidden flag
	 * on the list objects themselves and keeps mHiddenMenuList as the set of entries to send.
	 */
	private void getCallBack() {
		callBack = new MenuConfigAdapter.MenuConfigCallBack() {

			@Override
			public void menuSelection(boolean state, int position) {
				// In hidden-list mode, checking an entry marks it visible ("1") and selects it for
				// unhide. In active-list mode, unchecking marks it hidden ("0") and selects it for
				// hide. Reversing either action removes it again.
				if (mMenuHide) {
					if (state) {
						mMenuListHide.get(position).setmHiddenFlag("1");
						mHiddenMenuList.add(mMenuListHide.get(position));
					} else {
						mMenuListHide.get(position).setmHiddenFlag("0");
						mHiddenMenuList.remove(mMenuListHide.get(position));
					}
				} else {
					if (!state) {
						mMenuListUnHide.get(position).setmHiddenFlag("0");
						mHiddenMenuList.add(mMenuListUnHide.get(position));
					} else {
						mMenuListUnHide.get(position).setmHiddenFlag("1");
						mHiddenMenuList.remove(mMenuListUnHide.get(position));
					}
				}
				mMenuConfigAdapter.notifyDataSetChanged();
			}
		};

	}

	/**
	 * Installs the list tap handler that either drills into a sub-level or opens a final setting.
	 */
	private void getItemClickListener() {
		System.out.println("itemClick0" + mMenuId);
		lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Ignores taps while a request is pending. callbackReturn clears the flag.
				if (!serviceEnable) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					serviceEnable = true;
					// A positive sub-menu count means the row has children. A count of 0 means the
					// row is a final setting.
					int menuId = Integer.valueOf(mMenuListUnHide.get(position)
							.getmSubMenuCount());
					// The current mMenuId is stored before it is replaced, so the back stack
					// restores the level being left.
					hashMap.put("menuId", String.valueOf(mMenuId));
					mReferenceId = Integer.valueOf(mMenuListUnHide.get(position).getmReferenceId());
					// Clears the fertilizer name first, so only a final F1–F4 item leaves a name
					// behind.
					PreferenceConnector.writeString(getActivity(), "fertilizerName", "");
					if (menuId > 0) {
						// The menu item of the current level is stored here, before it is replaced
						// by the tapped row's item.
						hashMap.put("menuItem", mMenuItem);
						mMenuItem = mMenuListUnHide.get(position).getmMenuItem();
						// Example: tapping a row with settings id 9 while on level 5 pushes
						// {menuId "5", ...} and then loads level 9.
						mMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
						// The response of the level being left, which the back button re-parses
						// without a network call.
						hashMap.put("response", mPreviousList);
						mSubmenu.add(hashMap);
						String pro_id = getArguments().getString("pro_id", null);
						String program_id = mMenuListUnHide.get(position)
								.getmProgramId();
						PreferenceConnector.writeString(getActivity(),
								"programId", pro_id);
						PreferenceConnector.writeString(getActivity(),
								"programName", mMenuItem);

						if (mMenuItem.equals("Program 1")) {

						} else if (mMenuItem.equals("Program 2")) {

						} else if (mMenuItem.equals("Program 3")) {

						} else if (mMenuItem.equals("Program 4")) {

						} else if (mMenuItem.equals("Program 5")) {

						} else if (mMenuItem.equals("Program 6")) {

						}
						// Re-runs the online or offline fetch with the new mMenuId.
						getMenu();
					} else {
						mFinalMenuItem = mMenuListUnHide.get(position).getmMenuItem();
						// The row's settings id becomes the final id passed to GetFinalMenu or the
						// local lookup.
						mFinalMenuId = Integer.valueOf(mMenuListUnHide.get(position).getmMainSettingsId());
						PreferenceConnector.writeString(getActivity(), "menuSettingsId", String.valueOf(mFinalMenuId));
						// Items F1 to F4 store the matching "FERTILIZER n" name. Any other item
						// keeps the empty name written above.
						if (mFinalMenuItem.equals("F1")|| mFinalMenuItem.equals("F2") || mFinalMenuItem.equals("F3") || mFinalMenuItem.equals("F4")) {
							if (mFinalMenuItem.equals("F1"))
								PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 1");
						}
						if(mFinalMenuItem.equals("F2")){
							PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 2");	
						}
						if(mFinalMenuItem.equals("F3")){
							PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 3");
						}
						if(mFinalMenuItem.equals("F4")){
							PreferenceConnector.writeString(getActivity(), "fertilizerName", "FERTILIZER 4");
						}
						getFinalMenu(position);
					}
				}
			}
		});
	}

	@Override
	public void callbackReturn(String response) {

		// Re-enables list taps before any parsing, even when the reply turns out to be an error.
		serviceEnable = false;
		switch (API_TYPE) {
		case API_SUB_SETTINGS:
			getSubSettings(response);
			break;
		case API_FINAL_SETTINGS:
			getFinalSettings(response,0);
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
	 * Parses a final-setting reply. Row i of the data array (0 when called from callbackReturn)
	 * decides between a send dialog and the TimeFlowFertlizer screen.
	 */
	private void getFinalSettings(String response,int i) {

		StartApplication object = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(object.code);
			String msg = jsonObject.getString(object.message);
			// Only code 200 continues. Code 502 and any other code both show the message in a
			// warning dialog.
			if (code == 200) {
				mProgressDialog.dismiss();
				JSONArray array = jsonObject.getJSONArray(object.data);
				JSONObject jsonObject2 = array.getJSONObject(i);
				int menuSettingId = Integer.valueOf(jsonObject2.get(
						object.menuSettingId).toString());
				// For settings id 182, the row's program flag is saved as the "currentProgram"
				// integer preference.
				if(menuSettingId == 182)
				{
					int program =  Integer.valueOf(jsonObject2.get(object.programFlag).toString());
					PreferenceConnector.writeInteger(getActivity(),"currentProgram",program);
				}
				// Ids 15, 24, 118, 120 and 122 open the send dialog with their description text.
				// Every other id opens TimeFlowFertlizer.
				switch (menuSettingId) {
				case 15:
					// The header passed here is replaced with the row's own menuItem inside
					// showSendDialog.
					showSendDialog(mMenuItem, jsonObject2.toString(),getString(R.string.popup_description_date_time));
					break;
				case 24:
					showSendDialog(mMenuItem, jsonObject2.toString(),getString(R.string.popup_description_check_signal_strength));
					break;
				case 118:
					showSendDialog(mMenuItem, jsonObject2.toString(),getString(R.string.popup_description_date_time));
					break;
				case 120:
					showSendDialog(mMenuItem, jsonObject2.toString(),getString(R.string.popup_description_check_signal_strength));
					break;
				case 122:
					showSendDialog(mMenuItem, jsonObject2.toString(),getString(R.string.popup_description_controller_status));
					break;
				default:
					// The whole row JSON goes to the next screen as "data", together with the
					// program name, the "pro_id" argument and type "2".
					Intent intent = new Intent(getActivity(),TimeFlowFertlizer.class);
					String proId= getArguments().getString("pro_id");
					intent.putExtra("menuName", mProgramName);
					intent.putExtra("pro_id", proId);
					intent.putExtra("data",jsonObject2.toString());
					intent.putExtra("type", "2");
					startActivity(intent);
					break;
				}
			} else if (code == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						msg).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						msg).show();
			}

		} catch (JSONException e) {
			// A malformed reply only dismisses the progress dialog and logs, so the user sees no
			// message.
			mProgressDialog.dismiss();
			Log.i("JSONException", e.getMessage().toString());

		}
	}

	/**
	 * Parses a level reply into the visible and hidden lists and rebinds the main ListView. Item
	 * taps, back navigation and the config dialog all call it.
	 */
	private void getSubSettings(String response) {

		StartApplication object = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(object.code);
			String msg = jsonObject.getString(object.message);
			if (code == 200) {
				System.out.println("mMenuItem=" + mMenuItem);
				mProgressDialog.dismiss();

				// Both lists are cleared before refilling, so re-parsing the same response never
				// duplicates rows.
				mMenuListUnHide.clear();
				mMenuListHide.clear();
				// This response is kept for the back stack and for the config dialog's re-parse.
				mPreviousList = response;
				mSubmenuListResponse = response;

				mJSONData = jsonObject.getJSONArray(object.data);
				for (int i = 0; i < mJSONData.length(); i++) {
					String mMainSettingsId = mJSONData.getJSONObject(i)
							.get(object.menuSettingId).toString();
					// These locals shadow fields of the same name, so the mMenuItem, mTemplateType
					// and other fields are not changed by this loop.
					String mReferenceId = mJSONData.getJSONObject(i)
							.get(object.referenceId).toString();
					String mMenuItem = mJSONData.getJSONObject(i)
							.getString(object.menuItem);
					String mTemplateType = mJSONData.getJSONObject(i)
							.get(object.templateType).toString();
					String mTemplateJson = mJSONData.getJSONObject(i)
							.get(object.templateJson).toString();
					String mSubMenucount = mJSONData.getJSONObject(i)
							.get(object.subMenuCount).toString();
					String mHiddenFlag = mJSONData.getJSONObject(i)
							.get(object.hiddenFlag).toString();
					String mSendData = mJSONData.getJSONObject(i)
							.get(object.sendData).toString();
					String mProgramId = mJSONData.getJSONObject(i)
							.get(object.programId).toString();
					if (mMainSettingsId.equals("267")) {

					} else if (mMainSettingsId.equals("268")) {
					}

					ControllerSettingsMenu controllerSettingsMenu;

					// Written on every row, so after the loop the field holds the last row's
					// reference id. Hide and unhide requests send that value.
					FragmentSubMenu.this.mReferenceId = Integer.valueOf(mReferenceId);

					// A hidden flag of "1" marks a visible, clickable row. Any other value files
					// the row under the hidden list.
					if (mHiddenFlag.equals("1")) {
						controllerSettingsMenu = new ControllerSettingsMenu(
								mMainSettingsId, mReferenceId, mMenuItem,
								mTemplateType, mTemplateJson, mSubMenucount,
								mHiddenFlag, mSendData,mProgramId);
						mMenuListUnHide.add(controllerSettingsMenu);
					} else {
						controllerSettingsMenu = new ControllerSettingsMenu(
								mMainSettingsId, mReferenceId, mMenuItem,
								mTemplateType, mTemplateJson, mSubMenucount,
								mHiddenFlag, mSendData,mProgramId);
						mMenuListHide.add(controllerSettingsMenu);
					}
				}
				// The adapter covers only visible rows, so a tap position indexes mMenuListUnHide.
				mAdapter = new ControllerSettingsMenuAdapter(getActivity(),
						mMenuListUnHide);
				lvSettings.setAdapter(mAdapter);
				// With no visible rows, the list is swapped for the "no active menu" message.
				if(mMenuListUnHide.size() == 0){
					tvSubmenuStatus.setText(getString(R.string.warning_no_active_menu));
					tvSubmenuStatus.setVisibility(View.VISIBLE);
					lvSettings.setVisibility(View.GONE);
				}else{
					tvSubmenuStatus.setText("");
					tvSubmenuStatus.setVisibility(View.GONE);
					lvSettings.setVisibility(View.VISIBLE);
				}
			} else if (code == 502) {
				mProgressDialog.dismiss();
				tvSubmenuStatus.setText(msg);
				tvSubmenuStatus.setVisibility(View.VISIBLE);
				lvSettings.setVisibility(View.GONE);
			} else {
				mProgressDialog.dismiss();
				tvSubmenuStatus.setText(msg);
				tvSubmenuStatus.setVisibility(View.VISIBLE);
				lvSettings.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			// A parse error shows the exception text in place of the list.
			mProgressDialog.dismiss();
			tvSubmenuStatus.setText(e.getMessage());
			tvSubmenuStatus.setVisibility(View.VISIBLE);
			lvSettings.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_config_menu:
			showConfigMenuDialog();
			break;

		case R.id.iv_my_devices_back_icon:
			try {

				// With an empty stack, nothing happens.
				if (mSubmenu.size() >= 1) {
					mMenuItem = mSubmenu.get(mSubmenu.size() - 1)
							.get("menuItem");
					// The stored response is re-rendered directly, without a request or a progress
					// dialog, and mMenuId is restored to the level that was left.
					getSubSettings(mSubmenu.get(mSubmenu.size() - 1).get(
							"response"));
					mMenuId = Integer.valueOf(mSubmenu.get(mSubmenu.size() - 1)
							.get("menuId"));
					System.out.println("mMenuItem" + mMenuItem);
					// The top entry is removed only after its values have been read back.
					mSubmenu.remove((mSubmenu.get(mSubmenu.size() - 1)));
					break;
				}
			} catch (Exception ex) {
				// Any failure while restoring, such as a bad number in "menuId", is logged and the
				// stack entry is left in place.
				Log.i("JSONException", ex.getMessage().toString());
			}
		}
	}

	/**
	 * Builds the hide and unhide dialog. The save button sends mHiddenMenuList through the online
	 * or offline task that matches the current mode.
	 */
	private void showConfigMenuDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_menu_config);
		Button mbtnDialogCancel = (Button) dialog
				.findViewById(R.id.tv_popup_cancel);
		Button mbtnDialogSave = (Button) dialog
				.findViewById(R.id.tv_popup_save);
		ListView mlvMenu = (ListView) dialog.findViewById(R.id.lv_menu);
		ImageView ivMenuHideUnHide = (ImageView) dialog
				.findViewById(R.id.iv_toggle_hide);
		TextView tvMenuConfigEmpty = (TextView) dialog
				.findViewById(R.id.tv_menu_config_empty);

		// Each dialog opening starts with no selected entries.
		mHiddenMenuList.clear();
		String title = tvSettingsHeaderName.getText().toString();
		// Re-parsing the saved response rebuilds fresh list objects. This undoes hidden flags that
		// earlier checkbox toggles changed in place.
		if (mSubmenuListResponse != null)
			getSubSettings(mSubmenuListResponse);
		tvSettingsHeaderName.setText(title);
		// The dialog always opens on the visible-entries list.
		mMenuHide = false;
		mMenuConfigAdapter = new MenuConfigAdapter(getActivity(),
				mMenuListUnHide, callBack,mMenuHide);
		mlvMenu.setAdapter(mMenuConfigAdapter);
		mMenuConfigAdapter.notifyDataSetChanged();
		// With no visible entries, Save is disabled and dimmed, and the empty message replaces the
		// list.
		if(mMenuListUnHide.size() == 0){
			tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
			mbtnDialogSave.setEnabled(false);
			mbtnDialogSave.setAlpha(0.4f);
			mlvMenu.setVisibility(View.GONE);
			tvMenuConfigEmpty.setVisibility(View.VISIBLE);
		}
		dialog.show();

		// Each toggle clears the selection and re-parses, then flips mMenuHide and binds the
		// adapter to the other list.
		ivMenuHideUnHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mHiddenMenuList.clear();

				if (mSubmenuListResponse != null)
					getSubSettings(mSubmenuListResponse);
				mMenuConfigAdapter = new MenuConfigAdapter(getActivity(),
						mMenuListUnHide, callBack,mMenuHide);
				mlvMenu.setAdapter(mMenuConfigAdapter);
				mMenuConfigAdapter.notifyDataSetChanged();

				// Switching back to the visible list uses the "no active menu" message when it is
				// empty.
				if (mMenuHide) {
					ivMenuHideUnHide.setImageResource(R.drawable.view_hidden);
					mMenuHide = false;
					mMenuConfigAdapter = new MenuConfigAdapter(getActivity(),
							mMenuListUnHide, callBack,mMenuHide);
					mlvMenu.setAdapter(mMenuConfigAdapter);
					if(mMenuListUnHide.size() == 0){
						mbtnDialogSave.setEnabled(false);
						mbtnDialogSave.setAlpha(0.4f);
						tvMenuConfigEmpty.setText(getString(R.string.warning_no_active_menu));
						mlvMenu.setVisibility(View.GONE);
						tvMenuConfigEmpty.setVisibility(View.VISIBLE);
					}
					else{
						mbtnDialogSave.setEnabled(true);
						mbtnDialogSave.setAlpha(1f);
						mlvMenu.setVisibility(View.VISIBLE);
						tvMenuConfigEmpty.setVisibility(View.GONE);
						tvMenuConfigEmpty.setText("");
					}
				} else {
					// Switching to the hidden list uses the "no hidden menu" message when it is
					// empty.
					ivMenuHideUnHide.setImageResource(R.drawable.view_active);
					mMenuHide = true;
					mMenuConfigAdapter = new MenuConfigAdapter(getActivity(),
							mMenuListHide, callBack, mMenuHide);
					mlvMenu.setAdapter(mMenuConfigAdapter);
					if(mMenuListHide.size() == 0){
						mbtnDialogSave.setEnabled(false);
						mbtnDialogSave.setAlpha(0.4f);
						tvMenuConfigEmpty.setText(getString(R.string.warning_no_hidden_menu));
						mlvMenu.setVisibility(View.GONE);
						tvMenuConfigEmpty.setVisibility(View.VISIBLE);
					}
					else{
						mbtnDialogSave.setEnabled(true);
						mbtnDialogSave.setAlpha(1f);
						mlvMenu.setVisibility(View.VISIBLE);
						tvMenuConfigEmpty.setVisibility(View.GONE);
						tvMenuConfigEmpty.setText("");
					}
				}
			}
		});
		mbtnDialogSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The mode picks unhide or hide, and connectivity picks the server task or the
				// local-only task. The dialog closes only when a task starts.
				if (mMenuHide) {
					if (mHiddenMenuList.size() > 0) {
						isInternetPresent = mConnectionDetector.isConnectingToInternet();
						if (isInternetPresent) {
							dialog.dismiss();
							new UnHideMenu().execute();
						} else {
							dialog.dismiss();
							new OffLineUnHideMenu().execute();
						}
					} else {
						// An empty selection shows a warning and leaves the dialog open.
						new AlertDialogView(
								getActivity(),
								getString(R.string.warning),
								getString(R.string.warning_no_hidden_menu_selected))
								.show();

					}
				} else {
					if (mHiddenMenuList.size() > 0) {
						isInternetPresent = mConnectionDetector.isConnectingToInternet();
						if (isInternetPresent) {
							dialog.dismiss();
							new HideMenu().execute();
						} else {
							dialog.dismiss();
							new offLineHideMenu().execute();
						}
					} else {
						new AlertDialogView(getActivity(),
								getString(R.string.warning), getString(R.string.warning_no_active_menu_selected))
								.show();
					}

				}

			}
		});

		mbtnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows a confirm dialog for a direct-send setting and reads the row's fields into the shared
	 * state that sendStatus and SendStatus use.
	 */
	private void showSendDialog(String mMenuItem, String templateJson,
			String mDescription) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_light_innerpage);

		Button mBtnPopupSend = (Button) dialog
				.findViewById(R.id.btn_popup_send);
		Button mBtnpopupCancel = (Button) dialog
				.findViewById(R.id.btn_popup_cancel);
		TextView tvPopupHeader = (TextView) dialog
				.findViewById(R.id.tv_popup_header);
		TextView tvPopupDescription = (TextView) dialog
				.findViewById(R.id.tv_popup_description);
		tvPopupHeader.setText(mMenuItem.toUpperCase());
		tvPopupDescription.setText(mDescription);
		StartApplication object = new StartApplication();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(templateJson);
			// These fields stay set after the dialog closes. sendResponse later reads
			// mMenuSettingId and sMenuItem.
			mMenuSettingId = jsonObject.getInt(object.menuSettingId);
			sReferenceId = jsonObject.getString(object.referenceId);
			sMenuItem = jsonObject.getString(object.menuItem);
			mSmsFormat = jsonObject.getString(object.smsFormat);
			mTemplateJson = jsonObject.getString(object.templateJson);
			mTemplateType = jsonObject.getString(object.templateType);
			mSendData = jsonObject.getString(object.sendData);
			
			// The sms format value is itself a JSON string, which is parsed again here.
			JSONObject jsonSmsFormat = new JSONObject(mSmsFormat);
			tvPopupHeader.setText(sMenuItem.toUpperCase());
			// Each listed settings id takes its payload from a fixed key of the sms format. Ids
			// 149 and 122 share a key. Any other id leaves mSmsState unchanged.
			if (mMenuSettingId == 15) {
				mSmsState = jsonSmsFormat.getString("WPCIS003");
			} else if ( mMenuSettingId == 24) {
				mSmsState = jsonSmsFormat.getString("WPCIS019");
			} else if(mMenuSettingId == 118){
				mSmsState = jsonSmsFormat.getString("LSET006");
			} else if(mMenuSettingId == 120){
				mSmsState = jsonSmsFormat.getString("LSET009");
			}else if(mMenuSettingId == 149){
				mSmsState = jsonSmsFormat.getString("LSET013");
			} else if(mMenuSettingId == 122){
				mSmsState = jsonSmsFormat.getString("LSET013");
			}
		} catch (JSONException e) {
			Log.i("Exception", e.getMessage());
		}

		mBtnPopupSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The SIM number is read when Send is tapped, not when the dialog opens.
				mControllerSimNumber = PreferenceConnector.readString(
						getActivity(), "controllerSimNumber", "");
				sendStatus();
				dialog.dismiss();
			}
		});
		mBtnpopupCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sends the prepared payload by voice call, SMS mode or Wi-Fi socket, as chosen by
	 * mOperationMode. A mode that matches none of the three strings does nothing.
	 */
	private void sendStatus() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		// Socket sends carry the same payload that was chosen for SMS.
		mSendSocketData = mSmsState;
		if(mOperationMode.equals(getString(R.string.voicecall))){
			mCommonMethods.voiceCallOperationMode(getActivity(),mControllerSimNumber);
		}else if(mOperationMode.equals(getString(R.string.sms))){
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			// SMS mode online reports the setting through SendStatus. Offline, the stored setting
			// with ids 0 and 0 is parsed as the send reply.
			if (isInternetPresent) {
				new SendStatus().execute();
			} else {
				API_TYPE = API_SEND_STATUS;
				String mLocalResponse = DataBaseHelper.getSetting(getActivity(),
						mUserId, mControllerId, 0, 0);
				callbackReturn(mLocalResponse);
			}
		}else if(mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))){
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			mProgressDialog = ProgressUtil.showDialog(getActivity(),getString(R.string.loading_message));
			new SendSocketData().execute();
		}
	}
	
	/**
	 * Sends mSendSocketData over the Wi-Fi socket off the UI thread, then handles the JSON result
	 * on the UI thread.
	 */
	private class SendSocketData extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			return WifiSocket.getSocketReceive(getActivity(),mSendSocketData);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication startApplication = new StartApplication();
			JSONObject object;
			try {
				// The result must be JSON with a code key. Code 200 carries the controller's reply
				// in the message key.
				object = new JSONObject(result);
				int response = object.getInt(startApplication.code);
				if(response == 200){
					String mData = object.getString(startApplication.message);
					// The reply is kept for SendStatus, which uploads it as received data.
					mReceivedData = mData;
					Log.i("AFTER RESPONSE", "\n" + mData);
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					// Without internet the exchange ends here and the reply is not reported to the
					// server.
					if(isInternetPresent){
						new SendStatus().execute();
					} else {
						mProgressDialog.dismiss();
					}
				}else{
					mProgressDialog.dismiss();
					String msg=object.getString(startApplication.message);
					new AlertDialogView(getActivity(),
							getString(R.string.warning),
							msg).show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						e.getMessage()).show();
			}
					
		}
	}
	/**
	 * Reports a sent setting to the server. ServiceConnector delivers the reply, which is then
	 * parsed by sendResponse.
	 */
	private class SendStatus extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background call, so the reply is routed to
			// sendResponse.
			API_TYPE = API_SEND_STATUS;
		}

		@Override
		protected Void doInBackground(String... params) {
			StartApplication application = new StartApplication();
			String user_id = PreferenceConnector.readString(getActivity(),
					"user_id", "0");
			String subUser_id = PreferenceConnector.readString(getActivity(),
					"shareUserId", "0");
			String controller_id = PreferenceConnector.readString(getActivity(),
					"controllerId", "0");

			// The request body is a one-key object holding the template type under the key named
			// by application.type.
			JSONObject jsonObject =new JSONObject();
			try {
				jsonObject.put(application.type, mTemplateType);
			} catch (JSONException e) {
				Log.i("JSONException", e.getMessage().toString());
			}
			// mReceivedData and mSendSocketData hold whatever the last socket exchange and
			// sendStatus left in them. In SMS mode the received data may be empty or left from an
			// earlier Wi-Fi send.
			mServiceConnector.updateSetting(user_id, subUser_id, controller_id, sReferenceId,String.valueOf(mMenuSettingId), jsonObject.toString(),mReceivedData,mOperationMode,mSendSocketData);
			return null;
		}
	}

	/**
	 * Handles the send reply. The progress dialog is dismissed first, because every branch ends
	 * here.
	 */
	private void sendResponse(String response) {
		mProgressDialog.dismiss();
		StartApplication startApplication = new StartApplication();
		try {
			JSONObject jSon = new JSONObject(response);
			int json_code = jSon.getInt(startApplication.code);
			String message = jSon.getString(startApplication.message);
			if (json_code == 200) {
				// For the five direct-send ids, success shows a toast of the menu item name plus a
				// fixed suffix. Other ids get no success feedback.
				boolean isSetTime = (mMenuSettingId == 118 || mMenuSettingId == 120 ||mMenuSettingId == 122 || mMenuSettingId == 15 || mMenuSettingId == 24) ? true :false;
				if(isSetTime){
					SendSms.sendToastSms(getActivity(), sMenuItem + getString(R.string.juz_sms_sent));
				}
			} else if (json_code == 502) {
				new AlertDialogView(getActivity(),
						getString(R.string.warning), message).show();

			} else {
				new AlertDialogView(getActivity(),
						getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(getActivity(),
					getString(R.string.warning), e.getMessage()).show();
		}
	}

	/**
	 * Asks the server to unhide the selected entries under the current mReferenceId.
	 */
	private class UnHideMenu extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Routing and the user and controller ids are set on the UI thread before the request.
			API_TYPE = API_UNHIDE_MENU;
			super.onPreExecute();
			mUserId = PreferenceConnector.readString(getActivity(), "user_id",
					"0");
			mControllerId = PreferenceConnector.readString(getActivity(),
					"controllerId", "0");
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {

			String sUserId = PreferenceConnector.readString(getActivity(),
					"shareUserId", "0");
			mUserId = PreferenceConnector.readString(getActivity(), "user_id",
					"0");

			mServiceConnector.menuUnHide(mUserId, sUserId, mControllerId,
					mReferenceId, mHiddenMenuList);
			return null;
		}
	}

	/**
	 * Handles the unhide reply, mirrors it into the local hidden-menu table, then reloads the
	 * level.
	 */
	private void getUnHideMenuResponse(String response) {

		StartApplication object = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(object.code);
			String msg = jsonObject.getString(object.message);

			if (code == 200) {
				mProgressDialog.dismiss();
				// The local mirror is updated only when a connection is present now. Offline
				// unhides reach here after OffLineUnHideMenu has already written its rows.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent) {

					int mainSettingId = 0;
					for (int i = 0; i < mHiddenMenuList.size(); i++) {
						mainSettingId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
						int checkAvailable = DataBaseHelper.isHiddenMenuAvailable(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId);
						// Only entries that already have a local record are updated, to inactive
						// and synced with "PUT". Entries without one are skipped.
						if (checkAvailable != 0) {
							DataBaseHelper.updateHiddenMenu(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId,checkAvailable, mSync, mInActive,"PUT");
						}
					}
				}
				// Reloads the level so the list reflects the new visibility.
				getMenu();
			} else if (code == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						msg).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						msg).show();
			}

		} catch (JSONException e) {
			mProgressDialog.dismiss();
			Log.i("JSONException", e.getMessage().toString());
			new AlertDialogView(getActivity(),
					getString(R.string.warning), e.getMessage()).show();
		}
	}

	/**
	 * Asks the server to hide the selected entries under the current mReferenceId.
	 */
	private class HideMenu extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			API_TYPE = API_HIDE_MENU;
			super.onPreExecute();
			mUserId = PreferenceConnector.readString(getActivity(), "user_id",
					"0");
			mControllerId = PreferenceConnector.readString(getActivity(),
					"controllerId", "0");
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {

			String sUserId = PreferenceConnector.readString(getActivity(),
					"shareUserId", "0");
			mUserId = PreferenceConnector.readString(getActivity(), "user_id",
					"0");

			mServiceConnector.menuHide(mUserId, sUserId, mControllerId,
					mReferenceId, mHiddenMenuList);
			return null;
		}
	}

	/**
	 * Handles the hide reply, records each hidden entry locally as synced, then reloads the level.
	 */
	private void getHideMenuResponse(String response) {

		StartApplication object = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(object.code);
			String msg = jsonObject.getString(object.message);

			if (code == 200) {
				mProgressDialog.dismiss();
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent) {
					int mainSettingId = 0;
					for (int i = 0; i < mHiddenMenuList.size(); i++) {
						mainSettingId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
						int checkAvailable = DataBaseHelper.isHiddenMenuAvailable(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId);
						// An isHiddenMenuAvailable result of 0 means there is no local record, so
						// one is added. Otherwise the existing record is set active with "POST".
						if (checkAvailable == 0) {
							DataBaseHelper.addHiddenMenu(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId, mSync, "POST");
						} else {
							DataBaseHelper.updateHiddenMenu(getActivity(),mUserId, mControllerId, mReferenceId,mainSettingId, checkAvailable, mSync, mActive,"POST");
						}
					}
				}
				getMenu();
			} else if (code == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						msg).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(),
						getString(R.string.warning),
						msg).show();
			}

		} catch (JSONException e) {
			Log.i("JSONException", e.getMessage().toString());
			mProgressDialog.dismiss();
			new AlertDialogView(getActivity(),
					getString(R.string.warning), e.getMessage()).show();
		}
	}

	/**
	 * Offline hide that writes the selection to the local table only, marked mNotSync.
	 */
	private class offLineHideMenu extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			API_TYPE = API_HIDE_MENU;
			super.onPreExecute();
			mUserId = PreferenceConnector.readString(getActivity(), "user_id",
					"0");
			mControllerId = PreferenceConnector.readString(getActivity(),
					"controllerId", "0");
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {

			// The database work runs on the background thread, and the result is delivered on the
			// UI thread in onPostExecute.
			int mainSettingId = 0;
			for (int i = 0; i < mHiddenMenuList.size(); i++) {
				mainSettingId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
				int checkAvailable = DataBaseHelper.isHiddenMenuAvailable(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId);
				if (checkAvailable == 0) {
					DataBaseHelper.addHiddenMenu(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId, mNotSync, "POST");
				} else {
					DataBaseHelper.updateHiddenMenu(getActivity(),mUserId, mControllerId, mReferenceId,mainSettingId, checkAvailable, mNotSync, mActive,"POST");
				}
			}
			// Returns a canned success reply, so the online hide parser runs unchanged and reloads
			// the level.
			return LocalJson.getHiddenSuccess().toString();
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			callbackReturn(response);
		}
	}

	/**
	 * Offline unhide that marks existing local records inactive and not synced, and skips entries
	 * with no local record.
	 */
	private class OffLineUnHideMenu extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			API_TYPE = API_UNHIDE_MENU;
			super.onPreExecute();
			mUserId = PreferenceConnector.readString(getActivity(), "user_id",
					"0");
			mControllerId = PreferenceConnector.readString(getActivity(),
					"controllerId", "0");
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {

			int mainSettingId = 0;
			for (int i = 0; i < mHiddenMenuList.size(); i++) {
				mainSettingId = Integer.valueOf(mHiddenMenuList.get(i).getmMainSettingsId());
				int checkAvailable = DataBaseHelper.isHiddenMenuAvailable(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId);
				if (checkAvailable != 0) {
					DataBaseHelper.updateHiddenMenu(getActivity(),mUserId, mControllerId, mReferenceId, mainSettingId,checkAvailable, mNotSync, mInActive,"PUT");
				}
			}
			// The same canned success reply is routed to getUnHideMenuResponse by API_TYPE.
			return LocalJson.getHiddenSuccess().toString();
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			callbackReturn(response);
		}
	}

	/**
	 * Fetches one final setting from the server. The reply is parsed by getFinalSettings.
	 */
	private class GetFinalMenu extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_FINAL_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {

			// The user and sub-user ids are those read by the last getMenu call.
			mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId,
					mReferenceId, mFinalMenuId);
			
			return null;
		}

	}

	/**
	 * Fetches the level named by mMenuId from the server. The reply is parsed by getSubSettings.
	 */
	private class GetControllerSettings extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SUB_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {

			// mMenuId is read on the background thread, so a change made after execute but before
			// this line would be the one sent.
			mServiceConnector.getMenuForSettings(mUserId, subUser,
					mControllerId, mMenuId);
			return null;
		}

	}
}
