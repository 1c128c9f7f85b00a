/*
 * Shows the admin's list of dealer chats and opens a chat screen for the dealer picked.
 * onCreateView binds the views, creates the service connector and connection detector, and then
 * starts GetChatList only when a network connection is found. Otherwise it shows an error in
 * tvEmpty. GetChatList opens the progress dialog and asks for the dealer list of the stored
 * user_id. The reply comes back through callbackReturn, which dismisses that dialog and rebuilds
 * chatList. The click listener reads that same chatList by row position, so rows and map indices
 * stay aligned.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.ChatAdminCustomer;
import com.velrirel.drip.R;
import com.velrirel.drip.adapter.ChatAdminDealerListAdapter;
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

public class ChatAdmin extends Fragment implements ServiceConnector.ServiceCallBack {

	ListView lvChatList;
	ConnectionDetector mConnectionDetector;
	Boolean isInternetPresent = false;
	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	ChatAdminDealerListAdapter listAdapter;
	/**
	 * One map per dealer row, with the keys mId, mName, mobileNumber, mobileCountryCode and
	 * unReadStatus. The adapter and the click listener share this list.
	 */
	ArrayList<HashMap<String, String>> chatList;
	ImageView ivAddChat;
	TextView tvEmpty, tvHeaderName;
	int mUserType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_customer_chat, null);

		// The order matters: the views and the connector must exist before getChatValues uses
		// lvChatList, tvEmpty and mConnectionDetector.
		getWidgetConfiguration(rootView);
		getObjectCreation();
		getChatValues();
		getItemSelectListener();
		return rootView;
	}

	private void getWidgetConfiguration(View rootView) {
		lvChatList = (ListView) rootView.findViewById(R.id.lv_view_group);
		tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty_txt);
		tvHeaderName = (TextView) rootView
				.findViewById(R.id.tv_home_page_header_name);
		ivAddChat = (ImageView) rootView.findViewById(R.id.addChat);
		// Defaults to 0 when no user type has been stored.
		mUserType = PreferenceConnector.readInteger(getActivity(),
				"user_type", 0);
		tvHeaderName.setText(getActivity().getResources().getText(
				R.string.chat_by_admin));
		ivAddChat.setVisibility(View.GONE);
	}

	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		// The connector's replies are delivered to callbackReturn through this registration.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		chatList = new ArrayList<HashMap<String, String>>();
	}

	private void getChatValues() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new GetChatList().execute();
		} else {
			lvChatList.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(getString(R.string.networkConnectionError));
		}
	}

	private void getItemSelectListener() {
		lvChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent mIntent = new Intent(getActivity(),
						ChatAdminCustomer.class);
				// Name and Id are the extra keys under which the chat screen receives the dealer;
				// the position indexes chatList directly.
				mIntent.putExtra("Name", chatList.get(position).get("mName"));
				mIntent.putExtra("Id", chatList.get(position).get("mId"));
				startActivity(mIntent);
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void callbackReturn(String result) {

		// Assumes GetChatList.onPreExecute has already created the dialog.
		mProgressDialog.dismiss();

		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject mJsonObject = new JSONObject(result);

			int code = mJsonObject.getInt(mStartApplication.code);
			String message = mJsonObject.getString(mStartApplication.message);
			// The list is cleared before the code is checked, so any non-200 reply leaves it
			// empty.
			chatList.clear();
			if (code == 200) {
				String data = mJsonObject.getString(mStartApplication.data);
				JSONArray dataArray = new JSONArray(data);
				// For example, a data array holding two dealer objects yields two maps, and the
				// list is shown. An empty array gives a visible but empty list, not the tvEmpty
				// message.
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject jObject = dataArray.getJSONObject(i);
					HashMap<String, String> mMap = new HashMap<String, String>();
					mMap.put("mId",
							jObject.getString(mStartApplication.dealerId));
					mMap.put("mName",
							jObject.getString(mStartApplication.dealerName));
					mMap.put("mobileNumber",
							jObject.getString(mStartApplication.mobileNumber));
					mMap.put(
							"mobileCountryCode",
							jObject.getString(mStartApplication.mobileCountryCode));
					mMap.put("unReadStatus",
							jObject.getString(mStartApplication.unReadStatus));
					chatList.add(mMap);
				}
				// A new adapter is built on every successful reply, over the same chatList
				// instance.
				listAdapter = new ChatAdminDealerListAdapter(getActivity(),
						chatList);
				lvChatList.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				lvChatList.setVisibility(View.VISIBLE);
				tvEmpty.setVisibility(View.GONE);
			} else if (code == 502) {
				lvChatList.setVisibility(View.GONE);
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(message);
			} else {
				lvChatList.setVisibility(View.GONE);
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(message);
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing key ends up here, and the parser's message is shown in
			// place of the list.
			lvChatList.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(e.getMessage());
		}
	}

	private class GetChatList extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Empty string when no user id is stored. The request is still made.
			String mId = PreferenceConnector.readString(getActivity(),
					"user_id", "");
			mServiceConnector.getDealerList(mId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

}
