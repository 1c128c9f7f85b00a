/*
 * Shows the current user's groups in a list. When the device is online, the groups come from the
 * cloud; otherwise they come from the local database. Online, a background task asks
 * ServiceConnector for the groups, and the reply arrives in callbackReturn. callbackReturn fills
 * groupList, builds a new adapter and writes each group into the local database. groupList is the
 * shared state: the adapter displays it, and the row click reads the tapped group's id and name
 * from it by position. The add button and the rows each open another screen for a result, and a
 * RESULT_OK reply reloads the list.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.AddGroup;
import com.velrirel.drip.EditGroup;
import com.velrirel.drip.R;
import com.velrirel.drip.adapter.GroupListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGroup extends Fragment implements ServiceConnector.ServiceCallBack, View.OnClickListener{
	
	ListView lvGroupList;
	ImageView imgAddGroup;
	TextView tvEmpty;
	GroupListAdapter listAdapter;
	ArrayList<HashMap<String, String>> groupList;
	
	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	Boolean isInternetPresent = false;
	ConnectionDetector mConnectionDetector;
	
	@Override
	public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container,
			Bundle savedInstanceState) {
		
		View viewLayout = inflater.inflate(R.layout.fragment_view_group, null);
		getWidgetConfiguration(viewLayout);
		getObjectCreation();
		// Widgets and objects must exist before this call, because it reads mConnectionDetector
		// and, offline, fills lvGroupList at once from the database.
		getGroupValues();
		getItemSelectListener();
		return viewLayout;

	}

	private void getWidgetConfiguration(View viewlayout ) {
		lvGroupList = (ListView) viewlayout.findViewById(R.id.lv_view_group);
		imgAddGroup = (ImageView) viewlayout.findViewById(R.id.iv_viewgroup_page_add);
		tvEmpty = (TextView) viewlayout.findViewById(R.id.tv_empty_txt);
		
		/*Add Group Button OnClick*/
		imgAddGroup.setOnClickListener(this);
	}
	
	/*Class & Object Creation*/
	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		// Registers this fragment as the ServiceCallBack, so the connector's reply is delivered to
		// callbackReturn.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		groupList = new ArrayList<HashMap<String,String>>();
	}

	private void getGroupValues() {
	
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		// Online, the list is filled later, when callbackReturn runs. Offline, it is filled right
		// away from the database.
		if(isInternetPresent)
		new GetGroupValues().execute();
		
		else{
			getLocalDatabaseList();
		}
			
	}
	@Override
	public void onClick(View arg0) {
		if(arg0.getId() == R.id.iv_viewgroup_page_add){
		Intent addGroupIntent = new Intent(getActivity(),AddGroup.class);
		// Request code 2 marks the add screen. onActivityResult reloads the groups when that
		// screen returns RESULT_OK.
		startActivityForResult(addGroupIntent, 2);
		}
		
	}
	
	private void getItemSelectListener() {
		lvGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// groupList holds the rows in adapter order, so position picks the tapped group. A
				// row named AGRI FARM opens nothing; any other row opens EditGroup under request
				// code 1 with its name and id.
				if(!groupList.get(position).get("groupName").equals("AGRI FARM")){
				Intent intent = new Intent(getActivity(),EditGroup.class);
				intent.putExtra("GroupName",groupList.get(position).get("groupName"));
				intent.putExtra("GroupId",groupList.get(position).get("groupId"));
				startActivityForResult(intent,1);
				}
				
			}
		});
		
	}
	
	private class GetGroupValues extends AsyncTask<Void, Void, Void>{

		@Override
		/*starts the progress dialog..*/
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays open after this task ends, because onPostExecute does nothing.
			// callbackReturn closes it.
			mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
		}

		//It will get data from cloud
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// An empty id is sent when no user_id has been stored.
			String usrId = PreferenceConnector.readString(getActivity(),"user_id", "");
			mServiceConnector.getGroupvalues(usrId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
		
		
	}
	
	/*function to fill the list adapter if internet is not available...*/
	private void getLocalDatabaseList(){
		
		String userId = PreferenceConnector.readString(getActivity(),"user_id", "");
		groupList = new ArrayList<HashMap<String,String>>();
		// The database result replaces groupList, so any adapter built earlier still points at the
		// old list. A new adapter is therefore created below.
		groupList=DataBaseHelper.getGroupValues(getActivity(),userId);
		
		// An empty result hides the list and shows tvEmpty instead.
		if(groupList.size()>0){
		listAdapter = new GroupListAdapter(getActivity(), groupList);
		lvGroupList.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		tvEmpty.setVisibility(View.GONE);
		lvGroupList.setVisibility(View.VISIBLE);
		}
		else{
			tvEmpty.setVisibility(View.VISIBLE);
			lvGroupList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edit screen (1) and the add screen (2) both cause a full reload on RESULT_OK. Any
		// other result leaves the list unchanged.
		if (requestCode == 1) {
			if(resultCode == getActivity().RESULT_OK){
				getGroupValues();
			}
		}
		if (requestCode == 2) {
			if(resultCode == getActivity().RESULT_OK){
				getGroupValues();
			}
		}
	}
	
	
	/*Function for storing the values into data base...*/
	private void storedDatabase(JSONArray dataArr){
		
		StartApplication startApplication = new StartApplication();
		String userId = PreferenceConnector.readString(getActivity(),"user_id", "");
		
		try {
		// A JSONException stops the loop and is only logged. Groups before the bad element stay
		// stored, and groups after it are skipped.
		for (int i = 0; i < dataArr.length(); i++) {
			JSONObject mJsonObject = dataArr.getJSONObject(i);

			/*Getting the values one by one from cloud Data...*/
			int groupId = mJsonObject.getInt(startApplication.userGroupId);
			String groupName = mJsonObject.getString(startApplication.groupName);
			
			/*verifying and inserting or updating the data to corresponding table...*/
			if(DataBaseHelper.isGroupIdAvailable(getActivity(), userId, "GROUPS", groupId)){
				DataBaseHelper.updateGroup(getActivity(), userId, groupId, groupName);
			}else{
				DataBaseHelper.addGroup(getActivity(), userId, groupId, groupName);
			}
		}
		}catch(JSONException e){
			Log.i("JSONException",e.getMessage());
		}
	}
	
	
	/*It will return callback from service connector and fill the list adapter and
	 * stores values in database*/
	@Override
	public void callbackReturn(String resultFromCloud) {
		mProgressDialog.dismiss();
		// A reply that comes after the screen was left is dropped once the dialog is closed:
		// getActivity() is null then.
		if (getActivity() == null) {
			return;
		}
		JSONObject groupObject;
		StartApplication startApplication = new StartApplication();
		
		try {
			
			groupObject = new JSONObject(resultFromCloud);
			int code = groupObject.getInt(startApplication.code);
			String message = groupObject.getString(startApplication.message);
			// The list is cleared before the code is checked, so any reply other than 200 leaves
			// groupList empty.
			groupList.clear();
			if (code == 200) {

				// The data field is read as a string and parsed again as an array. The same array
				// is then reused for the database copy below.
				String arrObj = groupObject.getString(startApplication.data);
				JSONArray dataArr = new JSONArray(arrObj);
				
				for (int i = 0; i < dataArr.length(); i++) {
					JSONObject mJsonObject = dataArr.getJSONObject(i);
					// groupId and groupName are the keys the row click reads back.
					HashMap<String, String> prgMap = new HashMap<String, String>();
					
					/*Getting the values one by one from cloud Data...*/
					prgMap.put("groupId", mJsonObject.getString(startApplication.userGroupId));
					prgMap.put("groupName", mJsonObject.getString(startApplication.groupName));
					groupList.add(prgMap);
				}
				
				listAdapter = new GroupListAdapter(getActivity(), groupList);
				lvGroupList.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				lvGroupList.setVisibility(View.VISIBLE);
				tvEmpty.setVisibility(View.GONE);
				
				/*call store data base function*/
				storedDatabase(dataArr);
			}
			else if (code == 502) {
				// The 502 branch and the fallback branch do the same thing: hide the list and show
				// the server's message in tvEmpty.
				lvGroupList.setVisibility(View.GONE);
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(message);
				
			}else{
				lvGroupList.setVisibility(View.GONE);
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(message);
			}
		} catch (JSONException e) {
			// Malformed JSON shows the parser's message in place of the list.
			lvGroupList.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(e.getMessage());
		}

	}

	
}
