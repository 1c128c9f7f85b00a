/*
 * Shows the details of one node mapped to the current controller and lets the user send that
 * node's ID-setting command. On create it builds helpers and views, reads the node id from the
 * intent, and loads the details from the web service when online or from the local database when
 * offline. Both results reach callbackReturn, which dispatches on the shared API_TYPE field.
 * setData fills the views and builds smsCode. A tap on the edit image sends smsCode the way the
 * stored operation mode asks, and the shared mProgressDialog is dismissed by whichever handler
 * ends that request.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the ServiceConnector callback and as the click listener of the edit image,
 * so responses from both kinds of request come back through callbackReturn.
 */
public class EditMappedNodes extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

	RelativeLayout flViewController;
	ImageView ivSendSms;

	CommonMethods mCommonMethods;
	GlobalData mGlobalData;
	InputMethodManager mInputMethodManager;
	SendSms smsObject;

	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	ConnectionDetector mConnectionDetector;

	TextView tvQrCode, tvModelName, tvCategoryName, tvManufacturingDate,
			tvDealerName, tvDealerNumber, tvEmptytxt, tvNodeName;

	public final int API_GET_MAPPED_NODE_DETAILS = 1;

	public final int API_VIEW_STATUS = 2;

	/**
	 * Holds which request is in flight. Each task sets it in onPreExecute, before its request
	 * starts, so callbackReturn can tell the responses apart. It starts as the node-details
	 * request.
	 */
	public int API_TYPE = API_GET_MAPPED_NODE_DETAILS;
	/**
	 * mControllerID comes from preferences rather than the intent, and defaults to "0" when no
	 * value is stored.
	 */
	String mNodeId = "", mControllerID = "", mUserId;

	Boolean isInternetPresent = false;

	/**
	 * smsCode is built in setData and is the payload sent by both ViewStatus and SendSocketData.
	 */
	String smsCode, serialNo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_mappednode_customer);

		// The order matters: the helpers must exist before the listener and connectivity checks
		// use them, and the intent and preference values must be read before getNodeDetails starts
		// a task that sends them.
		getObjectCreation();
		getWidgetConfiguration();
		getIntentValues();
		getNodeDetails();
		Log.i("Edit Mapped Node", "gfgfgfgf");
	}

	// widget initialization
	private void getWidgetConfiguration() {
		flViewController = (RelativeLayout) findViewById(R.id.viewController);
		flViewController.setVisibility(View.GONE);

		tvQrCode = (TextView) findViewById(R.id.tv_device_id);
		tvModelName = (TextView) findViewById(R.id.tv_model_id);
		tvCategoryName = (TextView) findViewById(R.id.tv_category_name);
		tvManufacturingDate = (TextView) findViewById(R.id.tv_date);
		tvDealerName = (TextView) findViewById(R.id.et_dealer_name);
		tvDealerNumber = (TextView) findViewById(R.id.et_dealer_number);
		tvEmptytxt = (TextView) findViewById(R.id.tv_empty_txt);
		tvNodeName = (TextView) findViewById(R.id.et_node_name);

		ivSendSms = (ImageView) findViewById(R.id.img_edit);
		ivSendSms.setOnClickListener(this);
	}

	// Objects Creation
	private void getObjectCreation() {

		mGlobalData = GlobalData.getInstance();
		mGlobalData.setCountryCode(0);

		mCommonMethods = new CommonMethods();

		mServiceConnector = new ServiceConnector();
		// After this call, the connector's responses are delivered to callbackReturn.
		mServiceConnector.registerCallback(this);

		mConnectionDetector = new ConnectionDetector(this);

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		smsObject = new SendSms(this);

	}

	// Get Intent Values
	private void getIntentValues() {
		try {
			mNodeId = getIntent().getStringExtra("NODEID");
			mControllerID = PreferenceConnector.readString(EditMappedNodes.this,
					"controllerId", "0");
			// get currently logged-in user id
			mUserId = PreferenceConnector.readString(EditMappedNodes.this,
					"user_id", "0");
		} catch (NullPointerException e) {
			Log.i("NullPointerException", e.getMessage().toString());
		}
	}

	// Getting Node Details from API, or from the local database when offline
	private void getNodeDetails() {

		// Connectivity is checked once per load, which picks between the service request and the
		// database lookup.
		isInternetPresent = mConnectionDetector.isConnectingToInternet();

		if (isInternetPresent) {

			new GetNodeDetails().execute();

		} else {

			new OfflineGetNodeDetails().execute();
		}
	}

	// Override callback return method
	@Override
	public void callbackReturn(String result) {

		// A single callback serves both requests, so API_TYPE decides how the result string is
		// parsed.
		switch (API_TYPE) {

		case API_GET_MAPPED_NODE_DETAILS:

			getNodeDetails(result);

			break;
		case API_VIEW_STATUS:

			getViewStatus(result);

			break;

		default:
			break;
		}

	}

	// Get View Status resend SMS and check for SMS current status
	private void getViewStatus(String result) {

		StartApplication application = new StartApplication();

		// Closes the dialog opened in onClick. In the Wi-Fi path the dialog stays open through
		// SendSocketData and is closed here once ViewStatus answers.
		mProgressDialog.dismiss();

		try {
			JSONObject mJsonObject = new JSONObject(result);

			int code = mJsonObject.getInt(application.code);

			String message = mJsonObject.getString(application.message);

			switch (code) {

			// On success it only closes the dialog and shows no message.
			case 200:

				break;

			case 502:

				// 502 error message
				new AlertDialogView(EditMappedNodes.this,
						getString(R.string.warning), message).show();
				break;

			default:

				// default case
				new AlertDialogView(EditMappedNodes.this,
						getString(R.string.warning), message).show();

				break;
			}

		} catch (JSONException e) {
			new AlertDialogView(EditMappedNodes.this,
					getString(R.string.warning), e.getMessage()).show();
		}

	}

	// Show the node details response
	private void getNodeDetails(String result) {

		// Closes the dialog opened by either GetNodeDetails or OfflineGetNodeDetails, since both
		// results arrive here.
		mProgressDialog.dismiss();

		StartApplication application = new StartApplication();

		try {

			JSONObject mJsonObject = new JSONObject(result);

			int code = mJsonObject.getInt(application.code);

			String status = mJsonObject.getString(application.message);

			switch (code) {
			// A 200 response with an empty data array still shows the no_controller text instead
			// of the details panel.
			case 200:

				tvEmptytxt.setVisibility(View.GONE);
				flViewController.setVisibility(View.VISIBLE);

				JSONArray jsonArray = mJsonObject
						.getJSONArray(application.data);

				if (jsonArray.length() > 0) {
					setData(jsonArray);
				} else {
					tvEmptytxt.setVisibility(View.VISIBLE);
					tvEmptytxt.setText(getString(R.string.no_controller));
					flViewController.setVisibility(View.GONE);
				}

				break;

			case 502:

				tvEmptytxt.setVisibility(View.VISIBLE);
				tvEmptytxt.setText(status);
				flViewController.setVisibility(View.GONE);

				break;

			// Any code other than 200 is handled like 502: the message from the response replaces
			// the details panel.
			default:

				tvEmptytxt.setVisibility(View.VISIBLE);
				tvEmptytxt.setText(status);
				flViewController.setVisibility(View.GONE);

				break;
			}

		} catch (JSONException e) {

			// A response that cannot be parsed shows the exception text in the same empty-state
			// view.
			tvEmptytxt.setVisibility(View.VISIBLE);
			tvEmptytxt.setText(e.getMessage());
			flViewController.setVisibility(View.GONE);
		}

	}

	// Set Data to fields
	private void setData(JSONArray array) {

		StartApplication application = new StartApplication();

		try {

			// Only the first element of the array is shown.
			JSONObject mObject = array.getJSONObject(0);
			tvQrCode.setText(mObject.getString(application.QRCode));
			tvModelName.setText(mObject.getString(application.modelName));
			tvManufacturingDate.setText(mObject
					.getString(application.dateManufacture));
			tvDealerName.setText(mObject.getString(application.userName));
			tvDealerNumber.setText(mObject.getString(application.mobileNumber));
			tvCategoryName.setText(mObject.getString(application.categoryName));
			tvNodeName.setText(mObject.getString(application.nodeName));
			serialNo = mObject.getString(application.serialNo);

			StringBuffer qrCodeFormat = new StringBuffer();

			int count = 0;

			String qrcode = mObject.getString(application.QRCode);

			// split the QR code into groups of three characters separated by commas
			for (int i = 0; i < qrcode.length(); i++) {
				if (count == 3) {
					qrCodeFormat.append("," + qrcode.charAt(i));
					count = 1;
				} else {
					count++;
					qrCodeFormat.append(qrcode.charAt(i));
				}

			}

			smsCode = "IDSET" + serialNo + "," + qrCodeFormat.toString();

		} catch (JSONException e) {
			// If a key is missing, the views set before that key keep their new text and smsCode
			// is left as it was.
			Log.i("JsonException", e.getMessage());
		}

	}

	@Override
	protected void onStop() {

		smsObject.stopSms(this);

		super.onStop();
	}

	@Override
	public void onClick(View v) {

		// The SIM number is used only by the voice-call branch.
		String controllerSimNumber = PreferenceConnector.readString(
				EditMappedNodes.this, "controllerSimNumber", "");

		switch (v.getId()) {

		case R.id.img_edit:

			mCommonMethods.keyboardDisable(EditMappedNodes.this, v);

			String operationMode = PreferenceConnector.readString(
					EditMappedNodes.this, "operationMode", "SMS");

			// Voice-call mode opens no progress dialog and hands off to voiceCallOperationMode
			// instead.
			if (!operationMode.equals(getString(R.string.voicecall))) {

				mProgressDialog = ProgressUtil.showDialog(EditMappedNodes.this,
						getString(R.string.loading_message));

				if (operationMode.equals(getString(R.string.sms))) {
					new ViewStatus().execute();

				} else if (operationMode.equals(getString(R.string.wap))
						|| operationMode.equals(getString(R.string.wps))) {

					// The WAP and WPS modes send the code over the Wi-Fi socket first; ViewStatus
					// may follow from onPostExecute.
					new SendSocketData().execute();

				}

			} else {

				mCommonMethods.voiceCallOperationMode(EditMappedNodes.this,
						controllerSimNumber);

			}

			break;

		default:
			break;
		}
	}

	// View current status
	private class ViewStatus extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request, so the response is routed to
			// getViewStatus.
			API_TYPE = API_VIEW_STATUS;
		}

		@Override
		protected Void doInBackground(String... param) {

			String controllerId = PreferenceConnector.readString(
					EditMappedNodes.this, "controllerId", "0");

			// get latest controller type
			String controllerType = PreferenceConnector.readString(
					EditMappedNodes.this, "controllerType", "OWN");

			// check controller type to send data to API
			if (controllerType.equals("OWN")) {
				mServiceConnector.viewResendStatus(mUserId, "0", controllerId,
						smsCode);
			} else {
				String shareUserID = PreferenceConnector.readString(
						EditMappedNodes.this, "shareUserId", "0");

				mServiceConnector.viewResendStatus(mUserId, shareUserID,
						controllerId, smsCode);
			}

			return null;
		}
	}

	private class SendSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param) {

			// The socket exchange runs off the UI thread, and its reply string is parsed in
			// onPostExecute.
			return WifiSocket.getSocketReceive(EditMappedNodes.this, smsCode);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			StartApplication application = new StartApplication();

			try {
				JSONObject mJsonObject = new JSONObject(result);

				int code = mJsonObject.getInt(application.code);

				switch (code) {

				// On success, when online it reports through ViewStatus, whose callback closes the
				// dialog. When offline it closes the dialog here because no further request
				// follows.
				case 200:

					String message = mJsonObject.getString(application.message);

					Log.i("AFTER RESPONSE", "\n" + message);
					// check internet connection
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();

					if (isInternetPresent) {
						new ViewStatus().execute();
					} else {
						mProgressDialog.dismiss();
					}

					break;

				default:
					mProgressDialog.dismiss();
					String messageError = mJsonObject
							.getString(application.message);

					new AlertDialogView(EditMappedNodes.this,
							getString(R.string.warning), messageError).show();
					break;
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				new AlertDialogView(EditMappedNodes.this,
						getString(R.string.warning), e.getMessage()).show();
			}
		}
	}

	// Offline get Node Details from Data base
	private class OfflineGetNodeDetails extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sets the same request type as the online task, so the database result is parsed by
			// the same getNodeDetails handler.
			API_TYPE = API_GET_MAPPED_NODE_DETAILS;
			mProgressDialog = ProgressUtil.showDialog(EditMappedNodes.this,
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {

			String userId = PreferenceConnector.readString(
					EditMappedNodes.this, "user_id", "0");
			return DataBaseHelper.getMappedNodeDetails(EditMappedNodes.this,
					userId, mControllerID, mNodeId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Calls the callback directly on the UI thread, since no ServiceConnector is involved.
			callbackReturn(result);
		}
	}

	// On line get Node Details from API
	private class GetNodeDetails extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_GET_MAPPED_NODE_DETAILS;
			mProgressDialog = ProgressUtil.showDialog(EditMappedNodes.this,
					getString(R.string.loading_message));

		}

		@Override
		protected Void doInBackground(String... params) {

			String userId = PreferenceConnector.readString(
					EditMappedNodes.this, "user_id", "0");

			String controllerType = PreferenceConnector.readString(
					EditMappedNodes.this, "controllerType", "OWN");

			// For node details a shared controller is looked up under shareUserId alone, unlike
			// ViewStatus, which sends both user ids.
			if (controllerType.equals("OWN")) {// if controller is
												// a Own Controller
				mServiceConnector.getSingleNodeDetails(userId, mControllerID,
						mNodeId);
			} else {// if controller is a shared controller
				String shareUserId = PreferenceConnector.readString(
						EditMappedNodes.this, "shareUserId", "0");

				mServiceConnector.getSingleNodeDetails(shareUserId,
						mControllerID, mNodeId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing happens here; the response arrives through callbackReturn from the
			// connector.
			super.onPostExecute(result);
		}
	}

}
