/*
 * Shows one node's details and lets the user rename or delete it. Device and node ids come from
 * the launching intent, and the user id comes from preferences. Details are loaded from the server
 * when online, or from the local database otherwise. Every background task first sets API_TYPE and
 * opens a progress dialog on the UI thread. Results arrive in callbackReturn, which passes them to
 * one of three parsers by API_TYPE, and each parser closes the dialog. Rename and delete need a
 * connection and a confirmation first; a confirmed delete also removes the node's local row.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display the details of a node.
 */

public class EditNode extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener, TextWatcher {

    /**
     * tvNodeName is the only field the user can edit. afterTextChanged casts the focused view with
     * its id to EditText, so the layout must declare it as an EditText.
     */
    TextView tvDeviceId,
            tvNodeName, tvModel, tvCategory, tvDateOfManufacturing, tvDealerName, tvDealerMobile, tvEmpty;

    ImageView ivEditNode, ivBackIcon, ivNodeNameTxtClear;
    LinearLayout llView;
    ScrollView svView;

    ProgressDialog mProgressDialog;
    CommonMethods mCommonMethods;
    ConnectionDetector mConnectionDetector;
    StartApplication mStartApplication;
    ServiceConnector mServiceConnector;

    /**
     * API_TYPE is state shared by all tasks. Each task overwrites it in onPreExecute, and
     * callbackReturn reads it to decide how to parse the reply, so if two requests overlap, both
     * replies are parsed by the type of the later one.
     */
    public final int API_NODE_DETAILS = 1;
    public final int API_NODE_UPDATE = 2;
    public final int API_NODE_DELETE = 3;
    public int API_TYPE = API_NODE_DETAILS;

    /**
     * Set to true on the first tap of the edit icon and never set back to false, so every later
     * tap is treated as a save.
     */
    boolean mEditMode = false;
    Boolean isInternetPresent = false;

    /**
     * mNodeName first holds the loaded name; updateNode later overwrites it with the trimmed
     * edited text that UpdateNode sends.
     */
    String mNodeName, mNodeId, mUserId, mDeviceId;
    String mModel, mCategory, mDateOfManufacturing, mDealerName, mDealerMobile;

    /**
     * The order is required: widgets need the layout inflated, and getNodeDetails needs the
     * connection detector, user id and node id set by getObjectConfiguration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutConfiguration();
        getWidgetConfiguration();
        getObjectConfiguration();
        getNodeDetails();
        registerBaseActivityReceiver();

    }

    /*
   Layout Configuration
    */
    private void getLayoutConfiguration() {
        setContentView(R.layout.activity_edit_delete_node);
    }

    /*
    Widget Configuration
     */
    private void getWidgetConfiguration() {
        ivEditNode = (ImageView) findViewById(R.id.iv_edit);
        ivBackIcon = (ImageView) findViewById(R.id.iv_edit_node_back_icon);
        ivNodeNameTxtClear = (ImageView) findViewById(R.id.iv_controller_name_text_clear);

        tvDeviceId = (TextView) findViewById(R.id.tv_device_id);
        tvNodeName = (TextView) findViewById(R.id.et_node_name);
        tvModel = (TextView) findViewById(R.id.tv_model_id);
        tvCategory = (TextView) findViewById(R.id.tv_controller);
        tvDateOfManufacturing = (TextView) findViewById(R.id.tv_date);
        tvDealerName = (TextView) findViewById(R.id.tv_dealer_name);
        tvDealerMobile = (TextView) findViewById(R.id.tv_dealer_number);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);

        llView = (LinearLayout) findViewById(R.id.ll_bottom_view);
        svView = (ScrollView) findViewById(R.id.sv_view);

        // The details view and the empty message both stay hidden until the first response decides
        // which one to show.
        svView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        // The name field and its clear icon stay inactive until enableEditMode runs.
        tvNodeName.setEnabled(false);
        ivNodeNameTxtClear.setEnabled(false);
        ivNodeNameTxtClear.setVisibility(View.GONE);

        // click listener
        ivEditNode.setOnClickListener(this);
        ivBackIcon.setOnClickListener(this);
        ivNodeNameTxtClear.setOnClickListener(this);
        llView.setOnClickListener(this);
    }

    /*
     Object Configuration
     */
    private void getObjectConfiguration() {
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        // Extras must be present, or getExtras() returns null and this line throws; a missing key
        // just leaves the id null.
        mDeviceId = getIntent().getExtras().getString("QRCODE");
        mNodeId = getIntent().getExtras().getString("NODEID");

        // The user id defaults to "0". When controllerType is anything other than "OWN" (for
        // example "SHARED"), shareUserId is used for every request on this screen.
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        if (!PreferenceConnector.readString(this, "controllerType", "OWN").equals("OWN")) {
            mUserId = PreferenceConnector.readString(this, "shareUserId", "0");
        }
    }

    private void getNodeDetails() {
        // Connectivity is checked once, here; the offline path reads the same details from the
        // local database.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetNodeDetails().execute();
        } else {
            new OffLineNodeDetails().execute();

        }
    }

    /*
        Click listener implementations
         */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_edit_node_back_icon:
                // Hides the soft keyboard before closing so it does not linger over the previous
                // screen.
                mCommonMethods.keyboardDisable(this, v);
                finish();
                break;

            // The first tap enables editing; the next one saves the name.
            case R.id.iv_edit:
                if (mEditMode) {
                    updateNode();
                } else {
                    enableEditMode();
                }
                break;

            // The whole bottom bar serves as the delete button.
            case R.id.ll_bottom_view:
                getDeleteNodeConfirmation();
                break;

            case R.id.iv_controller_name_text_clear:
                // Once edit mode has attached the watcher, clearing the text runs
                // afterTextChanged, which hides the clear icon while the field has focus.
                tvNodeName.setText("");
                break;

        }
    }

    /**
     * Checks the connection, then asks for confirmation before sending the rename. Cancel or no
     * connection leaves edit mode on, so the next tap tries again.
     */
    private void updateNode() {

        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            // The name is captured before the dialog opens, so edits made while it is showing are
            // not sent.
            mNodeName = tvNodeName.getText().toString().trim();
            final SimpleDialog.Builder b = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);

                    new UpdateNode().execute();

                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };
            b.message(getString(R.string.confirm_node_update))
                    .positiveAction("OK")
                    .negativeAction("CANCEL");
            DialogFragment fragment = DialogFragment.newInstance(b);
            fragment.show(getSupportFragmentManager(), null);

        } else {
            AlertDialogView alertDialog = new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError));
            alertDialog.show();
        }

    }

    /**
     * The confirmation text ends with the current name, e.g. the prompt string, then " Pump 1 ?".
     */
    private void getDeleteNodeConfirmation() {

        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            final SimpleDialog.Builder b = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    new DeleteNode().execute();

                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };
            b.message(getString(R.string.confirm_node_delete) + " " + tvNodeName.getText().toString() + " ?")
                    .positiveAction("OK")
                    .negativeAction("CANCEL");
            DialogFragment fragment = DialogFragment.newInstance(b);
            fragment.show(getSupportFragmentManager(), null);

        } else {
            AlertDialogView alertDialog = new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError));
            alertDialog.show();
        }
    }

    /**
     * The clear icon appears only when the name is non-empty. Because mEditMode is never reset,
     * this method runs at most once, so the watcher and focus listener are added only once.
     */
    private void enableEditMode() {
        mEditMode = true;

        tvNodeName.setEnabled(true);

        if (tvNodeName.getText().length() > 0) {
            ivNodeNameTxtClear.setVisibility(View.VISIBLE);
        }

        ivNodeNameTxtClear.setEnabled(true);

        // The focus listener and text watcher are attached only here, so they have no effect
        // before edit mode starts.
        getTextFocusListener();
        tvNodeName.addTextChangedListener(this);


    }

    /*
    Callback
     */
    @Override
    public void callbackReturn(String result) {
        // Relies on API_TYPE still matching the request that produced this result.
        switch (API_TYPE) {
            case API_NODE_DETAILS:
                getReadNodeDetails(result);
                break;

            case API_NODE_UPDATE:
                getUpdateNode(result);
                break;

            case API_NODE_DELETE:
                getDeleteNode(result);
                break;
        }
    }

    /*
   Checking Get Node Details  status
    */
    private void getReadNodeDetails(String result) {
        // Code 200 fills the fields. Any other code, including 502, which does the same thing,
        // hides the details, edit icon and delete bar, and shows the server message instead.
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);

            switch (code) {
                case 200:
                    mProgressDialog.dismiss();
                    svView.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);

                    // data is read as text and parsed again. A missing key in it throws
                    // JSONException and lands in the catch branch below.
                    String res = jsonObject.getString(mStartApplication.data);
                    JSONObject response = new JSONObject(res);
                    mNodeName = response.getString(mStartApplication.nodeName);
                    mModel = response.getString(mStartApplication.modelName);
                    mCategory = response.getString(mStartApplication.categoryName);
                    mDateOfManufacturing = response.getString(mStartApplication.dateManufacture);
                    mDealerName = response.getString(mStartApplication.dealerName);
                    mDealerMobile = response.getString(mStartApplication.mobileNumber);

                    tvDeviceId.setText(mDeviceId);
                    tvNodeName.setText(mNodeName);
                    tvModel.setText(mModel);
                    tvCategory.setText(mCategory);
                    tvDateOfManufacturing.setText(mDateOfManufacturing);
                    tvDealerName.setText(mDealerName);
                    tvDealerMobile.setText(mDealerMobile);
                    // Hidden again after the name is filled; edit mode decides later whether it
                    // shows.
                    ivNodeNameTxtClear.setVisibility(View.GONE);
                    break;

                case 502:
                    mProgressDialog.dismiss();
                    llView.setVisibility(View.GONE);
                    svView.setVisibility(View.GONE);
                    ivEditNode.setVisibility(View.GONE);
                    tvEmpty.setText(message);
                    tvEmpty.setVisibility(View.VISIBLE);
                    break;

                default:
                    mProgressDialog.dismiss();
                    mProgressDialog.dismiss();
                    llView.setVisibility(View.GONE);
                    svView.setVisibility(View.GONE);
                    ivEditNode.setVisibility(View.GONE);
                    tvEmpty.setText(message);
                    tvEmpty.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            mProgressDialog.dismiss();
            llView.setVisibility(View.GONE);
            svView.setVisibility(View.GONE);
            ivEditNode.setVisibility(View.GONE);
            tvEmpty.setText(e.getMessage());
            tvEmpty.setVisibility(View.VISIBLE);

        }
    }

    /*
   Checking Update Node status
    */
    private void getUpdateNode(String result) {
        // Success shows a dialog with the extra "editUnMapp" argument; every other code shows a
        // warning with the server message. Unlike delete, the local database is left unchanged
        // here.
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);

            switch (code) {
                case 200:
                    mProgressDialog.dismiss();
                    AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.success), message, "editUnMapp");
                    alertDialogView.show();

                    break;

                case 502:
                    mProgressDialog.dismiss();
                    AlertDialogView allertDialoge = new AlertDialogView(this, getString(R.string.warning), message);
                    allertDialoge.show();
                    break;

                default:
                    mProgressDialog.dismiss();
                    AlertDialogView allertDialog = new AlertDialogView(this, getString(R.string.warning), message);
                    allertDialog.show();
                    break;
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            AlertDialogView alertDialog = new AlertDialogView(this, getString(R.string.warning), e.getMessage());
            alertDialog.show();
        }

    }

    /*
  Checking Delete Node status
   */
    private void getDeleteNode(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);

            switch (code) {
                case 200:
                    mProgressDialog.dismiss();

                    // The two messages differ only in spacing: with a name it is prefix + " " +
                    // name + " " + suffix; with a blank name it is prefix + " " + suffix, with no
                    // doubled space.
                    if (!tvNodeName.getText().toString().trim().equals("")) {
                        AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.success), getString(R.string.node_delete_success) + " " + tvNodeName.getText().toString().trim() + " " + getString(R.string.node_delete_success_name), "editUnMapp");
                        alertDialogView.show();
                    }else
                    {
                        AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.success), getString(R.string.node_delete_success)+ " " + tvNodeName.getText().toString().trim() + getString(R.string.node_delete_success_name), "editUnMapp");
                        alertDialogView.show();

                    }

                    // The local row is removed only after the server reports 200, so a failed
                    // delete keeps offline data intact.
                    DataBaseHelper.deleteNode(EditNode.this, mUserId, mNodeId);

                    break;

                case 502:
                    mProgressDialog.dismiss();
                    AlertDialogView allertDialog = new AlertDialogView(this, getString(R.string.warning), message);
                    allertDialog.show();
                    break;

                default:
                    mProgressDialog.dismiss();
                    AlertDialogView allertDialogView = new AlertDialogView(this, getString(R.string.warning), message);
                    allertDialogView.show();
                    break;
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            AlertDialogView alertDialog = new AlertDialogView(this, getString(R.string.warning), e.getMessage());
            alertDialog.show();
        }

    }

    /*
      Unregistering our broadcast receiver.
       */
    @Override
    protected void onDestroy() {
        // Undoes the receiver registration made in onCreate.
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    // Text Watcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the leading spaces are removed from the name. For example, " my node" becomes
        // "my node".
        if (tvNodeName.getText().toString().startsWith(" ")) {
            // setText inside the watcher runs afterTextChanged again; on that second pass the text
            // no longer starts with a space, so the recursion stops after one level.
            tvNodeName.setText(tvNodeName.getText().toString().replaceFirst("^ +", ""));
        }

        // The clear icon follows the text only while the name field has focus, so programmatic
        // changes elsewhere do not toggle it.
        final View focus = getCurrentFocus();
        if (focus != null && focus.getId() == tvNodeName.getId()) {
            final EditText editText = (EditText) focus;
            if (editText.getText().length() > 0) {
                ivNodeNameTxtClear.setVisibility(View.VISIBLE);
            } else {
                ivNodeNameTxtClear.setVisibility(View.GONE);
            }

        }
    }

    /**
     * On gaining focus the icon is shown for non-empty text and hidden for empty text; losing
     * focus leaves it as it was.
     */
    private void getTextFocusListener() {

        tvNodeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    if (tvNodeName.getText().toString().length() > 0) {
                        ivNodeNameTxtClear.setVisibility(View.VISIBLE);
                    } else {
                        ivNodeNameTxtClear.setVisibility(View.GONE);
                    }
                }

            }
        });

    }

    /*
 Background async task to get node details from the local database
  */
    private class OffLineNodeDetails extends AsyncTask<String, Void, String> {

        /**
         * Runs the same flow as the server path, but doInBackground returns the database string
         * and onPostExecute hands it to callbackReturn on the UI thread. The stored string must
         * therefore have the same code, message and data shape as a server reply.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            API_TYPE = API_NODE_DETAILS;

            mProgressDialog = ProgressUtil.showDialog(EditNode.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            String result = DataBaseHelper.getNodeDetails(EditNode.this, mUserId, mNodeId);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            callbackReturn(result);

        }
    }


    /*
   Background async task to get node details from the server
    */
    private class GetNodeDetails extends AsyncTask<String, Void, Void> {

        /**
         * Returns nothing itself; the progress dialog opened here is closed only by
         * getReadNodeDetails once the reply reaches callbackReturn.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            API_TYPE = API_NODE_DETAILS;

            mProgressDialog = ProgressUtil.showDialog(EditNode.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.getNodeDetails(mUserId, mNodeId);
            return null;
        }
    }

    /*
 Background async task to update node
  */
    private class UpdateNode extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            API_TYPE = API_NODE_UPDATE;

            mProgressDialog = ProgressUtil.showDialog(EditNode.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Sends the name captured in updateNode when the save was tapped.
            mServiceConnector.updateNode(mUserId, mNodeId, mNodeName);
            return null;
        }
    }

    /*
Background async task to delete node
 */
    private class DeleteNode extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before the request starts, so callbackReturn passes the reply to getDeleteNode.
            API_TYPE = API_NODE_DELETE;

            mProgressDialog = ProgressUtil.showDialog(EditNode.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.deleteNode(mUserId, mNodeId);
            return null;
        }
    }
}
