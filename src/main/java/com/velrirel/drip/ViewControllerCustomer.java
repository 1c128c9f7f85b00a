/*
 * Shows one controller as three tabs (details, nodes, programs), each in its own FrameLayout and
 * given a fragment when its tab is selected, and lets the user raise a service request for that
 * controller. onCreate builds the helpers and then the widgets; widget setup clears the tab flags,
 * selects the details tab by a simulated click, and uses the "userId" extra to decide edit access
 * and store a "controllerType" preference. A service request goes from a confirmation dialog to
 * getCreateService, which either posts it from CreateServiceRequest (the reply arrives in
 * callbackReturn) or saves it to the local database when offline. The request text and ids are
 * read from static fields of ViewControllerDetails.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.fragment.ViewControllerDetails;
import com.velrirel.drip.fragment.ViewNodes;
import com.velrirel.drip.fragment.ViewPrograms;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewControllerCustomer extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    /**
     * Role taken from the "userId" extra: "CUSTOMER", "SHARED", or anything else, which is treated
     * as an owned controller.
     */
    String mSharedKey = "";
    String mControllerId = "";
    /**
     * Static, so these hold the views of the most recently created instance of this activity.
     */
    public static ImageView ivEdit, ivSettings, ivServiceReq, ivBack;
    Button btnControllerDetails, btnNodes, btnPrograms;
    /**
     * Set by each tab click and read by the edit-icon handler to decide what editing means;
     * static, so it is shared by all instances.
     */
    static String TAB_STATUS;
    public static RelativeLayout rlControllerCustomer;
    FrameLayout mFrameLayoutControllerDetails, mFrameLayoutNodes, mFrameLayoutPrograms;
    CommonMethods mCommonMethods;
    Fragment mFragment = null;
    ConnectionDetector mConnectionDetector;
    ServiceConnector mServiceConnector;
    Boolean isInternetPresent = false;
    String mUserId, mServiceDesc, mControllerSIMNumber;
    ProgressDialog mProgressDialog;
    SendSms smsObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_controller_customer);
        mCommonMethods = new CommonMethods();
        getObjectConfiguration();
        getWidgetConfiguration();
    }


    /**
     * Registering this activity as the callback is what routes server replies into callbackReturn;
     * the user id falls back to "0" when none is stored.
     */
    private void getObjectConfiguration() {
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        smsObject = new SendSms(this);
        mConnectionDetector = new ConnectionDetector(this);
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerSIMNumber = PreferenceConnector.readString(getApplicationContext(), "controllerSimNumber", "");
    }

    private void getWidgetConfiguration() {
        ivEdit = (ImageView) findViewById(R.id.iv_view_controller_edit);
        ivSettings = (ImageView) findViewById(R.id.iv_settings);
        ivServiceReq = (ImageView) findViewById(R.id.iv_service_request);
        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        btnControllerDetails = (Button) findViewById(R.id.btn_controller_details);
        rlControllerCustomer = (RelativeLayout) findViewById(R.id.view_controller_customer);
        btnNodes = (Button) findViewById(R.id.btn_nodes);
        btnPrograms = (Button) findViewById(R.id.btn_programs);
        mFrameLayoutControllerDetails = (FrameLayout) findViewById(R.id.fl_view_controller_controller_details);
        mFrameLayoutNodes = (FrameLayout) findViewById(R.id.fl_view_controller_nodes);
        mFrameLayoutPrograms = (FrameLayout) findViewById(R.id.fl_view_controller_programs);
        // The setXxxTab methods build a fragment only while their flag is empty, so clearing these
        // makes the first selection of each tab commit a fresh fragment.
        PreferenceConnector.writeString(this, "controllerTab", "");
        PreferenceConnector.writeString(this, "nodeTab", "");
        PreferenceConnector.writeString(this, "programTab", "");
        PreferenceConnector.writeString(this, "shareUserId", "");
        ivSettings.setOnClickListener(this);
        ivServiceReq.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btnControllerDetails.setOnClickListener(this);
        btnNodes.setOnClickListener(this);
        btnPrograms.setOnClickListener(this);
        // Runs before mSharedKey is read from the intent, so the details-tab handler sees the
        // initial "" and leaves ivEdit visible; the switch below hides it again for SHARED. The
        // click also sets TAB_STATUS, so it is never null when the edit icon is tapped.
        btnControllerDetails.performClick();
        mSharedKey = getIntent().getStringExtra("userId");
        mControllerId = getIntent().getStringExtra("userDeviceId");
        // A user_type of 1 shows the service-request icon, but the SHARED case below hides it
        // regardless.
        if (PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0) == 1) {
            ivServiceReq.setVisibility(View.VISIBLE);
        } else {
            ivServiceReq.setVisibility(View.GONE);
        }
        // The extra must be present, because switching on a null String throws
        // NullPointerException. SHARED is stored as "SHARE"; later code only compares against
        // "OWN", so CUSTOMER and SHARE both take the shared-user id path.
        switch (mSharedKey) {
            case "CUSTOMER":
                ivEdit.setVisibility(View.VISIBLE);
                ivEdit.setEnabled(true);
                ivEdit.setOnClickListener(this);
                PreferenceConnector.writeString(getApplicationContext(), "controllerType", "CUSTOMER");
                break;

            case "SHARED":
                ivEdit.setVisibility(View.GONE);
                ivServiceReq.setVisibility(View.GONE);
                PreferenceConnector.writeString(getApplicationContext(), "controllerType", "SHARE");
                break;

            default:
                ivEdit.setVisibility(View.VISIBLE);
                ivEdit.setEnabled(true);
                ivEdit.setOnClickListener(this);
                PreferenceConnector.writeString(getApplicationContext(), "controllerType", "OWN");
                break;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.iv_settings:
                startActivity(new Intent(this, ControllerSettings.class));
                break;
            case R.id.iv_service_request:
                serviceRequestConfirmation();
                break;
            case R.id.iv_back_icon:
                finish();
                break;
            // In each tab case the selected button gets a transparent background and the other two
            // get the tab colour; only the details tab shows the edit and settings icons.
            case R.id.btn_controller_details:
                mCommonMethods.keyboardDisable(this, view);
                btnControllerDetails.setBackgroundColor(CommonMethods.getColor(this, android.R.color.transparent));
                btnNodes.setBackgroundColor(CommonMethods.getColor(this, R.color.home_page_dealer_tab_bg));
                btnPrograms.setBackgroundColor(CommonMethods.getColor(this, R.color.home_page_dealer_tab_bg));
                ivEdit.setVisibility(View.VISIBLE);
                ivSettings.setVisibility(View.VISIBLE);
                ivEdit.setImageResource(R.drawable.edit_icon_normal);
                TAB_STATUS = "CONTROLLER_DETAILS";
                if (mSharedKey.equals("SHARED")) {
                    ivEdit.setVisibility(View.GONE);
                }
                setCotrollerDetailsTab();
                break;
            case R.id.btn_nodes:
                mCommonMethods.keyboardDisable(this, view);
                btnControllerDetails.setBackgroundColor(CommonMethods.getColor(this, R.color.home_page_dealer_tab_bg));
                btnNodes.setBackgroundColor(CommonMethods.getColor(this, android.R.color.transparent));
                btnPrograms.setBackgroundColor(CommonMethods.getColor(this, R.color.home_page_dealer_tab_bg));
                ivEdit.setVisibility(View.GONE);
                ivSettings.setVisibility(View.GONE);
                TAB_STATUS = "NODES";
                setNodeTab();
                break;
            case R.id.btn_programs:
                mCommonMethods.keyboardDisable(this, view);
                btnControllerDetails.setBackgroundColor(CommonMethods.getColor(this, R.color.home_page_dealer_tab_bg));
                btnNodes.setBackgroundColor(CommonMethods.getColor(this, R.color.home_page_dealer_tab_bg));
                btnPrograms.setBackgroundColor(CommonMethods.getColor(this, android.R.color.transparent));
                ivEdit.setVisibility(View.GONE);
                ivSettings.setVisibility(View.GONE);
                TAB_STATUS = "PROGRAMS";
                setProgramTab();
                break;

            // On the details tab the icon disables itself and calls setEnabledMode on a new
            // ViewControllerDetails instance, not on mFragment. On the nodes tab it opens AddNode,
            // and on the programs tab nothing happens.
            case R.id.iv_view_controller_edit:
                if (TAB_STATUS.equals("CONTROLLER_DETAILS")) {
                    ivEdit.setEnabled(false);
                    ivEdit.setImageResource(R.drawable.edit_icon_selected);
                    ViewControllerDetails mViewControllerDetails = new ViewControllerDetails();
                    mViewControllerDetails.setEnabledMode();
                } else if (TAB_STATUS.equals("NODES")) {
                    startActivity(new Intent(this, AddNode.class));
                }
                break;

            default:
                break;
        }
    }


    /**
     * Shows only the details frame. While "controllerTab" stays empty, each click replaces the
     * frame's fragment with a new ViewControllerDetails.
     */
    private void setCotrollerDetailsTab() {
        mFrameLayoutControllerDetails.setVisibility(View.VISIBLE);
        mFrameLayoutNodes.setVisibility(View.GONE);
        mFrameLayoutPrograms.setVisibility(View.GONE);
        if (PreferenceConnector.readString(this, "controllerTab", "").equals("")) {
            FragmentTransaction transection = getSupportFragmentManager().beginTransaction();
            mFragment = new ViewControllerDetails();
            transection.replace(R.id.fl_view_controller_controller_details, mFragment);
            transection.commit();
        }
    }

    /**
     * Same pattern as the details tab, gated by the "nodeTab" flag and filling the nodes frame
     * with ViewNodes.
     */
    private void setNodeTab() {
        mFrameLayoutControllerDetails.setVisibility(View.GONE);
        mFrameLayoutNodes.setVisibility(View.VISIBLE);
        mFrameLayoutPrograms.setVisibility(View.GONE);
        if (PreferenceConnector.readString(this, "nodeTab", "").equals("")) {
            FragmentTransaction transection = getSupportFragmentManager().beginTransaction();
            mFragment = new ViewNodes();
            transection.replace(R.id.fl_view_controller_nodes, mFragment);
            transection.commit();
        }
    }

    /**
     * Same pattern, gated by "programTab" and filling the programs frame with ViewPrograms.
     */
    private void setProgramTab() {
        mFrameLayoutControllerDetails.setVisibility(View.GONE);
        mFrameLayoutNodes.setVisibility(View.GONE);
        mFrameLayoutPrograms.setVisibility(View.VISIBLE);
        if (PreferenceConnector.readString(this, "programTab", "").equals("")) {
            FragmentTransaction transection = getSupportFragmentManager().beginTransaction();
            mFragment = new ViewPrograms();
            transection.replace(R.id.fl_view_controller_programs, mFragment);
            transection.commit();
        }
    }

    /**
     * The dialog message ends with the controller name and a question mark. OK starts
     * getCreateService; cancel only calls the builder's default handler.
     */
    private void serviceRequestConfirmation() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                getCreateService();
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message(getResources().getString(R.string.create_service_message) + " " + ViewControllerDetails.mControllerName + "?").
                positiveAction(getString(R.string.okCaps)).
                negativeAction(getString(R.string.cancelCaps));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * The description is built as name, mobile, the "sr" string and the device id, e.g. "A, 123
     * <sr> X", and it is stored in a field so the background task can send it.
     */
    private void getCreateService() {

        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        mServiceDesc = ViewControllerDetails.mUserName + ", " + ViewControllerDetails.mUserMobileNumber + " " + getString(R.string.sr) + " " + ViewControllerDetails.mDeviceId;

        // Online, the request is sent asynchronously and its success is reported later by
        // callbackReturn. Offline, it is written to the local database and success is shown at
        // once.
        if (isInternetPresent) {
            new CreateServiceRequest().execute();
        } else {

            String userId = mUserId;
            // Any controller type other than OWN files the request under the stored "shareUserId"
            // instead of the signed-in user.
            if (!PreferenceConnector.readString(this, "controllerType", "OWN").equals("OWN")) {
                userId = PreferenceConnector.readString(this, "shareUserId", "0");
            }
            DataBaseHelper.addCreateRequest(this, userId, ViewControllerDetails.mUserDeviceId, ViewControllerDetails.mDealerId, mServiceDesc, 1);
            new AlertDialogView(this, getResources().getString(R.string.success), getString(R.string.newservice) + " " + ViewControllerDetails.mControllerName).show();
        }
    }

    /**
     * Dismisses the dialog opened in CreateServiceRequest.onPreExecute, so it expects that task to
     * have run first. Code 200 shows success; 502 and every other code show the server's message;
     * unparsable JSON shows the exception text.
     */
    @Override
    public void callbackReturn(String string) {
        mProgressDialog.dismiss();
        String response = string;
        StartApplication application = new StartApplication();
        try {
            JSONObject mainJson = new JSONObject(response);
            int code = mainJson.getInt(application.code);
            String message = mainJson.getString(application.message);

            switch (code) {
                case 200:
                    new AlertDialogView(this, getString(R.string.success), getString(R.string.newservice) + " " + ViewControllerDetails.mControllerName).show();
                    break;
                case 502:
                    new AlertDialogView(this, getString(R.string.warning), message).show();
                    break;
                default:
                    new AlertDialogView(this, getString(R.string.warning), message).show();
                    break;
            }

        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Stops SMS handling whenever the activity leaves the screen, before the superclass stop.
     */
    @Override
    protected void onStop() {
        smsObject.stopSms(this);
        super.onStop();
    }

    /**
     * Returns nothing itself: the server reply reaches callbackReturn through the registered
     * ServiceConnector callback, not through onPostExecute.
     */
    private class CreateServiceRequest extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in a field because callbackReturn, not this task, dismisses it.
            mProgressDialog = ProgressUtil.showDialog(ViewControllerCustomer.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {

            // Falls back to "" here, unlike the "0" default used for mUserId.
            String userId = PreferenceConnector.readString(ViewControllerCustomer.this, "user_id", "");
            String subUserId = userId;
            if (!PreferenceConnector.readString(ViewControllerCustomer.this, "controllerType", "OWN").equals("OWN")) {
                subUserId = PreferenceConnector.readString(ViewControllerCustomer.this, "shareUserId", "0");
            }

            // Sends the chosen sub-user id, the details fragment's sub-user, dealer and device
            // ids, the built description, and the literal status " SERVICEON" with its leading
            // space.
            mServiceConnector.createServiceRequest(subUserId, ViewControllerDetails.mSubUserId, ViewControllerDetails.mDealerId, ViewControllerDetails.mUserDeviceId, mServiceDesc, " SERVICEON");
            return null;
        }
    }
}
