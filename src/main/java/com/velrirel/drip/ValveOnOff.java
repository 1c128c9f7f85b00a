/*
 * Loads one settings record for fixed reference and menu ids and shows it in a
 * ViewTypeCommonValveScan fragment. Online, GetFinalMenu fetches the record through
 * ServiceConnector; offline, DataBaseHelper.getSetting supplies it and it is passed to
 * callbackReturn directly, so both paths end in getFinalSettings. API_TYPE is set to
 * API_FINAL_SETTINGS before each request, and callbackReturn parses the result only when it
 * matches. getFinalSettings dismisses, on every branch, the progress dialog shown before the
 * request.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.fragment.ViewTypeCommonValveScan;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ValveOnOff extends AppBaseActivity implements View.OnClickListener
,ServiceConnector.ServiceCallBack{
	
	ImageView ivBackIcon;
	StartApplication mStartApplication;
	public final int API_FINAL_SETTINGS = 1;
	public int API_TYPE = 1;
	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	String mControllerId, mUserId, subUser,standalon_data;
	CommonMethods mCommonMethods;
	/**
	 * Fixed ids sent both to the server call and to the database lookup.
	 */
	int mFinalMenuId =97, mReferenceId = 60;

	/**
	 * getMenuDetails starts the request before getWidgetConfiguration runs; offline, the fragment
	 * is committed within this call. getFinalSettings creates its own StartApplication rather than
	 * using the field set later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_valve_onoff);
		getMenuDetails();
		getWidgetConfiguration();
		registerBaseActivityReceiver();
	}
	private void getMenuDetails(){
		mUserId = PreferenceConnector.readString(
				ValveOnOff.this, "user_id", "0");
		mControllerId = PreferenceConnector.readString(
				ValveOnOff.this, "controllerId", "0");

		// shareUserId defaults to "0" and is sent only to the server call, not to the database
		// lookup.
		subUser  = PreferenceConnector.readString(
				ValveOnOff.this, "shareUserId", "0");
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(
				ValveOnOff.this);
		getFinalMenu(0);


	}
	/**
	 * Get Final menu list. When online the service is called, otherwise
	 * the data is fetched from db.
	 */
	private void getFinalMenu(int position) {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent)
			new GetFinalMenu().execute();
		else {
			// The offline path has no onPreExecute, so the request type and the progress dialog
			// are set up here before the synchronous database read.
			API_TYPE = 1;
			mProgressDialog = ProgressUtil.showDialog(ValveOnOff.this,
					getString(R.string.loading_message));
			String str = DataBaseHelper.getSetting(
					ValveOnOff.this, mUserId, mControllerId,
					mReferenceId, mFinalMenuId);
			callbackReturn(str);
		}
	}

	@Override
	public void callbackReturn(String result) {
		if (API_TYPE == API_FINAL_SETTINGS) {
			getFinalSettings(result, 0);


		}
	}
	/** Parse final settings response */
	private void getFinalSettings(String mResult, int position) {
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject jsonObject = new JSONObject(mResult);
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);
			if (code == 200) {
				mProgressDialog.dismiss();
				// Only the element at position 0 of the data array is used; an empty array throws
				// JSONException, and then no fragment is shown.
				JSONObject datainfo = jsonObject.getJSONArray(mStartApplication.data)
						.getJSONObject(position);
				standalon_data = datainfo.toString();
				int finalMenuId = Integer.valueOf(datainfo.get(
						mStartApplication.menuSettingId).toString());
				// Menu setting 182 also carries a program flag, which is stored in the
				// "currentProgram" preference.
				if(finalMenuId == 182){
					int flag = Integer.valueOf(datainfo.get(
							mStartApplication.programFlag).toString());
					PreferenceConnector.writeInteger(getApplicationContext(),
							"currentProgram", flag);
				}
			} else if (code == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(ValveOnOff.this, getString(R.string.warning),
						message).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(ValveOnOff.this, getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			Log.i("JSONException", e.getMessage().toString());
			new AlertDialogView(ValveOnOff.this, getString(R.string.warning),
					e.getMessage()).show();
			return;
		}
		// The fragment is shown unless the response could not be parsed. After a server error it
		// receives the previous standalon_data, which is null on the first load.
		intent();
	}
	private void getWidgetConfiguration() {
		ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
		ivBackIcon.setOnClickListener(this);
		mStartApplication = new StartApplication();
		mCommonMethods = new CommonMethods();
	}
	/**
	 * Replacing in fl_settings means a second load swaps out the fragment instead of stacking a
	 * new one.
	 */
	private void intent() {
		String data =  standalon_data;
		Bundle bundle = new Bundle();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		bundle.putString("data", data);
		Log.i("SCREEN", "SettingsChangeFrom");
		Fragment fragment;
		fragment = new ViewTypeCommonValveScan();
		fragment.setArguments(bundle);
		ft.replace(R.id.fl_settings, fragment);
		ft.commit();
	}

	/**
	 * Hides the keyboard, then finishes; if either step throws IllegalStateException or
	 * NullPointerException, the exception is logged.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back_icon:
			try {
				mCommonMethods.keyboardDisable(ValveOnOff.this, view);
				finish();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage());
			} catch (NullPointerException e) {
				Log.e("NullPointerException", e.getMessage());
			}
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}
	private class GetFinalMenu extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background call, so callbackReturn sees the
			// matching type.
			API_TYPE = API_FINAL_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(ValveOnOff.this,
					getString(R.string.loading_message));
		}
		@Override
		protected Void doInBackground(String... params) {
			// subUser is the shared-user id read from the "shareUserId" preference.
			mServiceConnector.getFinalSettings(mUserId,
					subUser, mControllerId, mReferenceId,
					mFinalMenuId);
			return null;
		}
	}

}
