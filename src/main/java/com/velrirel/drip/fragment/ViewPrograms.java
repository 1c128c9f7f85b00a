/*
 * Shows the selected controller's programs in an expandable list: one group per program with its
 * zones as children, plus an optional COMMON ID SETTINGS group. If the controller is inactive, a
 * warning replaces the list. Otherwise the programs come from the cloud through ServiceConnector
 * when online, or from the local database when offline. Both sources end in callbackReturn, which
 * checks the reply code and passes the data array to LoadigPrograms. That task builds the header
 * and child lists in the background, saves online results to the database, and then attaches a new
 * adapter. The add and edit zone screens reload the list when they return RESULT_OK.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.AddZone;
import com.velrirel.drip.CommonIdSetting;
import com.velrirel.drip.EditZone;
import com.velrirel.drip.R;
import com.velrirel.drip.adapter.ProgramExpListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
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

public class ViewPrograms extends Fragment implements ServiceConnector.ServiceCallBack {

	/**
	 * API_TYPE is set to API_GET_PROGRAMS before each load, and callbackReturn handles a reply
	 * only while it holds that value.
	 */
	public int API_TYPE = 1;
	public final int API_GET_PROGRAMS = 1;
	public final int API_REQUEST_CODE = 1;

	// Progress bar
	ProgressDialog mProgressDialog;

	// Shared objects
	CommonMethods mCommonMethods;
	ServiceConnector mServiceConnector;
	StartApplication mStartApplication;

	// Layout Objects
	ExpandableListView mExpandableListView;
	TextView noPrograms;
	ScrollView mScrollView;

	// Database
	DataBaseHelper mDataBaseHelper;

	// Adapters
	ProgramExpListAdapter mProgramExpListAdapter;
	List<String> listDataHeader;
	HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
	ProgramExpListAdapter.ProgramCallBack programCallBack;

	// Connection detector
	ConnectionDetector mConnectionDetector;

	// Variables
	int programCount = 8, zoneCount = 5;
	String mProgramId = "0";
	/**
	 * Index of the last clicked group. The zone screens receive it plus one as programNo, and
	 * doCollapseProgram collapses this group.
	 */
	int mGroupPosition = 0;
	boolean isInternetPresent = false;
	/**
	 * mUserId starts as user_id. Each online load of a shared controller replaces it with
	 * shareUserId, and later offline reads and program-name saves then use that value.
	 */
	String mUserId = "", mControllerId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_customer_program_detail,
				null);

		getWidgetConfiguration(mView);
		getObjectCreation();
		clickEvents();
		getPrograms();
		// This runs after getPrograms has started a task, but programCallBack is only read in
		// LoadigPrograms.onPostExecute. That method runs on the main thread after onCreateView has
		// returned, so the callback is set by then.
		getAdapterCallBack();

		return mView;
	}

	private void getAdapterCallBack() {
		programCallBack = new ProgramExpListAdapter.ProgramCallBack() {

			@Override
			public void doZoneEdit(String sProgramId, String sZoneName,
					String sZoneId) {
				// Edit zone screen
				Intent editZone = new Intent(getActivity(), EditZone.class);
				// Unlike adding a zone, editing opens without a connection check.
				editZone.putExtra("programId", sProgramId);
				editZone.putExtra("ZoneName", sZoneName);
				editZone.putExtra("ZoneId", sZoneId);
				editZone.putExtra("programNo", mGroupPosition + 1);
				// Add and edit both use API_REQUEST_CODE, so a RESULT_OK from either screen
				// reloads the programs in onActivityResult.
				startActivityForResult(editZone, API_REQUEST_CODE);
			}

			@Override
			public void doZoneAdd(String programId) {

				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				// Adding a zone needs a connection. Offline, a warning dialog is shown and no
				// screen opens.
				if (isInternetPresent) {

					// Add zone screen
					Intent addZone = new Intent(getActivity(), AddZone.class);
					addZone.putExtra("programId", programId);
					addZone.putExtra("programNo", mGroupPosition + 1);
					startActivityForResult(addZone, API_REQUEST_CODE);
				} else {
					new AlertDialogView(getActivity(),
							getString(R.string.warning),
							getString(R.string.networkConnectionError)).show();
				}
			}

			@Override
			public void doCollapseProgram() {
				mExpandableListView.collapseGroup(mGroupPosition);
			}

		};
	}

	private void getPrograms() {
		// Call the create program API
		if (PreferenceConnector.readBoolean(getActivity(),
				"controllerActive", false)) {

			// Loading the programs from online
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if (isInternetPresent) {
				new GetPrograms().execute();
			} else {
				new OffLinePrograms().execute();
			}
		} else {
			mScrollView.setVisibility(View.GONE);
			noPrograms.setVisibility(View.VISIBLE);
			noPrograms.setText(R.string.warning_inactive_controller);
		}
	}

	private void getWidgetConfiguration(View mView) {
		mExpandableListView = (ExpandableListView) mView
				.findViewById(R.id.exp_listview);
		mScrollView = (ScrollView) mView.findViewById(R.id.scrollview);
		noPrograms = (TextView) mView.findViewById(R.id.no_programs);
	}

	private void getObjectCreation() {

		// Object for common methods
		mCommonMethods = new CommonMethods();

		// Object for service connector
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);

		// Object for start application
		mStartApplication = new StartApplication();

		// Object for database
		mDataBaseHelper = new DataBaseHelper(getActivity());

		// Object for connection detector
		mConnectionDetector = new ConnectionDetector(getActivity());

		listDataChild = new HashMap<String, ArrayList<HashMap<String, String>>>();
		listDataHeader = new ArrayList<String>();

		// Controller id and user id
		mUserId = PreferenceConnector.readString(getActivity(),
				"user_id", "0");
		// Both ids default to 0 when nothing is stored.
		mControllerId = PreferenceConnector.readString(getActivity(),
				"controllerId", "0");
	}

	private void clickEvents() {

		// Group click event
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				
				// The position is stored first, so the adapter callbacks and programNo refer to
				// the group just clicked.
				mGroupPosition = groupPosition;
				if (listDataHeader.get(groupPosition).equals(
						"COMMON ID SETTINGS")) {
					Intent mCommonIdSetting = new Intent(getActivity(),
							CommonIdSetting.class);
					startActivity(mCommonIdSetting);
					// Returning true consumes the click, so the COMMON ID SETTINGS group opens its
					// own screen instead of expanding.
					return true;
				}
				return false;
			}
		});

		// Group collapse event
		mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				mCommonMethods.setDynamicHeight(mExpandableListView);
			}
		});

		// Group expand event
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			// A value of -1 means no group has been expanded yet.
			int lastExpandedPosition = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps one group open at a time. For example, expanding group 2 while group 0 is
				// open collapses group 0 and records 2.
				if (lastExpandedPosition != -1
						&& groupPosition != lastExpandedPosition) {
					mExpandableListView.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPosition;
				mCommonMethods.setDynamicHeight(mExpandableListView);

			}
		});
	}

	@Override
	public void callbackReturn(String resultFromCloud) {

		// Only program-list replies are handled; every assignment to API_TYPE in this class sets
		// it to API_GET_PROGRAMS.
		if (API_TYPE == API_GET_PROGRAMS) {
			getPrograms(resultFromCloud);
		}
	}

	/**
	 * Get programs
	 * 
	 * @param resultFromCloud
	 */
	private void getPrograms(String resultFromCloud) {

		// Replaced, not cleared, so a reload does not append to the previous headers and the
		// attached adapter keeps its lists while LoadigPrograms fills the new ones.
		listDataChild = new HashMap<String, ArrayList<HashMap<String, String>>>();
		listDataHeader = new ArrayList<String>();

		// Call the program async task
		try {
			// Get the response json
			JSONObject programsObj = new JSONObject(resultFromCloud);

			// Get the code and message
			int code = programsObj.getInt(mStartApplication.code);
			String message = programsObj.getString(mStartApplication.message);

			// On 200 the progress dialog stays open, and LoadigPrograms closes it when it
			// finishes. Every other outcome closes the dialog here and shows a message in place of
			// the list.
			if (code == 200) {
				// Get the data obj
				String dataObj = programsObj.getString(mStartApplication.data);
				new LoadigPrograms().execute(dataObj);
			} else if (code == 502) {
				mProgressDialog.dismiss();
				// The 502 branch and the fallback branch are handled the same way: the server's
				// message replaces the list.
				mScrollView.setVisibility(View.GONE);
				noPrograms.setVisibility(View.VISIBLE);
				noPrograms.setText(message);
			} else {
				mProgressDialog.dismiss();
				mScrollView.setVisibility(View.GONE);
				noPrograms.setVisibility(View.VISIBLE);
				noPrograms.setText(message);
			}
		} catch (JSONException e) {
			// Malformed JSON shows the parser's message instead of the list.
			mProgressDialog.dismiss();
			mScrollView.setVisibility(View.GONE);
			noPrograms.setVisibility(View.VISIBLE);
			noPrograms.setText(e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == API_REQUEST_CODE) {
			if (resultCode == getActivity().RESULT_OK) {

				getPrograms();
			}
		}
	}

	private class GetPrograms extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
			// Marks the coming reply as a program list, so callbackReturn will process it.
			API_TYPE = API_GET_PROGRAMS;
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Get user type
			if (PreferenceConnector.readString(getActivity(),
					"controllerType",
					"OWN").equals("OWN")) {
				// controllerType defaults to OWN, so with no stored value the user's own id is
				// sent.
				mServiceConnector.getProgramList(mUserId, mControllerId);
			} else {
				// User id
				mUserId = PreferenceConnector.readString(getActivity(),
						"shareUserId", "0");
				// A shared controller's programs are requested with shareUserId, which also
				// overwrites mUserId for every later load.
				mServiceConnector.getProgramList(mUserId, mControllerId);
			}

			// Returns at once. The reply arrives through callbackReturn, and the dialog opened
			// above stays up until it is closed there or in LoadigPrograms.
			return null;
		}

	}

	private class OffLinePrograms extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			API_TYPE = API_GET_PROGRAMS;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected String doInBackground(String... arg0) {

			// Reads the saved programs with mUserId, which may still hold the shareUserId from an
			// earlier online load.
			String programs = DataBaseHelper.getPrograms(getActivity(),
					mUserId, mControllerId);

			return programs;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The database string goes through callbackReturn, so it is parsed like a cloud reply
			// and must carry the same code, message and data fields.
			callbackReturn(result);
		}

	}

	private class LoadigPrograms extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set when parsing fails, and shown in noPrograms by onPostExecute.
		 */
		String errorMsg = "";

		@Override
		protected Boolean doInBackground(String... arg0) {

			boolean error = false;
			try {
				// Runs on a background thread and fills the lists that getPrograms(String) has
				// just replaced. They are handed to an adapter only in onPostExecute.
				JSONArray programs = new JSONArray(arg0[0]);
				// Position of the next header added to listDataHeader
				int COMMON_SETTING_POSITION = 0;

				for (int i = 0; i < programs.length(); i++) {

					JSONObject programObj = programs.getJSONObject(i);

					// An element with a COMMON ID SETTINGS key becomes a header with an empty
					// child list; none of its other fields are read.
					if (programObj.has("COMMON ID SETTINGS")) {

						listDataHeader.add("COMMON ID SETTINGS");
						ArrayList<HashMap<String, String>> commonProgram = new ArrayList<HashMap<String, String>>();
						listDataChild.put(
								listDataHeader.get(COMMON_SETTING_POSITION),
								commonProgram);
						// The counter goes up with every header added, so each put uses the header
						// just added. For example, for [common settings, program A], index 0 maps
						// to the empty list and index 1 to program A's zones.
						COMMON_SETTING_POSITION = COMMON_SETTING_POSITION + 1;
					} else {
						// Get the program id
						String programId = programObj
								.getString(mStartApplication.programId);
						// Get the program name
						String programName = programObj
								.getString(mStartApplication.programName);

						// Controller id
						String controllerId = PreferenceConnector
								.readString(getActivity(),
										"controllerId", "0");

						// Database update
						// Check internet connection is connected or not
						isInternetPresent = mConnectionDetector
								.isConnectingToInternet();
						// The program name is saved to the database only when online, so offline
						// loads make no database writes. programId must be integer text for
						// Integer.valueOf.
						if (isInternetPresent) {

							boolean isUpdated = false;
							// User id
							if (PreferenceConnector.readString(getActivity(),
									"controllerType",
									"OWN").equals(
									"OWN")) {
								// For OWN controllers the name is saved under mUserId. For other
								// types, mUserId is first switched to shareUserId, so the name is
								// stored for the sharing user.
								isUpdated = DataBaseHelper
										.verifyInsertProgramName(getActivity(),
												programName, mUserId,
												controllerId,
												Integer.valueOf(programId), 0);
							} else {
								// User id
								mUserId = PreferenceConnector.readString(
										getActivity(),
										"shareUserId", "0");
								isUpdated = DataBaseHelper
										.verifyInsertProgramName(getActivity(),
												programName, mUserId,
												controllerId,
												Integer.valueOf(programId), 0);
							}

							Log.i("Updated : ", "" + isUpdated);
						}

						String zoneList = programObj
								.getString(mStartApplication.zoneList);

						JSONArray zoneListObj = new JSONArray(zoneList);

						listDataHeader.add(programName);

						ArrayList<HashMap<String, String>> program = new ArrayList<HashMap<String, String>>();

						// A program with no zones still gets one child, so its group has a row.
						// That child is a placeholder: ZoneId and nodeID are 0, and ZoneName is
						// the literal text ZoneName.
						if (zoneListObj.length() == 0) {

							HashMap<String, String> zoneHashMap = new HashMap<String, String>();
							zoneHashMap.put("ZoneId", "0");
							zoneHashMap.put("ZoneName", "ZoneName");
							zoneHashMap.put("nodeID", "0");
							zoneHashMap.put("ProgramName", programName);
							zoneHashMap.put("ProgramId", programId);
							program.add(zoneHashMap);

							listDataChild.put(
									listDataHeader
											.get(COMMON_SETTING_POSITION), program);
							COMMON_SETTING_POSITION = COMMON_SETTING_POSITION + 1;
						} else {
							for (int j = 0; j < zoneListObj.length(); j++) {
								HashMap<String, String> zoneHashMap = new HashMap<String, String>();
								// Get the zone id of the program
								String zoneId = zoneListObj.getJSONObject(j)
										.getString(mStartApplication.zoneId);
								// Get the zone name of the program
								String zoneName = zoneListObj.getJSONObject(j)
										.getString(mStartApplication.zoneName);

								String nodeId = zoneListObj.getJSONObject(j)
										.getString(mStartApplication.nodeId);

								zoneHashMap.put("ZoneId", zoneId + "");
								zoneHashMap.put("ZoneName", zoneName);
								zoneHashMap.put("nodeID", nodeId);
								zoneHashMap.put("ProgramName", programName);
								zoneHashMap.put("ProgramId", programId);
								program.add(zoneHashMap);

								// Database update
								// Check internet connection is connected or
								// not
								isInternetPresent = mConnectionDetector
										.isConnectingToInternet();
								// Zone rows are written under the stored user_id and
								// mControllerId, even when the program name was saved under
								// shareUserId.
								if (isInternetPresent) {

									// Get user id
									String userId = PreferenceConnector
											.readString(getActivity(),
													"user_id",
													"0");

									// Check node id is available or not in node
									// table
									int node = DataBaseHelper.isNodeAvailable(
											getActivity(), userId, nodeId);
									// A zone is stored only when isNodeAvailable returns a nonzero
									// value, which is saved with the zone. The zone is added when
									// ifZoneExists returns 0 and updated otherwise.
									if (node != 0) {

										// Database method
										if (mDataBaseHelper.ifZoneExists(
												getActivity(), userId,
												mControllerId, programId,
												nodeId) == 0) {
											mDataBaseHelper.addPrograms(
													getActivity(), userId,
													mControllerId, programId,
													nodeId, zoneId, zoneName,
													node);
										} else {
											mDataBaseHelper.updatePrograms(
													getActivity(), userId,
													mControllerId, programId,
													nodeId, zoneId, zoneName,
													node);
										}
									}
								}
							}

							// Children are keyed by program name. If two programs share a name,
							// the later zone list replaces the earlier one, while both names stay
							// in listDataHeader.
							listDataChild.put(
									listDataHeader
											.get(COMMON_SETTING_POSITION), program);
							COMMON_SETTING_POSITION = COMMON_SETTING_POSITION + 1;
						}
					}
				}
			} catch (JSONException e) {
				// On a parse error, the headers added so far are kept but never shown; the error
				// message is displayed instead.
				errorMsg = e.getMessage();
				error = true;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			super.onPostExecute(error);

			// The dialog opened by GetPrograms or OffLinePrograms is closed here, whether parsing
			// succeeded or failed.
			mProgressDialog.dismiss();
			if (error) {
				mProgressDialog.dismiss();
				mScrollView.setVisibility(View.GONE);
				noPrograms.setVisibility(View.VISIBLE);
				noPrograms.setText(errorMsg);
			} else {
				// A new adapter is built on each load, using the freshly filled lists and the
				// callbacks from getAdapterCallBack.
				mProgramExpListAdapter = new ProgramExpListAdapter(
						getActivity(), programCallBack, listDataHeader,
						listDataChild);
				mExpandableListView.setAdapter(mProgramExpListAdapter);

				// Set the dynamic height for expandable listview
				mCommonMethods.setDynamicHeight(mExpandableListView);

				// PROGRAM_TAB is written under programTab only after a successful load.
				PreferenceConnector.writeString(getActivity(),
						"programTab",
						"PROGRAM_TAB");

				mScrollView.setVisibility(View.VISIBLE);
				noPrograms.setVisibility(View.GONE);
			}
		}
	}
}
