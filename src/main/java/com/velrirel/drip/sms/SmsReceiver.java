/*
 * Handles incoming SMS broadcasts: each PDU's sender is cut to its last ten characters when it
 * starts with '+', then looked up with DataBaseHelper.isSimAvailable. For a known sender the body
 * is shown, stored in preferences, the Sync service is restarted and a delayed UI refresh is
 * scheduled. Bodies ending in a part marker such as " 1/2" are buffered in the "intialSMS"
 * preference until the last part arrives. Completed bodies go to controllerUpdate, which extracts
 * a fault code and optional DATE/TIME fields and writes the SMS and fault rows. The static smsBody
 * is shared with the Runnable posted by checkCurrentPage, which reads it five seconds later.
 */
package com.velrirel.drip.sms;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.velrirel.drip.MyDevices;
import com.velrirel.drip.data.ControllerMessageReturn;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.FragmentMyDevices;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.sync.NetworkChangeReceiver;
import com.velrirel.drip.sync.Sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Overwritten for every PDU and trimmed of any part marker, so the delayed Runnable in
	 * checkCurrentPage sees whatever value it holds when it runs.
	 */
	public static String smsBody;
	ArrayList<HashMap<String, String>> deviceId;
	ArrayList<HashMap<String, String>> idList;

	/**
	 * Set by the delayed check in checkCurrentPage just before it clicks
	 * FragmentMyDevices.txt_dummy; mStatusSMS is "1" for the first code group and "0" for the
	 * second.
	 */
	public static String devId, devsimNumber, isRefresh, mStatusSMS;
	Context _context;
	/**
	 * digits is how many trailing characters removeCountryCode keeps, plus_sign_pos is the index
	 * hasCountryCode inspects, and mNotSync is the sync flag given to new fault rows.
	 */
	int digits = 10, plus_sign_pos = 0, mSync = 0, mNotSync = 1;
	String smsLog = "";

	int mSmsCount = 0;

	private String TAG = SmsReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		String strMessage = "";

		_context = context;
		if (extras != null) {
			try {
				// Each PDU is handled below as its own message; PDU bodies are not joined.
				Object[] smsextras = (Object[]) extras.get("pdus");
				final SmsMessage[] messages = new SmsMessage[smsextras.length];
				for (int i = 0; i < messages.length; i++) {
					messages[i] = SmsMessage
							.createFromPdu((byte[]) smsextras[i]);
					strMessage += messages[i].getMessageBody();
					smsLog += strMessage + "\n";
					strMessage = "";
					String address = messages[i].getOriginatingAddress();
					Log.d("SMS Receive Number", address);
					address = removeCountryCode(address);
					Log.d("SMS Format Number", address);

					smsBody = messages[i].getMessageBody();
					smsBody = smsBody.trim();
					// "-1" marks an unknown sender; any other value is later passed to
					// controllerUpdate as the current SMS count.
					String result = DataBaseHelper.isSimAvailable(context,
							address);
					try {
						mSmsCount = 0;
						Log.d("frmSmsReceiver", "Result :" + result);
						if (!result.equals("-1")) {
							Toast.makeText(context, smsBody, Toast.LENGTH_SHORT)
									.show();
							// Reached only for known senders, so an unknown number never restarts
							// sync or schedules a refresh.
							sync();
							checkCurrentPage(_context, address);
							Log.i("SMS BODY=", smsBody);
							// A part marker fills the last four characters, as in "ABC 1/2", whose
							// second-to-last character is '/'. Bodies shorter than two characters
							// take the single-part branch.
							String slash = smsBody.length() > 1 ? String
									.valueOf(smsBody.charAt(smsBody.length() - 2)) : "";
							Log.i("slash=", slash);
							if (slash.equals("/")) {
								String intialSms = "";
								int length = smsBody.length();
								// Here the length is at least two, so this is length - 1 and the
								// total is the last digit alone. For "ABC 1/2" total is 2 and
								// current is 1; a non-digit there throws and drops the message.
								int beg = Math.max(length - 1, 1);
								int totalNumberOfSms = Integer
										.parseInt(smsBody.substring(beg));
								int currentNumberOfSms = Integer
										.parseInt(smsBody.substring(
												smsBody.length() - 3,
												smsBody.length() - 2));
								Log.i("totalNumberOfSms", " "
										+ totalNumberOfSms + " "
										+ "currentNumberOfSms "
										+ currentNumberOfSms);
								// Removes the space and the three-character marker, leaving "ABC"
								// in the example.
								smsBody = smsBody.substring(0,
										smsBody.length() - 4);
								// Parts are appended in arrival order, separated by spaces, to a
								// preference that persists between broadcasts.
								if (currentNumberOfSms <= totalNumberOfSms) {
									intialSms = PreferenceConnector.readString(
											context, "intialSMS", "");
									intialSms = intialSms.isEmpty() ? smsBody
											: intialSms + " " + smsBody;
									PreferenceConnector.writeString(context,
											"intialSMS", intialSms);
								}
								// Only the part whose number equals the total completes the
								// message; clearing the buffer afterwards lets the next multipart
								// message start empty.
								if (currentNumberOfSms == totalNumberOfSms) {

									PreferenceConnector.writeString(context,
											"smsBody", intialSms);
									PreferenceConnector.writeBoolean(context,
											"smsReceived", true);
									PreferenceConnector.writeString(context,
											"msgCode", intialSms);
									PreferenceConnector.writeString(context,
											"intialSMS", "");
									controllerUpdate(context, intialSms,
											address, result);
								}
							} else {

								PreferenceConnector.writeString(context,
										"smsBody", smsBody);
								PreferenceConnector.writeBoolean(context,
										"smsReceived", true);
								PreferenceConnector.writeString(context,
										"msgCode", smsBody);
								controllerUpdate(context, smsBody, address,
										result);
							}

						} else {
							// An unknown sender is stored only for this registration reply, with
							// no sync, refresh or database update.
							if (smsBody.contains("REG SMSM is Ok")) {
								PreferenceConnector.writeString(context,
										"smsBody", smsBody);
								PreferenceConnector.writeBoolean(context,
										"smsReceived", true);
								PreferenceConnector.writeString(context,
										"msgCode", smsBody);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d("SMS Body", smsLog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * smsCount is the string isSimAvailable returned, and Integer.valueOf is applied to it, so it
	 * must hold an integer.
	 */
	private void controllerUpdate(Context context, String smsBody,
			String address, String smsCount) {
		String mDate = "", mTime = "";
		Log.i("smsCount=", "" + (Integer.valueOf(smsCount) + 1));

		// the fault code is taken from the first five characters
		String code = smsBody.length() >= 5 ? smsBody.substring(0, 5) : "";
		// Keeps characters 2 to 4 of the first five, so "A1012" gives "012". A body whose first
		// five characters trim to fewer than five gets "000".
		if (code.trim().length() >= 5) {
			code = code.substring(2);
		} else {
			code = "000";
		}

		// The bound of 13 covers "DATE", one separator and the eight characters taken, so the
		// substring stays in range; otherwise mDate stays empty.
		if (smsBody.contains("DATE")
				&& smsBody.indexOf("DATE") + 13 <= smsBody.length()) {
			int sts = smsBody.indexOf("DATE");
			mDate = smsBody.substring(sts + 5).substring(0, 8);
			Log.i("mDate=", mDate);

		}
		// Same rule as for DATE, using the first occurrence of "TIME".
		if (smsBody.contains("TIME")
				&& smsBody.indexOf("TIME") + 13 <= smsBody.length()) {
			int sts = smsBody.indexOf("TIME");
			mTime = smsBody.substring(sts + 5).substring(0, 8);
			Log.i("mTime=", mTime);

		}
		int codeValue = 0;
		try {
			// A non-numeric code becomes "000" while codeValue stays 0, so its fault row is
			// flagged "1".
			codeValue = Integer.valueOf(code);
		} catch (NumberFormatException e) {
			code = "000";
		}
		// A code FaultSms recognises as a fault raises the stored count by one; any other leaves
		// it unchanged.
		if (FaultSms.checkFault(code)) {
			mSmsCount = Integer.valueOf(smsCount) + 1;
		} else {
			mSmsCount = Integer.valueOf(smsCount);
		}
		String smsBodyString = FaultSms.smsMessage(code);

		String message = ControllerMessageReturn.controllerMessage(Integer
				.valueOf(code));
		DataBaseHelper.updateSMS(context, smsBody, 1, mSmsCount, address,
				message);
		// From onReceive this is never "-1", because controllerUpdate is called only for known
		// senders.
		if (!smsCount.equals("-1")) {
			idList = new ArrayList<HashMap<String, String>>();
			idList = DataBaseHelper.getControllerId(context, address);
			// With no controller row for the number no fault is added, although updateSMS above
			// has already run.
			if (idList.size() > 0) {

				// adding fault to the table
				DataBaseHelper.addFaultSMS(context, idList.get(0).get(
						"controllerId"), idList.get(0).get(
						"userId"), code, smsBodyString,
						codeValue <= 100 ? "1" : "0", mNotSync, mDate,
						mTime, smsBody);
			}
		}

	}

	/**
	 * The Handler is bound to the calling thread's Looper. The check refreshes only when this app
	 * is in the foreground with MyDevices on top.
	 */
	private void checkCurrentPage(final Context context,
			final String simNumber) {
		Log.i("TIMER", "Start Timer");
		_context = context;
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				try {
					ActivityManager am = (ActivityManager) _context
							.getSystemService(Context.ACTIVITY_SERVICE);

					List<ActivityManager.RunningTaskInfo> taskInfo = am
							.getRunningTasks(1);

					for (ActivityManager.RunningTaskInfo rtaskInfo : taskInfo) {
						Log.d("className", "Result " + rtaskInfo);

						if (isRunningInForeground()) {

							String foreGroundActivity = rtaskInfo.topActivity
									.getClassName();

							if (foreGroundActivity.equals(MyDevices.class.getName())) {

								System.out.println("isCurrentFragment="
										+ MyDevices.isCurrentFragment
										+ "Refresh");
								Log.d("currentfrg",
										"Result : "
												+ MyDevices.isCurrentFragment);
								String code = smsBody;

								// Only the first five characters are searched and contains matches
								// anywhere in them: "A1012" holds both "101" and "012". The first
								// group is tested first, so "012" decides it.
								if (smsBody.length() > 5)
									code = smsBody.substring(0, 5);

								if (code.contains("001")
										|| code.contains("002")
										|| code.contains("004")
										|| code.contains("005")
										|| code.contains("006")
										|| code.contains("007")
										|| code.contains("008")
										|| code.contains("009")
										|| code.contains("010")
										|| code.contains("011")
										|| code.contains("012")
										|| code.contains("013")
										|| code.contains("014")
										|| code.contains("015")
										|| code.contains("016")
										|| code.contains("017")
										|| code.contains("018")
										|| code.contains("019")
										|| code.contains("045")) {
									mStatusSMS = "1";
									FragmentMyDevices.txt_dummy.performClick();
								} else if (code.contains("003")
										|| code.contains("021")
										|| code.contains("037")
										|| code.contains("038")
										|| code.contains("039")
										|| code.contains("041")
										|| code.contains("022")
										|| code.contains("023")
										|| code.contains("024")
										|| code.contains("025")
										|| code.contains("026")
										|| code.contains("027")
										|| code.contains("028")
										|| code.contains("029")
										|| code.contains("030")
										|| code.contains("040")
										|| code.contains("042")
										|| code.contains("043")
										|| code.contains("101")
										|| code.contains("102")
										|| code.contains("103")
										|| code.contains("104")
										|| code.contains("105")
										|| code.contains("106")
										|| code.contains("107")
										|| code.contains("108")
										|| code.contains("109")
										|| code.contains("110")
										|| code.contains("111")
										|| code.contains("112")
										|| code.contains("113")
										|| code.contains("115")
										|| code.contains("020")
										|| code.contains("117")
										|| code.contains("116")
										|| code.contains("118")) {

									deviceId = new ArrayList<HashMap<String, String>>();
									deviceId = DataBaseHelper.getControllerId(
											context, simNumber);
									// With no controller for the number these fields keep their
									// old values, yet the click below still fires.
									if (deviceId.size() > 0) {
										String id = deviceId.get(0).get(
												"controllerId");
										isRefresh = "Refresh";
										mStatusSMS = "0";
										devId = id;
										devsimNumber = simNumber;
									}
									FragmentMyDevices.txt_dummy.performClick();

								}

							}
						} else {
							System.out.println("App is Running In Background");
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Refresh failed", e);
				}

			}
		};
		handler.postDelayed(r, 5000);

	}

	/**
	 * A running Sync instance is stopped first, so startService begins a fresh run.
	 */
	public void sync() {
		// sync only when a user id is stored
		String userId = PreferenceConnector.readString(_context,
				"user_id", "");
		if (!userId.equals("")) {

			try {

				NetworkChangeReceiver.mService = new Intent(_context,
						Sync.class);
				if (isMyServiceRunning(Sync.class)) {
					System.out
							.println("Sync My Devices"
									+ MyDevices.isCurrentFragment + " with ");

					_context.stopService(NetworkChangeReceiver.mService);
				}

				_context.startService(NetworkChangeReceiver.mService);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) _context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Compares fully qualified class names against every running service.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A number starting with '+' keeps its last ten characters, so a 13-character one loses its
	 * first three; any other number is returned unchanged.
	 */
	private String removeCountryCode(String address) {
		String formattedNumber = "";
		if (hasCountryCode(address)) {
			int length = address.length();
			formattedNumber = address.substring(length - digits);
		} else {
			formattedNumber = address;
		}
		return formattedNumber;
	}

	private boolean hasCountryCode(String address) {
		if (address.charAt(plus_sign_pos) == '+') {
			return true;
		}
		return false;
	}

	protected boolean isRunningInForeground() {
		ActivityManager manager = (ActivityManager) _context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		// No running task counts as background; otherwise the top task's package is compared with
		// this app's, ignoring case.
		return tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(
				_context.getPackageName());
	}
}
