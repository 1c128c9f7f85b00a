/*
 * Shows one on/off setting of a remote controller and lets the user flip it, then either send the
 * new state or ask the controller for its current state, over SMS, a Wi-Fi socket or a voice call,
 * depending on the stored operation mode. onCreateView loads stored user, controller and mode
 * values and the JSON passed in the fragment arguments. onClick then drives sendStatus, which
 * picks the command text and the transport. Controller replies come back through CheckSMSReceived
 * or the two socket tasks and are then sent to the server through SendStatus when online, or saved
 * as a not-synced local row that is passed straight to callbackReturn. Three string fields track
 * the toggle: the tapped value, the value being sent, and the last confirmed value used to roll
 * back on failure.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.R;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ViewType4 extends Fragment implements View.OnClickListener, ServiceConnector.ServiceCallBack {

	public final int API_SEND_STATUS = 1;
	/**
	 * API_TYPE is only ever assigned API_SEND_STATUS, so callbackReturn forwards every response it
	 * gets to sendResponse.
	 */
	public int API_TYPE = API_SEND_STATUS;
	Boolean isInternetPresent = false;
	ConnectionDetector mConnectionDetector;
	StartApplication mStartApplication;
	ServiceConnector mServiceConnector;
	CommonMethods mCommonMethods;
	ProgressDialog mProgressDialog;
	SendSms smsObject;

	/**
	 * Intent Values Initializations
	 */
	String mControllerSimNumber = "", mMenuItem = "", mReferenceId = "",
			mTemplateJson = "", mTemplateType = "", mSmsFormat = "",
			mSendData = "", mData = "", mReceivedData = "", mSmsOn = "",
			mSmsOff = "", mSmsState = "";
	/**
	 * mToggleChangeState follows taps on the image, mToggleState is the value being sent and
	 * mDefaultToggleState the last confirmed one; the code acts only on "0" and "1". mSendType is
	 * "1" for the send button and "2" for the view button.
	 */
	String mToggleState = "0", mDefaultToggleState = "0",
			mToggleChangeState = "0", mSendType = "";
	String mUserID = "", mShareUserID = "", mControllerID = "",
			mOperationMode = "", mSendSocketData = "";
	/**
	 * mSync (0) and mNotSync (1) are the flag given to DataBaseHelper.updateSetting to store a row
	 * as synced with the server or as pending; mTryAttempt counts SMS reply checks.
	 */
	int mMenuSettingId = 0, mTryAttempt = 0, mSync = 0, mNotSync = 1;

	/**
	 * Declaring Widgets for Fragment
	 */
	ImageView imgLToggleStatus;
	Button btnLSend, btnLViewLights, btnLCancel;
	TextView tvResponseMessage;
	LinearLayout llControllerResponseLay;

	@Override
	public void onResume() {
		// SendSms is created on every resume and stopped in onPause, so sendToController depends
		// on the fragment being resumed.
		smsObject = new SendSms(getActivity());
		super.onResume();
	}

	@Override
	public void onPause() {
		smsObject.stopSms(getActivity());
		super.onPause();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(R.layout.view_type4, null);
		// Widgets are bound and helpers created before getIntentValues, because getViewData sets
		// the toggle image and uses mStartApplication and mConnectionDetector.
		getWidgetConfiguration(viewLayout);
		getObjectCreation();
		getIntentValues();
		return viewLayout;
	}

	/**
	 * setting View for widgets and Implementing Listener
	 */
	private void getWidgetConfiguration(View viewLayout) {

		imgLToggleStatus = (ImageView) viewLayout
				.findViewById(R.id.img_toggle_type4);
		btnLSend = (Button) viewLayout.findViewById(R.id.btn_send_type4);
		btnLViewLights = (Button) viewLayout.findViewById(R.id.btn_submit_type4);
		btnLCancel = (Button) viewLayout.findViewById(R.id.btn_cancel_type4);
		llControllerResponseLay = (LinearLayout) viewLayout
				.findViewById(R.id.bottomLay);
		tvResponseMessage = (TextView) viewLayout.findViewById(R.id.tv_messgae);

		imgLToggleStatus.setOnClickListener(this);
		btnLSend.setOnClickListener(this);
		btnLViewLights.setOnClickListener(this);
		btnLCancel.setOnClickListener(this);

		// The controller response area stays hidden until a view reply or a socket error is shown.
		llControllerResponseLay.setVisibility(View.GONE);

	}

	/**
	 * Object Creation for some Classes
	 */
	private void getObjectCreation() {

		mServiceConnector = new ServiceConnector();
		mCommonMethods = new CommonMethods();
		// Registers this fragment so the connector can deliver server responses to callbackReturn.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		mStartApplication = new StartApplication();
	}

	/**
	 * Getting Preference and Argument Values and Setting into Initializations
	 */
	private void getIntentValues() {
		// Stored ids default to "0" and the mode to SMS when nothing has been saved yet.
		mUserID = PreferenceConnector.readString(getActivity(),
				"user_id", "0");
		mShareUserID = PreferenceConnector.readString(getActivity(),
				"shareUserId", "0");
		mControllerID = PreferenceConnector.readString(getActivity(),
				"controllerId", "0");
		mControllerSimNumber = PreferenceConnector.readString(getActivity(),
				"controllerSimNumber", "");
		mOperationMode = PreferenceConnector.readString(getActivity(),
				"operationMode", "SMS");

		// Any exception from missing arguments or unreadable data is only logged, leaving the
		// fields at their initial values.
		try {
			mData = getArguments().getString("data");
			getViewData(mData);
		} catch (Exception e) {
			Log.i("Exception", e.getMessage());
		}

	}

	/**
	 * Getting Intent Data for reference Id and other
	 * 
	 * @param object
	 */
	private void getViewData(String object) {
		try {
			JSONObject mJsonData = new JSONObject(object);

			// Keys are the names held in StartApplication fields; a missing key throws
			// JSONException and skips every later step, including the sync update.
			mReferenceId = mJsonData.getString(mStartApplication.referenceId);
			mMenuItem = mJsonData.getString(mStartApplication.menuItem);
			mMenuSettingId = mJsonData.getInt(mStartApplication.menuSettingId);
			mTemplateJson = mJsonData.getString(mStartApplication.templateJson);
			mSmsFormat = mJsonData.getString(mStartApplication.smsFormat);
			mTemplateType = mJsonData.getString(mStartApplication.templateType);
			mSendData = mJsonData.getString(mStartApplication.sendData);
			mReceivedData = mJsonData.getString(mStartApplication.receivedData);

			// Only menu setting 116 supplies the on, off and state commands; for any other id
			// mSmsOn, mSmsOff and mSmsState keep their initial values.
			if (mMenuSettingId == 116) {
				JSONObject mSmsFormatObject = new JSONObject(mSmsFormat);
				mSmsOn = mSmsFormatObject.getString("LSET001");
				mSmsOff = mSmsFormatObject.getString("LSET002");
				mSmsState = mSmsFormatObject.getString("LSET003");
			}

			// With no send data the image shows off while all three toggle fields stay "0".
			if (mSendData.equals("")) {
				imgLToggleStatus.setImageResource(R.drawable.off_light);
			} else {
				JSONObject mJsonObject = new JSONObject(mSendData);
				mDefaultToggleState = mJsonObject
						.getString(mStartApplication.toggleStatus);
				mToggleChangeState = mDefaultToggleState;
				mToggleState = mDefaultToggleState;

				// A loaded value other than "0" or "1" leaves the layout's own image in place.
				if (mToggleState.equals("1")) {
					imgLToggleStatus.setImageResource(R.drawable.on_light);
				} else if (mToggleState.equals("0")) {
					imgLToggleStatus.setImageResource(R.drawable.off_light);
				}
			}
			// Checking Internet Present or Not
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			// When online, the row is stored as synced with the values just loaded.
			if (isInternetPresent) {
				// Update Local DataBase as synced
				DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID,
						mReferenceId, String.valueOf(mMenuSettingId), mSendData,
						mReceivedData, mSmsFormat, mSync);
			}

		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}

	}

	/**
	 * Sending Status to Server and Controller
	 */
	private void sendStatus() {

		// The pressed button picks the command: a send uses the on or off text for mToggleState, a
		// view uses the state query. Example: a pending "0" sent with button "1" picks mSmsOff.
		if (mSendType.equals("1")) {
			if (mToggleState.equals("1")) {
				mSendSocketData = mSmsOn;
			} else if (mToggleState.equals("0")) {
				mSendSocketData = mSmsOff;
			}
		} else {
			mSendSocketData = mSmsState;
		}

		// Voice call mode sends nothing and only hands the SIM number to CommonMethods; a mode
		// matching none of the four strings does nothing at all.
		if (!mOperationMode.equals(getString(R.string.voicecall))) {
			if (mOperationMode.equals(getActivity().getString(R.string.sms))) {
				// In SMS mode a send sends no SMS from here: online it goes to the server through
				// SendStatus, offline it becomes a not-synced database row.
				if (mSendType.equals("1")) {
					mProgressDialog = ProgressUtil.showDialog(getActivity(),
							getString(R.string.loading_message));
					// Checking Internet Present or Not
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						// Sending Status to Server
						new SendStatus().execute();
					} else {
						mSendData = getSendData(mTemplateType, mToggleState);
						// Update Local DataBase as not synced
						String mResponse = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, mReferenceId,
								String.valueOf(mMenuSettingId), mSendData,
								mReceivedData, mSmsFormat, mNotSync);
						// API_TYPE is set so callbackReturn routes the local database result to
						// sendResponse, which also dismisses the dialog just shown.
						API_TYPE = API_SEND_STATUS;
						callbackReturn(mResponse);
					}
				} else {
					// A view request is sent to the controller by SMS and its reply is polled.
					sendToController();
				}
			} else if (mOperationMode.equals(getActivity().getString(R.string.wap))
					|| mOperationMode.equals(getActivity().getString(R.string.wps))) {
				mProgressDialog = ProgressUtil.showDialog(getActivity(),
						getString(R.string.loading_message));
				// Checking Internet Present or Not
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				// Wi-Fi modes exchange data with the controller over a socket on a background
				// thread; on success each task continues to the server or the local save.
				if (mSendType.equals("1")) {
					new SendSocketData().execute();
				} else {
					new ViewSocketData().execute();
				}
			}
		} else {
			mCommonMethods.voiceCallOperationMode(getActivity(),
					mControllerSimNumber);
		}

	}

	/**
	 * SMS Operation Mode for Manual Menus in Sending Status to Controller
	 */
	private void sendToController() {
		// The received flag and body are cleared before sending so a reply left from an earlier
		// request is not read as this one's.
		PreferenceConnector.writeBoolean(getActivity().getApplicationContext(),
				"smsReceived", false);
		PreferenceConnector.writeString(getActivity().getApplicationContext(),
				"smsBody", "");
		mProgressDialog = ProgressUtil.showDialog(getActivity(),
				getString(R.string.loading_message));
		smsObject.sendSms(mControllerSimNumber, mSendSocketData);
		// The attempt counter restarts at zero for each SMS sent.
		mTryAttempt = 0;
		CheckSMSReceived();
	}

	/**
	 * Checking SMS Received in Mobile Receiver and Displaying Response
	 */
	private void CheckSMSReceived() {
		// Each call schedules one check 2000 ms later and, if no reply has come, calls itself
		// again, so 60 attempts wait about 120 seconds before warning.
		mTryAttempt++;
		Log.i(mMenuItem, "" + mTryAttempt);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The check stops quietly if the fragment has left its activity.
				if (getActivity() == null) {
					return;
				}
				if (PreferenceConnector.readBoolean(getActivity()
						.getApplicationContext(), "smsReceived", false)) {
					String smsBody = PreferenceConnector.readString(getActivity(),
							"smsBody", "");
					// The body is cleared once read so the same reply is handled only once.
					PreferenceConnector.writeString(getActivity(), "smsBody", "");
					if (!smsBody.equals("")) {
						// Only a view request shows the reply on screen; for either type a
						// non-empty reply becomes mReceivedData.
						if (mSendType.equals("2")) {
							llControllerResponseLay.setVisibility(View.VISIBLE);
							tvResponseMessage.setText(smsBody);
						}
						mReceivedData = smsBody;
					}

					// Checking Internet Present or Not
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						// Sending Status to Server
						new SendStatus().execute();
					} else {
						mSendData = getSendData(mTemplateType, mToggleState);
						String mResponse = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, mReferenceId,
								String.valueOf(mMenuSettingId), mSendData,
								mReceivedData, mSmsFormat, mNotSync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(mResponse);
					}
				} else {
					// Give up after 60 checks
					if (mTryAttempt >= 60) {
						mProgressDialog.dismiss();
						new AlertDialogView(getActivity(),
								getString(R.string.warning),
								getString(R.string.controller_reponse_failed))
								.show();
					} else {
						// A send failure flagged by SendSms ends polling with only the dialog
						// dismissed.
						if (SendSms.smsFailed) {
							mProgressDialog.dismiss();
						} else {
							CheckSMSReceived();
						}
					}
				}
			}
		}, 2000L);
	}

	/**
	 * On Click Listener for Widgets available in Fragment
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_toggle_type4:
			// A tap only flips the pending state and its image; nothing is sent until the send
			// button is pressed.
			if (mToggleChangeState.equals("0")) {
				imgLToggleStatus.setImageResource(R.drawable.on_light);
				mToggleChangeState = "1";
			} else if (mToggleChangeState.equals("1")) {
				imgLToggleStatus.setImageResource(R.drawable.off_light);
				mToggleChangeState = "0";
			}
			break;
		case R.id.btn_send_type4:
			mSendType = "1";
			// Sending commits the pending tap as the value to send; the view button leaves
			// mToggleState at the last sent or loaded value.
			mToggleState = mToggleChangeState;
			sendStatus();
			break;

		case R.id.btn_submit_type4:
			mSendType = "2";
			sendStatus();
			break;
		case R.id.btn_cancel_type4:

			// Cancel closes the whole host activity.
			getActivity().finish();
			break;
		}
	}

	/**
	 * Overridden Method from ServiceCallBack for Response of API
	 */
	@Override
	public void callbackReturn(String response) {
		// Receives both server replies and the local database results from the offline paths.
		if (API_TYPE == API_SEND_STATUS) {
			sendResponse(response);
		}
	}

	/**
	 * Response of SendStatus to Server
	 * 
	 * @param result
	 */
	private void sendResponse(String result) {
		// Dismisses the progress dialog that sendStatus or sendToController showed before the
		// request.
		mProgressDialog.dismiss();
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject mJsonObject = new JSONObject(result);
			int mResultCode = mJsonObject.getInt(mStartApplication.code);
			String mResultMessage = mJsonObject
					.getString(mStartApplication.message);

			// On code 200 the sent state becomes the confirmed one, so later failures roll back to
			// it; toasts appear only for menu setting 116.
			if (mResultCode == 200) {
				if (mSendType.equals("1")) {
					if (mMenuSettingId == 116) {
						if (mToggleState.equals("1")) {
							SendSms.sendToastSms(getActivity(),
									(mMenuItem + getActivity().getString(R.string.on_sms_sent)));
						} else if (mToggleState.equals("0")) {
							SendSms.sendToastSms(getActivity(),
									(mMenuItem + getActivity().getString(R.string.off_sms_sent)));
						}
					}
				} else {
					if (mMenuSettingId == 116) {
						SendSms.sendToastSms(getActivity(),
								"View "	+ mMenuItem + getActivity().getString(R.string.view_sms_sent));
					}
				}
				mDefaultToggleState = mToggleState;
				mSendData = getSendData(mTemplateType, mToggleState);
				// Checking Internet Present or Not
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				// When online the row is stored as synced; offline, the not-synced row written
				// earlier is left as it is.
				if (isInternetPresent) {
					// Update Local DataBase as synced
					DataBaseHelper.updateSetting(getActivity(), mUserID,
							mControllerID, mReferenceId,
							String.valueOf(mMenuSettingId), mSendData,
							mReceivedData, mSmsFormat, mSync);
				}
			} else if (mResultCode == 502) {
				// Any code other than 200, and an unreadable response, restores the last confirmed
				// toggle and shows the message in a warning dialog.
				changeImageToPrevStatus();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						mResultMessage).show();
			} else {
				changeImageToPrevStatus();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						mResultMessage).show();
			}
		} catch (JSONException e) {
			changeImageToPrevStatus();
			new AlertDialogView(getActivity(), getString(R.string.warning),
					e.getMessage()).show();
		}

	}

	/**
	 * When SMS or WifiSocket Exceptions Occurs then that exception is handled
	 * and Previous Status is taken as Current Status
	 */
	private void changeImageToPrevStatus() {
		// Example: confirmed "1", the user taps to "0" and sends; on failure both the pending and
		// the sent state return to "1" and the on image is shown again.
		mToggleChangeState = mDefaultToggleState;
		mToggleState = mDefaultToggleState;
		if (mToggleChangeState.equals("1")) {
			imgLToggleStatus.setImageResource(R.drawable.on_light);
		} else if (mToggleChangeState.equals("0")) {
			imgLToggleStatus.setImageResource(R.drawable.off_light);
		}
	}

	/**
	 * Method for Creation for Send Data
	 * 
	 * @param templateType
	 * @param toggleStatus
	 * @return JSON string holding the toggle status and template type
	 */
	private String getSendData(String templateType, String toggleStatus) {
		// Builds an object with two keys named by StartApplication fields, the toggle status and
		// the template type; a failed put is logged and the object built so far is returned.
		StartApplication mStartApplication = new StartApplication();
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put(mStartApplication.toggleStatus, toggleStatus);
			mJsonObject.put(mStartApplication.type, templateType);
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}
		return mJsonObject.toString();
	}

	/**
	 * AsyncTask for Getting Status from Controller
	 */
	private class ViewSocketData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Runs the socket exchange off the main thread, carrying the state query chosen in
			// sendStatus.
			String mResult = WifiSocket.getSocketReceive(getActivity(),
					mSendSocketData);
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject mJsonObject = new JSONObject(result);
				int mResultCode = mJsonObject.getInt(mStartApplication.code);

				// A 200 reply is shown in the response area and kept as received data, then sent
				// to the server if online or saved locally as not synced.
				if (mResultCode == 200) {
					llControllerResponseLay.setVisibility(View.VISIBLE);
					String mResultMessage = mJsonObject
							.getString(mStartApplication.message);
					tvResponseMessage.setText(mResultMessage);
					mReceivedData = mResultMessage;
					Log.i("AFTER RESPONSE", "\n" + mResultMessage);
					// Checking Internet Present or Not
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						// Sending Status to Server
						new SendStatus().execute();
					} else {
						mSendData = getSendData(mTemplateType, mToggleState);
						String response = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, mReferenceId,
								String.valueOf(mMenuSettingId), mSendData,
								mReceivedData, mSmsFormat, mNotSync);
						// API_TYPE is not set here; it already holds API_SEND_STATUS because no
						// code assigns any other value.
						callbackReturn(response);
					}
				} else {
					String mResultMessage = mJsonObject
							.getString(mStartApplication.message);
					// On a non-200 code or bad JSON the dialog is closed and the message is shown
					// in the response area, without touching the toggle.
					mProgressDialog.dismiss();
					llControllerResponseLay.setVisibility(View.VISIBLE);
					tvResponseMessage.setText(mResultMessage);
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				llControllerResponseLay.setVisibility(View.VISIBLE);
				tvResponseMessage.setText(e.getMessage());
			}
		}
	}

	/**
	 * AsyncTask for Sending Status to Controller
	 */
	private class SendSocketData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Same socket call as ViewSocketData, but carrying the on or off command chosen in
			// sendStatus.
			String mResult = WifiSocket.getSocketReceive(getActivity(),
					mSendSocketData);
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject mJsonObject = new JSONObject(result);
				int mResultCode = mJsonObject.getInt(mStartApplication.code);

				// Success is not shown on screen; the reply only becomes received data before the
				// server or local save.
				if (mResultCode == 200) {
					String mResultMessage = mJsonObject
							.getString(mStartApplication.message);
					mReceivedData = mResultMessage;
					Log.i("AFTER RESPONSE", "\n" + mResultMessage);
					// Checking Internet Present or Not
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						// Sending Status to Server
						new SendStatus().execute();
					} else {
						mSendData = getSendData(mTemplateType, mToggleState);
						String response = DataBaseHelper.updateSetting(getActivity(),
								mUserID, mControllerID, mReferenceId,
								String.valueOf(mMenuSettingId), mSendData,
								mReceivedData, mSmsFormat, mNotSync);
						callbackReturn(response);
					}
				} else {
					// On failure the message is shown in a dialog. The toggle is rolled back to the
					// last confirmed state.
					mProgressDialog.dismiss();
					changeImageToPrevStatus();
					String mResultMessage = mJsonObject
							.getString(mStartApplication.message);
					new AlertDialogView(getActivity(),
							getString(R.string.warning), mResultMessage).show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				changeImageToPrevStatus();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						e.getMessage()).show();
			}
		}
	}

	/**
	 * AsyncTask for Sending Status to Server
	 */
	private class SendStatus extends AsyncTask<String, Void, Void> {

		JSONObject jsonObject = new JSONObject();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the request so callbackReturn hands the reply to
			// sendResponse.
			API_TYPE = API_SEND_STATUS;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Send data is rebuilt from mToggleState on the background thread, and the connector
			// call also carries the operation mode and command text; this task does nothing after
			// the call, leaving the reply to callbackReturn.
			mSendData = getSendData(mTemplateType, mToggleState);
			mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID,
					mReferenceId, String.valueOf(mMenuSettingId), mSendData,
					mReceivedData, mOperationMode, mSendSocketData);
			return null;
		}
	}

}
