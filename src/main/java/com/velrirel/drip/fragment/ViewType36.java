/*
 * Fragment where the user enters a minimum and maximum value (1 to 999) and pushes them to a
 * controller, or asks the controller for its current status, over SMS, a Wi‑Fi socket or a voice
 * call, chosen by the "operationMode" preference. onCreateView builds helpers, wires widgets, then
 * reads preferences and the "data" argument JSON, which picks the SMS templates and restores the
 * last saved values. A Send or View click goes through sendStatus to the chosen channel. Replies
 * come from SMS polling or from the socket AsyncTasks, and are then saved either online through
 * SendStatus and ServiceConnector, or offline through DataBaseHelper. Both save routes end in
 * callbackReturn and sendResponse, which update the screen from the returned code.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.velrirel.drip.support.InputFilterMinMax;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewType36 extends Fragment implements View.OnClickListener,
		ServiceConnector.ServiceCallBack {

	EditText etMinValue, etMaxValue;
	Button btnSend, btnCancel, btnView;
	InputMethodManager mInputMethodManager;
	TextView tvResponseMessage;
	LinearLayout llMsgView;

	SendSms smsObject;
	CommonMethods mCommonMethods;
	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	ConnectionDetector mConnectionDetector;
	StartApplication mStartApplication;

	/**
	 * State shared by the click handler, the polling runnable and the AsyncTasks. mPrvMinValue and
	 * mPrvMaxValue keep the last saved values so a failed save can roll the fields back. mMinValue
	 * and mMaxValue hold the zero-padded values last sent.
	 */
	String mUserID = "", mShareUserID = "", mControllerID = "",
			mControllerSimNumber = "", mMenuItem = "", mReferenceId = "",
			mTemplateJson = "", mTemplateType = "", mSendType = "",
			mSmsFormat = "", mReceivedData = "", mSendData = "", mData = "",
			mProgramId = "", mMinValue = "", mMaxValue = "", mPrvMinValue = "",
			mPrvMaxValue = "", mSendSocketData = "", mOperationMode = "";
	/**
	 * SMS templates read from the smsFormat JSON in getViewData. They stay null if that JSON could
	 * not be parsed.
	 */
	String mSentStatusSms, mViewStatusSms;

	public final int API_SEND_STATUS = 1;
	/**
	 * callbackReturn acts only when this equals API_SEND_STATUS, so every save path sets it before
	 * a response can arrive.
	 */
	public int API_TYPE = API_SEND_STATUS;
	/**
	 * mSync (0) and mNotSync (1) are passed to DataBaseHelper.updateSetting as the sync flag.
	 * mTryAttempt counts SMS reply polls.
	 */
	int mTryAttempt = 0, mSync = 0, mNotSync = 1, mMenuSettingId;
	Boolean isInternetPresent = false;

	@Override
	public void onResume() {
		// A fresh SendSms is made on each resume and stopped in onPause, so SMS sending and
		// polling depend on the fragment being resumed.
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
		View view = inflater.inflate(R.layout.view_type36, null);
		// Order matters: getViewData needs mStartApplication, mConnectionDetector, btnView and
		// llMsgView, so objects and widgets must exist before the arguments are read.
		getObjectCreation();
		getWidgetConfiguration(view);
		getIntentValues();
		return view;
	}

	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		mCommonMethods = new CommonMethods();
		mStartApplication = new StartApplication();
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void getWidgetConfiguration(View mView) {

		llMsgView = (LinearLayout) mView.findViewById(R.id.ll_bottom_msg_view);

		etMinValue = (EditText) mView.findViewById(R.id.et_pgm_no);
		etMaxValue = (EditText) mView.findViewById(R.id.et_zone);

		btnSend = (Button) mView.findViewById(R.id.btn_send_type34);
		btnCancel = (Button) mView.findViewById(R.id.btn_cancel_type34);
		btnView = (Button) mView.findViewById(R.id.btn_view_type34);

		tvResponseMessage = (TextView) mView.findViewById(R.id.tv_messgae);

		btnSend.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnView.setOnClickListener(this);

		llMsgView.setVisibility(LinearLayout.GONE);

		// Both fields accept only 1 to 999 and at most three characters, which is why smsFormat
		// never pads beyond three digits.
		etMinValue
				.setFilters(new InputFilter[] { new InputFilterMinMax("1",
						"999"), new InputFilter.LengthFilter(3) });
		etMaxValue
				.setFilters(new InputFilter[] { new InputFilterMinMax("1",
						"999"), new InputFilter.LengthFilter(3) });
	}

	private void getIntentValues() {
		mControllerSimNumber = PreferenceConnector.readString(getActivity(),
				"controllerSimNumber", "");
		mProgramId = PreferenceConnector.readString(getActivity(),
				"programId", "");
		mUserID = PreferenceConnector.readString(getActivity(),
				"user_id", "0");
		mShareUserID = PreferenceConnector.readString(getActivity(),
				"shareUserId", "0");
		mControllerID = PreferenceConnector.readString(getActivity(),
				"controllerId", "0");
		mOperationMode = PreferenceConnector.readString(getActivity(),
				"operationMode", "SMS");
		// A missing arguments bundle throws NullPointerException here. It is only logged, so
		// getViewData is skipped and the templates stay null.
		try {
			mData = getArguments().getString("data");
			getViewData(mData);
		} catch (NullPointerException ex) {
			Log.i("Exception", ex.toString());
		}
	}

	private void getViewData(String mData) {
		try {
			JSONObject mJSONObject = new JSONObject(mData);

			// JSON keys are the field values held by StartApplication, not literal strings.
			mReferenceId = mJSONObject.getString(mStartApplication.referenceId);
			mMenuItem = mJSONObject.getString(mStartApplication.menuItem);
			mMenuSettingId = mJSONObject
					.getInt(mStartApplication.menuSettingId);
			mTemplateJson = mJSONObject.getString(mStartApplication.templateJson);
			mSmsFormat = mJSONObject.getString(mStartApplication.smsFormat);
			mReceivedData = mJSONObject.getString(mStartApplication.receivedData);
			mTemplateType = mJSONObject.getString(mStartApplication.templateType);
			mSendData = mJSONObject.getString(mStartApplication.sendData);

			JSONObject mSmsFormatObject = new JSONObject(mSmsFormat);

			// Menu setting ids 134 and 135 each select their own pair of template keys. Any other
			// id uses a third pair and also relabels the View button.
			switch (mMenuSettingId) {
			case 134:
				mSentStatusSms = mSmsFormatObject.getString("GH008");
				mViewStatusSms = mSmsFormatObject.getString("GH009");
				break;
			case 135:
				mSentStatusSms = mSmsFormatObject.getString("GH010");
				mViewStatusSms = mSmsFormatObject.getString("GH011");
				break;
			default:
				btnView.setText(getActivity().getString(R.string.view_btn));
				mSentStatusSms = mSmsFormatObject.getString("GH012");
				mViewStatusSms = mSmsFormatObject.getString("GH039");
				break;
			}

			// A non-empty previous send payload refills both fields. It also sets the rollback
			// values and current values to the same saved numbers.
			if (!mSendData.equals("")) {
				llMsgView.setVisibility(LinearLayout.GONE);
				JSONObject mSendObject = new JSONObject(mSendData);
				mPrvMinValue = mSendObject.getString(mStartApplication.minValue);
				mPrvMaxValue = mSendObject.getString(mStartApplication.maxValue);
				mMinValue = mPrvMinValue;
				mMaxValue = mPrvMaxValue;
				etMinValue.setText(mPrvMinValue);
				etMaxValue.setText(mPrvMaxValue);
			}
			isInternetPresent = mConnectionDetector
					.isConnectingToInternet();
			// When online, the loaded setting is written back to the local database marked as
			// synced (mSync).
			if (isInternetPresent) {
				DataBaseHelper.updateSetting(getActivity(), mUserID,
						mControllerID, mReferenceId,
						String.valueOf(mMenuSettingId), mSendData, mReceivedData,
						mSmsFormat, mSync);
			}
		} catch (JSONException je) {
			Log.e("JSONException", je.getMessage());
		}
	}

	@Override
	public void onClick(View mView) {
		switch (mView.getId()) {
		case R.id.btn_send_type34:
			hideSoftInput(mView);
			// Range limits come from the input filters, so only emptiness has to be checked before
			// sending.
			if (etMinValue.getText().toString().equals("")) {
				new AlertDialogView(getActivity(), getString(R.string.warning),
						getString(R.string.smsEmpty)).show();
			} else if (etMaxValue.getText().toString().equals("")) {
				new AlertDialogView(getActivity(), getString(R.string.warning),
						getString(R.string.smsEmpty)).show();
			} else {
				mSendType = "SEND";
				sendStatus();
			}
			break;
		case R.id.btn_cancel_type34:
			hideSoftInput(mView);
			// Cancel closes the whole host activity, not just this fragment.
			getActivity().finish();
			break;
		case R.id.btn_view_type34:
			mSendType = "VIEW";
			sendStatus();
			break;
		}
	}

	private void sendStatus() {
		// SEND builds "template,min,max" from the fields. VIEW sends the view template unchanged.
		// Both the SMS and socket paths read the result from mSendSocketData.
		if (mSendType.equals("SEND"))
			mSendSocketData = smsFormat();
		else if (mSendType.equals("VIEW"))
			mSendSocketData = mViewStatusSms;

		// Voice-call mode only places a call to the controller number; nothing is saved and no
		// reply is awaited.
		if (mOperationMode.equals(getString(R.string.voicecall)))
			mCommonMethods.voiceCallOperationMode(getActivity(),
					mControllerSimNumber);
		else if (mOperationMode.equals(getActivity().getString(R.string.sms))) {
			if (mSendType.equals("SEND")) {
				mProgressDialog = ProgressUtil.showDialog(getActivity(),
						getString(R.string.loading_message));
				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				// In SMS mode a SEND goes straight to saving the setting, online through
				// SendStatus, without waiting for a controller reply.
				if (isInternetPresent)
					new SendStatus().execute();
				else {
					mSendData = getSendData(mTemplateType, mMinValue,
							mMaxValue);
					// Offline, the setting is stored as not synced, and the string updateSetting
					// returns is handed to callbackReturn. sendResponse then parses it for code
					// and message fields just like a server reply.
					String mSettingsId = DataBaseHelper.updateSetting(
							getActivity(), mUserID, mControllerID,
							mReferenceId, String.valueOf(mMenuSettingId),
							mSendData, mReceivedData, mSmsFormat, mNotSync);
					API_TYPE = API_SEND_STATUS;
					callbackReturn(mSettingsId);
				}
			} else
				// View SMS
				sendToCotroller();
		} else if (mOperationMode.equals(getActivity().getString(R.string.wap))
				|| mOperationMode.equals(getActivity().getString(R.string.wps))) {
			// Wi‑Fi modes run the socket exchange off the UI thread. Each task re-checks
			// connectivity after it gets a reply, before saving.
			isInternetPresent = mConnectionDetector
					.isConnectingToInternet();
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			if (mSendType.equals("SEND"))
				new SendSocketData().execute();
			else {
				new ViewSocketData().execute();
			}
		}
	}

	private void hideSoftInput(View view) {
		// Hiding is skipped when no view is taking text input.
		if (mInputMethodManager.isAcceptingText())
			mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
					0);
	}

	/**
	 * Builds the stored payload with min, max and template type. If a put fails, the error is
	 * logged and the keys added so far are still returned.
	 */
	private String getSendData(String mType, String mMinValue, String mMaxValue) {
		StartApplication mStartApplication = new StartApplication();
		JSONObject mSendJSONObject = new JSONObject();
		try {
			mSendJSONObject.put(mStartApplication.minValue, mMinValue);
			mSendJSONObject.put(mStartApplication.maxValue, mMaxValue);
			mSendJSONObject.put(mStartApplication.type, mType);
		} catch (JSONException je) {
			Log.e("JSONException", je.getMessage());
		}
		return mSendJSONObject.toString();
	}

	@Override
	public void callbackReturn(String JSONResponse) {
		// Only one API type exists, so every response that arrives while API_TYPE is unchanged
		// goes to sendResponse.
		if (API_TYPE == API_SEND_STATUS)
			sendResponse(JSONResponse);
	}

	private void sendResponse(String JSONResponse) {
		// Each call path shown here opens mProgressDialog before reaching this point, so
		// dismissing it first closes the wait for every outcome.
		mProgressDialog.dismiss();
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject mJSONObject = new JSONObject(JSONResponse);
			int mCode = mJSONObject.getInt(mStartApplication.code);
			String mMessage = mJSONObject.getString(mStartApplication.message);
			// Code 200 shows a toast, writes the padded values back into the fields (for example
			// "7" becomes "007"), rebuilds mSendData and, when online, marks the local row synced.
			// Code 502 and every other code roll the fields back to the previous values and show
			// the returned message.
			if (mCode == 200) {
				showToastMsg();
				assignCurrentValues();
				mSendData = getSendData(mTemplateType, mMinValue, mMaxValue);
				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent)
					DataBaseHelper.updateSetting(getActivity(), mUserID,
							mControllerID, mReferenceId,
							String.valueOf(mMenuSettingId), mSendData,
							mReceivedData, mSmsFormat, mSync);
			} else if (mCode == 502) {
				changePrevStatus();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						mMessage).show();
			} else {
				changePrevStatus();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						mMessage).show();
			}
		} catch (JSONException je) {
			// An unparseable response shows the parser's message instead. The fields keep whatever
			// the user typed.
			new AlertDialogView(getActivity(), getString(R.string.warning),
					je.getMessage()).show();
		}
	}

	private String smsFormat() {
		// Pads each value to three digits: "7" becomes "007", "45" becomes "045", and "123" is
		// unchanged. With min 7 and max 45 the result is the template followed by ",007,045". All
		// three switch branches build the same string.
		mMinValue = etMinValue.getText().toString().trim();
		mMaxValue = etMaxValue.getText().toString().trim();

		if (mMinValue.length() == 1)
			mMinValue = "00" + mMinValue;
		else if (mMinValue.length() == 2)
			mMinValue = "0" + mMinValue;
		if (mMaxValue.length() == 1)
			mMaxValue = "00" + mMaxValue;
		else if (mMaxValue.length() == 2)
			mMaxValue = "0" + mMaxValue;

		switch (mMenuSettingId) {
		case 134:
			return mSentStatusSms + "," + mMinValue + "," + mMaxValue;
		case 135:
			return mSentStatusSms + "," + mMinValue + "," + mMaxValue;
		default:
			return mSentStatusSms + "," + mMinValue + "," + mMaxValue;
		}
	}

	/**
	 * Rollback restores the values loaded from the saved payload, which are empty if none was
	 * saved.
	 */
	private void changePrevStatus() {
		etMinValue.setText(mPrvMinValue);
		etMaxValue.setText(mPrvMaxValue);
	}

	private void assignCurrentValues() {
		etMinValue.setText(mMinValue);
		etMaxValue.setText(mMaxValue);
	}

	private void sendToCotroller() {
		// The received flag and body are cleared before sending, so the poll cannot pick up a
		// reply left from an earlier request.
		PreferenceConnector.writeBoolean(getActivity(),
				"smsReceived", false);
		PreferenceConnector.writeString(getActivity(),
				"smsBody", "");
		mProgressDialog = ProgressUtil.showDialog(getActivity(),
				getString(R.string.loading_message));
		smsObject.sendSms(mControllerSimNumber, mSendSocketData);
		// The counter is reset here because CheckSMSRececived increments it and compares it
		// against 60 on every pass.
		mTryAttempt = 0;
		CheckSMSRececived();
	}

	// Polls every 2 seconds for the controller's reply SMS, giving up after 60 attempts.
	private void CheckSMSRececived() {
		mTryAttempt = mTryAttempt + 1;
		Log.i(mMenuItem, mTryAttempt + "");
		// Each attempt posts one runnable on the calling thread's looper. The runnable schedules
		// the next attempt by calling CheckSMSRececived again, so only one poll is pending at a
		// time.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			public void run() {
				// Stops polling quietly once the fragment is detached, because every branch below
				// needs the activity.
				if (getActivity() == null)
					return;
				if (PreferenceConnector.readBoolean(getActivity(),
						"smsReceived", false)) {
					// The body is cleared right after it is read, so each reply is used once.
					String mSMSBody = PreferenceConnector.readString(
							getActivity(), "smsBody", "");
					PreferenceConnector.writeString(getActivity(),
							"smsBody", "");
					// An empty body leaves mReceivedData unchanged. The reply text is shown on
					// screen only for VIEW requests.
					if (!mSMSBody.equals("")) {
						if (mSendType.equals("VIEW")) {
							llMsgView.setVisibility(LinearLayout.VISIBLE);
							tvResponseMessage.setText(mSMSBody);
						}
						mReceivedData = mSMSBody;
					}
					// After a reply, the setting is saved the same way as in sendStatus: online
					// through SendStatus, offline as not synced, with the database result sent to
					// callbackReturn.
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent)
						new SendStatus().execute();
					else {
						mSendData = getSendData(mTemplateType, mMinValue,
								mMaxValue);
						String mSettingsId = DataBaseHelper.updateSetting(
								getActivity(), mUserID, mControllerID,
								mReferenceId, String.valueOf(mMenuSettingId),
								mSendData, mReceivedData, mSmsFormat, mNotSync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(mSettingsId);
					}
				} else if (mTryAttempt >= 60) {
					mProgressDialog.dismiss();
					new AlertDialogView(getActivity(),
							getString(R.string.warning),
							getString(R.string.controller_reponse_failed))
							.show();
				} else if (SendSms.smsFailed) {
					mProgressDialog.dismiss();
				} else {
					CheckSMSRececived();
				}
			}
		};
		handler.postDelayed(runnable, 2000L);
	}

	private void showToastMsg() {
		// Toast text depends on the request type and menu setting id. It is shown only after a
		// save returns code 200.
		if (mSendType.equals("VIEW")) {
			if (mMenuSettingId == 134)
				SendSms.sendToastSms(getActivity(),
						getActivity().getString(R.string.get_humidity_sms_sent));
			else if (mMenuSettingId == 135)
				SendSms.sendToastSms(getActivity(),
						getActivity().getString(R.string.get_temp_sms_sent));
			else
				SendSms.sendToastSms(getActivity(), "View " + mMenuItem
						+ getActivity().getString(R.string.view_sms_sent));
		} else {
			SendSms.sendToastSms(getActivity(), mMenuItem
					+ getActivity().getString(R.string.juz_sms_sent));
		}
	}

	/**
	 * Sends mSendSocketData over the Wi‑Fi socket in the background, then parses the reply as JSON
	 * with code and message fields.
	 */
	private class SendSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject mJSONObject = new JSONObject(response);
				int mCode = mJSONObject.getInt(mStartApplication.code);
				// On 200, the reply message becomes mReceivedData and is saved exactly as an SMS
				// reply would be. Other codes and parse errors close the dialog and show an alert.
				if (mCode == 200) {
					String mMessage = mJSONObject
							.getString(mStartApplication.message);
					mReceivedData = mMessage;
					Log.i("AFTER RESPONSE", "\n" + mReceivedData);
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent)
						new SendStatus().execute();
					else {
						mSendData = getSendData(mTemplateType, mMinValue,
								mMaxValue);
						String mSettingsId = DataBaseHelper.updateSetting(
								getActivity(), mUserID, mControllerID,
								mReferenceId, String.valueOf(mMenuSettingId),
								mSendData, mReceivedData, mSmsFormat, mNotSync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(mSettingsId);
					}
				} else {
					mProgressDialog.dismiss();
					String mMessage = mJSONObject
							.getString(mStartApplication.message);
					new AlertDialogView(getActivity(),
							getString(R.string.warning), mMessage).show();
				}
			} catch (JSONException je) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						je.getMessage()).show();
			}
		}
	}

	/**
	 * Same socket exchange as SendSocketData, but the reply is shown in the bottom message view
	 * instead of a dialog.
	 */
	private class ViewSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject mJSONObject = new JSONObject(response);
				int mCode = mJSONObject.getInt(mStartApplication.code);
				if (mCode == 200) {
					llMsgView.setVisibility(LinearLayout.VISIBLE);
					String mMessage = mJSONObject
							.getString(mStartApplication.message);
					tvResponseMessage.setText(mMessage);
					mReceivedData = mMessage;
					Log.i("AFTER RESPONSE", "\n" + mReceivedData);

					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent)
						new SendStatus().execute();
					else {
						mSendData = getSendData(mTemplateType, mMinValue,
								mMaxValue);
						String mSettingsId = DataBaseHelper.updateSetting(
								getActivity(), mUserID, mControllerID,
								mReferenceId, String.valueOf(mMenuSettingId),
								mSendData, mReceivedData, mSmsFormat, mNotSync);
						API_TYPE = API_SEND_STATUS;
						callbackReturn(mSettingsId);
					}
				} else {
					String mMessage = mJSONObject
							.getString(mStartApplication.message);
					mProgressDialog.dismiss();
					llMsgView.setVisibility(LinearLayout.VISIBLE);
					tvResponseMessage.setText(mMessage);
				}
			} catch (JSONException je) {
				mProgressDialog.dismiss();
				llMsgView.setVisibility(LinearLayout.VISIBLE);
				tvResponseMessage.setText(je.getMessage());
			}
		}
	}

	/**
	 * Posts the current setting to the web service. It returns nothing itself, so the outcome can
	 * only reach this fragment through callbackReturn, which is registered with mServiceConnector
	 * in getObjectCreation.
	 */
	private class SendStatus extends AsyncTask<String, Void, Void> {

		JSONObject jsonObject = new JSONObject();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request starts, so API_TYPE is already correct when
			// the callback fires.
			API_TYPE = API_SEND_STATUS;
		}

		@Override
		protected Void doInBackground(String... params) {
			// mSendData is rebuilt from the current padded values, so the service receives the
			// same payload that is stored locally.
			mSendData = getSendData(mTemplateType, mMinValue, mMaxValue);
			mServiceConnector.updateSetting(mUserID, mShareUserID,
					mControllerID, mReferenceId,
					String.valueOf(mMenuSettingId), mSendData, mReceivedData,
					mOperationMode, mSendSocketData);
			return null;
		}
	}
}
