/*
 * Shows one sub-user with the controllers shared to them, lets the owner switch to edit mode to
 * change the mobile number and controller ticks, and sends an update or delete request. onCreate
 * reads the intent extras, binds the widgets, loads the country spinner, then loads details either
 * from the web service or, with no connection, from the controller cache in the local database.
 * Every web call goes through one ServiceConnector whose single callback is routed by the API_TYPE
 * field, which each AsyncTask sets in onPreExecute. Because of this, requests must not overlap: a
 * later onPreExecute would send an earlier response to the wrong parser. mSubUserControllerList
 * backs the list adapter and both request builders, and successful loads, updates and deletes
 * rewrite the local cache keyed by mShareUserId.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.adapter.CoutryAdapter;
import com.velrirel.drip.adapter.SubUserControllerAdapter;
import com.velrirel.drip.adapter.SubUserControllerAdapter.SubUserControllerAdapterCallBack;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Country;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.model.SubUser;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.ServiceConnector.ServiceCallBack;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button and icon, the ServiceConnector callback for all
 * responses, and the text watcher for the mobile number field.
 */
public class EditSubUsers extends AppBaseActivity implements OnClickListener, ServiceCallBack, TextWatcher {

	Button btnCancel, btnSubmit, btnDelete;
	RelativeLayout rlAddSubUser;
	ImageView ivMobNumberClear, ivMobNumerVerify, ivEditSubUser;
	SubUserControllerAdapter mSubUserControllerAdapter;
	SubUserControllerAdapterCallBack adapterCallBack;
	ListView lvControllerList;
	ProgressDialog mProgressDialog;
	InputMethodManager mInputMethodManager;
	TextView tvSubUserCode, tvSubUserName;
	EditText etMobileNumber, etCountryCode;
	Spinner spCountryCode;
	ArrayList<Country> alCountry;
	ArrayList<SubUser> mSimNumberList;
	GlobalData mGlobalData;
	ServiceConnector mServiceConnector;
	CommonMethods mCommonMethods;
	String mCountryCode;
	/**
	 * Holds the rows shown in the list. Both loaders append to it, the adapter callback flips each
	 * row's checkbox and DND flags, and the update, delete and validation code reads it.
	 */
	ArrayList<SubUser> mSubUserControllerList = new ArrayList<SubUser>();
	/**
	 * These request tags are compared against API_TYPE in callbackReturn to choose the parser for
	 * a response.
	 */
	public final int API_SUB_USER_DETAILS = 1, API_SUB_USER_UPDATE = 2,
			API_SUB_USER_DELETE = 3, API_GET_SUBUSER = 4;
	StartApplication mStartApplication;
	final Handler handler = new Handler();
	/**
	 * Each task's onPreExecute sets this on the UI thread before its request runs, and
	 * callbackReturn reads it when the response arrives.
	 */
	public int API_TYPE = API_SUB_USER_DETAILS;
	boolean isActiveCountryCode = false;
	/**
	 * Index of the last country row whose name matched in setDefaultContryCode.
	 */
	int mDefaultCountryCode = 0;
	/**
	 * mShareUserId comes from the intent when offline or from the details response when online,
	 * and it keys the local cache. mobCountryCode holds a dialing code without the plus sign and
	 * is written into both SMS bodies.
	 */
	String mShareUserId = "", sMobileNumber = "", mSubUserId = "",
			mobCountryCode;
	SendSms smsObject;
	/**
	 * Passed to each new SubUserControllerAdapter. It stays false until the edit icon is tapped.
	 */
	boolean mEditMode = false;
	Boolean isInternetPresent = false;
	ConnectionDetector mConnectionDetector;
	/**
	 * These three values come from the intent extras. mSubUserCode is the code used later in the
	 * update and delete SMS bodies.
	 */
	String mSubUserCode;
	String mSubUserName;
	String mSubUserMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order matters. The layout must be set before views are looked up.
		// getObjectConfiguration must run before getCountryName, because setDefaultContryCode uses
		// mCommonMethods. It must also run before getSubuserDetails, which needs
		// mConnectionDetector and adapterCallBack.
		getLayoutConfiguration();
		getWidgetConfiguration();
		getObjectConfiguration();
		getCountryName();
		getSubuserDetails();
		// This is paired with unRegisterBaseActivityReceiver in onDestroy.
		registerBaseActivityReceiver();
	}

	private void getLayoutConfiguration() {
		setContentView(R.layout.activity_edit_delete_subuser);
		// The starting intent must carry extras. getExtras returns null otherwise, and the next
		// line would throw.
		Bundle extras = getIntent().getExtras();
		mSubUserCode = extras.getString("SubUserCode");
		mSubUserName = extras.getString("SubUserName");
		mSubUserMobile = extras.getString("SubUserMobile");
	}

	/**
	 * Binds the views and fills them from the extras. The screen starts read-only: submit is
	 * dimmed and disabled, delete is live, and the number, code and icons stay disabled until
	 * enableEditMode runs.
	 */
	private void getWidgetConfiguration() {
		ivMobNumberClear = (ImageView) findViewById(R.id.iv_mob_number_text_clear);
		ivMobNumerVerify = (ImageView) findViewById(R.id.iv_verify_mobno);
		rlAddSubUser = (RelativeLayout) findViewById(R.id.view_add_subuser);
		lvControllerList = ((ListView) findViewById(R.id.lv_controllerlist));
		btnCancel = (Button) findViewById(R.id.btn_add_subuser_cancel);
		btnSubmit = (Button) findViewById(R.id.btn_add_subuser_submit);
		btnDelete = (Button) findViewById(R.id.btn_add_subuser_delete);

		ivEditSubUser = (ImageView) findViewById(R.id.iv_edit);
		tvSubUserCode = (TextView) findViewById(R.id.tv_sub_user_code);
		tvSubUserName = (TextView) findViewById(R.id.tv_sub_user_name);
		etMobileNumber = (EditText) findViewById(R.id.tv_sub_user_mobileno);

		spCountryCode = (Spinner) findViewById(R.id.spinner_country);
		etCountryCode = (EditText) findViewById(R.id.et_country_code);

		tvSubUserCode.setText(mSubUserCode);
		tvSubUserName.setText(mSubUserName);
		// Setting the number here also fires afterTextChanged, which shows the clear icon when the
		// number is non-empty.
		etMobileNumber.setText(mSubUserMobile);

		btnSubmit.setEnabled(false);
		btnSubmit.setAlpha(0.6f);
		btnDelete.setEnabled(true);
		btnDelete.setAlpha(1f);
		etCountryCode.setEnabled(false);
		etMobileNumber.setEnabled(false);
		ivMobNumberClear.setEnabled(false);
		ivMobNumerVerify.setEnabled(false);

		etCountryCode.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		ivEditSubUser.setOnClickListener(this);

		etMobileNumber.addTextChangedListener(this);
		ivMobNumberClear.setOnClickListener(this);
		ivMobNumerVerify.setOnClickListener(this);

		// The clear icon is shown while the number field has focus and hidden when focus leaves.
		etMobileNumber
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						ivMobNumberClear.setVisibility(View.VISIBLE);
						if (hasFocus == false) {
							ivMobNumberClear.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Creates the helpers and the adapter callback that the loaders and request builders use
	 * later.
	 */
	private void getObjectConfiguration() {
		mInputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		mGlobalData = GlobalData.getInstance();
		// Resets the shared country index to 0 before the spinner listener stores a real
		// selection.
		mGlobalData.setCountryCode(0);

		mStartApplication = new StartApplication();
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mCommonMethods = new CommonMethods();
		mConnectionDetector = new ConnectionDetector(this);
		mSimNumberList = new ArrayList<SubUser>();

		smsObject = new SendSms(this);

		// The adapter reports a row toggle with its position. The callback writes both flags into
		// that SubUser, refreshes the list, and keeps mSimNumberList in step by adding the row
		// when it is checked and removing it when it is unchecked.
		adapterCallBack = new SubUserControllerAdapterCallBack() {

			@Override
			public void doCallBack(int position, boolean isChecked,
					boolean isDNDSelected) {

				mSubUserControllerList.get(position).setmCheckBoxStatus(
						isChecked);
				mSubUserControllerList.get(position).setmDNDStatus(isDNDSelected);
				mSubUserControllerAdapter.notifyDataSetChanged();
				if (isChecked)
					mSimNumberList.add(mSubUserControllerList.get(position));
				else
					mSimNumberList.remove(mSubUserControllerList.get(position));
			}
		};
	}

	/**
	 * Fills the spinner with the countries stored in the database, attaches the selection
	 * listener, then applies a default selection.
	 */
	private void getCountryName() {
		alCountry = new ArrayList<Country>();
		// Replaces the empty list created on the line above with the one read from the database.
		alCountry = DataBaseHelper.getCountrys(this);
		CoutryAdapter CountryAdapter = new CoutryAdapter(this,
				R.layout.list_item_country, alCountry);
		spCountryCode.setAdapter(CountryAdapter);

		spCountryCode.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				isActiveCountryCode = false;
				String sCountryCode = alCountry.get(position).getmCountryCode();
				// Selecting position 0 leaves the code field, mCountryCode, mobCountryCode and the
				// shared index unchanged.
				if (position != 0) {
					// Shows the code with a plus sign. For example, a stored code "91" appears as
					// "+91", while the fields keep "91".
					etCountryCode.setText("+" + sCountryCode);
					mCountryCode = sCountryCode;
					mobCountryCode = sCountryCode;
					mGlobalData.setCountryCode(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// This runs after the adapter is attached, so setSelection has rows to pick from.
		setDefaultContryCode();
	}

	/**
	 * Reads the stored latitude and longitude, which default to "0.0". It resolves them to a
	 * country name, falls back to "India" when the name is empty, and selects the matching spinner
	 * row by a trimmed, case-insensitive comparison.
	 */
	private void setDefaultContryCode() {

		String mLatitude = PreferenceConnector.readString(this, "latitude",
				"0.0");
		String mLogitude = PreferenceConnector.readString(this, "longitude",
				"0.0");
		String mCountryName = mCommonMethods.getCountryName(this, Double
				.valueOf(mLatitude).doubleValue(), Double.valueOf(mLogitude)
				.doubleValue());
		if (mCountryName.equals("")) {
			mCountryName = "India";
		}

		try {
			// The loop does not break, so when several names match, the last matching index is the
			// one selected and stored.
			for (int i = 0; i < alCountry.size(); i++) {
				if (alCountry.get(i).getmCountryName().trim().toLowerCase()
						.equals(mCountryName.trim().toLowerCase())) {
					spCountryCode.setSelection(i);
					mDefaultCountryCode = i;
				}
			}
		} catch (NullPointerException npe) {
			Log.e("Error",npe.getMessage());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * The clear icon is visible only while the field holds at least one character.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		try {
			if (etMobileNumber.getText().length() > 0) {
				ivMobNumberClear.setVisibility(View.VISIBLE);

			} else {
				ivMobNumberClear.setVisibility(View.GONE);
			}

		} catch (NullPointerException npe) {
			Log.e("Error",npe.getMessage());
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
		}
	}

	/**
	 * With a connection, GetSubUserDetails fetches the data and getReadSubUserDetails parses it
	 * when callbackReturn fires. Without one, the controller list is read from the database
	 * synchronously and parsed here, using the same code/message/data envelope.
	 */
	private void getSubuserDetails() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent)
			new GetSubUserDetails().execute();
		else {
			// The dialog is shown and then dismissed within this same call on every branch below.
			mProgressDialog = ProgressUtil.showDialog(this,
					getString(R.string.loading_message));
			// Offline, the cache key comes from the SubUserId extra, not from a server response.
			mShareUserId = this.getIntent().getStringExtra("SubUserId");
			String mResponse = DataBaseHelper.getSubUserControllerList(this,
					mShareUserId);
			try {

				JSONObject mJsonObject = new JSONObject(mResponse);
				int mCode = mJsonObject.getInt(mStartApplication.code);
				String mMessage = mJsonObject.getString(mStartApplication.message);

				if (mCode == 200) {
					mProgressDialog.dismiss();
					String mResult = mJsonObject
							.getString(mStartApplication.data);
					JSONArray mArray = new JSONArray(mResult);
					for (int i = 0; i < mArray.length(); i++) {
						JSONObject mDeliveryObject = mArray.getJSONObject(i);
						String mShareDeviceId = mDeliveryObject
								.getString(mStartApplication.userDeviceId);
						String mDeviceName = mDeliveryObject
								.getString(mStartApplication.deviceName);
						String mSimNumber = mDeliveryObject
								.getString(mStartApplication.simNumber);
						String mQRCode = mDeliveryObject
								.getString(mStartApplication.deviceId);
						String mDNDFlage = mDeliveryObject
								.getString(mStartApplication.dndStatus);
						
						boolean isDNDSelected;
						// The string "0" means DND is off, and any other value means on.
						if(mDNDFlage.equals("0"))
							isDNDSelected = false;
						else
							isDNDSelected = true;

							// Every cached row is added as checked, because getReadSubUserDetails
							// and getReadUpdateSubuser store only shared or checked controllers.
							mSubUserControllerList
									.add(new SubUser(mDeviceName,
											mShareDeviceId, mQRCode,
											mSimNumber, true,isDNDSelected));

					}

					mSubUserControllerAdapter = new SubUserControllerAdapter(
							this, adapterCallBack, mSubUserControllerList,
							mEditMode);
					lvControllerList.setAdapter(mSubUserControllerAdapter);
					CommonMethods.setDynamicHeightSubUser(lvControllerList);

				} else if (mCode == 502) {
					mProgressDialog.dismiss();
					AlertDialogView mAlertDialogView = new AlertDialogView(this,
							getString(R.string.warning), mMessage);
					mAlertDialogView.show();
				} else {
					mProgressDialog.dismiss();
					AlertDialogView mAlertDialogView = new AlertDialogView(this,
							getString(R.string.warning), mMessage);
					mAlertDialogView.show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), e.getMessage());
				mAlertDialogView.show();
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Routes each registered view by its id. Ids without a case do nothing.
		switch (v.getId()) {

		case R.id.btn_add_subuser_cancel:
			finish();
			break;
		case R.id.btn_add_subuser_delete:
			getDeleteSubUserConfirmation();
			break;
		case R.id.btn_add_subuser_submit:
			updateSubUser();
			break;

		// Tapping the code field hides the keyboard and posts a click on the spinner 100 ms later
		// through the main-thread handler, so the country picker opens in place of text entry.
		case R.id.et_country_code:
			isActiveCountryCode = true;
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					spCountryCode.performClick();
					isActiveCountryCode = false;
				}
			}, 100);
			break;
		// Marks the edit icon as selected and unlocks the form.
		case R.id.iv_edit:
			ivEditSubUser.setImageResource(R.drawable.edit_icon_selected);
			enableEditMode();
			break;
		case R.id.iv_mob_number_text_clear:
			etMobileNumber.setText("");
			break;
		// Hides the keyboard before validation, which may open a dialog.
		case R.id.iv_verify_mobno:
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			inputValidationVerifySubuser();
			break;
		}
	}

	/**
	 * Runs three checks in order, each stopping at its first failure: the number must be
	 * non-empty, it must pass libphonenumber validation for mCountryCode, and a connection must be
	 * present. Only then does the number lookup task start.
	 */
	private void inputValidationVerifySubuser() {
		if (etMobileNumber.getText().length() == 0) {
			new AlertDialogView(this, getString(R.string.warning),
					getString(R.string.error_subuser_mobileno_empty)).show();
			return;
		}
		// mCountryCode is set only when the spinner lands on a non-zero position, so validation
		// uses whatever code that listener last stored.
		if (mCommonMethods.validateUsing_libphonenumber(mCountryCode,
				etMobileNumber.getText().toString().trim()) == false) {
			new AlertDialogView(this, getString(R.string.warning),
					getString(R.string.create_account_warning_invalidNumber))
					.show();
			return;
		}
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent)
			new GetSubUserDetail().execute();
		else
			new AlertDialogView(this, getString(R.string.warning),
					getString(R.string.networkConnectionError)).show();
	}

	/**
	 * Looks up a sub-user by mobile number. The response is handled by getSubUserDetails, which
	 * replaces the displayed name and mSubUserId.
	 */
	private class GetSubUserDetail extends
			AsyncTask<String, Void, Void> {
		String mSubUserMobileNo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_GET_SUBUSER;
			// The number is read in onPreExecute because it runs on the UI thread. doInBackground
			// must not touch views.
			mSubUserMobileNo = etMobileNumber.getText().toString().trim();
			mProgressDialog = ProgressUtil.showDialog(EditSubUsers.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... urls) {
			mServiceConnector.subUserDetails(mSubUserMobileNo);
			return null;
		}
	}

	/**
	 * Requires at least one checked controller, then asks for confirmation. Connectivity is
	 * checked only after OK is pressed, and smsDetails then builds and sends the request.
	 */
	private void updateSubUser() {
		boolean isAddSubUser = isSelectedCheckBox();
		if (isAddSubUser == false) {
			new AlertDialogView(this, getString(R.string.warning),
					getString(R.string.error_subuser_no_controller)).show();
			return;
		}
		SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
			@Override
			public void onPositiveActionClicked(DialogFragment dialogFragment) {
				super.onPositiveActionClicked(dialogFragment);

				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent)
					smsDetails();
				else
					new AlertDialogView(EditSubUsers.this,
							getString(R.string.warning),
							getString(R.string.networkConnectionError)).show();
			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
			}
		};

		builder.message(getString(R.string.confirm_subuser_update)).positiveAction("OK").negativeAction("CANCEL");
		DialogFragment mFragment = DialogFragment.newInstance(builder);
		mFragment.show(getSupportFragmentManager(), null);
	}

	/**
	 * Builds the update request: the share user id, sub-user id, stored user id and sub-user code,
	 * plus one entry per checked controller. Each entry carries the device id, DND flag, the
	 * new-number SMS body and a DND SMS body.
	 */
	private void smsDetails() {
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject();

		// mSubUserCode must have at least 4 characters, or substring throws. For example, "ABCD7"
		// gives "7", and "ABCD0" gives "0", which becomes "10".
		String mTruncateSub = mSubUserCode.substring(4);
		if (mTruncateSub.equals("0"))
			mTruncateSub = "10";

		// For example, code "ABCD7", country "91" and number "5550100" give "ABCD7,+91,5550100,".
		// The trailing comma is part of the body.
		String eSmsBody = mSubUserCode + ",+" + mobCountryCode + "," + etMobileNumber.getText().toString().trim() + ",";

		// With an empty list, no request is sent and nothing is shown.
		if (mSubUserControllerList.size() > 0) {
		String mUserId = PreferenceConnector.readString(EditSubUsers.this,
				"user_id", "");
		
			try {
				object.put(mStartApplication.shareUserId, mShareUserId);
				object.put(mStartApplication.subUserId, mSubUserId);
				object.put(mStartApplication.userId, mUserId);
				object.put(mStartApplication.subUserCode, mSubUserCode);

				// j counts only checked rows, so the array stays dense while unchecked controllers
				// are left out.
				int j = 0;
				for (int i = 0; i < mSubUserControllerList.size(); i++) {
					JSONObject controllerList = new JSONObject();
					String mControllerSim = mSubUserControllerList.get(i).getmControllerSimNumber();
					String mControllerDeviceId = mSubUserControllerList.get(i).getmControllerId();
					String mDNDFlage = "",mDNDSMS = "";
					if (mSubUserControllerList.get(i).ismCheckBoxStatus()) {
						if (mSubUserControllerList.get(i).ismDNDStatus()){
							// For tail "7" with DND on, the body is "DNDSMS,7,1,". With DND off,
							// it is "DNDSMS,7,0,".
							mDNDSMS = "DNDSMS,"+ mTruncateSub+",1,";
							mDNDFlage = "1";
						}
						else{							
							mDNDSMS = "DNDSMS,"+ mTruncateSub+",0,";
							mDNDFlage = "0";
						}
						controllerList.put(mStartApplication.userDeviceId, mControllerDeviceId);
						controllerList.put(mStartApplication.dndStatus, mDNDFlage);
						controllerList.put(mStartApplication.eSms, eSmsBody);
						controllerList.put(mStartApplication.dndSms, mDNDSMS);
						
						array.put(j, controllerList);
						j = j + 1;
					}
				}
				object.put(mStartApplication.controllerList, array);
				Log.i("Request Body", object.toString());
				RequestBody body = RequestBody.create(
						ServiceConnector.JSON, object.toString());
				new UpdateSubUser().execute(body);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds the delete request. Every controller in the list, checked or not, gets an entry with
	 * its device id and an SMS body whose number field is ten zeros. The entries are sent under
	 * sentSms.
	 */
	private void removeDetails() {
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject();

		String mTruncateSub = mSubUserCode.substring(4);
		if (mTruncateSub.equals("0"))
			mTruncateSub = "10";
		try {
			// For code "ABCD7" and country "91", the body is "ABCD7,+91,0000000000,".
			String eSmsBody = mSubUserCode + ",+" + mobCountryCode + ",0000000000" + ",";

			// With an empty list, nothing is sent and no dialog is shown.
			if (mSubUserControllerList.size() > 0) {
				int j = 0;
				for (int i = 0; i < mSubUserControllerList.size(); i++) {
					JSONObject controllerList = new JSONObject();
					String mControllerSim = mSubUserControllerList.get(i).getmControllerSimNumber();
					String mControllerDeviceId = mSubUserControllerList.get(i).getmControllerId();
					controllerList.put(mStartApplication.userDeviceId, mControllerDeviceId);
					controllerList.put(mStartApplication.sms, eSmsBody);
					array.put(j, controllerList);
					j = j + 1;
				}
				object.put(mStartApplication.sentSms, array);
				Log.i("Request Body", object.toString());
				RequestBody body = RequestBody.create(ServiceConnector.JSON, object.toString());
				new DeleteSubUser().execute(body);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Posts the update body. The response reaches getReadUpdateSubuser through callbackReturn.
	 */
	private class UpdateSubUser extends
			AsyncTask<RequestBody, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SUB_USER_UPDATE;
			mProgressDialog = ProgressUtil.showDialog(EditSubUsers.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(RequestBody... arg) {
			mServiceConnector.updateSubUser(arg[0]);
			return null;
		}
	}

	@Override
	protected void onStop() {
		// SMS handling is stopped before the superclass's onStop runs.
		smsObject.stopSms(this);
		super.onStop();
	}

	/**
	 * Posts the delete body with the stored user id and mShareUserId. The response reaches
	 * getReadDeleteSubuser.
	 */
	private class DeleteSubUser extends
	AsyncTask<RequestBody, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SUB_USER_DELETE;
			mProgressDialog = ProgressUtil.showDialog(EditSubUsers.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(RequestBody... arg) {

		// The user id is read from preferences on the background thread; the default is an empty
		// string.
		String mUserId = PreferenceConnector.readString(EditSubUsers.this,
				"user_id", "");
			mServiceConnector.deleteSubUser(mUserId,mShareUserId,arg[0]);
			return null;
		}
	}

	/**
	 * Returns true if any row is checked. An empty list returns false, and the loop checks every
	 * row without stopping early.
	 */
	private boolean isSelectedCheckBox() {
		boolean isAddSubUser = false;

		for (int i = 0; i < mSubUserControllerList.size(); i++) {
			if (mSubUserControllerList.get(i).ismCheckBoxStatus() == true) {
				isAddSubUser = true;
			}
		}
		return isAddSubUser;
	}

	/**
	 * Unlike the update flow, this checks connectivity before showing the dialog. OK then calls
	 * removeDetails directly.
	 */
	private void getDeleteSubUserConfirmation() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
				@Override
				public void onPositiveActionClicked(DialogFragment dialogFragment) {
					super.onPositiveActionClicked(dialogFragment);
					removeDetails();
				}
				@Override
				public void onNegativeActionClicked(DialogFragment fragment) {
					super.onNegativeActionClicked(fragment);
				}
			};
			
			// Builds the prompt from the confirmation string, a space, the name currently shown,
			// and " ?".
			builder.message(getString(R.string.confirm_subuser_delete) +" "+ tvSubUserName.getText().toString()+" ?")
			.positiveAction("OK").negativeAction("CANCEL");

			DialogFragment mFragment = DialogFragment.newInstance(builder);
			mFragment.show(getSupportFragmentManager(), null);

		} else {
			new AlertDialogView(EditSubUsers.this,
					getString(R.string.warning),
					getString(R.string.networkConnectionError)).show();
		}
	}

	/**
	 * Requests the sub-user's details by stored user id and the code from the extras.
	 * getReadSubUserDetails parses the response.
	 */
	private class GetSubUserDetails extends
			AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SUB_USER_DETAILS;
			mProgressDialog = ProgressUtil.showDialog(EditSubUsers.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			String mUserId = PreferenceConnector.readString(
					EditSubUsers.this, "user_id", "");
			mServiceConnector.getSubUserDetails(mUserId,mSubUserCode);
			return null;
		}
	}

	/**
	 * Unlocks the number, code and icons, swaps which of submit and delete is enabled, and shows
	 * the clear icon. The adapter is rebuilt because the edit mode is passed only at construction.
	 */
	private void enableEditMode() {
		mEditMode = true;
		etCountryCode.setEnabled(true);
		etMobileNumber.setEnabled(true);
		ivMobNumberClear.setEnabled(true);
		ivMobNumerVerify.setEnabled(true);
		btnDelete.setEnabled(false);
		btnDelete.setAlpha(0.6f);
		btnSubmit.setEnabled(true);
		btnSubmit.setAlpha(1f);
		ivMobNumberClear.setVisibility(View.VISIBLE);

		mSubUserControllerAdapter = new SubUserControllerAdapter(
				this, adapterCallBack, mSubUserControllerList,
				mEditMode);
		lvControllerList.setAdapter(mSubUserControllerAdapter);
		CommonMethods.setDynamicHeightSubUser(lvControllerList);
	}

	@Override
	public void callbackReturn(String mResultResponse) {
		// An API_TYPE with no matching case drops the response. Each parser is responsible for
		// dismissing the progress dialog.
		switch (API_TYPE) {
		case API_SUB_USER_DETAILS:
			getReadSubUserDetails(mResultResponse);
			break;
		case API_SUB_USER_UPDATE:
			getReadUpdateSubuser(mResultResponse);
			break;
		case API_SUB_USER_DELETE:
			getReadDeleteSubuser(mResultResponse);
			break;
		case API_GET_SUBUSER:
			getSubUserDetails(mResultResponse);
			break;
		}
	}

	/**
	 * Handles the number lookup. On 200, it shows the returned name and takes the new mSubUserId
	 * from the data object. Any other code, or a parse error, clears the typed number and shows a
	 * warning.
	 */
	private void getSubUserDetails(String mResultResponse) {
		mProgressDialog.dismiss();
		// This local StartApplication shadows the field within this method only.
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject mJsonObject = new JSONObject(mResultResponse);
			int mCode = mJsonObject.getInt(mStartApplication.code);
			String mMessage = mJsonObject.getString(mStartApplication.message);

			if (mCode == 200) {
				JSONObject mResult_1 = mJsonObject.getJSONObject(mStartApplication.data);
				tvSubUserName.setText(mResult_1.getString(mStartApplication.userName));
				mSubUserId = mResult_1.getString(mStartApplication.subUserId);

				
			} else if (mCode == 502) {
				etMobileNumber.setText("");
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this, getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			} else {
				etMobileNumber.setText("");
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this, getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			}
		} catch (JSONException e) {
			etMobileNumber.setText("");
			mProgressDialog.dismiss();
			AlertDialogView mAlertDialogView = new AlertDialogView(this, getString(R.string.warning), e.getMessage());
			mAlertDialogView.show();
		}
	}

	/**
	 * Parses the details response. data is a JSON string holding shareUserDetails, itself a JSON
	 * string, plus controllerList. The method fills the header fields, selects the spinner row,
	 * rebuilds the list, and replaces the cache for mShareUserId.
	 */
	private void getReadSubUserDetails(String mResultResponse) {
		try {
			JSONObject mJsonObject = new JSONObject(mResultResponse);
			int mCode = mJsonObject.getInt(mStartApplication.code);
			String mMessage = mJsonObject.getString(mStartApplication.message);

			if (mCode == 200) {
				mProgressDialog.dismiss();
				String mResult = mJsonObject.getString(mStartApplication.data);
				JSONObject mResult_1 = new JSONObject(mResult);
				String mShareUserDetails = mResult_1.getString(mStartApplication.shareUserDetails);
				JSONObject mResult_2 = new JSONObject(mShareUserDetails);
				String mUserName = mResult_2.getString(mStartApplication.userName);
				// This local shadows the field, so the field keeps the code from the extras, which
				// the SMS bodies use.
				String mSubUserCode = mResult_2.getString(mStartApplication.subUserCode);
				sMobileNumber = mResult_2.getString(mStartApplication.mobileNumber);
				mobCountryCode = mResult_2.getString(mStartApplication.mobCountryCode);
				mShareUserId = mResult_2.getString(mStartApplication.shareUserId);
				mSubUserId = mResult_2.getString(mStartApplication.subuserId);

				tvSubUserCode.setText(mSubUserCode);
				etMobileNumber.setText(sMobileNumber);
				// Moves the cursor to the end of the loaded number.
				etMobileNumber.setSelection(sMobileNumber.length());
				// Hides the clear icon, which setText had just made visible through
				// afterTextChanged.
				ivMobNumberClear.setVisibility(View.GONE);
				Log.i("Name=", mUserName);
				// Matches on the trimmed dialing code. The loop does not break, so the last
				// matching row stays selected.
				for (int i = 0; i < alCountry.size(); i++) {
					if (alCountry.get(i).getmCountryCode().trim().equals(mobCountryCode)) {
						spCountryCode.setSelection(i);
					}

				}
				tvSubUserName.setText(mUserName);
				// Clears the old cache entries first, so the cache holds only the controllers
				// marked shared in this response.
				DataBaseHelper.removeControllerForSubUsers(this, mShareUserId);
				String mControllerList = mResult_1.getString(mStartApplication.controllerList);
				JSONArray array = new JSONArray(mControllerList);
				for (int i = 0; i < array.length(); i++) {

					JSONObject mDeliveryObject = array.getJSONObject(i);
					String mShareDeviceId = mDeliveryObject.getString(mStartApplication.userDeviceId);
					String mDeviceName = mDeliveryObject.getString(mStartApplication.deviceName);
					String mSimNumber = mDeliveryObject.getString(mStartApplication.simNumber);
					String mQRCode = mDeliveryObject.getString(mStartApplication.deviceId);
					String mDNDFlage = mDeliveryObject.getString(mStartApplication.dndStatus);
					String mShareFlag = mDeliveryObject.getString(mStartApplication.shareFlag);
					
					boolean isCheckBox ,isDNDSelected;
					// A shareFlag of "0" means the row is not shared. Any other value ticks the
					// checkbox.
					if(mShareFlag.equals("0"))
						isCheckBox = false;
					else
						isCheckBox = true;
					
					if(mDNDFlage.equals("0"))
						isDNDSelected = false;
					else
						isDNDSelected = true;
					
						// Each shared controller is cached locally under mShareUserId. The offline
						// branch of getSubuserDetails reads this cache back.
						if (isCheckBox) DataBaseHelper.addControllerForSubUser(
							this, mShareUserId,mShareDeviceId, mDeviceName, mQRCode,
							mSimNumber,mDNDFlage);
						

						// Every controller is listed, but only shared ones also go into
						// mSimNumberList, marked checked.
						mSubUserControllerList.add(new SubUser(mDeviceName,
								mShareDeviceId, mQRCode, mSimNumber,
								isCheckBox,isDNDSelected));
						if (!mShareFlag.equals("0")) {
							mSimNumberList.add(new SubUser(mDeviceName,
									mShareDeviceId, mQRCode, mSimNumber,
									true,isDNDSelected));
						} 
					
				}

				// The adapter is created only after all rows are added.
				mSubUserControllerAdapter = new SubUserControllerAdapter(
						this, adapterCallBack, mSubUserControllerList,
						mEditMode);
				lvControllerList.setAdapter(mSubUserControllerAdapter);
				CommonMethods.setDynamicHeightSubUser(lvControllerList);

			} else if (mCode == 502) {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			} else {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			AlertDialogView mAlertDialogView = new AlertDialogView(this,
					getString(R.string.warning), e.getMessage());
			mAlertDialogView.show();
		}
	}

	/**
	 * On 200, it rebuilds the cache from the current rows. When online, it removes the old entries
	 * and then re-adds each checked controller with "1" or "0" for DND, and finally shows the
	 * success dialog.
	 */
	private void getReadUpdateSubuser(String mResultResponse) {
		try {
			JSONObject mJsonObject = new JSONObject(mResultResponse);
			int mCode = mJsonObject.getInt(mStartApplication.code);
			String mMessage = mJsonObject.getString(mStartApplication.message);

			if (mCode == 200) {
				mProgressDialog.dismiss();
				JSONObject mDNDControllerArray = new JSONObject();
					try {
						mDNDControllerArray.put(mStartApplication.shareUserId, mShareUserId);
						// The cache is cleared only when a connection is present.
						if (mConnectionDetector.isConnectingToInternet()) DataBaseHelper.removeControllerForSubUsers(EditSubUsers.this, mShareUserId);
						for (int j = 0; j < mSubUserControllerList.size(); j++) {
							// mResult stays null for an unchecked controller, which is not cached.
							String mResult = null;

							if (mSubUserControllerList.get(j).ismCheckBoxStatus()) {
								JSONObject mEndUserControll = new JSONObject();
								mEndUserControll.put(mStartApplication.userDeviceId,mSubUserControllerList.get(j).getmControllerId());
								if (mSubUserControllerList.get(j).ismDNDStatus()) {
									mEndUserControll.put(mStartApplication.dndStatus, 1);
									mResult = "1";
								} else {
									mEndUserControll.put(mStartApplication.dndStatus, 0);
									mResult = "0";
								}
							}
						// Connectivity is re-checked for each row, and a row is cached only when a
						// connection is present.
						isInternetPresent = mConnectionDetector.isConnectingToInternet();
						if (isInternetPresent && mResult != null) {
							DataBaseHelper.addControllerForSubUser(
								    this, mShareUserId,mSubUserControllerList.get(j).getmControllerId(),
									mSubUserControllerList.get(j).getmControllerName(),
									mSubUserControllerList.get(j).getQRCode(),
									mSubUserControllerList.get(j).getmControllerSimNumber(),
									mResult);
						}
					   }
					} catch (Exception e) { }	
					AlertDialogView mAlertDialogView = new AlertDialogView(EditSubUsers.this,
							getString(R.string.success), mMessage, "finish_ok");
					mAlertDialogView.show();
				
			} else if (mCode == 502) {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			} else {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			AlertDialogView mAlertDialogView = new AlertDialogView(this,
					getString(R.string.warning), e.getMessage());
			mAlertDialogView.show();
		}
	}
	
	/**
	 * On 200, it removes every cached controller for mShareUserId and shows the success dialog
	 * with the same extra "finish_ok" argument as the update path.
	 */
	private void getReadDeleteSubuser(String mResultResponse) {
		try {
			JSONObject mJsonObject = new JSONObject(mResultResponse);
			int mCode = mJsonObject.getInt(mStartApplication.code);
			String mMessage = mJsonObject.getString(mStartApplication.message);

			if (mCode == 200) {
				mProgressDialog.dismiss();
					DataBaseHelper.removeControllerForSubUsers(EditSubUsers.this, mShareUserId);
					
					AlertDialogView mAlertDialogView = new AlertDialogView(EditSubUsers.this,
							getString(R.string.success), mMessage, "finish_ok");
					mAlertDialogView.show();
				
			} else if (mCode == 502) {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			} else {
				mProgressDialog.dismiss();
				AlertDialogView mAlertDialogView = new AlertDialogView(this,
						getString(R.string.warning), mMessage);
				mAlertDialogView.show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			AlertDialogView mAlertDialogView = new AlertDialogView(this,
					getString(R.string.warning), e.getMessage());
			mAlertDialogView.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered, after the superclass's onDestroy
		// runs.
		unRegisterBaseActivityReceiver();
	}

}
