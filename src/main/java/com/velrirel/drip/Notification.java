/*
 * Shows the user's notification subscriptions as a checkable list and saves the selection back.
 * Data comes from the server when a connection is present, or otherwise from the local database,
 * and both sources end in callbackReturn. The shared field API_TYPE decides whether a response is
 * parsed as the list or as the save result, so it must be set before each request starts. A
 * successful online load or save rewrites the local cache with rows flagged as synced. An offline
 * save stores rows flagged as not yet synced.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrirel.drip.adapter.NotificationAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

	CheckBox cbSelectAll;
	ListView lvMessage;
	ImageView ivBackIcon;
	Button btnSubscribe, btnCancel;

	ProgressDialog mProgressDialog;
	CommonMethods mCommonMethods;
	ServiceConnector mServiceConnector;
	ConnectionDetector mConnectionDetector;
	StartApplication mStartApplication;

	NotificationAdapter adapter;

	/**
	 * Request kinds stored in API_TYPE. callbackReturn switches on them.
	 */
	public final int API_GET_NOTIFICATION = 1, API_UPDATE_NOTIFICATION = 2;
	public int API_TYPE = 1;
	String mUserID = "", mShareUserID = "", mControllerID = "";
	Boolean isInternetPresent = false;

	ArrayList<HashMap<String, String>> listArray = new ArrayList<>();
	NotificationAdapter.NotificationCallBack callBack = null;
	/**
	 * Sync flags passed to DataBaseHelper.updateNotification: mSync (0) for rows confirmed by the
	 * server, mNotSync (1) for rows saved only offline.
	 */
	int mSync = 0, mNotSync = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		getWidgetConfiguration();
		getObjectConfiguration();
		callBackAdapter();
		registerBaseActivityReceiver();
		getNotification();
	}

	private void callBackAdapter() {
		callBack = new NotificationAdapter.NotificationCallBack() {
			@Override
			public void doClickCheckBox(int mPosition, int mStatus) {
				listArray.get(mPosition).put("checkFlag", String.valueOf(mStatus));
				adapter.notifyDataSetChanged();
				// "Select all" stays checked only while every item is checked
				Boolean isCheckBox = true;
				int count = 1;
				for (int i = 0; i < listArray.size(); i++) {
					if (listArray.get(i).get("checkFlag").equals("0") && count != 0) {
						isCheckBox = false;
						count = 0;
					} 
				}
				cbSelectAll.setChecked(isCheckBox);
			}
		};
	}

	private void getNotification() {
		// Missing preference values fall back to "0".
		mUserID = PreferenceConnector.readString(this, "user_id", "0");
		mShareUserID = PreferenceConnector.readString(this, "shareUserId", "0");
		mControllerID = PreferenceConnector.readString(this, "controllerId", "0");
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new GetNotification().execute();
		} else {
			getLocalDatabaseList();
		}
	}

	/**
	 * Offline path. It sets API_TYPE and shows the same progress dialog as the online path. The
	 * cached JSON then goes through callbackReturn and is parsed exactly like a server response,
	 * and getNotificationResponse dismisses that dialog.
	 */
	private void getLocalDatabaseList() {
		API_TYPE = API_GET_NOTIFICATION;
		mProgressDialog = ProgressUtil.showDialog(Notification.this,
				getString(R.string.loading_message));
		String response = DataBaseHelper.getNotification(this, mUserID, mControllerID);
		Log.e("Notification response", response);
		callbackReturn(response);
	}

	private void getWidgetConfiguration() {
		cbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
		lvMessage = (ListView) findViewById(R.id.lv_message);
		ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
		btnSubscribe = (Button) findViewById(R.id.btn_subscribe);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		cbSelectAll.setOnClickListener(this);
		ivBackIcon.setOnClickListener(this);
		btnSubscribe.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	private void getObjectConfiguration() {
		mServiceConnector = new ServiceConnector();
		// Registers this activity so that server responses arrive in callbackReturn.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(this);
		mCommonMethods = new CommonMethods();
		mStartApplication = new StartApplication();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb_select_all:
			try {
				// With items present, every flag follows the new state of "select all".
				if (listArray.size() > 0) {
					if (cbSelectAll.isChecked()) {
						for (int i = 0; i < listArray.size(); i++) {
							listArray.get(i).put("checkFlag", String.valueOf(1));
						}
					} else {
						for (int i = 0; i < listArray.size(); i++) {
							listArray.get(i).put("checkFlag", String.valueOf(0));
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					// With an empty list the click has already toggled the box, so toggling it
					// again restores its previous state.
					if (cbSelectAll.isChecked()) {
						cbSelectAll.setChecked(false);
					} else {
						cbSelectAll.setChecked(true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.iv_back_icon:
			finish();
			break;

		case R.id.btn_subscribe:

			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (isInternetPresent) {
				if (listArray.size() > 0) {
					new SendNotification().execute();
				}
			} else {
				if (listArray.size() > 0) {
					// Offline: store the selection locally, marked as not yet synced
					DataBaseHelper.deleteNotification(this, mUserID, mControllerID);
					for (int i = 0; i < listArray.size(); i++) {
						String checkFlag = listArray.get(i).get("checkFlag");
						String msgCode = listArray.get(i).get("msgId");
						String msgCode1 = listArray.get(i).get("msgCode");
						String msgDesc = listArray.get(i).get("msgDesc");
						DataBaseHelper.updateNotification(this, mUserID, mControllerID, msgCode, msgCode1, msgDesc, checkFlag, mNotSync);
					}
					new AlertDialogView(Notification.this, getString(R.string.warning), "You have successfully subscribed Notification", "finish").show();
				}
			}
			break;

		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	/**
	 * Loads the settings from the server. The result comes back through callbackReturn, not
	 * through onPostExecute.
	 */
	private class GetNotification extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the request starts, so the response is routed to
			// getNotificationResponse.
			API_TYPE = API_GET_NOTIFICATION;
			mProgressDialog = ProgressUtil.showDialog(Notification.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(Void... params) {
			mServiceConnector.getNotificationSettings(mUserID, mShareUserID, mControllerID);
			return null;
		}
	}

	private class SendNotification extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Routes the reply to getUpdateNotificationResponse.
			API_TYPE = API_UPDATE_NOTIFICATION;
			mProgressDialog = ProgressUtil.showDialog(Notification.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Builds a body such as {"msgCodeList":[{"msgCode":"7","checkStatus":"1"}]}, with one
			// entry per listed item. It uses each item's "msgId" value as msgCode. If building the
			// JSON fails, the stack trace is printed and no request is sent.
			JSONObject mJsonObjectBody;
			try {
				mJsonObjectBody = new JSONObject();
				JSONArray mJJsonArrayBody = new JSONArray();

				for (int i = 0; i < listArray.size(); i++) {
					JSONObject jOb = new JSONObject();
					String msgCode = listArray.get(i).get("msgId");
					String checkFlag = listArray.get(i).get("checkFlag");
					jOb.put("msgCode", msgCode);
					jOb.put("checkStatus", checkFlag);
					mJJsonArrayBody.put(jOb);
				}
				mJsonObjectBody.put("msgCodeList", mJJsonArrayBody);
				Log.i("Request Body", mJsonObjectBody.toString());
				RequestBody body = RequestBody.create(ServiceConnector.JSON, mJsonObjectBody.toString());
				mServiceConnector.updateNotificationSettings(mUserID, mShareUserID, mControllerID, body);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void callbackReturn(String responseBodyString) {
		switch (API_TYPE) {
		case API_GET_NOTIFICATION:
			getNotificationResponse(responseBodyString);
			break;
		case API_UPDATE_NOTIFICATION:
			getUpdateNotificationResponse(responseBodyString);
			break;
		}
	}

	private void getNotificationResponse(String response) {
		// Dismissed first, because every branch below ends the loading state, including a parse
		// failure.
		mProgressDialog.dismiss();
		try {
			JSONObject allObject = new JSONObject(response);
			int code = allObject.getInt(mStartApplication.code);
			String message = allObject.getString(mStartApplication.message);
			if (code == 200) {
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				// Only a response loaded while online replaces the cache. When the cache itself is
				// being read offline, its rows are kept.
				if (isInternetPresent) {
					DataBaseHelper.deleteNotification(Notification.this, mUserID, mControllerID);
				}
				// The data field is read as a string and parsed again into an array.
				String data = allObject.getString(mStartApplication.data);
				JSONArray jArray = new JSONArray(data);
				Boolean isCheckBox = true;
				int count = 1;
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObject = jArray.getJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<>();
					String msgId = jObject.getString(mStartApplication.msgId);
					String msgCode = jObject.getString(mStartApplication.msgCode);
					String msgDesc = jObject.getString(mStartApplication.msgDesc);
					String checkFlag = jObject.getString(mStartApplication.checkFlag);
					// Any "0" flag leaves "select all" unchecked. An empty array keeps isCheckBox
					// true, so the box gets checked with no rows.
					if (checkFlag.equals("0") && count != 0) {
						isCheckBox = false;
						count = 0;
					}
					hashMap.put("msgId", msgId);
					hashMap.put("msgCode", msgCode);
					hashMap.put("msgDesc", msgDesc);
					hashMap.put("checkFlag", checkFlag);
					// Rows are appended to listArray, which the adapter and the select-all
					// handlers read by position.
					listArray.add(hashMap);
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						DataBaseHelper.updateNotification(this, mUserID, mControllerID, msgId, msgCode, msgDesc, checkFlag, mSync);
					}
				}
				Log.i("Item Size", "" + listArray.size());
				// The adapter is created only after a successful 200 response. Other codes leave
				// it unset.
				adapter = new NotificationAdapter(Notification.this, listArray, callBack);
				lvMessage.setAdapter(adapter);
				if (isCheckBox == true) {
					cbSelectAll.setChecked(true);
				}
			} else if (code == 502) {
				new AlertDialogView(Notification.this, getString(R.string.warning), message).show();
			} else {
				new AlertDialogView(Notification.this, getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing key shows the exception text instead of the list.
			new AlertDialogView(Notification.this, getString(R.string.warning), e.getMessage()).show();
		}
	}

	private void getUpdateNotificationResponse(String response) {
		// Dismisses the dialog shown in SendNotification.onPreExecute.
		mProgressDialog.dismiss();
		try {
			JSONObject allObject = new JSONObject(response);
			int code = allObject.getInt(mStartApplication.code);
			String message = allObject.getString(mStartApplication.message);
			if (code == 200) {
				new AlertDialogView(Notification.this, getString(R.string.warning), "You have successfully subscribed Notification", "finish").show();
				// After the server accepts the save, the local cache is rebuilt from the current
				// list with flag mSync. This replaces any rows an earlier offline save had marked
				// as not yet synced.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if (isInternetPresent) {
					DataBaseHelper.deleteNotification(this, mUserID, mControllerID);
					for (int i = 0; i < listArray.size(); i++) {
						String checkFlag = listArray.get(i).get("checkFlag");
						String msgCode = listArray.get(i).get("msgId");
						String msgCode1 = listArray.get(i).get("msgCode");
						String msgDesc = listArray.get(i).get("msgDesc");
						DataBaseHelper.updateNotification(this, mUserID, mControllerID, msgCode, msgCode1, msgDesc, checkFlag, mSync);
					}
				}
			} else if (code == 502) {
				new AlertDialogView(Notification.this, getString(R.string.warning), message).show();
			} else {
				new AlertDialogView(Notification.this, getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			// A parse failure shows the exception text, and the cache is left unchanged.
			new AlertDialogView(Notification.this, getString(R.string.warning), e.getMessage()).show();
		}
	}
}
