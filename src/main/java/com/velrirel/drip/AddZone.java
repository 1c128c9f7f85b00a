/*
 * Shows the sensor and valve nodes of one program's zone, lets the user pick some, and registers
 * the zone with a web service. In SMS mode the command strings go to the service as well; in Wi-Fi
 * modes they are first sent to the controller over a socket. NodeDetails asks ServiceConnector for
 * the zone's nodes, and the reply comes back through callbackReturn. getNodeDetails then turns it
 * into listDataHeader and listDataChild for the expandable list. The adapter callbacks record and
 * apply checkbox choices in those maps. On submit, checkInputValidation reads the maps, builds
 * smsValve and smsLM, and starts AddZoneNodes (directly or after SendSocketData), whose reply
 * reaches getAddNodes. All service replies arrive through the single callbackReturn, so API_TYPE
 * must be set before each request.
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
import android.widget.TextView;

import com.velrirel.drip.adapter.ZoneExpListAdapter;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddZone extends AppBaseActivity implements
		View.OnClickListener, ServiceConnector.ServiceCallBack {

	/**
	 * Request kinds; callbackReturn looks at API_TYPE to decide which parser receives a service
	 * reply.
	 */
	public final int API_NODE_DETAILS = 1, API_ADD_NODE = 2;
	/**
	 * Each AsyncTask's onPreExecute overwrites this before its request, so its value when the
	 * reply arrives selects the handler.
	 */
	public int API_TYPE = API_NODE_DETAILS;

	ImageView ivBack;
	TextView tvZoneId;
	Button btnZoneSubmit, btnZoneCancel;
	ExpandableListView elvZones;

	ServiceConnector mServiceConnector;
	StartApplication mStartApplication;

	ConnectionDetector mConnectionDetector;
	boolean isInternetPresent = false;

	/**
	 * Index of the group expanded last; doClickApply and doCollapse collapse this group, not the
	 * one they are given.
	 */
	int mGroupPosition = 0;

	JSONObject mJsonData;
	/**
	 * zoneNumber comes from the node-details reply and is shown in tvZoneId; valves, moisture and
	 * level keep the raw JSON array text of each category.
	 */
	String zoneNumber = "", valves = "", moisture = "", level = "";

	/**
	 * Maps a category name (the group header) to its nodes; each node map holds nodeId, nodeCode,
	 * nodeQRCode, nodeName, nodeCategory and the "0"/"1" strings nodeStatus and nodeApply.
	 */
	HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
	List<String> listDataHeader;
	/**
	 * Pending checkbox choices. Each click appends an entry without removing older ones for the
	 * same node, and this list is not cleared here.
	 */
	ArrayList<HashMap<String, String>> checkNodeList;
	
	ZoneExpListAdapter.NodeCallBack callBack;
	ZoneExpListAdapter mZoneExpListAdapter;

	/**
	 * Filled by checkInputValidation from nodes that are both checked and applied. Ids go to the
	 * service and serial numbers go into the command strings; index i of an id list matches index
	 * i of its serial list.
	 */
	ArrayList<String> addValves, addMoisture, addLevel;
	ArrayList<String> addValvesSerialNo, addMoistureSerialNo, addLevelSerialNo;
	
	ProgressDialog mProgressDialog;
	CommonMethods mCommonMethods;
	String mProgramId = "";
	int programNo = 0;
	/**
	 * Set when a valve category object has an empty node list; getNodeDetails then shows a warning
	 * dialog tagged "finish".
	 */
	boolean isActive = false;
	
	SendSms smsObject;
	/**
	 * Command strings built on submit, sent over the socket in Wi-Fi modes and passed to
	 * addZoneNodes in every mode that reaches AddZoneNodes.
	 */
	String smsValve = "", smsLM = "";
	/**
	 * Number of selected moisture and level nodes; SendSocketData sends smsLM only when this is
	 * above zero.
	 */
	int levelMoisture = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_zone);
		// Paired with unRegisterBaseActivityReceiver in onDestroy.
		registerBaseActivityReceiver();
		getWidgetConfiguration();
		getObjectConfiguration();
		getZones();
		clickEvents();
		callBackAdapter();
	}

	private void getWidgetConfiguration() {
		ivBack = (ImageView) findViewById(R.id.iv_back_icon);
		tvZoneId = (TextView) findViewById(R.id.tv_zone_id);
		btnZoneSubmit = (Button) findViewById(R.id.btn_add_zone_submit);
		btnZoneCancel = (Button) findViewById(R.id.btn_add_zone_cancel);
		elvZones = (ExpandableListView) findViewById(R.id.exp_listview);

		ivBack.setOnClickListener(this);
		btnZoneSubmit.setOnClickListener(this);
		btnZoneCancel.setOnClickListener(this);
	}

	private void getObjectConfiguration() {
		mCommonMethods = new CommonMethods();
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(this);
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
		
		smsObject = new SendSms(this);
	}

	private void getZones() {
		// Both values come from the launching intent; programNo falls back to 0, and mProgramId is
		// null if the extra is absent.
		mProgramId = getIntent().getStringExtra("programId");
		programNo = getIntent().getIntExtra("programNo", 0);
		
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			// NodeDetails sets API_TYPE and shows the progress dialog before the request is made.
			new NodeDetails().execute();
		} else {
			new AlertDialogView(this, getString(R.string.warning),
					getString(R.string.networkConnectionError)).show();
		}
	}

	private void clickEvents() {
		elvZones.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning true consumes the click, so a group with no nodes never
						// expands and a warning is shown instead; false lets the list expand it as
						// usual.
						int jsonArrayLength = listDataChild.get(
								listDataHeader.get(groupPosition)).size();
						if (jsonArrayLength == 0) {
							new AlertDialogView(AddZone.this,
									getString(R.string.warning),
									getString(R.string.no_mapped_Node)).show();
							return true;
						}
						return false;
					}
				});

		elvZones.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				CommonMethods.setDynamicHeight(elvZones);
			}
		});
		elvZones.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Kept inside the listener so that only one group is open at a time; -1 means no group
			// has been expanded yet.
			int lastExpandedPosition = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				mGroupPosition = groupPosition;
				// collapse the old expanded group, if not the same
				// as new group to expand
				if (lastExpandedPosition != -1
						&& groupPosition != lastExpandedPosition) {
					elvZones.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPosition;
				CommonMethods.setDynamicHeight(elvZones);
			}
		});
	}

	private void callBackAdapter() {
		// doClickCheckBox only records a pending choice; doClickApply copies pending choices into
		// the nodes of one group; doCollapse closes the current group.
		callBack = new ZoneExpListAdapter.NodeCallBack() {

			@Override
			public void doClickCheckBox(String nodeStatus, String nodeId,
					String nodeCategory) {
				Log.i("nodeId", "" + nodeId);

				// The choice is not written into listDataChild until the user applies the group.
				HashMap<String, String> checkNode = new HashMap<String, String>();
				checkNode.put("nodeId", nodeId);
				checkNode.put("nodeStatus", nodeStatus);
				checkNode.put("nodeCategory", nodeCategory);
				checkNodeList.add(checkNode);
			}

			@Override
			public void doClickApply(String status, int groupPosition) {
				// For each node in the group, every pending entry with the same nodeId is copied
				// in order, so the last one wins. Example: node 7 clicked to "1" and then to "0"
				// leaves nodeStatus "0" with nodeApply "1". Nodes that have no entry keep their
				// old values.
				for (int i = 0; i < listDataChild.get(
						listDataHeader.get(groupPosition)).size(); i++) {
					String nodeId = listDataChild
							.get(listDataHeader.get(groupPosition)).get(i)
							.get("nodeId");

					for (int l = 0; l < checkNodeList.size(); l++) {
						if (nodeId.equals(checkNodeList.get(l).get("nodeId"))) {
							String nodeStatus = checkNodeList.get(l).get(
									"nodeStatus");

							listDataChild
									.get(listDataHeader.get(groupPosition))
									.get(i).put("nodeStatus", nodeStatus);
							listDataChild
									.get(listDataHeader.get(groupPosition))
									.get(i).put("nodeApply", "1");
						}
					}
				}

				elvZones.collapseGroup(mGroupPosition);
				mZoneExpListAdapter.notifyDataSetChanged();
			}

			@Override
			public void doCollapse() {
				elvZones.collapseGroup(mGroupPosition);
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_icon:
			mCommonMethods.keyboardDisable(AddZone.this, v);
			finish();
			break;
		case R.id.btn_add_zone_submit:
			checkInputValidation();
			break;
		case R.id.btn_add_zone_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void checkInputValidation() {
		// The lists are rebuilt on every submit, so pressing submit again does not add duplicate
		// entries.
		addValves.clear();
		addMoisture.clear();
		addLevel.clear();
		addValvesSerialNo.clear();
		addMoistureSerialNo.clear();
		addLevelSerialNo.clear();

		for (int i = 0; i < listDataHeader.size(); i++) {
			for (int j = 0; j < listDataChild.get(listDataHeader.get(i)).size(); j++) {
				String nodeId = listDataChild.get(listDataHeader.get(i)).get(j).get("nodeId");
				String nodeCategory = listDataChild.get(listDataHeader.get(i)).get(j).get("nodeCategory");
				String nodeStatus = listDataChild.get(listDataHeader.get(i)).get(j).get("nodeStatus");
				String nodeApply = listDataChild.get(listDataHeader.get(i)).get(j).get("nodeApply");
				String nodeCode = listDataChild.get(listDataHeader.get(i)).get(j).get("nodeCode");
				
				// Only nodes with both nodeStatus "1" and nodeApply "1" count; a node that is
				// ticked but whose group was never applied is ignored. nodeCategory holds the same
				// StartApplication names that getNodeDetails stored.
				if (nodeStatus.equals("1") && nodeApply.equals("1")) {
					if (nodeCategory.equals(mStartApplication.LevelSensors)) {
						addLevel.add(nodeId);
						addLevelSerialNo.add(nodeCode);
					} else if (nodeCategory.equals(mStartApplication.MoistureSensors)) {
						addMoisture.add(nodeId);
						addMoistureSerialNo.add(nodeCode);
					} else if (nodeCategory.equals(mStartApplication.Valves)) {
						addValves.add(nodeId);
						addValvesSerialNo.add(nodeCode);
					}
				}
			}
		}
		
		Log.i("addValves.size", "" + addValves.size());
		Log.i("addMoisture.size", "" + addMoisture.size());
		Log.i("addLevel.size", "" + addLevel.size());
		
		// Rules enforced in order: at least one node, at least one valve, at most 4 valves, at
		// most 2 moisture and at most 2 level sensors. These ranges are the ones the serial-number
		// formatters fill completely.
		if (addValves.size() == 0 && addMoisture.size() == 0
				&& addLevel.size() == 0) {
			new AlertDialogView(AddZone.this, getString(R.string.warning),
					getString(R.string.no_node_seleted)).show();
		} else if (addValves.size() == 0) {
			new AlertDialogView(AddZone.this, getString(R.string.warning),
					getString(R.string.no_valves_seleted)).show();
		} else if (addValves.size() > 4) {
			new AlertDialogView(AddZone.this, getString(R.string.warning),
					getString(R.string.no_valves_seleted)).show();
		} else if (addMoisture.size() > 2) {
			new AlertDialogView(AddZone.this, getString(R.string.warning),
					getString(R.string.no_sensors_seleted)).show();
		} else if (addLevel.size() > 2) {
			new AlertDialogView(AddZone.this, getString(R.string.warning),
					getString(R.string.no_sensors_seleted)).show();
		} else {
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (isInternetPresent) {
				levelMoisture = addMoisture.size() + addLevel.size();
				
				// Keeps only the zone's number, e.g. "ZONE3" becomes "3".
				String zoneNo = zoneNumber.replaceAll("ZONE", "");
				// Example: programNo 2, zone "ZONE3", valve serials S1 and S2, one level sensor L1
				// and no moisture sensor give "IDZONESELP23,S1,S2,000,000" and
				// "IDZLMSETP23,L1,000,000,000"; the level slots come before the moisture slots.
				smsValve = "IDZONESELP" + programNo + zoneNo + "," + getValveSerialNo();
				smsLM = "IDZLMSETP" + programNo + zoneNo + "," + getLevelSerialNo() + "," + getMoistureSerialNo();
				
				// The mode is compared with string resources; a stored value that matches none of
				// the branches sends nothing.
				String operationMode = PreferenceConnector.readString(this, "operationMode", "SMS");
				if (operationMode.equals(getString(R.string.voicecall))) {
					String serialNumber = PreferenceConnector.readString(this, "controllerSimNumber", "");
					// In voice-call mode the zone is neither sent nor saved here; only
					// voiceCallOperationMode is called.
					mCommonMethods.voiceCallOperationMode(this, serialNumber);

				} else if(operationMode.equals(getString(R.string.sms))) {
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					// Shown here and dismissed either in the no-network branch or by getAddNodes
					// after AddZoneNodes replies.
					mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
					if (isInternetPresent) {
						PreferenceConnector.readString(AddZone.this, "controllerSimNumber", "");
						SendSms.sendToastSms(this, "Create " + zoneNumber + " SMS sent");
						
						new AddZoneNodes().execute();
					} else {
						mProgressDialog.dismiss();
						new AlertDialogView(AddZone.this, getString(R.string.warning),
								getString(R.string.networkConnectionError)).show();
					}
				} else if(operationMode.equals(getString(R.string.wap)) || operationMode.equals(getString(R.string.wps))) {
					mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
					// Wi-Fi modes talk to the controller first; SendSocketData starts AddZoneNodes
					// only if the controller replies with code 200.
					new SendSocketData().execute();
				}
				
				
			} else {
				new AlertDialogView(AddZone.this, getString(R.string.warning),
						getString(R.string.networkConnectionError)).show();
			}
		}
	}

	@Override
	public void callbackReturn(String response) {
		switch (API_TYPE) {
		case API_NODE_DETAILS:
			getNodeDetails(response);
			break;
		case API_ADD_NODE:
			getAddNodes(response);
			break;

		default:
			break;
		}
	}

	private void getAddNodes(String response) {
		// Dismisses the dialog opened by checkInputValidation before AddZoneNodes ran.
		mProgressDialog.dismiss();
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);

			// On code 200 the programTab preference is cleared and a success dialog tagged
			// "finish_ok" is shown. Code 502 and every other code show the server's message in the
			// same way.
			if (code == 200) {
				PreferenceConnector.writeString(this, "programTab", "");
				new AlertDialogView(AddZone.this,
						getString(R.string.success), tvZoneId.getText().toString() 
						+ getString(R.string.success_created), "finish_ok").show();
			} else {
				if (code == 502) {
					new AlertDialogView(AddZone.this,
							getString(R.string.warning), message).show();
				} else {
					new AlertDialogView(AddZone.this,
							getString(R.string.warning), message).show();
				}
			}

		} catch (JSONException e) {
			new AlertDialogView(AddZone.this,
					getString(R.string.warning), e.getMessage()).show();
		}
	}

	private void getNodeDetails(String response) {
		// Dismisses the dialog opened in NodeDetails.onPreExecute.
		mProgressDialog.dismiss();
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt(mStartApplication.code);
			String message = jsonObject.getString(mStartApplication.message);

			if (code == 200) {
				String dataJson = jsonObject.getString(mStartApplication.data);
				// The data field is itself JSON text and is parsed a second time; each category
				// field inside it is again a JSON array in text form.
				mJsonData = new JSONObject(dataJson);

				zoneNumber = mJsonData.getString(mStartApplication.zoneNumber);
				valves = mJsonData.getString(mStartApplication.Valves);
				moisture = mJsonData
						.getString(mStartApplication.MoistureSensors);
				level = mJsonData.getString(mStartApplication.LevelSensors);

				tvZoneId.setText(zoneNumber);

				int mIndex = 0;
				try {
					// Groups are built in a fixed order: valves as group 0, moisture sensors as 1,
					// level sensors as 2.
					for (int i = 0; i < 3; i++) {
						String zoneJson = "";
						String nodeCategory = "";
						switch (i) {
						case 0:
							zoneJson = valves;
							nodeCategory = mStartApplication.Valves;
							break;
						case 1:
							zoneJson = moisture;
							nodeCategory = mStartApplication.MoistureSensors;
							break;
						case 2:
							zoneJson = level;
							nodeCategory = mStartApplication.LevelSensors;
							break;
						}

						// A category array can hold several category objects, each with its own
						// nodeList; their nodes are merged into one listChild, so each category
						// becomes a single group.
						JSONArray categoryArray = new JSONArray(zoneJson);
						ArrayList<HashMap<String, String>> listChild = new ArrayList<>();
						for (int j = 0; j < categoryArray.length(); j++) {
							JSONObject categoryObject = categoryArray.getJSONObject(j);
							String categoryId = categoryObject.getString(mStartApplication.categoryId);

							HashMap<String, String> category = new HashMap<String, String>();
							category.put("CategoryId", categoryId);
							category.put("CategoryName", nodeCategory);

							String nodeList = categoryObject
									.getString(mStartApplication.nodeList);
							JSONArray nodeArray = new JSONArray(nodeList);
							// A valve category object with no nodes means there is nothing to map,
							// and isActive triggers the closing warning.
							if (nodeCategory.equals("Valves")) {
								if (nodeArray.length() == 0) {
									isActive = true;
								}
							}
							for (int k = 0; k < nodeArray.length(); k++) {
								JSONObject nodeObject = nodeArray.getJSONObject(k);
								String nodeSerialNo = nodeObject.getString(mStartApplication.serialNo);
								String nodeQRCode = nodeObject.getString(mStartApplication.QRCode);
								String nodeName = nodeObject.getString(mStartApplication.nodeName);
								String nodeId = nodeObject.getString(mStartApplication.nodeId);

								HashMap<String, String> node = new HashMap<String, String>();
								node.put("nodeId", nodeId);
								node.put("nodeCode", nodeSerialNo);
								node.put("nodeQRCode", nodeQRCode);
								node.put("nodeName", nodeName);
								node.put("nodeCategory", nodeCategory);
								// Every node starts unchecked and unapplied, so it counts only
								// after the user ticks it and applies its group.
								node.put("nodeStatus", "0");
								node.put("nodeApply", "0");

								listChild.add(node);
							}
						}

						// listDataHeader and listDataChild get one entry per category, keyed by
						// the header at mIndex. mIndex counts categories, not category objects,
						// and listChild gathers the nodes of every object in the current category.
						listDataHeader.add(nodeCategory);
						listDataChild.put(listDataHeader.get(mIndex), listChild);
						mIndex++;
					}
				} catch (Exception ex) {
					Log.i("Exception", ex.getMessage().toString());
				}
				
				// callBack must already be set by callBackAdapter so the adapter can report
				// checkbox, apply and collapse events.
				mZoneExpListAdapter = new ZoneExpListAdapter(this, callBack, listDataHeader, listDataChild);
				elvZones.setAdapter(mZoneExpListAdapter);
				CommonMethods.setDynamicHeight(elvZones);
				
				if (isActive) {
					new AlertDialogView(AddZone.this,
							getString(R.string.warning), getString(R.string.map_values_warning), "finish").show();
				}
			} else {
				if (code == 502) {
					new AlertDialogView(AddZone.this,
							getString(R.string.warning), message).show();
				} else {
					new AlertDialogView(AddZone.this,
							getString(R.string.warning), message).show();
				}
			}
		} catch (JSONException e) {
			new AlertDialogView(AddZone.this, getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private class NodeDetails extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_NODE_DETAILS;
			mProgressDialog = ProgressUtil.showDialog(AddZone.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			// An owned controller uses the stored user_id; otherwise shareUserId is sent in its
			// place. Both fall back to "0".
			String userId = PreferenceConnector.readString(AddZone.this, "user_id", "0");
			String controllerId = PreferenceConnector.readString(AddZone.this, "controllerId", "0");
			String controllerType = PreferenceConnector.readString(AddZone.this, "controllerType", "OWN");
			
			if (controllerType.equals("OWN")) {
				mServiceConnector.getProgramNodes(userId, controllerId, mProgramId);
			} else {
				String shareID = PreferenceConnector.readString(AddZone.this, "shareUserId", "0");
				mServiceConnector.getProgramNodes(shareID, controllerId, mProgramId);
			}
			
			return null;
		}
	}

	private class AddZoneNodes extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The caller has shown mProgressDialog already, and getAddNodes dismisses it.
			API_TYPE = API_ADD_NODE;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Strips "ZONE" from the field itself, so the number stays stripped for later submits;
			// getAddNodes still reads the full label from tvZoneId.
			zoneNumber = zoneNumber.replace("ZONE", "");
			String userId = PreferenceConnector.readString(AddZone.this, "user_id", "0");
			String controllerId = PreferenceConnector.readString(
					AddZone.this, "controllerId", "0");
			String controllerType = PreferenceConnector.readString(AddZone.this, "controllerType", "OWN");
			
			if (controllerType.equals("OWN")) {
				mServiceConnector.addZoneNodes(userId, controllerId, mProgramId, zoneNumber,
						addValves, addLevel, addMoisture, smsValve, smsLM);
			} else {
				String shareID = PreferenceConnector.readString(AddZone.this, "shareUserId", "0");
				mServiceConnector.addZoneNodes(shareID, controllerId, mProgramId, zoneNumber,
						addValves, addLevel, addMoisture, smsValve, smsLM);
			}
			
			return null;
		}
	}

	/**
	 * Always gives four comma-separated slots, padding the missing ones with "000"; e.g. three
	 * valves give "S1,S2,S3,000". Any other list size leaves "", which checkInputValidation's 1–4
	 * rule keeps out.
	 */
	public String getValveSerialNo() {
		String serialNo = "";
		switch (addValvesSerialNo.size()) {
		case 1:
			serialNo = addValvesSerialNo.get(0) + "," + "000,000,000";
			break;
		case 2:
			serialNo = addValvesSerialNo.get(0) + ","
					+ addValvesSerialNo.get(1) + ","
					+ "000,000";
			break;
		case 3:
			serialNo = addValvesSerialNo.get(0) + ","
					+ addValvesSerialNo.get(1) + ","
					+ addValvesSerialNo.get(2) + "," + "000";
			break;
		case 4:
			serialNo = addValvesSerialNo.get(0) + ","
					+ addValvesSerialNo.get(1) + ","
					+ addValvesSerialNo.get(2) + ","
					+ addValvesSerialNo.get(3);
			break;
		}
		return serialNo;
	}

	/**
	 * Gives two slots, padded with "000"; sizes above 2 would give "", which the validation's
	 * limit of 2 keeps out.
	 */
	public String getMoistureSerialNo() {
		String serialNo = "";
		switch (addMoistureSerialNo.size()) {
		case 0:
			serialNo = "000,000";
			break;
		case 1:
			serialNo = addMoistureSerialNo.get(0) + ","
					+ "000";
			break;
		case 2:
			serialNo = addMoistureSerialNo.get(0) + ","
					+ addMoistureSerialNo.get(1);
			break;
		}
		return serialNo;
	}

	/**
	 * Same two-slot rule as getMoistureSerialNo; e.g. one level sensor L1 gives "L1,000".
	 */
	public String getLevelSerialNo() {
		String serialNo = "";
		switch (addLevelSerialNo.size()) {
		case 0:
			serialNo = "000,000";
			break;
		case 1:
			serialNo = addLevelSerialNo.get(0) + "," + "000";
			break;
		case 2:
			serialNo = addLevelSerialNo.get(0) + "," + addLevelSerialNo.get(1);
			break;
		}
		return serialNo;
	}

	@Override
	protected void onStop() {
		// smsObject is stopped before the activity's own onStop runs.
		smsObject.stopSms(this);
		super.onStop();
	}

	/**
	 * Sends smsLM first (only when a level or moisture node was chosen) and then smsValve. Only
	 * the valve reply is returned, because it overwrites the earlier one.
	 */
	private class SendSocketData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String resopnse = "";
			if (levelMoisture > 0) {
				resopnse = WifiSocket.getSocketReceive(AddZone.this, smsLM);
			}

			resopnse = WifiSocket.getSocketReceive(AddZone.this, smsValve);
			return resopnse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			StartApplication mStartApplication = new StartApplication();
			try {
				// The controller reply must be JSON with a code; text that is not JSON lands in
				// the catch, which dismisses the dialog. On code 200 the dialog stays open until
				// getAddNodes runs.
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt(mStartApplication.code);
				
				if (code == 200) {
					String message = jsonObject.getString(mStartApplication.message);
					Log.i("AFTER RESPONSE", "\n" + message);
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if (isInternetPresent) {
						new AddZoneNodes().execute();
					} else {
						mProgressDialog.dismiss();
						new AlertDialogView(AddZone.this, getString(R.string.warning),
								getString(R.string.networkConnectionError)).show();
					}
				} else {
					mProgressDialog.dismiss();
					String message = jsonObject.getString(mStartApplication.message);
					new AlertDialogView(AddZone.this, getString(R.string.warning), message).show();
				}
				 
			} catch (JSONException e1) {
				mProgressDialog.dismiss();
				new AlertDialogView(AddZone.this, getString(R.string.warning), 
						e1.getMessage()).show();
			}
		}
	}

}
