/*
 * Shows a program name and, when the view button is pressed, asks a controller for its status by
 * voice call, SMS or Wi-Fi socket, depending on the stored operation mode. onCreateView binds the
 * widgets, creates the helpers, then reads preferences and the "data" argument JSON; that order
 * matters because parsing writes to tvProgram and uses the helpers. Both the SMS and socket paths
 * show the reply in the bottom panel. When online, the reply goes to the server through
 * SendStatus; when offline, it is stored locally as not synced and the stored result goes to
 * callbackReturn. The send paths share the fields mSendSocketData, mReceivedData, mSendData and
 * mProgressDialog, and smsObject exists only between onResume and onPause.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.ProgramAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.model.Program;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewType14 extends Fragment implements View.OnClickListener,
		ServiceConnector.ServiceCallBack {
	/**
	 * API_SEND_STATUS is the only request kind; SendStatus.onPreExecute copies it into API_TYPE
	 * before each server call.
	 */
	public final int API_SEND_STATUS = 1;
	public int API_TYPE = API_SEND_STATUS;
	LinearLayout llMsgView;

	TextView tvProgram, tvResponseMessage;
	EditText etPrograms;

	Button btnCancel, btnView;

	Boolean isInternetPresent = false;
	/**
	 * These strings are shared by the UI callbacks and background tasks. mViewSms is the "PC1001"
	 * entry of mSmsFormat, and mSendSocketData is the text actually sent by SMS, socket and the
	 * server update.
	 */
	String mUserID = "", mShareUserID = "", mControllerID = "",
			mControllerSimNumber = "", mMenuItem = "", mReferenceId = "",
			mReceivedData = "", mTemplateJson = "", mTemplateType = "",
			mSmsFormat = "", mSendData = "", mData = "",mOperationMode="",mSendSocketData="",
			mProgram="",mViewSms = "";
	/**
	 * mSync (0) and mNotSync (1) are the last argument of DataBaseHelper.updateSetting: 0 is used
	 * when the internet is present, 1 when the row must be synced later. mTryAttempt counts SMS
	 * polls.
	 */
	int mMenuSettingId = 0, mSync = 0, mNotSync = 1,mTryAttempt = 0;
	Spinner sProgram;
	GlobalData mGlobalData;

	ArrayList<Program> mArrList;
	ServiceConnector mServiceConnector;
	CommonMethods mCommonMethods;
	ConnectionDetector mConnectionDetector;
	StartApplication mStartApplication;
	InputMethodManager mInputMethodManager;
	ProgressDialog mProgressDialog;
	SendSms smsObject;
	@Override
	public void onResume() {
		// A new SendSms is made on every resume and stopped on pause, so SMS sending only works
		// while the fragment is resumed.
		smsObject=new SendSms(getActivity());
		super.onResume();
	}

	@Override
	public void onPause() {
		smsObject.stopSms(getActivity());
		super.onPause();
	}
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Widgets must exist before getIntentValues, because getViewData sets tvProgram; helpers
		// must exist first, because parsing reads StartApplication keys and the connection
		// detector.
		View view = inflater.inflate(R.layout.view_type14, null);
		getWidgetConfiguration(view);
		getObjectCreation();
		getIntentValues();
		return view;
	}

	/** Initializing widget components */
	private void getWidgetConfiguration(View view) {

		llMsgView = (LinearLayout) view.findViewById(R.id.ll_bottom_msg_view);
		tvProgram = (TextView) view.findViewById(R.id.tv_placeholder);
		btnCancel = (Button) view.findViewById(R.id.btn_cancel_type14);
		btnView = (Button) view.findViewById(R.id.btn_view_type14);
		tvResponseMessage = (TextView) view.findViewById(R.id.tv_messgae);


		btnCancel.setOnClickListener(this);
		btnView.setOnClickListener(this);

		// The reply panel stays hidden until a controller reply or an error is shown.
		llMsgView.setVisibility(View.GONE);
	}

	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		// Registering this fragment lets server results come back through callbackReturn.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		mCommonMethods = new CommonMethods();
		mStartApplication = new StartApplication();
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mGlobalData=GlobalData.getInstance();


	}

	private void getIntentValues() {
		// When a preference is missing, ids default to "0", the SIM number to empty and the mode
		// to "SMS".
		mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
		mShareUserID = PreferenceConnector.readString(getActivity(),
				"shareUserId", "0");
		mControllerID = PreferenceConnector.readString(getActivity(),
				"controllerId", "0");
		mControllerSimNumber = PreferenceConnector.readString(getActivity(),
				"controllerSimNumber", "");
		mOperationMode = PreferenceConnector.readString(getActivity(),
				"operationMode", "SMS");

		// Any failure, such as missing arguments or bad JSON, is only logged; the screen then
		// stays with its default field values.
		try {
			mData = getArguments().getString("data");
			getViewData(mData);
		} catch (Exception e) {
			Log.i("Exception", e.getMessage());
		}

	}

	private void getViewData(String data) {
		try {


			// Each key is fetched with a throwing getter, so a missing key aborts the rest of the
			// parse and skips the database update below.
			JSONObject jObj = new JSONObject(data);
			mReferenceId = jObj.getString(mStartApplication.referenceId);
			mMenuItem = jObj.getString(mStartApplication.menuItem);
			mMenuSettingId = jObj.getInt(mStartApplication.menuSettingId);
			mTemplateJson = jObj.getString(mStartApplication.templateJson);
			mSmsFormat = jObj.getString(mStartApplication.smsFormat);
			mTemplateType=jObj.getString(mStartApplication.templateType);

			mSendData = jObj.getString(mStartApplication.sendData);
			mReceivedData = jObj.getString(mStartApplication.receivedData);

			// mSmsFormat is itself JSON text; its "PC1001" value becomes the command prefix used
			// when viewing.
			JSONObject obj=new JSONObject(mSmsFormat);
			mViewSms=obj.getString("PC1001");

			String mProgramName=getArguments().getString("pro_name");
			tvProgram.setText(mProgramName);
			mProgram=mProgramName;

			// Parsing mSendData here makes malformed send data raise JSONException, which also
			// skips the database update.
			if (!mSendData.equals("")) {
				llMsgView.setVisibility(View.GONE);
				JSONObject mSendObj = new JSONObject(mSendData);
			}

			// When online, the current setting is saved with the synced flag as soon as the screen
			// opens.
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (isInternetPresent) {
				DataBaseHelper.updateSetting(getActivity(), mUserID,
						mControllerID, mReferenceId,
						String.valueOf(mMenuSettingId), mSendData,
						mReceivedData, mSmsFormat, mSync);

			}

		} catch (JSONException e) {
			Log.i("JSONException", e.toString());
		}
	}

	@SuppressWarnings("unused")
	private void loadSpinner() {
		mArrList = new ArrayList<Program>();
		mArrList.add(new Program("Program 1", "1"));
		mArrList.add(new Program("Program 2", "2"));
		mArrList.add(new Program("Program 3", "3"));
		mArrList.add(new Program("Program 4", "5"));
		mArrList.add(new Program("Program 5", "5"));
		mArrList.add(new Program("Program 6", "6"));

		ProgramAdapter adapter = new ProgramAdapter(getActivity(),
				R.layout.list_item_country, mArrList);
		sProgram.setAdapter(adapter);
		// A selection stores the program name in mProgram and its zero-based position as the
		// global program id; for example, the third item gives "Program 3" and id 2.
		sProgram.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mProgram = mArrList.get(position).getProgramName();
				mGlobalData.setProgramId(position);
				etPrograms.setText(mProgram);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/** Sending viewing lights detail based on the operation mode */
	private void sendViewLightStatus() {

		// The program id comes from preferences, not from the screen. For example, if mViewSms is
		// "ABC" and programId is "2", the text sent is "ABC2".
		String programId=PreferenceConnector.readString(getActivity(),"programId","");
		mSendSocketData=mViewSms+programId;


		/** Voice call */
		if (mOperationMode.equals(getString(R.string.voicecall))) {
			mCommonMethods.voiceCallOperationMode(getActivity(),
					mControllerSimNumber);

			/** SMS */
		} else if (mOperationMode.equals(getActivity().getString(
				R.string.sms))) {
			sendToController();

		} else if(mOperationMode.equals(getActivity().getString(
				R.string.wap))||mOperationMode.equals(getActivity().getString(
				R.string.wps))){

			// The dialog opened here is closed on a socket error or later in sendResponse.
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			new ViewSocketData().execute();
		}

	}

	/** Sending SMS */
	private void sendToController() {
		// The received flag and body are cleared before sending, so polling only reacts to a reply
		// stored after this send.
		PreferenceConnector.writeBoolean(getActivity().getApplicationContext(),
				"smsReceived", false);
		PreferenceConnector.writeString(getActivity().getApplicationContext(),
				"smsBody", "");
		mProgressDialog = ProgressUtil.showDialog(getActivity(),
				getString(R.string.loading_message));
		smsObject.sendSms(mControllerSimNumber, mSendSocketData);
		// The counter is reset so each send gets its own full polling budget.
		mTryAttempt=0;
		CheckSMSReceived();

	}
	/** Checking whether Controller response send or not, polling every 2 seconds up to 60 attempts **/
	private void CheckSMSReceived() {

		// Each call schedules one check 2 seconds later, and that check calls this method again if
		// needed. With attempts numbered 1 to 60, polling lasts about 120 seconds before the
		// failure alert.
		mTryAttempt=mTryAttempt+1;
		Log.i(mMenuItem,mTryAttempt+"");
		Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				// If the fragment has been detached, polling stops, so getActivity is not used on
				// a missing activity.
				if (getActivity() == null) {
					return;
				}

				Boolean smsReceived = PreferenceConnector.readBoolean(
						getActivity().getApplicationContext(), "smsReceived",
						false);
				if (smsReceived) {
					String smsBody = PreferenceConnector.readString(
							getActivity(), "smsBody", "");
					// The stored body is cleared once read, so the same reply is not shown twice.
					PreferenceConnector.writeString(getActivity(), "smsBody", "");
					if (!smsBody.equals("")) {

						llMsgView.setVisibility(View.VISIBLE);
						tvResponseMessage.setText(smsBody);
mReceivedData=smsBody;
					}
					// Online replies go to the server; offline replies are saved with mNotSync,
					// and the database result is handed to callbackReturn as if it were a server
					// response.
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						new SendStatus().execute();
					} else {
						mSendData = getSendData(mTemplateType,mProgram);
						String mResult=DataBaseHelper.updateSetting(getActivity(), mUserID,
								mControllerID, mReferenceId,
								String.valueOf(mMenuSettingId), mSendData,
								mReceivedData, mSmsFormat, mNotSync);
						callbackReturn(mResult);
					}
				}else{
					if (mTryAttempt >= 60) {
						mProgressDialog.dismiss();
						AlertDialogView dialogView = new AlertDialogView(
								getActivity(), getString(R.string.warning),
								getString(R.string.controller_reponse_failed));
						dialogView.show();
					} else {

						// A send failure reported by SendSms ends polling at once; the dialog
						// closes without an alert.
						if(SendSms.smsFailed){
							mProgressDialog.dismiss();

						}else{
							CheckSMSReceived();
						}

					}

				}
			}
		};
		mHandler.postDelayed(mUpdateTimeTask, 2000L);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_cancel_type14:
			hideSoftInput(v);
			getActivity().finish();
			break;

		case R.id.btn_view_type14:
			hideSoftInput(v);
			sendViewLightStatus();
			break;
		default:
			break;
		}

	}

	/** Hiding the key board */
	private void hideSoftInput(View view) {
		// The keyboard is hidden only when an input method is currently taking text.
		if (mInputMethodManager.isAcceptingText()) {
			mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
					0);
		}
	}

	@Override
	public void callbackReturn(String mResult) {
		sendResponse(mResult);
	}

	/** Handling the result of a status update */
	private void sendResponse(String sMessage) {
		// This closes the dialog opened by whichever send path led here.
		mProgressDialog.dismiss();
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject jObj = new JSONObject(sMessage);
			int mCode = jObj.getInt(mStartApplication.code);
			String mMessage = jObj.getString(mStartApplication.message);
			// Code 200 shows a toast, rebuilds mSendData and, when online, saves the setting as
			// synced. Code 502 and every other code only show the returned message.
			if (mCode == 200) {
				SendSms.sendToastSms(
						getActivity(),
						mMenuItem
								+ getString(R.string.juz_sms_sent));
				mSendData = getSendData(mTemplateType,mProgram);

				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent) {
					DataBaseHelper.updateSetting(getActivity(), mUserID,
							mControllerID, mReferenceId,
							String.valueOf(mMenuSettingId), mSendData,
							mReceivedData, mSmsFormat, mSync);

				}

			} else if (mCode == 502) {
				AlertDialogView dialogView = new AlertDialogView(getActivity(),
						getString(R.string.warning), mMessage);
				dialogView.show();
			} else {
				AlertDialogView dialogView = new AlertDialogView(getActivity(),
						getString(R.string.warning), mMessage);
				dialogView.show();
			}

		} catch (JSONException e) {
			// Text that is not JSON, or that lacks code or message, is reported through the same
			// warning dialog.
			AlertDialogView dialogView = new AlertDialogView(getActivity(),
					getString(R.string.warning), e.getMessage());
			dialogView.show();
		}

	}

	/** Creating send data in JSON format */
	private String getSendData(String sTemplateType,String mProgram) {
		StartApplication mStartApplication = new StartApplication();
		JSONObject sendDataObj = new JSONObject();
		try {


			sendDataObj.put(mStartApplication.program, mProgram);
			sendDataObj.put(mStartApplication.type, sTemplateType);

		} catch (JSONException e) {
			Log.i("JSONException", e.getMessage().toString());
		}
		return sendDataObj.toString();
	}

	/** Sending Socket Data */
	private class ViewSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// This runs off the UI thread; the reply is expected to be JSON with code and message
			// fields.
			return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication mStartApplication = new StartApplication();
			try {
				// A reply that is not valid JSON lands in the catch block, which shows the parse
				// error in the reply panel.
				JSONObject jObj = new JSONObject(result);
				int mCode = jObj.getInt(mStartApplication.code);

				// On success the reply is handled like an SMS reply: it is shown, stored in
				// mReceivedData, then sent to the server or saved locally.
				if (mCode == 200) {
					llMsgView.setVisibility(View.VISIBLE);
					String msgStatus=jObj.getString(mStartApplication.message);
					tvResponseMessage.setText(msgStatus);
					mReceivedData=msgStatus;
					Log.i("AFTER RESPONSE","\n"+msgStatus);

					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						new SendStatus().execute();
					} else {
						mSendData = getSendData(mTemplateType,mProgram);
						String mResult=DataBaseHelper.updateSetting(getActivity(), mUserID,
								mControllerID, mReferenceId,
								String.valueOf(mMenuSettingId), mSendData,
								mReceivedData, mSmsFormat, mNotSync);
						callbackReturn(mResult);
					}
				}  else {
					// A non-200 reply closes the dialog and shows the controller's message, with
					// no server or database update.
					String mMessage = jObj.getString(mStartApplication.message);
					mProgressDialog.dismiss();
					llMsgView.setVisibility(View.VISIBLE);
					tvResponseMessage.setText(mMessage);
				}

			} catch (JSONException e) {
				mProgressDialog.dismiss();
				llMsgView.setVisibility(View.VISIBLE);
				tvResponseMessage.setText(e.getMessage());
			}

		}
	}

	/** AsyncTask for sending status to server */
	private class SendStatus extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Setting API_TYPE on the UI thread before the background work marks which request the
			// connector result belongs to.
			API_TYPE = API_SEND_STATUS;
		}

		@Override
		protected Void doInBackground(String... params) {
			// mSendData is rebuilt here so the server receives the current template type and
			// program with the received reply.
			mSendData = getSendData(mTemplateType,mProgram);
			mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID,
					mReferenceId, String.valueOf(mMenuSettingId), mSendData,
					mReceivedData, mOperationMode,mSendSocketData);
			return null;
		}
	}

}
