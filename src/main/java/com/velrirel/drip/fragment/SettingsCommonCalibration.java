/*
 * Fragment that lists a controller's calibration nodes and lets the user send a new value to one
 * node or read back its current value. Setup runs in order in onCreateView: views, helper objects,
 * the stored IDs and the "data" argument, then a node list fetched from the server when online or
 * from the local database when not. A send or view press goes through sendStatus, which builds one
 * command string and routes it by operation mode to a voice call, an SMS with reply polling, or a
 * Wi-Fi socket. Server and local results both arrive in callbackReturn, which branches on the
 * shared API_TYPE field, so each request sets API_TYPE before its result is handled.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.CalibrationAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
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
 * Registered as the ServiceConnector callback, so server responses come back through
 * callbackReturn rather than through the AsyncTasks' own results.
 */
public class SettingsCommonCalibration extends Fragment implements View.OnClickListener,
		ServiceConnector.ServiceCallBack {

	// Layout View
	LinearLayout llBottomView;
	/**
	 * Stays hidden until a node list loads with code 200; its click finishes the host activity.
	 */
	Button btnCancel;
	/**
	 * tvMessage shows controller replies for view requests inside llBottomView.
	 */
	TextView tvMessage, tvEmpty;
	ListView lvNode;
	/**
	 * The list sits in this scroll view; it is shown only on a successful node list and hidden on
	 * any other code or parse error.
	 */
	ScrollView svNode;
	
	// Progress Dialog
	ProgressDialog mProgressDialog;
	
	// Adapter
	CalibrationAdapter mAdapter;

	// Service
	ServiceConnector mServiceConnector;

	// Background Service
	public final int API_NODE_LIST = 1;
	/**
	 * Selects getSendReponse in callbackReturn; set by SendStatus and by every offline store path
	 * before it calls callbackReturn directly.
	 */
	public final int API_SEND_STATUS = 2;
	/**
	 * Shared routing flag read by callbackReturn; whichever request set it last decides how the
	 * next response string is parsed.
	 */
	public int API_TYPE = API_NODE_LIST;

	// Check Internet
	Boolean isInternetPresent = false;
	/**
	 * Queried again before each request, so the online or offline branch reflects the network at
	 * that moment, not at start-up.
	 */
	ConnectionDetector mConnectionDetector;

	// Arraylist
	ArrayList<HashMap<String, String>> arrayZone;

	// Common methods
	CommonMethods mCommonMethods;

	// Web Service
	StartApplication mStartApplication;

	// Input Method Manager
	InputMethodManager mInputMethodManager;

	// Strings
	String mControllerSimNumber = "";
	/**
	 * mSendType is "1" for sending a value and "2" for viewing; mSendSocketData holds the command
	 * built in sendStatus, and receivedData holds the latest controller reply, later stored with
	 * the settings.
	 */
	String mUserID, mShareUserID, mControllerID, mMenuItem = "",_sms_id,
			_sms_view, _reference_id = "", json_string = "", _template_type = "",
			sms_format = "", send_data = "", mData = "", mSendType = "",
			receivedData = "", mOperationMode = "", mSendSocketData = "",
			mSerialNo = "", mValue = "";

	// Reference Of SendSMS Class
	SendSms smsObject;

	// Integer
	int mMenuSettingId = 0;
	/**
	 * Counts reply polls in CheckSMSReceived; reset to 0 by sendToController before each new SMS.
	 */
	int mTryAttempt = 0;
	/**
	 * Sync flags passed to DataBaseHelper.updateSetting: sync when the server has been reached,
	 * not_sync when the data was only stored locally.
	 */
	int sync = 0, not_sync = 1;

	/**
	 * getObjectCreation must run before getIntentValues, because getViewData uses
	 * mConnectionDetector and mStartApplication, and both must run before getNodeList, which needs
	 * the IDs and send_data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_common_calibration,
				null);

		getWidgetConfiguration(rootView);

		getObjectCreation();

		getIntentValues();

		// The node list arrives asynchronously after this method returns, so callBack, assigned
		// just after, exists by the time getNodeListResponse builds the adapter.
		getNodeList();

		getAdapterCallBack();
		return rootView;
	}

	@Override
	public void onResume() {
		// A fresh SendSms is made on every resume and stopped in onPause, so sendToController
		// works only while the fragment is resumed.
		smsObject = new SendSms(getActivity());
		super.onResume();
	}

	@Override
	public void onPause() {
		smsObject.stopSms(getActivity());
		super.onPause();
	}

	CalibrationAdapter.CalibrationAdapterCallBack callBack;

	private void getAdapterCallBack() {
		// Both adapter actions set mSendType, mSerialNo and mValue, then share sendStatus; they
		// differ only in the type code and in doCallSend also updating the row.
		callBack = new CalibrationAdapter.CalibrationAdapterCallBack() {
			@Override
			public void doCallView(View v, int position, int nodeId,
					String nodeValue, String serialNo) {
				hideSoftInput(v);

				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();

				// View request: the entered value is kept but the command uses only the view
				// prefix and serial number.
				mSendType = "2";
				mSerialNo = serialNo;
				mValue = nodeValue;

				sendStatus();
			}

			@Override
			public void doCallSend(View v, int position, int nodeId,
					String nodeValue, String serialNo) {
				hideSoftInput(v);

				// Writes the new value into the matching row so getSendData reports it; setting i
				// to the size ends the loop after the first matching nodeId.
				for (int i = 0; i < arrayZone.size(); i++) {
					String _nodeId = arrayZone.get(i).get("nodeId");
					if (Integer.valueOf(_nodeId).intValue() == nodeId) {
						arrayZone.get(i).put("nodeValue", nodeValue);
						i = arrayZone.size();
					}
				}
				mSendType = "1";
				mSerialNo = serialNo;
				mValue = nodeValue;
				sendStatus();
			}
		};
	}

	/**
	 * Builds the controller command once, then picks a transport by operation mode; an unmatched
	 * mode does nothing.
	 */
	private void sendStatus() {
		/* For Socket */
		if (mSendType.equals("1")) {
			// Send command is the C001 prefix, the serial number, a comma, then the formatted
			// value; for serial "7" it reads prefix + "7," + formatted value.
			mSendSocketData = _sms_id + mSerialNo + ","
					+ mCommonMethods.addCalibrationFormat(mValue);
		} else {
			mSendSocketData = _sms_view + mSerialNo;
		}

		// Voice call mode only starts the call: no progress dialog, no database write and no
		// status update.
		if (mOperationMode.equals(getString(R.string.voicecall))) {
			mCommonMethods.voiceCallOperationMode(getActivity(),
					mControllerSimNumber);
		} else if (mOperationMode.equals(getActivity().getString(R.string.sms))) {
			// In SMS mode a send skips the SMS to the controller and goes straight to the status
			// update, which receives mSendSocketData; only a view request texts the controller.
			if (mSendType.equals("1")) {
				mProgressDialog = ProgressUtil.showDialog(getActivity(),
						getString(R.string.loading_message));
				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent) {
					new SendStatus().execute();
				} else {
					// Need to store in local DB
					String response = getSendData();
					// Offline, the settings are saved locally as not_sync, and the database result
					// is handed to callbackReturn as if it were a server reply, so getSendReponse
					// dismisses the dialog and parses it.
					String result = DataBaseHelper.updateSetting(getActivity(),
							mUserID, mControllerID, _reference_id,
							String.valueOf(mMenuSettingId), response,
							receivedData, sms_format, not_sync);
					API_TYPE = API_SEND_STATUS;
					callbackReturn(result);
				}
			} else {
				sendToController();
			}
		} else if (mOperationMode.equals(getActivity().getString(R.string.wap))
				|| mOperationMode.equals(getActivity().getString(R.string.wps))) {
			// Socket requests always show the dialog first; it is dismissed by the socket task on
			// failure or by getSendReponse on success.
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (mSendType.equals("1")) {
				new SendSocketData().execute();
			} else {
				new ViewSocketData().execute();
			}
		}

	}

	/**
	 * The reply flag and body are cleared before sending so a reply left from an earlier request
	 * cannot be taken as this one's.
	 */
	private void sendToController() {
		PreferenceConnector.writeBoolean(getActivity().getApplicationContext(),
				"smsReceived", false);
		PreferenceConnector.writeString(getActivity().getApplicationContext(),
				"smsBody", "");
		mProgressDialog = ProgressUtil.showDialog(getActivity(),
				getString(R.string.loading_message));
		smsObject.sendSms(mControllerSimNumber, mSendSocketData);
		mTryAttempt = 0;
		CheckSMSReceived();
	}

	// Polls every 2 seconds for the controller's SMS reply, up to 60 attempts
	private void CheckSMSReceived() {
		mTryAttempt++;

		Log.i(mMenuItem, mTryAttempt + "");

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The runnable can fire after the fragment is detached; stopping here also ends
				// the polling chain.
				if (getActivity() == null) {
					return;
				}
				boolean smsReceived = PreferenceConnector.readBoolean(
						getActivity().getApplicationContext(), "smsReceived",
						false);
				if (smsReceived) {
					String smsBody = PreferenceConnector.readString(
							getActivity(), "smsBody", "");
					// The stored body is cleared once read, so the same reply is not reused later.
					PreferenceConnector.writeString(getActivity(), "smsBody",
							"");
					// For a view request the reply is shown on screen; for a send it is only
					// recorded in receivedData.
					if (!smsBody.equals("")) {
						if (!mSendType.equals("1")) {
							llBottomView.setVisibility(View.VISIBLE);
							tvMessage.setText(smsBody);
						}
						receivedData = smsBody;
					}
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					// A received reply is followed by the same online-or-local status step used by
					// the other transports.
					if (isInternetPresent) {
						new SendStatus().execute();
					} else {
						// Need to store in local DB
						String response = getSendData();
						String result = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, _reference_id,
								String.valueOf(mMenuSettingId), response,
								receivedData, sms_format, not_sync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(result);
					}
				} else {
					// Polling ends in one of three ways: timeout alert, an SMS send failure flag
					// on SendSms (dialog closed with no alert), or another poll scheduled.
					if (mTryAttempt >= 60) {
						mProgressDialog.dismiss();
						AlertDialogView mDialogView = new AlertDialogView(
								getActivity(), getString(R.string.warning),
								getString(R.string.controller_reponse_failed));
						mDialogView.show();
					} else if (SendSms.smsFailed) {
						mProgressDialog.dismiss();
					} else {
						CheckSMSReceived();
					}
				}
			}
		}, 2000L);
	}

	/**
	 * Online, NodeList asks the server; offline, OffLineNodeList reads the stored setting, which
	 * is parsed by the same getNodeListResponse and so must share the server's code and data
	 * layout.
	 */
	private void getNodeList() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new NodeList().execute();
		} else {
			new OffLineNodeList().execute();
		}
	}

	private void getWidgetConfiguration(View view) {
		btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		tvMessage = (TextView) view.findViewById(R.id.tv_messgae);

		lvNode = (ListView) view.findViewById(R.id.list_view);
		svNode = (ScrollView) view.findViewById(R.id.scroll_view);

		tvEmpty = (TextView) view.findViewById(R.id.tv_empty_txt);
		llBottomView = (LinearLayout) view.findViewById(R.id.bottom_view);

		btnCancel.setOnClickListener(this);

		// Everything but the list area starts hidden; getNodeListResponse decides what becomes
		// visible.
		llBottomView.setVisibility(View.GONE);
		svNode.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
	}

	private void getObjectCreation() {
		// Service connector
		mServiceConnector = new ServiceConnector();
		// Links server replies to callbackReturn on this fragment.
		mServiceConnector.registerCallback(this);

		// Connection Detector
		mConnectionDetector = new ConnectionDetector(getActivity());

		// Common Methods
		mCommonMethods = new CommonMethods();

		// Web Service
		mStartApplication = new StartApplication();

		// Input Method Manager
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// ArrayList
		arrayZone = new ArrayList<HashMap<String, String>>();
	}

	/**
	 * Identity values come from preferences with "0" defaults; operation mode defaults to "SMS".
	 */
	private void getIntentValues() {
		mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
		mShareUserID = PreferenceConnector.readString(getActivity(),
				"shareUserId", "0");
		mControllerID = PreferenceConnector.readString(getActivity(),
				"controllerId", "0");
		mControllerSimNumber = PreferenceConnector.readString(getActivity(),
				"controllerSimNumber", "");
		mOperationMode = PreferenceConnector.readString(getActivity(),
				"operationMode", "SMS");

		// A missing arguments bundle or "data" entry is caught here and only logged, leaving the
		// template fields at their defaults.
		try {
			mData = getArguments().getString("data");
			getViewData(mData);
		} catch (Exception e) {
			Log.i("Exception", e.getMessage());
		}
	}

	/**
	 * Reads the template fields from the JSON argument; the two command prefixes come from the
	 * sms_format JSON under keys C001 and C002.
	 */
	private void getViewData(String _data) {
		try {
			JSONObject jsonObj = new JSONObject(_data);

			_reference_id = jsonObj.getString(mStartApplication.referenceId);
			mMenuItem = jsonObj.getString(mStartApplication.menuItem);
			mMenuSettingId = jsonObj.getInt(mStartApplication.menuSettingId);
			json_string = jsonObj.getString(mStartApplication.templateJson);
			sms_format = jsonObj.getString(mStartApplication.smsFormat);
			_template_type = jsonObj.getString(mStartApplication.templateType);
			receivedData = jsonObj.getString(mStartApplication.receivedData);
			send_data = jsonObj.getString(mStartApplication.sendData);

			JSONObject smsObj = new JSONObject(sms_format);
			_sms_id = smsObj.getString("C001");
			_sms_view = smsObj.getString("C002");

			// When online, the passed settings are written to the local database marked sync,
			// keeping the stored copy current before any edit.
			isInternetPresent = mConnectionDetector.isConnectingToInternet();

			if (isInternetPresent) {
				// Need to store in local DB
				DataBaseHelper.updateSetting(getActivity(), mUserID,
						mControllerID, _reference_id,
						String.valueOf(mMenuSettingId), send_data,
						receivedData, sms_format, sync);
			}

		} catch (JSONException e) {
			// A parse failure stops at the first missing key, so later fields keep their earlier
			// values.
			Log.e("JSONException", e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_cancel:
			hideSoftInput(v);
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the keyboard only if one is accepting text, using the pressed view's window token.
	 */
	private void hideSoftInput(View v) {
		if (mInputMethodManager.isAcceptingText()) {
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Single entry point for server replies and for local results passed in by hand; the reply is
	 * routed by the current API_TYPE.
	 */
	@Override
	public void callbackReturn(String response) {
		switch (API_TYPE) {
		case API_NODE_LIST:
			getNodeListResponse(response);
			break;
		case API_SEND_STATUS:
			getSendReponse(response);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds arrayZone from the "data" array of a code-200 reply; any other code or a parse error
	 * hides the list and the cancel button.
	 */
	private void getNodeListResponse(String response) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(mStartApplication.code);
			// The message is read but not used; a missing message key still throws and hides the
			// list.
			jsonObject.getString(mStartApplication.message);
			String nodeName = "", nodeId = "", serialNo = "", nodeValue = "", QRCode = "";

			if (code == 200) {
				String node_string = jsonObject
						.getString(mStartApplication.data);
				JSONArray nodeArray = new JSONArray(node_string);

				// No previously sent values
				if (send_data.equals("")) {
					for (int i = 0; i < nodeArray.length(); i++) {
						JSONObject jsonObj = nodeArray.getJSONObject(i);
						nodeName = jsonObj.getString(mStartApplication.nodeName);
						nodeId = jsonObj.getString(mStartApplication.nodeId);
						serialNo = jsonObj.getString(mStartApplication.serialNo);
						nodeValue = jsonObj
								.getString(mStartApplication.nodeValue);
						QRCode = jsonObj.getString(mStartApplication.QRCode);

						HashMap<String, String> mHashMap = new HashMap<String, String>();
						mHashMap.put("nodeName", nodeName);
						mHashMap.put("nodeId", nodeId);
						mHashMap.put("serialNo", serialNo);
						mHashMap.put("nodeValue", nodeValue);
						mHashMap.put("qrCode", QRCode);
						arrayZone.add(mHashMap);
					}
				}
				// Previously sent values override the node values
				else {
					// Each node takes the value saved in send_data for the same nodeId; for node
					// "3" with server value "10" and saved value "12" the row shows "12", and if
					// several saved entries match, the last one wins.
					for (int i = 0; i < nodeArray.length(); i++) {
						JSONObject jsonObj = nodeArray.getJSONObject(i);
						nodeName = jsonObj.getString(mStartApplication.nodeName);
						nodeId = jsonObj.getString(mStartApplication.nodeId);
						serialNo = jsonObj.getString(mStartApplication.serialNo);
						QRCode = jsonObj.getString(mStartApplication.QRCode);
						nodeValue = jsonObj
								.getString(mStartApplication.nodeValue);

						// Use the last sent value for this node
						JSONArray nodeArray1 = new JSONArray(send_data);
						for (int j = 0; j < nodeArray1.length(); j++) {
							JSONObject jsonObj1 = nodeArray1.getJSONObject(j);
							String _nodeId = jsonObj1
									.getString(mStartApplication.nodeId);
							if (_nodeId.equals(nodeId)) {
								nodeValue = jsonObj1
										.getString(mStartApplication.nodeValue);
							}
						}

						HashMap<String, String> mHashMap = new HashMap<String, String>();
						mHashMap.put("nodeName", nodeName);
						mHashMap.put("nodeId", nodeId);
						mHashMap.put("serialNo", serialNo);
						mHashMap.put("nodeValue", nodeValue);
						mHashMap.put("qrCode", QRCode);
						arrayZone.add(mHashMap);
					}
				}
				// The adapter gets callBack, which ties row button presses to doCallView and
				// doCallSend.
				mAdapter = new CalibrationAdapter(getActivity(), callBack,
						arrayZone);
				lvNode.setAdapter(mAdapter);
				// Sizes the list to its rows so it lays out inside the outer scroll view.
				CommonMethods.setDynamicHeight(lvNode);

				llBottomView.setVisibility(View.GONE);
				btnCancel.setVisibility(View.VISIBLE);
				svNode.setVisibility(View.VISIBLE);
			} else if (code == 502) {
				btnCancel.setVisibility(View.GONE);
				svNode.setVisibility(View.GONE);
			} else {
				btnCancel.setVisibility(View.GONE);
				svNode.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			btnCancel.setVisibility(View.GONE);
			svNode.setVisibility(View.GONE);
		}
	}

	/**
	 * Every path that reaches here has shown mProgressDialog first, so it is dismissed without a
	 * null check.
	 */
	private void getSendReponse(String response) {
		mProgressDialog.dismiss();

		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(response);

			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			// On code 200 a toast names the menu item, worded for a send or a view.
			if (code == 200) {
				if (mSendType.equals("1")) {
					SendSms.sendToastSms(getActivity(), mMenuItem
							+ getString(R.string.juz_sms_sent));
				} else {
					SendSms.sendToastSms(getActivity(),
							getString(R.string.view_message_send) + " "
									+ mMenuItem
									+ getString(R.string.view_sms_sent));
				}
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				// After a confirmed server update the local row is rewritten as sync with the
				// current node values and reply.
				if (isInternetPresent) {
					// Need to store in local DB
					String response1 = getSendData();
					DataBaseHelper.updateSetting(getActivity(),
							mUserID, mControllerID, _reference_id,
							String.valueOf(mMenuSettingId), response1,
							receivedData, sms_format, sync);
				}
			} else if (code == 502) {
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			} else {
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(getActivity(), getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	/**
	 * Serialises arrayZone with the same keys getNodeListResponse reads, so the result can later
	 * return as send_data and restore the edited values.
	 */
	private String getSendData() {
		StartApplication mStartApplication = new StartApplication();
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < arrayZone.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				HashMap<String, String> map = arrayZone.get(i);
				String nodeName = map.get("nodeName");
				String nodeId = map.get("nodeId");
				String serialNo = map.get("serialNo");
				String nodeValue = map.get("nodeValue");
				String qrCode = map.get("qrCode");
				jsonObject.put(mStartApplication.nodeName, nodeName);
				jsonObject.put(mStartApplication.nodeId, nodeId);
				jsonObject.put(mStartApplication.serialNo, serialNo);
				jsonObject.put(mStartApplication.nodeValue, nodeValue);
				jsonObject.put(mStartApplication.QRCode, qrCode);
				jsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}

		return jsonArray.toString();
	}

	/* Node List Service */
	private class NodeList extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_NODE_LIST;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			// No onPostExecute here: the reply comes through the registered callback to
			// callbackReturn, with API_TYPE already set to the node list.
			mServiceConnector.getNodes(mUserID, mShareUserID, mControllerID);
			return null;
		}
	}

	/* Node List From Local Database */
	private class OffLineNodeList extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_NODE_LIST;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			// Reads the stored calibration setting for this user and controller off the main
			// thread.
			response = DataBaseHelper.getCommonCalibrationSetting(
					getActivity(), mUserID, mControllerID);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the list is built after onCreateView has set up
			// callBack.
			callbackReturn(result);
		}
	}

	/* Send Status */
	private class SendStatus extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the routing flag is set here; the dialog shown by the caller stays open until
			// getSendReponse.
			API_TYPE = API_SEND_STATUS;
		}

		@Override
		protected Void doInBackground(String... params) {
			String response = getSendData();
			// Sends the current node values, the last reply, the operation mode and the command
			// string in one status update.
			mServiceConnector.updateSetting(mUserID, mShareUserID,
					mControllerID, _reference_id,
					String.valueOf(mMenuSettingId), response, receivedData,
					mOperationMode, mSendSocketData);
			return null;
		}
	}

	/* Send View Data Over Socket */
	private class ViewSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sends the command over the Wi-Fi socket and returns the reply text for parsing on
			// the main thread.
			String mReceivedData = WifiSocket.getSocketReceive(getActivity(),
					mSendSocketData);
			return mReceivedData;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			StartApplication mStartApplication = new StartApplication();
			String message = "";

			try {
				JSONObject jsonObj = new JSONObject(result);
				int code = jsonObj.getInt(mStartApplication.code);
				// On code 200 the reply is shown and recorded, then the status is sent online or
				// saved locally, and the dialog is closed by getSendReponse.
				if (code == 200) {
					llBottomView.setVisibility(View.VISIBLE);
					message = jsonObj.getString(mStartApplication.message);
					tvMessage.setText(message);
					receivedData = message;
					Log.i("AFTER RESPONSE", "\n" + message);
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						new SendStatus().execute();
					} else {
						// Need to store in local DB
						String _response = getSendData();
						String dbResult = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, _reference_id,
								String.valueOf(mMenuSettingId), _response,
								receivedData, sms_format, not_sync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(dbResult);
					}
				} else {
					message = jsonObj.getString(mStartApplication.message);
					// A non-200 code or unparseable reply closes the dialog and shows the message
					// in the bottom view, with no database write.
					mProgressDialog.dismiss();
					llBottomView.setVisibility(View.VISIBLE);
					tvMessage.setText(message);
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				llBottomView.setVisibility(View.VISIBLE);
				message = e.getMessage();
				tvMessage.setText(message);
			}
		}
	}

	/* Send Data Over Socket */
	private class SendSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Same socket exchange as ViewSocketData, but the reply is not shown on screen.
			String mReceivedData = WifiSocket.getSocketReceive(getActivity(),
					mSendSocketData);
			return mReceivedData;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			StartApplication mStartApplication = new StartApplication();
			String message = "";

			try {
				JSONObject jsonObj = new JSONObject(result);
				int code = jsonObj.getInt(mStartApplication.code);
				// On code 200 the reply is kept only in receivedData before the status step.
				if (code == 200) {
					message = jsonObj.getString(mStartApplication.message);
					receivedData = message;
					Log.i("AFTER RESPONSE", "\n" + message);
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						new SendStatus().execute();
					} else {
						// Need to store in local DB
						String response = getSendData();
						String dbResult = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, _reference_id,
								String.valueOf(mMenuSettingId), response,
								receivedData, sms_format, not_sync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(dbResult);
					}
				} else {
					// Failures here show a warning dialog, unlike the view task, which writes the
					// message into the bottom view.
					mProgressDialog.dismiss();
					message = jsonObj.getString(mStartApplication.message);
					new AlertDialogView(getActivity(),
							getString(R.string.warning), message).show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				message = e.getMessage();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			}
		}
	}

}
