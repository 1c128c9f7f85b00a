/*
 * Lets the user name a new group, sends it to the server, then saves the returned group locally.
 * Submit first checks that the name is non-empty and that there is a network connection. It then
 * runs addGroupValues: its onPreExecute shows the progress dialog, and its background step passes
 * the trimmed name and the stored user_id to ServiceConnector. The server reply arrives in
 * callbackReturn, the callback registered in getObjectCreation. That method dismisses the dialog
 * and, on code 200, writes the group id and name through DataBaseHelper. A text watcher strips
 * leading spaces and shows or hides the clear icon as the text changes.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGroup extends AppBaseActivity implements View.OnClickListener,ServiceConnector.ServiceCallBack {

    Button btnSubmit, btnCancel;

    EditText etAddGroupName;

    ImageView imgClearGroupName;

    /**
     * Created in addGroupValues.onPreExecute and dismissed in callbackReturn; it stays null until
     * the first submit.
     */
    ProgressDialog mProgressDialog;

    ServiceConnector mServiceConnector;

    ConnectionDetector mConnectionDetector;

    Boolean isInternetPresent = false;

    InputMethodManager mInputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        getWidgetConfiguration();
        // Registers this activity as the ServiceConnector callback, so every server reply for this
        // screen arrives in callbackReturn.
        getObjectCreation();
        getTextFocusListener();
        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
    }

    //Get Widget Configuration
    private void getWidgetConfiguration() {
        btnSubmit = (Button)findViewById(R.id.btn_submit_grp);
        btnCancel = (Button)findViewById(R.id.btn_cancel_grp);
        etAddGroupName=(EditText)findViewById(R.id.et_addgroup_name);
        imgClearGroupName = (ImageView)findViewById(R.id.img_clear_groupname);
        // The clear icon starts hidden and is shown only while the field has text.
        imgClearGroupName.setVisibility(View.GONE);
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        imgClearGroupName.setOnClickListener(this);
    }

    //Get object creation
    private void getObjectCreation() {
        mServiceConnector=new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector=new ConnectionDetector(this);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //Get the focus of edit text
    private void getTextFocusListener() {
        etAddGroupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The icon shows only while the field has focus and is non-empty; losing focus
                // always hides it.
                if (hasFocus) {
                    if (etAddGroupName.getText().toString().length()>0) {
                        imgClearGroupName.setVisibility(View.VISIBLE);
                    } else {
                        imgClearGroupName.setVisibility(View.GONE);
                    }
                } else {
                    imgClearGroupName.setVisibility(View.GONE);
                }
            }
        });

        etAddGroupName.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {
                // Only the leading spaces are removed. For example, " a b" becomes "a b".
                if(etAddGroupName.getText().toString().startsWith(" "))
                {
                    // setText fires afterTextChanged again, but that second pass finds no leading
                    // space, so it stops after one round.
                    etAddGroupName.setText(etAddGroupName.getText().toString().replaceFirst("^ +", ""));
                    // setText puts the cursor at the start, so it is moved back to the end of the
                    // remaining text.
                    etAddGroupName.setSelection(etAddGroupName.getText().length());
                }

                if (etAddGroupName.getText().toString().length()>0) {
                    imgClearGroupName.setVisibility(View.VISIBLE);
                } else {
                    imgClearGroupName.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_grp:
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                finish();
                break;
            case R.id.btn_submit_grp:
                // The watcher removes leading spaces, so a non-empty field starts with a non-space
                // character and the trimmed name is never empty. trim only drops trailing spaces,
                // e.g. "Farm A  " is sent as "Farm A".
                if (etAddGroupName.getText().toString().length()>0) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new addGroupValues().execute(etAddGroupName.getText().toString().trim());
                    } else {
                        new AlertDialogView(this, getString(R.string.warning),getString(R.string.networkConnectionError)).show();
                    }
                } else {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.add_group_empty)).show();
                }

                break;
            case R.id.img_clear_groupname:
                // Emptying the field runs afterTextChanged, which hides the clear icon.
                etAddGroupName.setText("");
                break;
        }
    }

    //Override onBackpressed method
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //Call back return
    @Override
    public void callbackReturn(String result) {
        // user_id falls back to an empty string if none was stored; the group is saved locally
        // under this id.
        String mUserId = PreferenceConnector.readString(this, "user_id", "");
        // Relies on addGroupValues.onPreExecute having already created the dialog.
        mProgressDialog.dismiss();
        StartApplication mJsont = new StartApplication();

        try {
            JSONObject jobject = new JSONObject(result);
            int mCode = jobject.getInt(mJsont.code);
            String mMsg = jobject.getString(mJsont.message);
            if (mCode == 200) {
                // The data field is read as a string and parsed as a second JSON object, which
                // holds the group name and id.
                String dataString = jobject.getString(mJsont.data);
                JSONObject mObjectdata=new JSONObject(dataString);
                String mGroupName=mObjectdata.getString(mJsont.groupName);
                int mGroupId = mObjectdata.getInt(mJsont.groupId);
                DataBaseHelper.addGroup(this, mUserId, mGroupId, mGroupName);
                // The extra "AddGroup" argument is passed to AlertDialogView only on success,
                // unlike the plain warning dialogs below.
                new AlertDialogView(this, getString(R.string.success), mMsg,"AddGroup").show();
            } else if (mCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), mMsg).show();
            }else {
                new AlertDialogView(this, getString(R.string.warning), mMsg).show();
            }

        }catch (JSONException jex) {
            // A malformed reply or a missing key shows the parser's message instead.
            new AlertDialogView(this, getString(R.string.warning), jex.getMessage()).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    /**
     * The task only sends the request and returns nothing; the reply is handled in callbackReturn,
     * not in onPostExecute.
     */
    private class addGroupValues extends AsyncTask<String,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(AddGroup.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... ssId) {
            String mUserId=PreferenceConnector.readString(AddGroup.this, "user_id","");
            // ssId[0] is the trimmed group name passed to execute in onClick.
            mServiceConnector.addGroupvalues(ssId[0], mUserId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
