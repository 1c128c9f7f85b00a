/*
 * An Android screen that shows an existing group's name read-only, lets the user unlock it for
 * editing, and after a confirmation dialog sends either a rename or a delete request to a web
 * service. Clicks go through onClick, which checks the input and connectivity before opening a
 * confirmation dialog whose OK button starts an AsyncTask. The task sets API_TYPE, shows a
 * progress dialog and calls ServiceConnector in the background. The reply reaches callbackReturn,
 * which uses API_TYPE to choose the update or delete parser. Each parser dismisses the progress
 * dialog, reads the status code from the JSON reply and, on 200, makes the same change in the
 * local database before showing the server's message.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.ServiceConnector.ServiceCallBack;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for all five clickable views in one switch, and receives web service replies as
 * the registered ServiceCallBack.
 */
public class EditGroup extends AppBaseActivity implements OnClickListener,ServiceCallBack{

	/*
	 * Initialized the class level variables
	 */
	Button btnSubmit,btnCancel,btnDelete;
	ImageView imgClearGroupName,imgEdit;
	EditText etAddGroupName;
	/**
	 * mGroupName keeps the name passed in and is used in the delete prompt. mGroupId is sent to
	 * the service and, after a successful delete, parsed with Integer.valueOf, so it must be a
	 * decimal string.
	 */
	String mGroupName="",mGroupId;
	ServiceConnector mServiceConnector;
	ProgressDialog mProgressDialog;
	InputMethodManager mInputMethodManager;
	public final int API_GROUP_UPDATE=1;
	public final int API_GROUP_DELETE=2;
	/**
	 * Records which request is in flight. Each task's onPreExecute sets it before its request is
	 * sent, and callbackReturn reads it to choose a parser.
	 */
	public int API_TYPE = API_GROUP_UPDATE;
	ConnectionDetector mConnectionDetector;
	Boolean isInternetPresent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group);

		// Widgets must be looked up first, because getIntentValues fills the EditText and
		// setDisabledMode changes the widgets. The connector must exist before any click can start
		// a request.
		getWidgetConfiguration();
		getObjectCreation();
		getIntentValues();
		setDisabledMode();
		registerBaseActivityReceiver();
	}

	/*
	 * Initialize Widgets to the activity page. 
	 */
	private void getWidgetConfiguration() {
		btnSubmit = (Button)findViewById(R.id.btn_submit_grp);
		btnCancel = (Button)findViewById(R.id.btn_cancel_grp);
		btnDelete = (Button)findViewById(R.id.btn_delete_grp);
		etAddGroupName = (EditText)findViewById(R.id.et_addgroup_name);
		imgClearGroupName = (ImageView)findViewById(R.id.img_clear_groupname);
		imgClearGroupName.setVisibility(View.GONE);
		imgEdit = (ImageView)findViewById(R.id.img_edit);

		btnSubmit.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		imgEdit.setOnClickListener(this);
		imgClearGroupName.setOnClickListener(this);
	}

	/*
	 * Initialize the Object for all class which needed
	 */
	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		// Registers this activity so the connector hands the raw reply string to callbackReturn.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(this);
		mInputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/*
	 * Get the group names which is passed through the intent
	 */
	private void getIntentValues() {
		try {
			Intent mIntent=getIntent();
			// If an extra is absent, getStringExtra returns null and the field stays null.
			mGroupName=mIntent.getStringExtra("GroupName");
			mGroupId=mIntent.getStringExtra("GroupId");
			etAddGroupName.setText(mGroupName);

		} catch (NullPointerException e) {
			Log.i("NullPointerException", e.getMessage().toString());
		}
	}

	/*
	 * Set the widgets in disabled Mode
	 */
	private void setDisabledMode() {
		// The screen starts read-only: submit is disabled and dimmed to 0.6 alpha, the field is
		// locked and the clear icon is hidden, while delete stays enabled.
		btnSubmit.setEnabled(false);
		btnSubmit.setAlpha((float) 0.6);
		etAddGroupName.setEnabled(false);
		imgClearGroupName.setEnabled(false);
		imgClearGroupName.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_submit_grp:
			// The check uses the untrimmed text, but the trimmed text is what is sent, so "Team "
			// goes out as "Team". Leading spaces are already stripped by the text watcher.
			if(etAddGroupName.getText().toString().length()>0){
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Connectivity is checked at click time. When offline, only a warning is shown and
				// no request starts.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent){
					updateConfirmation(etAddGroupName.getText().toString().trim());
				}else{
					AlertDialogView mAlertDialogView = new AlertDialogView(
							EditGroup.this,getString(R.string.warning), getString(R.string.networkConnectionError));
					mAlertDialogView.show();
				}
			}else{
				AlertDialogView mAlertDialogView = new AlertDialogView(EditGroup.this, getString(R.string.warning), getString(R.string.add_group_empty));
				mAlertDialogView.show();
			}
			break;
		case R.id.btn_cancel_grp:
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// RESULT_CANCELED tells the calling screen that nothing changed.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_delete_grp:
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if(isInternetPresent){
				deleteConfirmation();
			}else{
				AlertDialogView mAlertDialogView = new AlertDialogView(
						EditGroup.this,getString(R.string.warning), getString(R.string.networkConnectionError));
				mAlertDialogView.show();
			}
			break;

		case R.id.img_edit:
			// The edit icon is disabled after the first tap so setEnablingMode runs once.
			// Otherwise each tap would add another TextWatcher and focus listener.
			imgEdit.setEnabled(false);
			imgEdit.setImageResource(R.drawable.edit_icon_selected);
			setEnablingMode();
			break;
		case R.id.img_clear_groupname:
			// Clearing the text fires the watcher, which then hides the clear icon.
			etAddGroupName.setText("");
			break;
		}
	}

	/*
	 * Updating the Group name confirmation message 
	 */
	private void updateConfirmation(final String mGroupName) {

		// The parameter hides the field of the same name: the dialog sends the new trimmed name,
		// while the field keeps the original one.
		SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				super.onPositiveActionClicked(fragment);
				// The new name and the id arrive in the task as params[0] and params[1].
				new updateGroupValues().execute(mGroupName,mGroupId);
			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
			}
		};

		String updateMsg = getResources().getString(R.string.edit_group_updatemessage);

		((SimpleDialog.Builder)builder).message(updateMsg)
		.positiveAction("OK")
		.negativeAction("CANCEL");

		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getSupportFragmentManager(), null);
	}
	/*
	 * confirmation message of Group delete 
	 */
	private void deleteConfirmation() {

		SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				super.onPositiveActionClicked(fragment);
				// Only the group id is passed. The task reads the user id itself.
				new deleteGroupValues().execute(mGroupId);
			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);
				// Cancelling a delete also closes the screen with RESULT_CANCELED, whereas
				// cancelling an update only closes the dialog.
				setResult(RESULT_CANCELED);
				finish();
			}
		};

		// Built from the original name, so the prompt ends with, for example, " Team?" after the
		// resource text.
		String deleteMsg = getResources().getString(R.string.edit_group_deletemessage)+" "+
				mGroupName+"?";

		((SimpleDialog.Builder)builder).message(deleteMsg)
		.positiveAction("OK")
		.negativeAction("CANCEL");

		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getSupportFragmentManager(), null);
	}

	/*
	 * Make the widgets in enabled mode
	 */
	private void setEnablingMode() {

		imgClearGroupName.setEnabled(true);
		imgClearGroupName.setVisibility(View.VISIBLE);
		// Moves the cursor to the end of the existing name.
		etAddGroupName.setSelection(etAddGroupName.getText().toString().length());
		getTextFocusListener();
		btnSubmit.setEnabled(true);
		// Delete is disabled while editing, so only the rename request can be made from this
		// state.
		btnDelete.setEnabled(false);
		btnSubmit.setAlpha((float) 1.0);
		btnDelete.setAlpha((float) 0.6);
		etAddGroupName.setEnabled(true);
	}

	private void getTextFocusListener() {

		etAddGroupName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				if(s.length()>0){
					imgClearGroupName.setVisibility(View.VISIBLE);
				}else{
					imgClearGroupName.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// If the text starts with a space, only the leading spaces are removed. A name
				// made only of spaces, such as "   ", becomes "" and is then rejected by the
				// empty-name check on submit.
				if (etAddGroupName.getText().toString().startsWith(" ")){
					// setText inside afterTextChanged fires the watcher again. On that pass the
					// text no longer starts with a space, so it stops after one round.
					etAddGroupName.setText(etAddGroupName.getText().toString().replaceFirst("^ +", ""));
					// setText resets the cursor, so it is moved back to the end.
					etAddGroupName.setSelection(etAddGroupName.getText().length());
				}
				if(etAddGroupName.getText().toString().length()>0){
					imgClearGroupName.setVisibility(View.VISIBLE);
				}else{
					imgClearGroupName.setVisibility(View.GONE);
				}
			}
		});

		etAddGroupName.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear icon shows only while the field has focus and is non-empty.
				if(hasFocus){
					if(etAddGroupName.getText().toString().length()>0){
						imgClearGroupName.setVisibility(View.VISIBLE);
					}else{
						imgClearGroupName.setVisibility(View.GONE);
					}
				}else{
					imgClearGroupName.setVisibility(View.GONE);
				}
			}
		});
	}

	/*
	 * If user press the back button this method getting called.
	 * so activity will be closed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void callbackReturn(String result) {

		// Because API_TYPE is a shared field, the reply is parsed by whichever parser the most
		// recently started task selected.
		switch (API_TYPE) {
		case API_GROUP_UPDATE:
			getGroupUpdateDetails(result);
			break;

		case API_GROUP_DELETE:
			getGroupDeleteDetails(result);
			break;
		}
	}

	private void getGroupUpdateDetails(String result) {

		// The user id comes from preferences, with "" if none is stored.
		String mUserId = PreferenceConnector.readString(EditGroup.this, "user_id", "");
		// The progress dialog is dismissed before parsing, so it closes on every outcome,
		// including a JSON error.
		mProgressDialog.dismiss();
		// StartApplication supplies the JSON key names used below.
		StartApplication start = new StartApplication();

		try {
			JSONObject jsonObject = new JSONObject(result);
			int returnCode;
			String returnMessage;

			// getInt and getString throw JSONException when a key is missing or the wrong type,
			// and the catch below shows that message.
			returnCode = jsonObject.getInt(start.code);
			returnMessage = jsonObject.getString(start.message);

			// Only 200 counts as success. 502 and every other code show the server's message as a
			// warning in the same way.
			switch (returnCode) {
			//SUCCESS
			case 200:
				String jsonData,jsonGroup;

                // The data field holds a JSON object in string form, so it is parsed a second
                // time. The stored name and id come from the server reply, not from the local
                // input.
                jsonData = jsonObject.getString(start.data);
                JSONObject jsonObjectData = new JSONObject(jsonData);

                jsonGroup = jsonObjectData.getString(start.groupName);

                DataBaseHelper.updateGroup(EditGroup.this,
                        mUserId, jsonObjectData.getInt(start.groupId), jsonGroup);

                // Unlike the warning dialogs, the success dialog is built with the extra
                // "AddGroup" argument.
                AlertDialogView mAlertDialogView = new AlertDialogView(EditGroup.this,
                        getString(R.string.success), returnMessage, "AddGroup");
                mAlertDialogView.show();
				
				break;
			case 502:
				AlertDialogView mAlertDialogView1 = new AlertDialogView(
				EditGroup.this,getString(R.string.warning), returnMessage);
				mAlertDialogView1.show();
				
				break;

			default:
				AlertDialogView mAlertDialogView3 = new AlertDialogView(
				EditGroup.this,getString(R.string.warning), returnMessage);
				mAlertDialogView3.show();
				
				break;
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON, or lacks a required key, shows the parser's
			// exception message.
			AlertDialogView mAlertDialogView4 = new AlertDialogView(
			EditGroup.this,getString(R.string.warning), e.getMessage());
			mAlertDialogView4.show();
		}
	}

	private void getGroupDeleteDetails(String result) {

		// The delete path uses the same steps as the update parser: the user id, then dismissing
		// the progress dialog, then the key names.
		String mUserId = PreferenceConnector.readString(EditGroup.this, "user_id", "");
		mProgressDialog.dismiss();
		StartApplication start = new StartApplication();

		try {
			JSONObject jsonObject = new JSONObject(result);
			int returnCode;
			String returnMessage;

			returnCode = jsonObject.getInt(start.code);
			returnMessage = jsonObject.getString(start.message);

			switch (returnCode) {
			//SUCCESS
			case 200:

				// The delete reply carries no group data, so the row is found with the id from the
				// intent, converted to int.
				DataBaseHelper.deleteGroup(EditGroup.this, mUserId, Integer.valueOf(mGroupId));

                AlertDialogView mAlertDialogView = new AlertDialogView(EditGroup.this,
                        getString(R.string.success), returnMessage, "AddGroup");
                mAlertDialogView.show();
				
				break;
			case 502:
				AlertDialogView mAlertDialogView1 = new AlertDialogView(
				EditGroup.this,getString(R.string.warning), returnMessage);
				mAlertDialogView1.show();
				
				break;

			default:
				AlertDialogView mAlertDialogView3 = new AlertDialogView(
				EditGroup.this,getString(R.string.warning), returnMessage);
				mAlertDialogView3.show();
				
				break;
			}
		} catch (JSONException e) {
			AlertDialogView mAlertDialogView4 = new AlertDialogView(
			EditGroup.this,getString(R.string.warning), e.getMessage());
			mAlertDialogView4.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that was registered at the end of onCreate.
		unRegisterBaseActivityReceiver();

	}

	/*
	 * Making the call to update the group Name
	 */
	private class updateGroupValues extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background call, so the reply is sent to the
			// update parser.
			API_TYPE=API_GROUP_UPDATE;
			mProgressDialog = ProgressUtil.showDialog(EditGroup.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			String mUserId = PreferenceConnector.readString(EditGroup.this, "user_id", "");
			// params[0] is the new name and params[1] is the group id. The user id is read again
			// here.
			mServiceConnector.updateGroupvalues(params[0], params[1], mUserId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Does nothing more: the progress dialog is closed by the reply parser, not here.
			super.onPostExecute(result); 
		}
	}

	/*
	 * Making the call to Delete the group Name
	 */
	private class deleteGroupValues extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Selects the delete parser and shows the progress dialog before the request is sent.
			API_TYPE=API_GROUP_DELETE;mProgressDialog = ProgressUtil.showDialog(EditGroup.this, getString(R.string.loading_message));
		}

		@Override
		protected Void doInBackground(String... params) {
			String mUserId = PreferenceConnector.readString(EditGroup.this, "user_id", "");
			// params[0] is the group id passed in by the delete confirmation.
			mServiceConnector.deleteGroupvalues(params[0],mUserId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
