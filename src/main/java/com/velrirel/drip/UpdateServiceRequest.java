/*
 * Lets the user move a service request to a new status with a remark and then saves the change.
 * getIntentValues reads the request from the intent extras and builds the spinner choices from its
 * current status; setSpinnerValues binds them, and the read-only status field opens the spinner.
 * Saving needs a non-empty remark, a status different from the starting one and a confirmation;
 * online, UpdateService sends the change through ServiceConnector, and offline it is written with
 * DataBaseHelper and that result goes straight to callbackReturn. callbackReturn parses the JSON
 * reply and shows the outcome; after a server success it also records the change locally if still
 * online.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.KeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.adapter.ServiceTypeAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.model.ServiceType;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceRequest extends AppBaseActivity implements ServiceConnector.ServiceCallBack ,View.OnClickListener{
	EditText etStatus, etRemark;
	Spinner spStatus;
	Button btnSave, btnCancel;
	ImageView mBackIcon;
	TextView tvCustomerName, tvQRCOde;
	String mCustomerName,userDeviceId,requesterUserId;
	String mQrCode, mUserName,mDealerName;
	/**
	 * mStatusType starts as the numeric status code from the "ServiceStatus" extra and is replaced
	 * by the status name once the spinner reports a selection; mStatusTypeData is the name first
	 * shown in etStatus.
	 */
	String mStatusType = "", mStatusTypeData = "";
	/**
	 * defaultStatusTypeId keeps the status the screen opened with; Save is refused while
	 * mStatusTypeId still equals it.
	 */
	int mStatusTypeId = 0 ,defaultStatusTypeId = 0 ;
	GlobalData mGlobalData;
	ServiceConnector mServiceConnector;
	InputMethodManager mInputMethodManager;
	ArrayList<ServiceType> serviceTypeList;
	String mServiceReqID, mRemark, mUserID,mControllerSIMNumber;
	ProgressDialog mProgressDialog;
	ConnectionDetector mConnectionDetector;
	Boolean isInternetPresent = false;
	SendSms smsObject;
	/**
	 * The remark field's original key listener, kept so typing can be restored after
	 * setKeyListener(null) removes it.
	 */
	KeyListener keyListener;

	/**
	 * getIntentValues uses the views and keyListener set up in getWidgetConfiguration, and
	 * setSpinnerValues needs the serviceTypeList that getIntentValues builds, so these calls must
	 * stay in this order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_service_request);
		getWidgetConfiguration();
		getObjectCreation();
		getIntentValues();
		setSpinnerValues();
	}

	private void getWidgetConfiguration() {
		etStatus = (EditText) findViewById(R.id.et_status);
		etRemark = (EditText)findViewById(R.id.tv_remark);
		tvQRCOde = (TextView) findViewById(R.id.tv_device_id);
		tvCustomerName = (TextView) findViewById(R.id.tv_customer_name);
		spStatus = (Spinner) findViewById(R.id.spinner_status);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		mBackIcon = (ImageView)findViewById(R.id.iv_my_devices_back_icon);
		keyListener = etRemark.getKeyListener();
		etStatus.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		mBackIcon.setOnClickListener(this);
		// The remark starts read-only; getIntentValues and the spinner listener turn typing back
		// on for statuses other than Open.
		etRemark.setKeyListener(null);

	}
	private void getObjectCreation() {
		mGlobalData = GlobalData.getInstance();
		mGlobalData.setCountryCode(0);
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mConnectionDetector= new ConnectionDetector(this);
		smsObject = new SendSms(this);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mControllerSIMNumber = PreferenceConnector.readString(getApplicationContext(), "controllerSimNumber", "");
		mUserID = PreferenceConnector.readString(UpdateServiceRequest.this,
				"user_id", "0");
		mUserName = PreferenceConnector.readString(UpdateServiceRequest.this,
				"userName", "");

	}
	private void setSpinnerValues() {
		ServiceTypeAdapter serviceTypeAdapter = new ServiceTypeAdapter(UpdateServiceRequest.this, R.layout.list_item_country, serviceTypeList);
		spStatus.setAdapter(serviceTypeAdapter);
		spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
				mStatusType = serviceTypeList.get(position).getmServiceType();
				mStatusTypeId = serviceTypeList.get(position).getmServiceTypeId();
				mGlobalData.setServiceType(position);

				// Status id 1 (Open) locks the remark field; any other status reattaches the saved
				// key listener so text can be typed.
				if(mStatusTypeId == 1){
					etRemark.setEnabled(false);
					etRemark.setKeyListener(null);
				}
				else {
					etRemark.setEnabled(true);
					etRemark.setKeyListener(keyListener);
				}

				etStatus.setText(mStatusType);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		int count, serviceTypeId;
		try {
			count = 0;
			// Here mStatusType still holds the numeric code, so it is compared with each id and
			// the matching row is selected; with code "2" the list is [2 In-Progress, 3 Closed]
			// and row 0 is chosen.
			while (count < serviceTypeList.size()) {
				serviceTypeId = serviceTypeList.get(count).getmServiceTypeId();
				if (Integer.valueOf(mStatusType).intValue() == serviceTypeId)
					spStatus.setSelection(count);
				count++;
			}
		} catch (NullPointerException e) {
		}
	}
	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		switch (v.getId()) {
		// The status field only opens the spinner: the keyboard is hidden first, and a main-thread
		// Handler opens the dropdown 100 ms later.
		case R.id.et_status: mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				spStatus.performClick();
			}
		}, 100);
		break;
		case R.id.btn_cancel: setResult(RESULT_CANCELED, mIntent);
		finish();
		break;
		case R.id.btn_save:
			// Example: a request opened as In-Progress (id 2) with In-Progress still selected gets
			// the change-status warning even when a remark is given; choosing Closed (id 3) leads
			// to the confirmation.
			if(etRemark.getText().toString().trim().length() != 0) {
				if(defaultStatusTypeId != mStatusTypeId){
					confirmationWindow();
				}
				else
				{
					new AlertDialogView(UpdateServiceRequest.this,
							getResources().getString(R.string.warning)
							, getResources().getString(R.string.change_status_length_error)).show();
				}
			}
			else {
				new AlertDialogView(UpdateServiceRequest.this,
						getResources().getString(R.string.warning)
						, getResources().getString(R.string.remark_length_error)).show();
			}

			break;

		case R.id.iv_my_devices_back_icon:
			setResult(RESULT_CANCELED, mIntent);
			finish();
			break;
		}
	}

	/* Confirmation Alert */
	private void confirmationWindow(){
		// Only the positive button calls updateRequest; the negative button just dismisses the
		// dialog through the superclass. The message names the status currently shown in etStatus.
		SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight){
			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				super.onPositiveActionClicked(fragment);
				updateRequest();
			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
			}
		};
		((SimpleDialog.Builder)builder).message(getString(R.string.change_req)+" "+etStatus.getText().toString()+"?")
		.positiveAction(getString(R.string.okCaps))
		.negativeAction(getString(R.string.cancelCaps));
		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getSupportFragmentManager(), null);
	}
	/* Update service request*/
	private void updateRequest(){
		// Offline, the string returned by DataBaseHelper.updateServiceRequest (last argument 1) is
		// passed to callbackReturn as if it came from the server, so it must carry the same code
		// and message JSON. mServiceReqID must be decimal text, or Integer.parseInt throws.
		isInternetPresent =  mConnectionDetector.isConnectingToInternet();
		if(isInternetPresent){
			new UpdateService().execute();
		}
		else{
			mRemark = etRemark.getText().toString();
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			// "HH" is a 24-hour clock, so 14:05 and 02:05 format as "14:05" and "02:05".
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			String mCurrentDate = dateFormat.format(date);
			String mCurrentTime = timeFormat.format(date);
			String result = DataBaseHelper.updateServiceRequest(UpdateServiceRequest.this,  mStatusTypeId, 
					Integer.parseInt(mServiceReqID), mCurrentDate, mCurrentTime, mUserName, mRemark, 1);
			callbackReturn(result);
		}
	}

	private void getIntentValues(){
		// The list is created before the extras are read; with no extras, mStatusType keeps its
		// initial empty string and falls to the default case.
		serviceTypeList = new ArrayList<>();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mQrCode = bundle.getString("QRCode");
			mCustomerName = bundle.getString("CustomerName");
			mStatusType = bundle.getString("ServiceStatus");
			mServiceReqID = bundle.getString("ServiceReqId");
			mDealerName = bundle.getString("DealerName");
			userDeviceId = bundle.getString("userDeviceId");
			requesterUserId = bundle.getString("userId");

		}
		// Each case lists only the current status and the ones after it: Open offers all three,
		// In-Progress offers In-Progress and Closed, and Closed offers only itself; any other code
		// is treated as Open.
		switch (mStatusType) {
		case "1":
			mStatusTypeData="Open";
			mStatusTypeId = 1;
			defaultStatusTypeId = 1;
			etRemark.setEnabled(false);
			etRemark.setKeyListener(null);

			serviceTypeList.add(new ServiceType(1, "Open"));
			serviceTypeList.add(new ServiceType(2, "In-Progress"));
			serviceTypeList.add(new ServiceType(3, "Closed"));
			break;
		case "2":
			mStatusTypeData="In-Progress";
			mStatusTypeId = 2;
			defaultStatusTypeId = 2;
			etRemark.setEnabled(true);
			etRemark.setKeyListener(keyListener);
			serviceTypeList.add(new ServiceType(2, "In-Progress"));
			serviceTypeList.add(new ServiceType(3, "Closed"));
			break;
		case "3":
			mStatusTypeData="Closed";
			mStatusTypeId = 3;
			defaultStatusTypeId = 3;
			etRemark.setEnabled(true);
			etRemark.setKeyListener(keyListener);
			serviceTypeList.add(new ServiceType(3, "Closed"));
			break;
		default :
			mStatusTypeData="Open";
			mStatusTypeId = 1;
			defaultStatusTypeId = 1;
			etRemark.setEnabled(false);
			etRemark.setKeyListener(null);

			serviceTypeList.add(new ServiceType(1, "Open"));
			serviceTypeList.add(new ServiceType(2, "In-Progress"));
			serviceTypeList.add(new ServiceType(3, "Closed"));
			break;

		}
		tvQRCOde.setText(mQrCode);
		tvCustomerName.setText(mCustomerName);
		etStatus.setText(mStatusTypeData);
	}

	@Override
	public void callbackReturn(String result) {
		// mProgressDialog is null when only the offline path has run, so no dialog is dismissed
		// then.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			if (code == 200) {
				boolean isClosed =false;
				if(etStatus.getText().toString().trim().equals("Closed")){
					isClosed =true;
				}

				// On success the "controllerRefresh" preference is set, and the success dialog
				// gets the "finish_ok" tag.
				PreferenceConnector.writeBoolean(this, "controllerRefresh", true);
				new AlertDialogView(UpdateServiceRequest.this, getString(R.string.success), message, "finish_ok").show();
				// If still online after a server success, the same change is also written to the
				// local database, with last argument 0 where the offline path passes 1.
				isInternetPresent =  mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent) {
					mRemark = etRemark.getText().toString();
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
					String mCurrentDate = dateFormat.format(date);
					String mCurrentTime = timeFormat.format(date);
					DataBaseHelper.updateServiceRequest(UpdateServiceRequest.this, mStatusTypeId,
							Integer.parseInt(mServiceReqID), mCurrentDate, mCurrentTime, mUserName, mRemark, 0);
				}
			} else if (code == 502) {
				// Code 502 and every other non-200 code show the server message as a warning and
				// leave the screen open.
				new AlertDialogView(UpdateServiceRequest.this, getResources().getString(R.string.warning), message).show();
			} else {
				new AlertDialogView(UpdateServiceRequest.this, getResources().getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(UpdateServiceRequest.this, getResources().getString(R.string.warning), e.getMessage()).show();
		}
	}

	/**
	 * Runs the server update off the main thread; this activity is registered as the connector's
	 * ServiceCallBack in getObjectCreation, and callbackReturn handles the reply.
	 */
	private class UpdateService extends AsyncTask<String, Void, Void> {
		String sentSms = "";
		@Override
		protected void onPreExecute() {
			// Choosing Closed sends the "SERVICEOF" text with the request; any other status sends
			// an empty string.
			if(etStatus.getText().toString().trim().equals("Closed")){
				sentSms = "SERVICEOF";
			}
			else {
				sentSms = "";
			}
			super.onPreExecute();
			// The remark is read here on the main thread, so doInBackground does not touch any
			// view.
			mRemark = etRemark.getText().toString();
			mProgressDialog = ProgressUtil.showDialog(UpdateServiceRequest.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.updateServiceRequest(
					mUserID, mServiceReqID, String.valueOf(mStatusTypeId),
					mRemark, requesterUserId, userDeviceId, sentSms);
			return null;
		}
	}

	@Override
	protected void onStop() {
		// Stops the SendSms helper created in getObjectCreation each time the screen stops.
		smsObject.stopSms(this);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
}
