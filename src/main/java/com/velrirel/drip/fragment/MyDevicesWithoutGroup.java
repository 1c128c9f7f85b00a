/*
 * A fragment that lists the user's controllers without a group. It loads them from the web service
 * when online, or from the local database when offline, and copies each one into the database. Row
 * actions from the list adapter arrive through smsCallBack, which sends a motor on/off command by
 * SMS, Wi-Fi socket or voice call and then reports the new status. Every reply, from the server or
 * built locally, goes through callbackReturn. There the shared API_TYPE field picks the parser, so
 * each path sets API_TYPE before its reply can arrive.
 */
package com.velrirel.drip.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.Graph;
import com.velrirel.drip.MyDevices;
import com.velrirel.drip.R;
import com.velrirel.drip.Report;
import com.velrirel.drip.Standalone;
import com.velrirel.drip.ValueStatus;
import com.velrirel.drip.ViewControllerCustomer;
import com.velrirel.drip.adapter.MyDeviceListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.LocalJson;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Controller;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallBack so that mServiceConnector, registered in getObjectCreation, hands its
 * replies to callbackReturn. The click listener serves only the tvWithoutGroup header.
 */
public class MyDevicesWithoutGroup extends Fragment implements ServiceConnector.ServiceCallBack, View.OnClickListener {
	/**
	 * callbackReturn switches on the literals 1 and 2, so these two constants must keep those
	 * values.
	 */
	public final int API_GET_ONOFF_STATUS = 2;
	public final int API_GET_DEVICE_DETAILS = 1;
	public int API_TYPE = API_GET_DEVICE_DETAILS;
	/**
	 * isActive holds the on/off direction of the last row action. getOnOffStatusDetails uses it to
	 * choose the confirmation text.
	 */
	Boolean isInternetPresent = false, isActive = false;
	ServiceConnector mServiceConnector;
	CommonMethods mCommonMethods;
	StartApplication mStartApplication;
	ConnectionDetector mConnectionDetector;
	ProgressDialog mProgressDialog;
	TextView tvEmpty;
	MyDeviceListAdapter.MyDeviceSMSCallBack smsCallBack;
	/**
	 * Static, so it can be reached through the class rather than an instance. A tap on it reloads
	 * the list.
	 */
	public static TextView tvWithoutGroup;
	ListView lvUnitList;
	ArrayList<Controller> mArrayList = new ArrayList<>();
	/**
	 * mUserCallbackDeviceId, together with the request fields below and mPosition, records the
	 * last doSend request. The asynchronous reply handlers read them later to know which
	 * controller and list row the reply concerns.
	 */
	String userId, mUserCallbackDeviceId = "";
	int userType;
	String mSubUserId = "", mStatus = "", mSendSocketData = "";
	SendSms smsObject;
	/**
	 * Fixed values written with every controller row in addController.
	 */
	int ownDevice = 1, syncStatus=0;
	int mPosition = 0;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_my_device_without_group, null);
		// Marks this fragment as the one currently shown, in a static field of MyDevices.
		MyDevices.isCurrentFragment = "with_out_Group";
		getObjectCreation();
		getWidgetConfiguration(rootView);
		loadUnitList();
		// Cleared after the first load so that the following onResume does not load the list a
		// second time.
		PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
		return rootView;
	}

	@Override
	public void onResume() {
		// A new SendSms is created on every resume and stopped in onPause. onPause therefore
		// relies on onResume having run first.
		smsObject = new SendSms(getActivity());
		boolean controllerStatus = PreferenceConnector.readBoolean(getActivity(), "controllerRefresh",
				false);
		// A true flag asks for one reload. It is reset before loading, so the reload happens only
		// once per flag.
		if (controllerStatus) {
			PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
			loadUnitList();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		smsObject.stopSms(getActivity());
		super.onPause();
	}

	private void getObjectCreation() {
		mCommonMethods = new CommonMethods();
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mStartApplication = new StartApplication();
		mConnectionDetector = new ConnectionDetector(getActivity());
		// userId is read once here and then passed to the database calls and to Report.
		userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
		userType = PreferenceConnector.readInteger(getActivity(), "user_type", 0);

		smsCallBack = new MyDeviceListAdapter.MyDeviceSMSCallBack() {

			@Override
			public void doSend(final String mobileNumber, final String smsBody, final String deviceID,
					final String UserCallbackDeviceId, final String status, final String subUserId,
					final String mOperationMode, int position,
					boolean active, String mMsgCode) {
				// The request details are stored in fields before any branch, because the socket
				// task and the status reply handler read them instead of parameters.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				mUserCallbackDeviceId = UserCallbackDeviceId;
				mStatus = status;
				mSubUserId = subUserId;
				mPosition = position;
				isActive = active;
				mSendSocketData = smsBody;
				Log.i("mOperationMode=", mOperationMode);

				// Voice-call mode skips the progress dialog and only dials. SMS mode reports the
				// status directly. WAP and WPS modes first send over the Wi-Fi socket.
				if (!mOperationMode.equals(getString(R.string.voicecall))) {
					mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
					if (mOperationMode.equals(getString(R.string.sms))) {
						isInternetPresent = mConnectionDetector.isConnectingToInternet();
						if (isInternetPresent) {
							// When msgCode is "1" and status is "1", a toast announces an OFF
							// message followed by ON, and the status report waits 6000 ms. The
							// runnable uses the final parameters rather than the fields, so a
							// second tap within those 6 s does not change what this report sends.
							// It is skipped if the fragment has detached by then.
							if (mMsgCode.equals("1") && mStatus.equals("1")) {
								smsObject.sendToastSms(getActivity(), "Motor OFF message followed by motor ON");
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											new GetONOFFStatus().execute(UserCallbackDeviceId, status, subUserId, smsBody);
										}
									}
								}, 6000);

							} else {
								new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, smsBody);
							}
						} else {

							// Offline, a canned status reply from LocalJson goes straight to
							// callbackReturn. API_TYPE is set first so the reply is parsed as an
							// on/off status. The same 6 s delay applies for msgCode "1" with
							// status "1".
							if (mMsgCode.equals("1") && mStatus.equals("1")) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										API_TYPE = API_GET_ONOFF_STATUS;
										String loginResponse = LocalJson.getControllerStatus();
										callbackReturn(loginResponse);
									}
								}, 6000);
							} else {
								API_TYPE = API_GET_ONOFF_STATUS;
								String loginResponse = LocalJson.getControllerStatus();
								callbackReturn(loginResponse);
							}
						}
					} else if (mOperationMode.equals(getString(R.string.wap)) || mOperationMode.equals(getString(R.string.wps))) {
						// The task sends the mSendSocketData stored above, not any execute
						// arguments.
						new SendSocketData().execute();
					}

					
				} else {

					mCommonMethods.voiceCallOperationMode(getActivity(), mobileNumber);

				}

			}

			@Override
			public void doCall(String mobileNumber) {
				callPhone(mobileNumber);
			}

			@Override
			public void doReport(String mDeviceId) {
				Intent mIntent = new Intent(getActivity(), Report.class);
				mIntent.putExtra("DeviceID", mDeviceId);
				mIntent.putExtra("UserId", userId);
				startActivity(mIntent);
			}

			@Override
			public void doStandalone(String controllerId) {
				Intent mIntent = new Intent(getActivity(), Standalone.class);
				mIntent.putExtra("controllerId", controllerId);
				startActivity(mIntent);
			}

			@Override
			public void doGraph(String controllerId) {
				Intent mIntent = new Intent(getActivity(), Graph.class);
				mIntent.putExtra("controllerId", controllerId);
				startActivity(mIntent);
			}

			@Override
			public void doValueStatus(String controllerId) {
				Intent mIntent = new Intent(getActivity(), ValueStatus.class);
				mIntent.putExtra("controllerId", controllerId);
				startActivity(mIntent);
			}
		};

	}

	private void getWidgetConfiguration(View rootView) {
		lvUnitList = (ListView) rootView.findViewById(R.id.lv_unit_setting);
		tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
		tvWithoutGroup = (TextView) rootView.findViewById(R.id.tv_without_group);
		// Tapping the header is the manual refresh.
		tvWithoutGroup.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_without_group) {
			loadUnitList();
		}

	}

	private void loadUnitList() {

		// groupPosition is reset to -1 every time this list loads.
		PreferenceConnector.writeInteger(getActivity(), "groupPosition", -1);
		// The dialog opened here is dismissed by getUnit in each of its branches, including the
		// parse-error branches.
		mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		// Online, the list comes from the service. Offline, it is read from the database, and that
		// result is passed through the same callbackReturn path.
		if (isInternetPresent)
			new GetMyDevicesList().execute();
		else
			getControllerDetails(userId);
	}

	private void getControllerDetails(String userId) {
		API_TYPE = API_GET_DEVICE_DETAILS;
		// The database result is a JSON string in the same shape as the server reply, so getUnit
		// parses both the same way.
		String controllerList = DataBaseHelper.getMyAllControllerDetails(getActivity(),userId , "1");
		callbackReturn(controllerList);
	}

	private void getListItem() {
		// position indexes mArrayList directly. The adapter is built from that same list, so row
		// order matches.
		lvUnitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				Intent mIntent = new Intent(getActivity(), ViewControllerCustomer.class);
				mIntent.putExtra("userDeviceId", mArrayList.get(position).getUserDeviceId());
				mIntent.putExtra("userId", "OWN");
				mIntent.putExtra("subUserId", "0");
				startActivity(mIntent);

			}
		});

	}

	public void callPhone(String mNumberk) {
		// When the permission is missing, only the request with code 123 is made and no call is
		// placed. A later tap, after the grant, reaches the ACTION_CALL branch.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.CALL_PHONE},
					123);
		} else {
			startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + mNumberk)));
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 123 matches the request code used in callPhone. A grant does nothing further here.
		if (requestCode == 123) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {
				Log.d("TAG", "Call Permission Not Granted");
			}
		}

	}

	// ----------------Asynctask service callback------------------//
	@Override
	public void callbackReturn(String response) {
		// A reply that comes after the screen was left is dropped: getActivity() is null then.
		if (getActivity() == null) {
			return;
		}

		// Every reply clears the refresh flag and the stored SMS state keys, whichever request it
		// answers.
		PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", false);
		PreferenceConnector.writeString(getActivity(), "smsBody", "");
		PreferenceConnector.writeBoolean(getActivity(), "smsReceived", false);
		PreferenceConnector.writeString(getActivity(), "msgCode", "");

		// API_TYPE is one shared field, set just before each request. A reply is therefore parsed
		// according to the most recent request type, not the type of the request that produced it.
		switch (API_TYPE) {
		case 1:
			getUnit(response);
			break;
		case 2:
			getOnOffStatusDetails(response);
			break;
		default:
			break;

		}
	}

	// --------------------Get On Off Status------------------------//

	private void getOnOffStatusDetails(String response) {

		// Closes the dialog opened in doSend.
		mProgressDialog.dismiss();
		StartApplication mStartApplication = new StartApplication();

		try {
			JSONObject json = new JSONObject(response);
			int code = json.getInt(mStartApplication.code);
			String message = json.getString(mStartApplication.message);

			// On code 200, the on/off state is written to the database using the stored controller
			// id and status, and a toast confirms the change. For example, a row named "Farm1"
			// turned on shows "Farm1" plus the switch_on text. When the name is blank, the device
			// id is used in its place.
			if (code == 200) {
				if (mProgressDialog != null) mProgressDialog.dismiss();
				String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
				String mControllerId = mUserCallbackDeviceId;
				String mStatus = this.mStatus;
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				DataBaseHelper.updateControllerOnOff(getActivity(), userId, mControllerId, mStatus,
						"MOTOR_ON_OFF", isInternetPresent);
				// mPosition indexes mArrayList as filled by the last getUnit. A reload between the
				// tap and the reply can therefore shift which row it names.
				String unitName = mArrayList.get(mPosition).getmControlerName();
				if (unitName.equals("")) unitName = mArrayList.get(mPosition).getDeviceId();
				String switchConformation;
				if (isActive) {
					switchConformation = unitName + " " + getResources().getString(R.string.switch_on);
				} else {
					switchConformation = unitName + " " + getResources().getString(R.string.switch_off);
				}

				smsObject.sendToastSms(getActivity(), switchConformation);
			} else if (code == 502) {
				AlertDialogView alertDialog = new AlertDialogView(getActivity(),
						getResources().getString(R.string.warning),
						message);
				alertDialog.show();
			} else {
				if (mProgressDialog != null) mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(getActivity(),
						getResources().getString(R.string.warning),
						message);
				alertDialog.show();
			}
		} catch (JSONException e) {

			// A malformed reply shows the parser's message in a warning dialog.
			AlertDialogView alertDialog = new AlertDialogView(getActivity(),
					getResources().getString(R.string.warning),
					e.getMessage());
			alertDialog.show();
		}
	}

	private void getUnit(String response) {
		try {
			JSONObject jsonObj = new JSONObject(response);
			int code = jsonObj.getInt(mStartApplication.code);
			final String message = jsonObj.getString(mStartApplication.message);
			// On code 200, the list is rebuilt from scratch. Each entry is both added to
			// mArrayList and inserted into or updated in the database.
			if (code == 200) {
				mArrayList.clear();
				tvEmpty.setVisibility(View.GONE);
				lvUnitList.setVisibility(View.VISIBLE);
				// The data value is read as text and then parsed a second time as a JSON array.
				JSONArray jsonArray = new JSONArray(jsonObj.getString(mStartApplication.data));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject mArray = jsonArray.getJSONObject(i);
					// Every key is required. A single missing key, or a non-numeric groupId,
					// throws JSONException, which drops the whole list and shows the error text in
					// tvEmpty.
					String userDeviceId = mArray.getString(mStartApplication.userDeviceId);
					String controllerName = mArray.getString(mStartApplication.deviceName);
					String simNumber = mArray.getString(mStartApplication.simNumber);
					String deviceId = mArray.getString(mStartApplication.deviceId);
					int groupId = mArray.getInt(mStartApplication.groupId);
					String status = mArray.getString(mStartApplication.status);
					String sms = mArray.getString(mStartApplication.smsCount);
					String operationMode = mArray.getString(mStartApplication.operationMode);
					String gprsMode = mArray.getString(mStartApplication.gprsMode);
					String gprsStatus = mArray.getString(mStartApplication.dndStatus);
					String wifiStatus = mArray.getString(mStartApplication.dndStatus);
					String wapup = mArray.getString(mStartApplication.wapIp);
					String wappp = mArray.getString(mStartApplication.wapPort);
					String wapsup = mArray.getString(mStartApplication.wpsIp);
					String wapspp = mArray.getString(mStartApplication.wpsPort);
					String latestMsg = mArray.getString(mStartApplication.ctrlLatestMsg);
					String ctrlStatus = mArray.getString(mStartApplication.ctrlStatusFlag);
					String motorStaus = mArray.getString(mStartApplication.motorStatus);
					String programNo = mArray.getString(mStartApplication.programNo);
					String userProgramName = mArray.getString(mStartApplication.userProgramName);
					String zoneNo = mArray.getString(mStartApplication.zoneNo);
					String zoneRunTime = mArray.getString(mStartApplication.ZoneRunTime);
					String zoneRemainingTime = mArray.getString(mStartApplication.zoneRemainingTime);
					String setFlow = mArray.getString(mStartApplication.setFlow);
					String remFlow = mArray.getString(mStartApplication.remFlow);
					String msgDesc = mArray.getString(mStartApplication.msgDesc);

					// The Controller model gets a subset of the fields. groupId and the GPRS and
					// Wi-Fi fields go only to the database.
					mArrayList.add(new Controller(userDeviceId, controllerName, simNumber, deviceId, sms, status, latestMsg, operationMode,
							wapup, wappp, wapsup, wapspp, ctrlStatus, motorStaus, programNo, userProgramName,
							zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc));
					addController(userDeviceId, controllerName, deviceId, groupId, simNumber, status, sms, latestMsg,
							operationMode, gprsMode, gprsStatus, wifiStatus, wapup, wappp, wapsup, wapspp, ctrlStatus,
							motorStaus, programNo, userProgramName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow,
							msgDesc);

				}

				// A new adapter is created on each load, and it carries smsCallBack so its rows
				// can trigger the actions above.
				lvUnitList.setAdapter(new MyDeviceListAdapter(getActivity(), smsCallBack, mArrayList));
				lvUnitList.deferNotifyDataSetChanged();
				getListItem();
				mProgressDialog.dismiss();
			} else if (code == 502) {
				// For code 502 and any other non-200 code, the list is hidden and the server
				// message is shown in its place.
				mProgressDialog.dismiss();
				lvUnitList.setVisibility(View.GONE);
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(message);

			} else {
				mProgressDialog.dismiss();
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(message);
				lvUnitList.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			mProgressDialog.dismiss();
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(e.getMessage());
			lvUnitList.setVisibility(View.GONE);
		} catch (NumberFormatException e) {
			mProgressDialog.dismiss();
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(e.getMessage());
			lvUnitList.setVisibility(View.GONE);
		}

	}

	/**
	 * Inserts or updates a controller row: an availability count of 0 means insert, anything else
	 * means update, with the same arguments in both cases. The userDeviceId arrives here as
	 * controllerId, so repeated loads update the existing row instead of adding duplicates.
	 */
	private void addController(String controllerId, String controllerName,
							   String deviceId, int groupId, String simNumber, String status,
							   String sms, String latestMsg, String operationMode, String gprsMode, String gprsStatus,
							   String wifiStatus, String wapup, String wappp, String wapsup, String wapspp, String ctrlStatus,
							   String motorStatus, String programNo, String userProgramName, String zoneNo, String zoneRunTime,
							   String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {

		if (DataBaseHelper.isControllerAvailable(getActivity(), controllerId) == 0) {

			DataBaseHelper.addController(getActivity(), controllerId, userId, groupId, ownDevice, simNumber, controllerName,
					deviceId, status, sms, latestMsg, operationMode, gprsMode, gprsStatus, wifiStatus,
					wapup, wappp, wapsup, wapspp, ctrlStatus, syncStatus,motorStatus, programNo, userProgramName, zoneNo, zoneRunTime,
					zoneRemainingTime, setFlow, remFlow, msgDesc);

		} else {

			DataBaseHelper.updateController(getActivity(), controllerId, userId, groupId, ownDevice, simNumber, controllerName,
					deviceId, status, sms, latestMsg, operationMode, gprsMode, gprsStatus, wifiStatus,
					wapup, wappp, wapsup, wapspp, ctrlStatus, syncStatus,motorStatus, programNo, userProgramName, zoneNo, zoneRunTime,
					zoneRemainingTime, setFlow, remFlow, msgDesc);

		}
	}

	/**
	 * The execute arguments are ignored. The body sent is the mSendSocketData field set in doSend.
	 */
	private class SendSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and returns the socket's reply as a JSON string for
			// onPostExecute.
			return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject mObject = new JSONObject(result);
				String message = mObject.getString(mStartApplication.message);
				int code = mObject.getInt(mStartApplication.code);
				// After a successful socket send, the status is reported in the same way as in SMS
				// mode: to the service when online, or through LocalJson when offline.
				if (code == 200) {
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, mSendSocketData);
					} else {
						API_TYPE = API_GET_ONOFF_STATUS;
						String loginResponse = LocalJson.getControllerStatus();
						callbackReturn(loginResponse);
					}
				} else {
					// A failed socket send, or an unreadable reply, ends the request: the dialog
					// closes and a warning shows the message.
					mProgressDialog.dismiss();
					AlertDialogView alertDialog = new AlertDialogView(getActivity(),
							getString(R.string.warning),
							message);
					alertDialog.show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				AlertDialogView alertDialog = new AlertDialogView(getActivity(),
						getString(R.string.warning),
						e.getMessage());
				alertDialog.show();
			}
		}

	}

	// ----------------send On Off Status AsyncTask-------------------//

	private class GetONOFFStatus extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// API_TYPE is set on the main thread before the background call, so the reply is
			// parsed as an on/off status.
			API_TYPE = API_GET_ONOFF_STATUS;

		}

		@Override
		protected Void doInBackground(String... arg0) {
			String userId = PreferenceConnector.readString(getActivity(), "user_id", "");
			// The arguments are taken in execute order: controller id, status, sub-user id, then
			// the message body.
			mServiceConnector.getOnOffStatus(userId, arg0[0], arg0[1], arg0[2], arg0[3]);
			return null;

		}
	}

	private class GetMyDevicesList extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// API_TYPE is set before the request, so the reply is parsed by getUnit.
			API_TYPE = API_GET_DEVICE_DETAILS;

		}

		@Override
		protected Void doInBackground(String... arg0) {
			String userId = PreferenceConnector.readString(getContext(), "user_id", "");
			// The task returns nothing itself. The list is filled only when callbackReturn
			// receives a reply while API_TYPE is still 1.
			mServiceConnector.myDeviceWithOutGroupList(userId);
			return null;

		}
	}
}
