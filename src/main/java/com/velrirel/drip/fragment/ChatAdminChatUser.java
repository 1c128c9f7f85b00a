/*
 * Shows one admin conversation and sends messages into it. The peer's Name and Id come from the
 * hosting activity's intent. getChatMessgae loads the history, and sendChatMessgae posts a message
 * and, once it succeeds, triggers a reload. Both tasks share one connector callback, so each task
 * sets API_TYPE in onPreExecute, and callbackReturn uses it to route the reply to the right
 * parser. mProgressDialog is shared as well: a send opens it, and the reload that follows a
 * successful send keeps it open (isLoaded true) until getMessageResponse dismisses it. The sender
 * and receiver names that a send passes on are taken from the last loaded history, so they stay
 * empty until a load succeeds.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.ChatMessageAdapter;
import com.velrirel.drip.dialog.AlertDialogView;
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

public class ChatAdminChatUser extends Fragment implements ServiceConnector.ServiceCallBack,
		View.OnClickListener {

	EditText etMessage;
	ImageView ivClear;
	ListView lvMessageList;
	TextView btnSendMessage;
	TextView tvEmpty;
	ChatMessageAdapter mChatAdapter;
	ConnectionDetector mConnectionDetector;
	ProgressDialog mProgressDialog;
	ServiceConnector mServiceConnector;
	InputMethodManager mInputMethodManager;
	View mView;
	/**
	 * The two request kinds that API_TYPE can hold. Initial loads start as API_GET_MESSAGE.
	 */
	public final int API_SEND_MESSAGE = 2;
	public final int API_GET_MESSAGE = 1;
	public int API_TYPE = API_GET_MESSAGE;
	ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();
	Boolean isInternetPresent = false;
	/**
	 * mId is the peer's id from the intent. mSenderName and mReceiverName are filled by
	 * getMessageResponse and sent along with each message.
	 */
	String mName = "", mId = "", mSenderName = "", mReceiverName = "";
	/**
	 * True only between a successful send and the reload it starts. It tells getChatMessgae to
	 * reuse the open dialog.
	 */
	boolean isLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_chat_admin, null);

		getWidgetConfiguration(rootView);
		getObjectCreation();
		// Must run before getChatValues so the load request carries the peer's id.
		getIntentValues();
		getTextFocusListener();
		getChatValues();

		return rootView;
	}

	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		chatList = new ArrayList<HashMap<String, String>>();
		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void getIntentValues() {
		// Reads the hosting activity's intent, not fragment arguments. If there is no Name extra,
		// mId stays "".
		Intent mIntent = getActivity().getIntent();
		if (mIntent.getStringExtra("Name") != null) {
			try {
				mName = mIntent.getStringExtra("Name");
				mId = mIntent.getStringExtra("Id");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private void getChatValues() {
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			new getChatMessgae().execute();
		} else {
			new AlertDialogView(getActivity(), getString(R.string.warning),
					getString(R.string.networkConnectionError)).show();
		}
	}

	private void getTextFocusListener() {

		etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// The clear icon shows only while the field both has focus and holds text.
				if (hasFocus) {
					if (etMessage.getText().toString().length() > 0) {
						ivClear.setVisibility(View.VISIBLE);
					} else {
						ivClear.setVisibility(View.GONE);
					}

				} else {
					ivClear.setVisibility(View.GONE);
				}
			}
		});

		etMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("info", "" + start);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.i("info", "" + start);
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Removes only the leading spaces. For example, " hi there" becomes
				// "hi there". The setText call fires this watcher again. That second pass no longer
				// starts with a space, so the recursion stops.
				if (etMessage.getText().toString().startsWith(" ")) {
					etMessage.setText(etMessage.getText().toString()
							.replaceFirst("^ +", ""));
					etMessage.setSelection(etMessage.getText().length());
				}

				if (etMessage.getText().toString().length() > 0) {
					ivClear.setVisibility(View.VISIBLE);
				} else {
					ivClear.setVisibility(View.GONE);
				}

				// Limit the message box to six lines by dropping the last character
				if (etMessage.getLayout() != null) {
					if (etMessage.getLayout().getLineCount() > 6) {
						etMessage.getText().delete(
								etMessage.getText().length() - 1,
								etMessage.getText().length());
					}
				}
			}
		});
	}

	private void getWidgetConfiguration(View rootView) {
		lvMessageList = (ListView) rootView.findViewById(R.id.lv_message);
		tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty_txt);
		etMessage = (EditText) rootView.findViewById(R.id.et_message);
		ivClear = (ImageView) rootView
				.findViewById(R.id.iv_controller_name_text_clear);
		ivClear.setVisibility(View.GONE);
		ivClear.setOnClickListener(this);
		btnSendMessage = (TextView) rootView.findViewById(R.id.send_message);
		btnSendMessage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mView = v;

		switch (v.getId()) {

		case R.id.iv_controller_name_text_clear:
			etMessage.setText("");
			break;

		case R.id.send_message:
			// Sending needs at least one character. The text is trimmed before it is sent.
			if (etMessage.getText().toString().length() > 0) {
				mInputMethodManager
						.hideSoftInputFromWindow(mView.getWindowToken(), 0);
				isInternetPresent = mConnectionDetector
						.isConnectingToInternet();
				if (isInternetPresent) {
					new sendChatMessgae().execute(etMessage.getText()
							.toString().trim());
				} else {
					new AlertDialogView(getActivity(),
							getString(R.string.warning),
							getString(R.string.networkConnectionError)).show();
				}
			} else {
				new AlertDialogView(getActivity(), getString(R.string.warning),
						getString(R.string.chat_message_empty)).show();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void callbackReturn(String result) {

		// Routes by whichever task last set API_TYPE in its onPreExecute.
		switch (API_TYPE) {
		case API_GET_MESSAGE:
			getMessageResponse(result);
			break;

		case API_SEND_MESSAGE:
			getSendMessageResponse(result);
			break;

		default:
			break;
		}
	}

	private void getMessageResponse(String result) {
		isLoaded = false;
		// The input box is cleared on every load reply, success or error. After a send, this
		// removes the sent text.
		etMessage.setText("");
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject mJsonObject = new JSONObject(result);

			int code = mJsonObject.getInt(mStartApplication.code);
			String message = mJsonObject.getString(mStartApplication.message);

			if (code == 200) {
				// On success, the raw JSON reply is stored under the adminChat preference.
				PreferenceConnector.writeString(getActivity(), "adminChat",
						result);
				String data = mJsonObject.getString(mStartApplication.data);
				JSONArray dataArray = new JSONArray(data);
				// The data is an array of date groups, each with a date and its own message array.
				// They are flattened into one list. For example, date A with two messages and date
				// B with one give three rows whose user_date values are A, "", B.
				chatList.clear();

				for (int i = 0; i < dataArray.length(); i++) {

					JSONObject mJSONObject = dataArray.getJSONObject(i);

					String mDate = mJSONObject
							.getString(mStartApplication.chatDate);
					JSONArray mArray = new JSONArray(
							mJSONObject.getString(mStartApplication.chatList));

					for (int j = 0; j < mArray.length(); j++) {
						HashMap<String, String> mMap = new HashMap<String, String>();
						JSONObject mObject = mArray.getJSONObject(j);

						if (j == 0) {
							mMap.put("user_date", mDate);
							// In the first message of each group, when chatFlag is "sender", the
							// names are taken as they are; otherwise they are swapped. Either way,
							// mSenderName holds the name of the side flagged "sender". Every group
							// overwrites the pair, so the last group's first message decides.
							if (mObject.getString(mStartApplication.chatFlag)
									.equals("sender")) {
								mSenderName = mObject
										.getString(mStartApplication.senderName);
								mReceiverName = mObject
										.getString(mStartApplication.receiverName);
							} else {
								mSenderName = mObject
										.getString(mStartApplication.receiverName);
								mReceiverName = mObject
										.getString(mStartApplication.senderName);
							}
						} else {
							mMap.put("user_date", "");
						}
						mMap.put("chatFlag",
								mObject.getString(mStartApplication.chatFlag));
						mMap.put("senderId",
								mObject.getString(mStartApplication.senderId));
						mMap.put("message",
								mObject.getString(mStartApplication.message));
						mMap.put("date",
								mObject.getString(mStartApplication.date));
						mMap.put("time",
								mObject.getString(mStartApplication.time));
						mMap.put("senderName", mObject.getString(mStartApplication.senderName));
						mMap.put("receiverName", mObject.getString(mStartApplication.receiverName));
						mMap.put("receiverId",
								mObject.getString(mStartApplication.receiverId));
						chatList.add(mMap);
					}

				}
				Log.i("FFFF=", "" + chatList.size());
				mChatAdapter = new ChatMessageAdapter(getActivity(), chatList);
				lvMessageList.setAdapter(mChatAdapter);
				// Closes the dialog opened by this load, or the one still open from the send.
				mProgressDialog.dismiss();
			} else if (code == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			new AlertDialogView(getActivity(), getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private void getSendMessageResponse(String result) {
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject mJsonObject = new JSONObject(result);

			int code = mJsonObject.getInt(mStartApplication.code);
			String message = mJsonObject.getString(mStartApplication.message);

			if (code == 200) {
				// The send dialog is left open. The reload reuses it, and getMessageResponse
				// closes it.
				isLoaded = true;
				new getChatMessgae().execute();
			} else if (code == 502) {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			} else {
				mProgressDialog.dismiss();
				new AlertDialogView(getActivity(), getString(R.string.warning),
						message).show();
			}
		} catch (JSONException e) {
			mProgressDialog.dismiss();
			new AlertDialogView(getActivity(), getString(R.string.warning),
					e.getMessage()).show();
		}
	}

	private class sendChatMessgae extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_SEND_MESSAGE;
			mProgressDialog = ProgressUtil.showDialog(getActivity(),
					getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			// The stored user id is one party to the message, and the peer's mId from the intent
			// is the other.
			String mId2 = PreferenceConnector.readString(getActivity(),
					"user_id", "");
			mServiceConnector.sendDealerChatList(mId2, mId, params[0],
					mSenderName, mReceiverName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	private class getChatMessgae extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			API_TYPE = API_GET_MESSAGE;
			// After sending, the send dialog is still showing, so no new one is opened
			if (!isLoaded) {
				mProgressDialog = ProgressUtil.showDialog(getActivity(),
						getString(R.string.loading_message));
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// The history is requested between the stored user id and the peer's id.
			String mId2 = PreferenceConnector.readString(getActivity(),
					"user_id", "");
			mServiceConnector.getChatMessage(mId2, mId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

}
