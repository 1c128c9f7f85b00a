/*
 * Loads one program zone's node mapping for an irrigation controller and lets the user change it,
 * reset it or query its live state. getZones fetches the mapping either from a web service or from
 * the local database, and both paths end in callbackReturn, which hands the JSON to getNodeDetails
 * and then to SettingZones. SettingZones splits the nodes into valve, moisture and level groups
 * for an expandable list. Edits flow back through the adapter callbacks into listDataChild.
 * checkInputValidation and the confirmation dialogs turn the selection into two controller command
 * strings, smsValve and smsLM, which are sent over a Wi-Fi socket and/or a web-service call. The
 * shared API_TYPE field tells callbackReturn which response handler to run, so it must be set
 * before each request starts.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrirel.drip.adapter.ZoneExpListAdapter;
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
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditZone extends AppBaseActivity implements
		View.OnClickListener, ServiceConnector.ServiceCallBack {
	ImageView ivBack, ivEdit, ivView;
	TextView tvTitle;
	TextView tvZoneId;
	Button btnZoneSubmit, btnZoneCancel, btnZoneReplace;
	ExpandableListView elvZones;
	ServiceConnector mServiceConnector;
	ZoneExpListAdapter mZoneExpListAdapter;
	ProgressDialog mProgressDialog;
	HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
	List<String> listDataHeader;
	ZoneExpListAdapter.NodeCallBack callBack;
	ArrayList<HashMap<String, String>> checkNodeList;
	/**
	 * Request kinds for callbackReturn; each AsyncTask writes its kind into API_TYPE in
	 * onPreExecute, before the ServiceConnector call whose response it has to route.
	 */
	public final int API_NODE_DETAILS = 1, API_UPDATE_ZONE = 2,
			API_RESET_ZONE = 3, API_VIEW_STATUS = 4;
	public int API_TYPE = API_NODE_DETAILS;
	ConnectionDetector mConnectionDetector;
	boolean isInternetPresent = false;
	CommonMethods mCommonMethods;
	StartApplication mStartApplication;
	/**
	 * Parsed node objects per category; getNodeDetails recreates them empty before every
	 * SettingZones run, and getParsing fills them.
	 */
	ArrayList<JSONObject> levelSensor, moistureSensor, valveSensor;
	int mGroupPosition = 0;
	/**
	 * Node ids chosen for the zone, with the serial numbers on the next line kept in the same
	 * order so index i of both refers to one node. getParsing seeds them from mapped nodes;
	 * checkInputValidation clears and rebuilds them from the list.
	 */
	ArrayList<String> addValves, addMoisture, addLevel;
	ArrayList<String> addValvesSerialNo, addLevelSerialNo, addMoistureSerialNo;
	/**
	 * Controller commands for the valve slots and for the level and moisture slots; built just
	 * before sending and read by the socket tasks and the web-service tasks.
	 */
	String smsValve, smsLM;
	SendSms smsObject;
	View aboveInfoView;
	RelativeLayout infoApply;
	int programNo = 0;
	/**
	 * Both are read from the same "ZoneName" extra; zoneNumber later has "ZONE" stripped by the
	 * service tasks, while zoneName keeps its full text for the local database rows.
	 */
	String zoneNumber = "", zoneName = "";
	String mProgramId = "", mUserId = "", mZoneId = "", mControllerId = "";
	/**
	 * Set by getZonesAdd when the zone has no valve nodes at all; SettingZones then shows a
	 * blocking warning.
	 */
	boolean isActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Widgets must be bound before getZones writes tvZoneId. getObjectConfiguration must run
		// before getZones because the load needs mConnectionDetector and mServiceConnector.
		// callBack must exist before SettingZones builds the adapter with it.
		setContentView(R.layout.activity_edit_zone);
		registerBaseActivityReceiver();
		getWidgetConfiguration();
		getObjectConfiguration();
		getZones();
		clickEvents();
		callBackAdapter();
	}

	private void getWidgetConfiguration() {
		ivBack = (ImageView) findViewById(R.id.iv_back_icon);
		ivEdit = (ImageView) findViewById(R.id.iv_edit);
		ivView = (ImageView) findViewById(R.id.iv_view);
		tvTitle = (TextView) findViewById(R.id.tv_add_unit_header_name);
		tvZoneId = (TextView) findViewById(R.id.tv_zone_id);
		btnZoneSubmit = (Button) findViewById(R.id.btn_add_zone_submit);
		btnZoneCancel = (Button) findViewById(R.id.btn_add_zone_cancel);
		btnZoneReplace = (Button) findViewById(R.id.btn_reset_zone_cancel);
		elvZones = (ExpandableListView) findViewById(R.id.exp_listview);
		infoApply = (RelativeLayout) findViewById(R.id.info_apply_btn);
		aboveInfoView = findViewById(R.id.above_info_view);
		ivEdit.setOnClickListener((View.OnClickListener) this);
		ivBack.setOnClickListener((View.OnClickListener) this);
		ivView.setOnClickListener((View.OnClickListener) this);
		btnZoneSubmit.setOnClickListener((View.OnClickListener) this);
		btnZoneCancel.setOnClickListener((View.OnClickListener) this);
		btnZoneReplace.setOnClickListener((View.OnClickListener) this);
		// The list and the submit/cancel buttons stay inactive until the edit icon is tapped; the
		// 0.6 alpha shows them as disabled.
		elvZones.setEnabled(false);
		btnZoneSubmit.setEnabled(false);
		btnZoneCancel.setEnabled(false);
		btnZoneSubmit.setAlpha(0.6f);
		btnZoneCancel.setAlpha(0.6f);
		String controllerType = PreferenceConnector.readString(EditZone.this,
				"controllerType", "OWN");
		// A shared controller is view-only: all editing and reset controls are hidden and the list
		// is enabled so its groups can still be browsed.
		if (controllerType.equals("SHARE")) {
			btnZoneSubmit.setVisibility(View.GONE);
			btnZoneCancel.setVisibility(View.GONE);
			btnZoneReplace.setVisibility(View.GONE);
			ivEdit.setVisibility(View.GONE);
			tvTitle.setText(getString(R.string.viewzone));
			elvZones.setEnabled(true);
			infoApply.setVisibility(View.GONE);
			aboveInfoView.setVisibility(View.GONE);
		}
	}

	private void getObjectConfiguration() {
		mCommonMethods = new CommonMethods();
		mServiceConnector = new ServiceConnector();
		// Registering this activity routes every ServiceConnector response to callbackReturn.
		mServiceConnector.registerCallback(EditZone.this);
		mConnectionDetector = new ConnectionDetector(EditZone.this);
		mStartApplication = new StartApplication();
		listDataChild = new HashMap<String, ArrayList<HashMap<String, String>>>();
		listDataHeader = new ArrayList<String>();
		checkNodeList = new ArrayList<HashMap<String, String>>();
		addValves = new ArrayList<String>();
		addMoisture = new ArrayList<String>();
		addLevel = new ArrayList<String>();
		addValvesSerialNo = new ArrayList<String>();
		addMoistureSerialNo = new ArrayList<String>();
		addLevelSerialNo = new ArrayList<String>();
		smsObject = new SendSms(EditZone.this);
		// User id defaults to "0" when none is stored; for a shared controller the load tasks
		// later overwrite it with "shareUserId".
		mUserId = PreferenceConnector.readString(EditZone.this, "user_id", "0");
		mControllerId = PreferenceConnector.readString(EditZone.this,
				"controllerId", "0");
	}

	private void callBackAdapter() {
		callBack = new ZoneExpListAdapter.NodeCallBack() {
			@Override
			public void doClickCheckBox(String nodeStatus, String nodeId,
					String nodeCategory) {
				// Every checkbox toggle is appended, so one node can appear several times;
				// doClickApply reads them in order, so the last toggle wins.
				Log.i("nodeId", "" + nodeId);
				HashMap<String, String> nodemap = new HashMap<String, String>();
				nodemap.put("nodeId", nodeId);
				nodemap.put("nodeStatus", nodeStatus);
				nodemap.put("nodeCategory", nodeCategory);
				checkNodeList.add(nodemap);
			}

			@Override
			public void doClickApply(String apply, int mPosition) {
				// Copies recorded toggles into the rows of the group at mPosition and marks each
				// touched row nodeApply "1". Example: node 7 ticked ("1") then unticked ("0")
				// leaves two entries, and the row ends with nodeStatus "0". Rows without an entry
				// keep their values.
				for (int j = 0; j < listDataChild.get(
						listDataHeader.get(mPosition)).size(); j++) {
					String nodeIdtemp = listDataChild
							.get(listDataHeader.get(mPosition)).get(j)
							.get("nodeId");
					for (int i = 0; i < checkNodeList.size(); i++) {
						if (nodeIdtemp
								.equals(checkNodeList.get(i).get("nodeId"))) {
							String nodeStatus = checkNodeList.get(i).get(
									"nodeStatus");
							listDataChild.get(listDataHeader.get(mPosition))
									.get(j).put("nodeStatus", nodeStatus);
							listDataChild.get(listDataHeader.get(mPosition))
									.get(j).put("nodeApply", "1");
						}
					}
				}
				// Collapses the group that was last expanded, which the expand listener stores in
				// mGroupPosition.
				elvZones.collapseGroup(mGroupPosition);
				mZoneExpListAdapter.notifyDataSetChanged();
			}

			@Override
			public void doCollapse() {
				elvZones.collapseGroup(mGroupPosition);
			}
		};
	}

	private void clickEvents() {
		/**
		 * Expandable list on group click event
		 * */
		elvZones.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int groupPosition, long arg3) {
				// Returning true consumes the click, so a category with no nodes never expands and
				// shows a warning instead.
				if (listDataChild.get(listDataHeader.get(groupPosition)).size() == 0) {
					new AlertDialogView(EditZone.this, getString(R.string.warning),
							getString(R.string.no_mapped_Node)).show();
					return true;
				}
				return false;
			}
		});

		elvZones.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int arg0) {
				mCommonMethods.setDynamicHeight(elvZones);
			}
		});

		elvZones.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Kept inside the listener so that only one group stays open: expanding a new group
			// collapses the previous one.
			int lastExpandedPosition = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				mGroupPosition = groupPosition;
				if (lastExpandedPosition != -1
						&& groupPosition != lastExpandedPosition) {
					elvZones.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPosition;
				// List height is recomputed after every expand and collapse so the list matches
				// its visible rows.
				mCommonMethods.setDynamicHeight(elvZones);
			}
		});
	}

	private void getZones() {
		mProgramId = getIntent().getStringExtra("programId");
		programNo = getIntent().getIntExtra("programNo", 0);
		zoneNumber = getIntent().getStringExtra("ZoneName");
		zoneName = getIntent().getStringExtra("ZoneName");
		mZoneId = getIntent().getStringExtra("ZoneId");
		tvZoneId.setText(zoneNumber);
		// Online loads go to the web service; offline loads read the same JSON shape from the
		// local database.
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new getZoneDetails().execute();
		} else {
			new OffLinegetZoneDetails().execute();
		}
	}

	private void checkInputValidation() {
		// Selection is rebuilt from scratch each submit, replacing what getParsing seeded at load
		// time.
		addValves.clear();
		addMoisture.clear();
		addLevel.clear();
		addValvesSerialNo.clear();
		addMoistureSerialNo.clear();
		addLevelSerialNo.clear();
		for (int i = 0; i < listDataHeader.size(); i++) {
			for (int j = 0; j < listDataChild.get(listDataHeader.get(i)).size(); j++) {
				String nodeId = listDataChild.get(listDataHeader.get(i)).get(j)
						.get("nodeId");
				String nodeCategory = listDataChild.get(listDataHeader.get(i))
						.get(j).get("nodeCategory");
				String nodeStatus = listDataChild.get(listDataHeader.get(i))
						.get(j).get("nodeStatus");
				String nodeApply = listDataChild.get(listDataHeader.get(i))
						.get(j).get("nodeApply");
				String nodeSerialNo = listDataChild.get(listDataHeader.get(i))
						.get(j).get("nodeCode");
				// A node counts only if its status and its apply flag are both "1". Mapped nodes
				// arrive with both set to "1"; unmapped nodes arrive with "0"/"0" and count only
				// after being ticked and applied.
				if (nodeStatus.equals("1") && nodeApply.equals("1")) {
					if (nodeCategory.equals("Level sensors")) {
						addLevel.add(nodeId);
						addLevelSerialNo.add(nodeSerialNo);
					} else if (nodeCategory.equals("Moisture sensors")) {
						addMoisture.add(nodeId);
						addMoistureSerialNo.add(nodeSerialNo);
					} else if (nodeCategory.equals("Valves")) {
						addValves.add(nodeId);
						addValvesSerialNo.add(nodeSerialNo);
					}
				}
			}
		}
		Log.i("addValves.size", "" + addValves.size());
		Log.i("addMoisture.size", "" + addMoisture.size());
		Log.i("addLevel.size", "" + addLevel.size());
		// Limits match the fixed slots in the commands: at least one and at most four valves, and
		// at most two of each sensor type. Only a selection inside these limits, with a live
		// connection, reaches the confirmation dialog.
		if (addValves.size() == 0 && addMoisture.size() == 0
				&& addLevel.size() == 0) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					getString(R.string.no_node_seleted)).show();
		} else if (addValves.size() == 0) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					getString(R.string.no_valves_seleted)).show();
		} else if (addValves.size() > 4) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					getString(R.string.no_valves_seleted)).show();
		} else if (addMoisture.size() > 2) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					getString(R.string.no_sensors_seleted)).show();
		} else if (addLevel.size() > 2) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					getString(R.string.no_sensors_seleted)).show();
		} else {
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (isInternetPresent) {
				updateConfirmation();
			} else {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						getString(R.string.networkConnectionError)).show();
			}
		}
	}

	/**
	 * Pads the valve serials to exactly four comma-separated fields with "000". Example:
	 * ["101","205"] gives "101,205,000,000". Zero or more than four serials give "", a case
	 * checkInputValidation keeps from happening.
	 */
	public String getValveSerialNo() {
		String valveSerialNo = "";
		switch (addValvesSerialNo.size()) {
		case 0:
			break;
		case 1:
			valveSerialNo = addValvesSerialNo.get(0) + ",000,000,000";
			break;
		case 2:
			valveSerialNo = addValvesSerialNo.get(0) + ","
					+ addValvesSerialNo.get(1) + "," + "000,000";
			break;
		case 3:
			valveSerialNo = addValvesSerialNo.get(0) + ","
					+ addValvesSerialNo.get(1) + "," + addValvesSerialNo.get(2)
					+ "," + "000";
			break;
		case 4:
			valveSerialNo = addValvesSerialNo.get(0) + ","
					+ addValvesSerialNo.get(1) + "," + addValvesSerialNo.get(2)
					+ "," + addValvesSerialNo.get(3);
			break;
		}
		return valveSerialNo;
	}

	/**
	 * Pads the moisture serials to two fields; none gives "000,000", and one serial "301" gives
	 * "301,000".
	 */
	public String getMoistureSerialNo() {
		String MoistureSerialNo = "";
		switch (addMoistureSerialNo.size()) {
		case 0:
			MoistureSerialNo = "000,000";
			break;
		case 1:
			MoistureSerialNo = addMoistureSerialNo.get(0) + "," + "000";
			break;
		case 2:
			MoistureSerialNo = addMoistureSerialNo.get(0) + ","
					+ addMoistureSerialNo.get(1);
			break;
		}
		return MoistureSerialNo;

	}

	/**
	 * Same two-field padding as getMoistureSerialNo, for level sensor serials.
	 */
	public String getLevelSerialNo() {
		String LevelSensorSerialNo = "";
		switch (addLevelSerialNo.size()) {
		case 0:
			LevelSensorSerialNo = "000,000";
			break;
		case 1:
			LevelSensorSerialNo = addLevelSerialNo.get(0) + "," + "000";
			break;
		case 2:
			LevelSensorSerialNo = addLevelSerialNo.get(0) + ","
					+ addLevelSerialNo.get(1);
			break;
		}
		return LevelSensorSerialNo;
	}

	private void updateConfirmation() {
		SimpleDialog.Builder builder = new SimpleDialog.Builder(
				R.style.SimpleDialogLight) {
			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				super.onPositiveActionClicked(fragment);
				// Removing "ZONE" leaves the zone number. replaceAll does nothing if a load task
				// already stripped it.
				String tempZone = zoneNumber.replaceAll("ZONE", "");
				// Example: programNo 2, zone "ZONE3", valves "101","205" gives
				// "IDZONESELP23,101,205,000,000".
				smsValve = "IDZONESELP" + programNo + tempZone + ","
						+ getValveSerialNo();
				// Level fields come before moisture fields; with no level sensors and moisture
				// "301" this gives "IDZLMSETP23,000,000,301,000".
				smsLM = "IDZLMSETP" + programNo + tempZone + ","
						+ getLevelSerialNo() + "," + getMoistureSerialNo();
				String controllerSimNumber = PreferenceConnector.readString(
						EditZone.this, "controllerSimNumber", "");
				String operationMode = PreferenceConnector.readString(
						EditZone.this, "operationMode", "SMS");
				// Voice-call mode hands off to voiceCallOperationMode and sends nothing from this
				// screen. A mode matching none of the three strings does nothing.
				if (operationMode.equals(getString(R.string.voicecall))) {
					mCommonMethods.voiceCallOperationMode(EditZone.this,
							controllerSimNumber);
				} else {
					if (operationMode.equals(getString(R.string.sms))) {
						isInternetPresent = mConnectionDetector
								.isConnectingToInternet();
						// The dialog opened here stays open through UpdateZoneNodes and is
						// dismissed in getUpdateNodes or in the offline branch below.
						mProgressDialog = ProgressUtil.showDialog(EditZone.this,
								getString(R.string.loading_message));
						if (isInternetPresent) {
							smsObject
									.sendToastSms(
											EditZone.this,
											"Update "
													+ zoneNumber
													+ " SMS sent");
							new UpdateZoneNodes().execute();
						} else {
							mProgressDialog.dismiss();
							new AlertDialogView(EditZone.this,
									getString(R.string.warning),
									getString(R.string.networkConnectionError))
									.show();
						}
					} else if (operationMode.equals(getString(R.string.wap))
							|| operationMode.equals(getString(R.string.wps))) {
						// Wi-Fi modes send both commands over the socket first; UpdateSocketData
						// then starts UpdateZoneNodes.
						mProgressDialog = ProgressUtil.showDialog(EditZone.this,
								getString(R.string.loading_message));
						UpdateSocketData mUpdateSocketData = new UpdateSocketData();
						mUpdateSocketData.execute();
					}
				}

			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
			}
		};
		((SimpleDialog.Builder) builder).message(
				getString(R.string.zoneupdate)).positiveAction("OK")
				.negativeAction("CANCEL");
		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getSupportFragmentManager(), null);
	}

	private void resetConfirmation() {
		SimpleDialog.Builder builder = new SimpleDialog.Builder(
				R.style.SimpleDialogLight) {
			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				super.onPositiveActionClicked(fragment);

				String tempZone = zoneNumber.replaceAll("ZONE", "");
				// A reset fills every slot with "000": four valve fields, then two level and two
				// moisture fields in smsLM.
				smsValve = "IDZONESELP" + programNo + tempZone
						+ ",000,000,000,000";
				smsLM = "IDZLMSETP" + programNo + tempZone + ",000,000,000,000";

				String operationMode = PreferenceConnector.readString(
						EditZone.this, "operationMode", "SMS");
				String controllerSimNumber = PreferenceConnector.readString(
						EditZone.this, "controllerSimNumber", "");
				if (operationMode.equals(getString(R.string.voicecall))) {
					mCommonMethods.voiceCallOperationMode(EditZone.this,
							controllerSimNumber);
				} else {
					if (operationMode.equals(getString(R.string.sms))) {
						// As in updateConfirmation, this dialog stays open until getResetNodes, or
						// until the offline branch dismisses it.
						mProgressDialog = ProgressUtil.showDialog(EditZone.this,
								getString(R.string.loading_message));
						isInternetPresent = mConnectionDetector
								.isConnectingToInternet();
						if (isInternetPresent) {
							smsObject.sendToastSms(EditZone.this, zoneNumber
									+ " reset SMS sent ");
							new ResetZoneNodes().execute();
						} else {
							mProgressDialog.dismiss();
							new AlertDialogView(EditZone.this,
									getString(R.string.warning),
									getString(R.string.networkConnectionError))
									.show();
						}
					} else if (operationMode.equals(getString(R.string.wap))
							|| operationMode.equals(getString(R.string.wps))) {
						mProgressDialog = ProgressUtil.showDialog(EditZone.this,
								getString(R.string.loading_message));
						ResetSocketData mResetSocketData = new ResetSocketData();
						mResetSocketData.execute();
					}
				}
			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
			}
		};
		((SimpleDialog.Builder) builder).message(getString(R.string.allsettings))
				.positiveAction("OK").negativeAction("CANCEL");
		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getSupportFragmentManager(), null);

	}

	private class ViewSocketData extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The two commands go out one after the other over the socket; only the reply to smsLM
			// is returned and checked.
			WifiSocket.getSocketReceive(EditZone.this, smsValve);
			return WifiSocket.getSocketReceive(EditZone.this, smsLM);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before ViewStatus starts, because ViewStatus opens a new dialog of its
			// own.
			mProgressDialog.dismiss();
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject jobject = new JSONObject(result);
				int statusCode = jobject.getInt(mStartApplication.code);
				if (statusCode == 200) {
					String msg = jobject.getString(mStartApplication.message);
					Log.i("AFTER RESPONSE", "\n" + msg);
					Toast.makeText(EditZone.this, msg, Toast.LENGTH_SHORT)
							.show();
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						new ViewStatus().execute();
					} else {
						new AlertDialogView(EditZone.this,
								getString(R.string.warning),
								getString(R.string.networkConnectionError))
								.show();
					}
				} else {
					String Errmsg = jobject
							.getString(mStartApplication.message);
					new AlertDialogView(EditZone.this, getString(R.string.warning),
							Errmsg).show();
				}
			} catch (JSONException e) {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						e.getMessage()).show();
			}
		}
	}

	private class ResetSocketData extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Valve command first, then the level/moisture command; only the second reply decides
			// whether ResetZoneNodes runs.
			WifiSocket.getSocketReceive(EditZone.this, smsValve);
			return WifiSocket.getSocketReceive(EditZone.this, smsLM);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject jobject = new JSONObject(result);
				int statusCode = jobject.getInt(mStartApplication.code);
				// On success with a connection the progress dialog stays open. ResetZoneNodes
				// reuses it, and getResetNodes dismisses it.
				if (statusCode == 200) {
					String msg = jobject.getString(mStartApplication.message);
					Log.i("AFTER RESPONSE", "\n" + msg);
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						new ResetZoneNodes().execute();
					} else {
						mProgressDialog.dismiss();
						new AlertDialogView(EditZone.this,
								getString(R.string.warning),
								getString(R.string.networkConnectionError))
								.show();
					}
				} else {
					mProgressDialog.dismiss();
					String Errmsg = jobject
							.getString(mStartApplication.message);
					new AlertDialogView(EditZone.this, getString(R.string.warning),
							Errmsg).show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						e.getMessage()).show();
			}
		}
	}

	private class UpdateSocketData extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Same socket sequence as ResetSocketData; a 200 reply to smsLM continues with
			// UpdateZoneNodes.
			WifiSocket.getSocketReceive(EditZone.this, smsValve);
			return WifiSocket.getSocketReceive(EditZone.this, smsLM);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject jobject = new JSONObject(result);
				int statusCode = jobject.getInt(mStartApplication.code);
				// On success with a connection the progress dialog stays open. UpdateZoneNodes
				// reuses it, and getUpdateNodes dismisses it.
				if (statusCode == 200) {
					String msg = jobject.getString(mStartApplication.message);
					Log.i("AFTER RESPONSE", "\n" + msg);
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						new UpdateZoneNodes().execute();
					} else {
						mProgressDialog.dismiss();
						new AlertDialogView(EditZone.this,
								getString(R.string.warning),
								getString(R.string.networkConnectionError))
								.show();
					}
				} else {
					mProgressDialog.dismiss();
					String Errmsg = jobject
							.getString(mStartApplication.message);
					new AlertDialogView(EditZone.this, getString(R.string.warning),
							Errmsg).show();
				}
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						e.getMessage()).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerBaseActivityReceiver call in onCreate.
		unRegisterBaseActivityReceiver();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_add_zone_cancel:
			finish();
			break;
		case R.id.btn_add_zone_submit:
			checkInputValidation();
			break;
		case R.id.btn_reset_zone_cancel:
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (isInternetPresent) {
				resetConfirmation();
			} else {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						getString(R.string.networkConnectionError)).show();
			}
			break;
		case R.id.iv_back_icon:
			finish();
			break;
		case R.id.iv_edit:
			// Entering edit mode enables the list and submit/cancel and disables reset, so a zone
			// cannot be edited and reset in the same pass.
			ivEdit.setEnabled(false);
			ivEdit.setImageResource(R.drawable.edit_icon_selected);
			elvZones.setEnabled(true);
			btnZoneSubmit.setEnabled(true);
			btnZoneCancel.setEnabled(true);
			btnZoneSubmit.setAlpha(1.0f);
			btnZoneCancel.setAlpha(1.0f);
			btnZoneReplace.setEnabled(false);
			btnZoneReplace.setAlpha(0.6f);
			break;
		case R.id.iv_view:
			String tempZone = zoneNumber.replaceAll("ZONE", "");
			// Query commands carry only program and zone, with no serial fields, e.g.
			// "VIDZONESELP23".
			smsValve = "VIDZONESELP" + programNo + tempZone;
			smsLM = "VIDZLMSETP" + programNo + tempZone;
			String controllerSimNumber = PreferenceConnector.readString(
					EditZone.this, "controllerSimNumber", "");
			String operationMode = PreferenceConnector.readString(
					EditZone.this, "operationMode", "SMS");
			if (operationMode.equals(getString(R.string.voicecall))) {
				mCommonMethods.voiceCallOperationMode(EditZone.this,
						controllerSimNumber);
			} else {
				if (operationMode.equals(getString(R.string.sms))) {
					// In SMS mode the toast SMS is sent before the connection check, and the
					// ViewStatus service call is sent only if a connection is present.
					smsObject.sendToastSms(EditZone.this, "View " + zoneNumber
							+ " details SMS sent ");
					isInternetPresent = mConnectionDetector
							.isConnectingToInternet();
					if (isInternetPresent) {
						new ViewStatus().execute();
					} else {
						new AlertDialogView(EditZone.this,
								getString(R.string.warning),
								getString(R.string.networkConnectionError))
								.show();
					}
				} else if (operationMode.equals(getString(R.string.wap))
						|| operationMode.equals(getString(R.string.wps))) {
					mProgressDialog = ProgressUtil.showDialog(EditZone.this,
							getString(R.string.loading_message));
					ViewSocketData mViewSocketData = new ViewSocketData();
					mViewSocketData.execute();
				}
			}
			break;
		}
	}

	@Override
	public void callbackReturn(String result) {
		// Routes the response by the kind last written to API_TYPE; a response arriving after
		// another task has changed API_TYPE goes to that task's handler.
		switch (API_TYPE) {
		case API_NODE_DETAILS:
			getNodeDetails(result);
			break;
		case API_UPDATE_ZONE:
			getUpdateNodes(result);
			break;
		case API_RESET_ZONE:
			getResetNodes(result);
			break;
		case API_VIEW_STATUS:
			getViewStatus(result);
			break;
		}
	}

	private void getViewStatus(String result) {
		// Dismisses the dialog opened by ViewStatus. A 200 reply shows nothing further; any other
		// code shows the server message.
		mProgressDialog.dismiss();
		try {
			JSONObject jobject = new JSONObject(result);
			int statusCode = jobject.getInt(mStartApplication.code);
			String message = jobject.getString(mStartApplication.message);
			if (statusCode == 200) {

			} else if (statusCode == 502) {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			} else {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private void getResetNodes(String result) {
		// Closes the dialog that has stayed open since resetConfirmation.
		mProgressDialog.dismiss();
		try {
			JSONObject jobject = new JSONObject(result);
			int statusCode = jobject.getInt(mStartApplication.code);
			String message = jobject.getString(mStartApplication.message);
			if (statusCode == 200) {
				// mUserId is read again because ResetZoneNodes may have replaced it with the share
				// user id. The local rows for this zone are then deleted with the stripped
				// zoneNumber.
				mUserId = PreferenceConnector.readString(EditZone.this,
						"user_id", "0");
				DataBaseHelper.deleteUserProgram(EditZone.this, mUserId,
						mControllerId, mProgramId, zoneNumber);
				// Clearing "programTab" on both reset and update lets other screens see that the
				// stored program data changed.
				PreferenceConnector.writeString(EditZone.this, "programTab", "");
				new AlertDialogView(EditZone.this, getString(R.string.success),
						tvZoneId.getText().toString()
								+ getString(R.string.reset_successful),
						"finish_ok").show();
			} else if (statusCode == 502) {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			} else {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private void getUpdateNodes(String result) {
		mProgressDialog.dismiss();
		try {
			JSONObject jobject = new JSONObject(result);
			int statusCode = jobject.getInt(mStartApplication.code);
			String message = jobject.getString(mStartApplication.message);
			if (statusCode == 200) {
				// Unlike a reset, an update leaves the local program rows as they are;
				// SettingZones rewrites them on the next load.
				PreferenceConnector.writeString(EditZone.this, "programTab", "");				
				new AlertDialogView(EditZone.this, getString(R.string.success),
						tvZoneId.getText().toString()
								+ getString(R.string.update_successful),
						"finish_ok").show();
			} else if (statusCode == 502) {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			} else {
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private void getNodeDetails(String result) {
		try {
			JSONObject jobject = new JSONObject(result);
			int statusCode = jobject.getInt(mStartApplication.code);
			String message = jobject.getString(mStartApplication.message);
			if (statusCode == 200) {
				// On success the progress dialog stays open until SettingZones.onPostExecute; each
				// failure path below closes it here.
				String data = jobject.getString(mStartApplication.data);
				levelSensor = new ArrayList<JSONObject>();
				moistureSensor = new ArrayList<JSONObject>();
				valveSensor = new ArrayList<JSONObject>();
				new SettingZones().execute(data);
			} else if (statusCode == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(EditZone.this, getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			new AlertDialogView(EditZone.this, getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private class getZoneDetails extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before doInBackground, so the service response is parsed as
			// node details.
			API_TYPE = API_NODE_DETAILS;
			mProgressDialog = ProgressUtil.showDialog(EditZone.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			// Strips "ZONE" in place; later tasks that call replace again find nothing to remove.
			zoneNumber = zoneNumber.replace("ZONE", "");
			String controllerType = PreferenceConnector.readString(
					EditZone.this, "controllerType", "OWN");
			if (controllerType.equals("OWN")) {
				mServiceConnector.getZoneDetails(mUserId, mControllerId,
						mProgramId, zoneNumber);
			} else {
				// For a shared controller the request runs under the share user id, and mUserId
				// keeps that value for later requests from this screen.
				mUserId = PreferenceConnector.readString(EditZone.this,
						"shareUserId", "0");
				mServiceConnector.getZoneDetails(mUserId, mControllerId,
						mProgramId, zoneNumber);
			}
			return null;
		}
	}

	private class OffLinegetZoneDetails extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_NODE_DETAILS;
			mProgressDialog = ProgressUtil.showDialog(EditZone.this,
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... params) {
			// The database returns the same JSON layout as the service, and zoneNumber is passed
			// as it stands, still holding "ZONE".
			return DataBaseHelper.getZoneDetails(EditZone.this, mUserId,
					mControllerId, mProgramId, zoneNumber);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Feeding the stored JSON through callbackReturn reuses getNodeDetails and
			// SettingZones unchanged; API_TYPE was set in onPreExecute.
			callbackReturn(result);
		}
	}

	private class ViewStatus extends
			AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_VIEW_STATUS;
			mProgressDialog = ProgressUtil.showDialog(EditZone.this,
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			String controllerId = PreferenceConnector.readString(
					EditZone.this, "controllerId", "0");
			String controllerType = PreferenceConnector.readString(
					EditZone.this, "controllerType", "OWN");
			if (controllerType.equals("OWN")) {
				// Both query commands go in one comma-joined string; an owned controller sends "0"
				// where a shared one sends the share user id.
				mServiceConnector.viewStatus(mUserId, "0", controllerId, smsValve + "," + smsLM);
			} else {
				String shareUserId = PreferenceConnector.readString(
						EditZone.this, "shareUserId", "0");
				mServiceConnector.viewStatus(mUserId, shareUserId,controllerId, smsValve + "," + smsLM);
			}
			return null;
		}
	}

	private class ResetZoneNodes extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// No dialog is opened here; the one shown by resetConfirmation or ResetSocketData is
			// reused.
			API_TYPE = API_RESET_ZONE;
		}

		@Override
		protected Void doInBackground(String... params) {
			zoneNumber = zoneNumber.replace("ZONE", "");
			String controllerType = PreferenceConnector.readString(
					EditZone.this, "controllerType", "OWN");
			if (controllerType.equals("OWN")) {
				mServiceConnector.resetZoneNodes(mUserId, mControllerId,
						mProgramId, zoneNumber, smsValve, smsLM);
			} else {
				mUserId = PreferenceConnector.readString(EditZone.this,
						"shareUserId", "0");
				mServiceConnector.resetZoneNodes(mUserId, mControllerId,
						mProgramId, zoneNumber, smsValve, smsLM);
			}
			return null;
		}
	}

	private class UpdateZoneNodes extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Like ResetZoneNodes, this reuses the already open dialog; getUpdateNodes closes it.
			API_TYPE = API_UPDATE_ZONE;
		}

		@Override
		protected Void doInBackground(String... params) {
			zoneNumber = zoneNumber.replace("ZONE", "");
			String controllerType = PreferenceConnector.readString(
					EditZone.this, "controllerType", "OWN");
			if (controllerType.equals("OWN")) {
				// Node ids go to the service as separate valve, level and moisture lists together
				// with the two command strings.
				mServiceConnector.updateZoneNodes(mUserId, mControllerId,
						mProgramId, zoneNumber, addValves, addLevel,
						addMoisture, smsValve, smsLM);
			} else {
				mUserId = PreferenceConnector.readString(EditZone.this,
						"shareUserId", "0");
				mServiceConnector.updateZoneNodes(mUserId, mControllerId,
						mProgramId, zoneNumber, addValves, addLevel,
						addMoisture, smsValve, smsLM);
			}
			return null;
		}
	}

	private class SettingZones extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				JSONObject data = new JSONObject(params[0]);
				String mappedNodes = data
						.getString(mStartApplication.mappedNodes);
				JSONObject mappedNodesObject = new JSONObject(mappedNodes);
				// Mapped nodes are parsed first with status "1", then unmapped ones with "0", so
				// in each category mapped nodes are listed first.
				getParsing(mappedNodesObject, "1");
				String unMappedNodes = data
						.getString(mStartApplication.unMappedNodes);
				JSONObject unMappedNodesObject = new JSONObject(unMappedNodes);
				getParsing(unMappedNodesObject, "0");

				// Groups are added in the order Valves, Moisture, Level, so catid "0", "1", "2" is
				// each group's index in listDataHeader.
				getZonesAdd(valveSensor, "Valves", "0");
				getZonesAdd(moistureSensor, "Moisture sensors", "1");
				getZonesAdd(levelSensor, "Level sensors", "2");
			} catch (JSONException e) {
			}
			return null;
		}

		private void getZonesAdd(ArrayList<JSONObject> types, String catname,
				String catid) throws JSONException {
			ArrayList<HashMap<String, String>> tblistData = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> Catmap = new HashMap<String, String>();
			Catmap.put("CategoryId", catid);
			Catmap.put("CategoryName", catname);
			listDataHeader.add(catname);
			if (catname.equals("Valves")) {
				if (types.size() == 0) {
					isActive = true;
				}
			}
			for (int k = 0; k < types.size(); k++) {
				JSONObject jobject = types.get(k);
				String serialNo = jobject
						.getString(mStartApplication.serialNo);
				String qrCode = jobject.getString(mStartApplication.QRCode);
				String nodename = jobject.getString(mStartApplication.nodeName);
				String nodeId = jobject.getString(mStartApplication.nodeId);
				String nodeStatus = jobject
						.getString(mStartApplication.nodeStatus);
				String nodeApply = jobject
						.getString(mStartApplication.nodeApply);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("nodeId", nodeId);
				map.put("nodeCode", serialNo);
				map.put("nodeQRCode", qrCode);
				map.put("nodeName", nodename);
				map.put("nodeCategory", catname);
				map.put("nodeStatus", nodeStatus);
				map.put("nodeApply", nodeApply);
				tblistData.add(map);
			}
			// Looks up the header by catid, which matches the header just added only while the
			// three groups are added in the order above.
			listDataChild.put(listDataHeader.get(Integer.valueOf(catid)),
					tblistData);
		}

		private void getParsing(JSONObject mappedNodesObject, String Status)
				throws JSONException {
			// Expected shape: each key is a category name holding an array of entries, and each
			// entry has a nodeList array of node objects.
			Iterator<String> iterator = mappedNodesObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				try {
					JSONObject jobject = null;
					String child = mappedNodesObject.getString(key);
					JSONArray jarr = new JSONArray(child);
					for (int i = 0; i < jarr.length(); i++) {
						jobject = jarr.getJSONObject(i);
						String basicObject = jobject
								.getString(mStartApplication.nodeList);
						JSONArray basicArray = new JSONArray(basicObject);
						for (int j = 0; j < basicArray.length(); j++) {
							jobject = basicArray.getJSONObject(j);
							String nodeId = jobject
									.getString(mStartApplication.nodeId);
							String serialNo = jobject
									.getString(mStartApplication.serialNo);
							// Status is stamped into both nodeStatus and nodeApply, so a mapped
							// node counts as selected in checkInputValidation until it is unticked
							// and applied.
							jobject.put(mStartApplication.nodeStatus, Status);
							jobject.put(mStartApplication.nodeApply, Status);
							jobject.put(mStartApplication.nodeCategory, key);
							// Keys other than the three category names match no case and are not
							// listed, but their mapped nodes still reach the database sync below.
							switch (key) {
							case "Level sensors":
								levelSensor.add(jobject);
								if (Status.equals("1")) {
									addLevel.add(nodeId);
									addLevelSerialNo.add(serialNo);
								}
								break;
							case "Moisture sensors":
								moistureSensor.add(jobject);
								if (Status.equals("1")) {
									addMoisture.add(nodeId);
									addMoistureSerialNo.add(serialNo);
								}
								break;
							case "Valves":
								valveSensor.add(jobject);
								if (Status.equals("1")) {
									addValves.add(nodeId);
									addValvesSerialNo.add(serialNo);
								}
								break;
							}
							// Mapped nodes are mirrored into the local program table.
							// isNodeAvailable returning 0 skips the node; otherwise ifZoneExists
							// chooses an insert for a new node or an update for an existing one,
							// and the flag is stored as well.
							if (Status.equals("1")) {
								int flag;
								flag = DataBaseHelper.isNodeAvailable(
										EditZone.this, mUserId, nodeId);
								if (flag != 0) {
									Integer isExits = DataBaseHelper
											.ifZoneExists(EditZone.this, mUserId,
													mControllerId, mProgramId,
													nodeId);
									if (isExits == 0) {
										DataBaseHelper.addPrograms(
												EditZone.this, mUserId,
												mControllerId, mProgramId,
												nodeId, mZoneId, zoneName, flag);
									} else {
										DataBaseHelper.updatePrograms(
												EditZone.this, mUserId,
												mControllerId, mProgramId,
												nodeId, mZoneId, zoneName, flag);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the dialog that getNodeDetails left open.
			mProgressDialog.dismiss();
			mZoneExpListAdapter = new ZoneExpListAdapter(EditZone.this,
					callBack, listDataHeader, listDataChild);
			elvZones.setAdapter(mZoneExpListAdapter);
			mCommonMethods.setDynamicHeight(elvZones);
			// A zone with no valves cannot be configured, so the warning is created with "finish"
			// instead of leaving the screen editable.
			if (isActive) {
				new AlertDialogView(EditZone.this,
						getString(R.string.warning),
						getString(R.string.not_allowed_to_create_zone), "finish").show();
			}
		}
	}

	@Override
	protected void onStop() {
		// Stops the SmsSend work for this activity before the activity itself stops.
		smsObject.stopSms(EditZone.this);
		super.onStop();
	}
}
