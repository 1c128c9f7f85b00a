/*
 * Shows one controller device's details in a fragment and lets the user edit its name, SIM number
 * and group, switch its operation modes, toggle its DND status, delete it or replace it with
 * another unit. Details come from the web service when a connection exists and from the local
 * database otherwise, and both paths end in getControllerDetails(String), which fills the fields
 * through setData. Each ServiceConnector request runs in an AsyncTask and sets API_TYPE just
 * before it starts; callbackReturn then routes the reply by that value, so the most recently
 * started request decides which handler parses it. Widgets and much of the state are static
 * fields, and SharedPreferences keys such as operationMode, restMode, operationActionMode, msgCode
 * and smsReceived carry state between calls. SIM changes and replacements wait for msgCode to
 * become non-empty, checking every 2 seconds for up to 60 checks, before they send the next
 * request.
 */
package com.velrirel.drip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.SharedElementCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.R;
import com.velrirel.drip.Report;
import com.velrirel.drip.ViewControllerCustomer;
import com.velrirel.drip.adapter.CoutryAdapter;
import com.velrirel.drip.adapter.GroupAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Country;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.model.Group;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.google.android.gms.vision.barcode.Barcode;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with its own ServiceConnector in getObjectCreation, so web replies arrive in
 * callbackReturn. As the click listener for the widgets wired in getWidgetConfiguration, it routes
 * all of their taps through one switch in onClick.
 */
public class ViewControllerDetails extends Fragment implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    /**
     * Request tags stored in API_TYPE. They are final ints with constant initializers, so they
     * count as constant expressions and can serve as case labels in callbackReturn; the values
     * must stay distinct, or two kinds of reply would reach the same handler.
     */
    public final int API_GET_CONTROLLER_DETAILS = 1;
    public final int API_SIM_VERIFICATION = 2;
    public final int API_SMS_VERIFICATION = 3;
    public final int API_CONTROLLER_DELETE = 4;
    public final int API_DND_STATUS = 5;
    public final int API_DEVICE_TRACE = 6;
    public final int API_DEVICE_REPLACE = 7;
    public final int API_OPERATION_MODE_STATUS = 8;
    /**
     * Bundle key for the last scanned Barcode, written in onSaveInstanceState and read back in
     * setBarcode.
     */
    public static final String BARCODE_KEY = "BARCODE";
    //Textview
    static TextView tvQrCode, tvModelName,tvEmptytxt, tvManufacturingDate, tvDealerName,
            tvDealerNumber, tvOk;
    //String Declaration
    public static String mUserName, mUserMobileNumber, mWifiMode = "", mControllerName, mDeviceId, mSendType = "", mToggleState = "0",
            mToggleGprsState = "0", mDealerId,
            mUserDeviceId, mSubUserId, mToggleSmsAppState = "0", mToggleSmsAppChangeState = "0";
    /**
     * Mode codes kept as strings. mChangeState holds the code chosen by the mode toggles ("1" SMS,
     * "2" WPS, "3" WAP, "4" voice call, "9" Wi-Fi, "0" once the chosen toggle is turned off) until
     * a send succeeds, and mModeOfOperation is the code last loaded or sent. mChangeGprsState and
     * mGprsMode use "6" for on and "5" for off; mSmsAppMode uses "8" for on and "7" for off.
     */
    static String mChangeState = "0", mChangeGprsState = "0", mGprsMode = "", mModeOfOperation = "0", mSmsAppMode = "0";

    /**
     * Submit and Cancel belong to edit mode, Delete and Replace to view mode; setDisabledMode and
     * setEnabledMode swap which pair is enabled.
     */
    static Button btnSubmit, btnCancel, btnDelete, btnReplace;
    //ImageView
    public static ImageView ivSms, ivVoiceCall, ivWifi, ivWps, ivWap, ivGprs, ivCctv, ivNumberDelete, ivSmsApp;
    static ImageView ivNameDelete;
    ImageView ivReport;
    static ImageView ivView;
    public static ImageView ivWifiReset;
    //EditText
    public static EditText etControllerName, etGroupName, etCountryCode, etControllerSimNubmber;
    //Toggles
    static ToggleButton tgOnOff, tgWps, tgWap, tgVoiceCall, tgSms, tgGprs, tgWifi, tgSmsApp;
    //Java Class
    CommonMethods mCommonMethods;
    GlobalData mGlobalData;
    ServiceConnector mServiceConnector;
    SendSms smsObject;
    //Layout
    RelativeLayout flViewController;
    //Spinner
    static Spinner spCountryCode, spGroup;
    /**
     * Groups behind spGroup, rebuilt on every details reply. It is filled from groupDetails only
     * when own is neither SHARE nor CUSTOMER and otherwise stays empty, so setData's group search
     * then finds nothing.
     */
    ArrayList<Group> alGroup;
    /**
     * mEditType is sent with the update: setEnabledMode sets "1" for CUSTOMER, "2" for SHARE and
     * "0" otherwise. own is the controllerType preference, read in getIntentValues with "OWN" as
     * the default, and it gates buttons by role. cctvPackage is the package name launched from the
     * camera icon, and mToggleCurrentState is the code last passed to GetModeOfOperation.
     */
    static String mEditType = "", own = "", cctvPackage = "", mToggleCurrentState = "";
    /**
     * Device id the activation text is built from: the displayed id for an edit, or the dialog's
     * id for a replacement that uses a new SIM number.
     */
    public static String QRCODE = "";
    /**
     * Shared by all requests: the code that starts a request assigns a new dialog here, and the
     * handler for the reply dismisses the one this field holds.
     */
    ProgressDialog mProgressDialog;
    Boolean isInternetPresent = false;
    ConnectionDetector mConnectionDetector;
    /**
     * Holds at most one entry, because the details handler clears it before adding the single
     * parsed map and setData reads index 0.
     */
    ArrayList<HashMap<String, String>> mControllerList;
    ArrayList<Country> alCountry;
    /**
     * Bound to the looper of the thread that creates the fragment; used to open the spinners 100
     * ms after the keyboard is hidden.
     */
    final Handler handler = new Handler();
    InputMethodManager mInputMethodManager;
    //boolean
    public boolean onOffStatus = false, opMode = false;
    /**
     * smsDNDCode is the DND command sent with GetDNDStatus, smsModeOperation is the command sent
     * with GetModeOfOperation, and oldProduct is the product id from the last details reply, sent
     * as the old product when replacing.
     */
    String mDealerName, mDealerNumber, mModelName, mManufacturingDate, smsDNDCode = "", smsModeOperation = "", mGroupName, mProductId,
            oldProduct;
    /**
     * mControllerSIMNumber is the confirmed SIM number, which updateConfirmation compares with the
     * edited field to choose between SMSVerification and SIMVerification. mToggleStatus is the
     * saved DND state, "1" for on, which setRetainStatus restores.
     */
    String mControllerSIMNumber = "", mCountryCode = "", mToggleStatus = "0";
    /**
     * Replacement dialog opened by popupQrCode and dismissed when its confirmation is accepted.
     */
    Dialog dialog;
    /**
     * Static fields that point into the replacement dialog; getSimVerificationDetails and
     * CheckSMSRececived read etSimNumber after the dialog has closed whenever isActiveEditSimCode
     * is true.
     */
    public static EditText etQrcode, etSimNumber;
    /**
     * Last scanned code, kept across configuration changes through onSaveInstanceState and
     * setBarcode.
     */
    private Barcode mBarcodeResult;
    int mGroupId;
    /**
     * A value of 1 enables the camera icon in setEnabledMode and lets its click launch
     * cctvPackage; 0 disables it.
     */
    public static int cctvStatusFlag;
    /**
     * Starts as the details tag, so the first reply, online or offline, is parsed by
     * getControllerDetails(String).
     */
    public int API_TYPE = API_GET_CONTROLLER_DETAILS;
    /**
     * Numeric mode code, set from the details reply and from appMode after a mode change;
     * sendOperationStatus compares it with the requested code to skip sending a mode the
     * controller already reports.
     */
    int opCode;
    /**
     * True after a mode reply reports appMode "9"; operationModeStatus uses it to choose which
     * preference flags to write on failure.
     */
    boolean REST_MODE = false;
    /**
     * mTraceCode is the device id typed or scanned in the replacement dialog, sCountryCode the
     * country picked there, sToggleStatus the last code sent with a DND or mode request,
     * mSimNumber the "OldNumber"/"NewNumber" marker that picks the step after the SMS poll,
     * activeCode the activation text sent with an update, and simNumber the SIM number taken from
     * the replacement dialog.
     */
    String mTraceCode = "", sCountryCode = "", sToggleStatus = "", mSimNumber = "", activeCode = "", simNumber = "",mUserId = "";
    /**
     * Shared by both polling loops; every caller resets it to 0 before the first check, and each
     * loop gives up at 60.
     */
    int mTryAttempt;
    /**
     * Set true by setEnabledMode; setData reads it to decide whether the mode controls stay
     * enabled after the fields are refilled.
     */
    boolean isEdit = false;
    /**
     * setData sets isActiveEditCountryCode and isActiveEditGroupName true before it selects
     * spinner items, so the next selection callback can restore the saved value once and clear its
     * flag.
     */
    boolean isActiveEditOperation = false;
    boolean isActiveEditGroupName = false;
    boolean isActiveToggle = false;
    boolean isActiveEditCountryCode = false;
    /**
     * isActiveEditSimCode becomes true once the replace confirmation is accepted, and false again
     * when an edit is confirmed. It tells the SIM steps to read the replace dialog's fields.
     */
    boolean isSmsVerificationDialog = false;
    boolean isActiveEditSimCode = false;

    /**
     * Forwards to the support Fragment without adding anything.
     */
    @Override
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        super.setEnterSharedElementCallback(callback);
    }

    /**
     * Order matters here: widgets are bound before anything touches them, getIntentValues supplies
     * mUserDeviceId, mSubUserId and own before getControllerDetails sends them, and
     * setDisabledMode reads own to hide or disable buttons by role. The details request starts
     * here, so its reply can arrive after the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer_controller_detail, container, false);
        // Records in preferences that the controller tab is the one showing.
        PreferenceConnector.writeString(getActivity(), "controllerTab", "COTROLLER_TAB");
        getWidgetConfiguration(rootView);
        getObjectCreation(rootView);
        getCountryName();
        getIntentValues();
        getControllerDetails();
        setDisabledMode();
        // Restores only the scanned barcode; the dialog fields are rebuilt when popupQrCode runs
        // again.
        setBarcode(savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        // A new SendSms is made on every resume, and onPause stops that same object, so the two
        // calls stay paired.
        smsObject = new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    /**
     * Binds the layout's views to the static fields and makes this fragment the click listener for
     * the buttons, toggles, send icons and the two fields that open spinners. The details panel
     * starts hidden and is shown only when a details reply has status 200.
     */
    private void getWidgetConfiguration(View v) {
        ivView = v.findViewById(R.id.view);
        ivWifiReset = v.findViewById(R.id.wifireset);
        ivReport = (ImageView) v.findViewById(R.id.iv_report);
        flViewController = (RelativeLayout) v.findViewById(R.id.viewController);
        flViewController.setVisibility(View.GONE);
        tvQrCode = (TextView) v.findViewById(R.id.tv_device_id);
        tvModelName = (TextView) v.findViewById(R.id.tv_model_id);
        tvManufacturingDate = (TextView) v.findViewById(R.id.tv_date);
        tvDealerName = (TextView) v.findViewById(R.id.et_dealer_name);
        tvDealerNumber = (TextView) v.findViewById(R.id.et_dealer_number);
        tvEmptytxt = (TextView) v.findViewById(R.id.tv_empty_txt);
        etGroupName = (EditText) v.findViewById(R.id.et_groupName);
        etControllerName = (EditText) v.findViewById(R.id.et_controller_name);
        etControllerSimNubmber = (EditText) v.findViewById(R.id.et_sim_number);
        etCountryCode = (EditText) v.findViewById(R.id.et_country_code);
        ivNameDelete = (ImageView) v.findViewById(R.id.img_clear_groupname);
        ivNumberDelete = (ImageView) v.findViewById(R.id.iv_sim_number_text_clear);
        ivCctv = (ImageView) v.findViewById(R.id.iv_cctv);
        btnSubmit = (Button)v.findViewById(R.id.btn_add_unit_submit);
        btnDelete = (Button) v.findViewById(R.id.btn_add_unit_delete);
        btnReplace = (Button) v.findViewById(R.id.btn_add_unit_replace);
        btnCancel = (Button)v.findViewById(R.id.btn_add_unit_cancel);
        tgOnOff = (ToggleButton)v.findViewById(R.id.toggleonoffBtn);
        spCountryCode = (Spinner)v.findViewById(R.id.spinner_country);
        spGroup = (Spinner) v.findViewById(R.id.spinner_group);
        tgGprs = v.findViewById(R.id.togglegprs);
        tgSms = v.findViewById(R.id.togglesms);
        tgVoiceCall = v.findViewById(R.id.togglevoiceCall);
        tgWifi = v.findViewById(R.id.togglewifi);
        tgWap = v.findViewById(R.id.togglewap);
        tgWps = v.findViewById(R.id.togglewps);
        tgSmsApp = v.findViewById(R.id.togglesmsapplication);
        ivGprs = v.findViewById(R.id.gprsSend);
        ivSms = v.findViewById(R.id.smsSend);
        ivVoiceCall = v.findViewById(R.id.voiceCallSend);
        ivWifi = v.findViewById(R.id.wifiSend);
        ivSmsApp = v.findViewById(R.id.smsapplicationSend);
        ivWap = v.findViewById(R.id.wapsSend);
        ivWps = v.findViewById(R.id.wpsSend);
        ivNameDelete.setOnClickListener(this);
        ivNumberDelete.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnReplace.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        tgOnOff.setOnClickListener(this);
        etCountryCode.setOnClickListener(this);
        etGroupName.setOnClickListener(this);
        ivReport.setOnClickListener(this);
        ivGprs.setOnClickListener(this);
        ivSms.setOnClickListener(this);
        ivVoiceCall.setOnClickListener(this);
        ivWifi.setOnClickListener(this);
        ivCctv.setOnClickListener(this);
        tgGprs.setOnClickListener(this);
        tgSms.setOnClickListener(this);
        tgVoiceCall.setOnClickListener(this);
        tgWifi.setOnClickListener(this);
        tgWap.setOnClickListener(this);
        tgWps.setOnClickListener(this);
        tgSmsApp.setOnClickListener(this);
        ivSmsApp.setOnClickListener(this);
        ivWps.setOnClickListener(this);
        ivWap.setOnClickListener(this);
        ivView.setOnClickListener(this);
        ivWifiReset.setOnClickListener(this);
    }

    /**
     * Creates the helpers and registers this fragment as the ServiceConnector callback; this runs
     * before getControllerDetails starts the first request. The global country index is reset to 0
     * here.
     */
    private void getObjectCreation(View v) {
        mGlobalData = GlobalData.getInstance();
        mGlobalData.setCountryCode(0);
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mControllerList = new ArrayList<>();
        mConnectionDetector = new ConnectionDetector(getActivity());
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mCommonMethods.getKeyboardState(getActivity(), ViewControllerCustomer.rlControllerCustomer);
        // Starts from the SIM number saved in preferences; setData overwrites it from the details
        // data.
        mControllerSIMNumber = PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
        // Defaults to "0" when no user id is stored; it is sent as the user in most requests.
        mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
    }

    /**
     * Fills the country spinner from the local database. The listener ignores position 0; any
     * other pick writes "+code" into the field, keeps the code in mCountryCode and the global
     * index, and clears the SIM field, which is refilled from mControllerSIMNumber once if setData
     * set isActiveEditCountryCode. Example: setData selects the controller's country, so the SIM
     * field is cleared and then restored; a later pick by the user leaves it empty.
     */
    private void getCountryName() {
        alCountry = new ArrayList<Country>();
        alCountry = DataBaseHelper.getCountrys(getActivity());
        CoutryAdapter adapter = new CoutryAdapter(getActivity(), R.layout.list_item_country, alCountry);
        spCountryCode.setAdapter(adapter);
        spCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String countryCode = alCountry.get(position).getmCountryCode();
                if (position != 0) {
                    etCountryCode.setText("+" + countryCode);
                    etControllerSimNubmber.setText("");
                    mCountryCode = countryCode;
                    mGlobalData.setCountryCode(position);
                    if (isActiveEditCountryCode) {
                        System.out.println("sMobileNumber=" + mControllerSIMNumber);
                        etControllerSimNubmber.setText(mControllerSIMNumber);
                        isActiveEditCountryCode = false;
                    }

                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                Log.i("info", "parent");
            }
        });

    }

    /**
     * Reads the device and sub-user ids from the host activity's intent, stores them in
     * preferences, then reads the role into own. Only CUSTOMER keeps the intent's sub-user id;
     * every other role sends "0". A NullPointerException is logged and skips the remaining
     * assignments.
     */
    private void getIntentValues() {
        try {
            Intent intent = getActivity().getIntent();
            mUserDeviceId = intent.getStringExtra("userDeviceId");
            String subUserId = intent.getStringExtra("subUserId");
            // Set the value here to check while performing the action.
            PreferenceConnector.writeString(getActivity(), "controllerId", mUserDeviceId);
            PreferenceConnector.writeString(getActivity(), "shareUserId", subUserId);
            own = PreferenceConnector.readString(getActivity(), "controllerType", "OWN");
            if (own.equals("CUSTOMER")) {
                mSubUserId = subUserId;
            } else {
                mSubUserId = "0";
            }
        } catch (NullPointerException e) {
            Log.i("NullPointerException", e.getMessage());
        }
    }

    /**
     * Sets API_TYPE before starting either task, so callbackReturn routes the reply to
     * getControllerDetails(String), which also dismisses the progress dialog shown here. Online
     * reads go through the web task; offline reads come from the local database and are handed to
     * callbackReturn directly.
     */
    private void getControllerDetails() {
        API_TYPE = API_GET_CONTROLLER_DETAILS;
        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new getControllerDetails().execute(mUserDeviceId);
        } else {
            new OffLineGetControllerDetails().execute();
        }
    }

    /**
     * View mode: disables editing, the send icons and the toggles, and enables Delete and Replace.
     * SHARE hides all four buttons, and CUSTOMER also disables Delete and the group picker.
     */
    public void setDisabledMode() {
        onOffStatus = false;
        btnSubmit.setEnabled(false);
        btnCancel.setEnabled(false);
        ivWifiReset.setEnabled(false);
        ivView.setEnabled(false);
        ivCctv.setEnabled(false);
        btnSubmit.setAlpha(0.6f);
        btnCancel.setAlpha(0.6f);
        btnDelete.setEnabled(true);
        btnReplace.setEnabled(true);
        btnDelete.setAlpha(1f);
        btnReplace.setAlpha(1f);
        etGroupName.setEnabled(false);
        etControllerSimNubmber.setEnabled(false);
        etControllerName.setEnabled(false);
        etCountryCode.setEnabled(false);
        ivNameDelete.setEnabled(false);
        ivNumberDelete.setEnabled(false);
        tgOnOff.setEnabled(false);
        ivNameDelete.setVisibility(View.GONE);
        ivNumberDelete.setVisibility(View.GONE);
        tgGprs.setEnabled(false);
        tgSms.setEnabled(false);
        tgVoiceCall.setEnabled(false);
        tgWifi.setEnabled(false);
        tgWap.setEnabled(false);
        tgWps.setEnabled(false);
        tgSmsApp.setEnabled(false);
        ivGprs.setEnabled(false);
        ivSms.setEnabled(false);
        ivVoiceCall.setEnabled(false);
        ivWifi.setEnabled(false);
        ivWap.setEnabled(false);
        ivWps.setEnabled(false);
        ivSmsApp.setEnabled(false);
        isEdit = false;
        if (own.equals("SHARE")) {
            btnSubmit.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            btnReplace.setVisibility(View.GONE);
            tgOnOff.setEnabled(false);

        } else if (own.equals("CUSTOMER")) {
            btnDelete.setAlpha(0.6f);
            btnDelete.setEnabled(false);
            spGroup.setEnabled(false);
            etGroupName.setEnabled(false);

        }
    }

    /**
     * Edit mode: enables the fields and toggles and disables Delete and Replace. The camera icon
     * follows cctvStatusFlag, and among the five mode send icons only the one for the current mode
     * stays enabled. When the SIM field is empty, the DND toggle, the reset icon and all seven
     * toggles and send icons are disabled again.
     */
    public void setEnabledMode() {
        btnSubmit.setEnabled(true);
        btnCancel.setEnabled(true);
        btnSubmit.setAlpha(1f);
        btnCancel.setAlpha(1f);
        etControllerSimNubmber.setEnabled(true);
        etControllerName.setEnabled(true);
        etCountryCode.setEnabled(true);
        ivNameDelete.setEnabled(true);
        ivNumberDelete.setEnabled(true);
        ivWifiReset.setEnabled(true);
        ivView.setEnabled(true);
        tgOnOff.setEnabled(true);
        etGroupName.setEnabled(true);
        btnDelete.setAlpha(0.6f);
        btnReplace.setAlpha(0.6f);
        btnDelete.setEnabled(false);
        btnReplace.setEnabled(false);
        tgGprs.setEnabled(true);
        tgSmsApp.setEnabled(true);
        tgSms.setEnabled(true);
        tgVoiceCall.setEnabled(true);
        tgWifi.setEnabled(true);
        tgWap.setEnabled(true);
        tgWps.setEnabled(true);
        ivGprs.setEnabled(true);
        ivVoiceCall.setEnabled(true);
        ivWifi.setEnabled(true);
        ivWap.setEnabled(true);
        ivWps.setEnabled(true);
        ivSms.setEnabled(true);
        ivSmsApp.setEnabled(true);
        ivCctv.setEnabled(true);
        // Flag values other than 0 and 1 keep the icon enabled from the line above.
        switch (cctvStatusFlag) {
            case 0:
                ivCctv.setEnabled(false);
                break;
            case 1:
                ivCctv.setEnabled(true);
                break;
        }

        // Checks the toggle for the loaded mode and leaves only its send icon enabled;
        // mChangeState starts from that mode. Example: mode "3" checks tgWap and enables only
        // ivWap among the five mode send icons. Mode "0" matches no case, so all of them stay
        // enabled from the lines above.
        switch (mModeOfOperation) {
            case "1":
                tgSms.setChecked(true);
                ivSms.setEnabled(true);
                ivVoiceCall.setEnabled(false);
                ivWifi.setEnabled(false);
                ivWap.setEnabled(false);
                ivWps.setEnabled(false);
                mChangeState = mModeOfOperation;
                break;
            case "2":
                tgWps.setChecked(true);
                ivWps.setEnabled(true);
                ivSms.setEnabled(false);
                ivVoiceCall.setEnabled(false);
                ivWifi.setEnabled(false);
                ivWap.setEnabled(false);
                mChangeState = mModeOfOperation;
                break;
            case "3":
                tgWap.setChecked(true);
                ivWap.setEnabled(true);
                ivSms.setEnabled(false);
                ivVoiceCall.setEnabled(false);
                ivWifi.setEnabled(false);
                ivWps.setEnabled(false);
                mChangeState = mModeOfOperation;
                break;
            case "4":
                tgVoiceCall.setChecked(true);
                ivVoiceCall.setEnabled(true);
                ivSms.setEnabled(false);
                ivWifi.setEnabled(false);
                ivWap.setEnabled(false);
                ivWps.setEnabled(false);
                mChangeState = mModeOfOperation;
                break;
            case "9":
                tgWifi.setChecked(true);
                ivWifi.setEnabled(true);
                ivSms.setEnabled(false);
                ivVoiceCall.setEnabled(false);
                ivWap.setEnabled(false);
                ivWps.setEnabled(false);
                mChangeState = mModeOfOperation;
                break;
        }
        // Role code for the update request: "0" by default, overwritten below for SHARE and
        // CUSTOMER.
        mEditType = "0";
        if (own.equals("SHARE")) {
            mEditType = "2";
            btnSubmit.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            btnReplace.setVisibility(View.GONE);
            tgOnOff.setEnabled(false);

        } else if (own.equals("CUSTOMER")) {
            mEditType = "1";
            btnDelete.setAlpha(0.6f);
            btnDelete.setEnabled(false);
            spGroup.setEnabled(false);
            etGroupName.setEnabled(false);
            tgOnOff.setEnabled(true);

        }
        if (etControllerSimNubmber.getText().toString().equals("")) {
            tgOnOff.setEnabled(false);
            ivWifiReset.setEnabled(false);
            ivGprs.setEnabled(false);
            ivSms.setEnabled(false);
            ivVoiceCall.setEnabled(false);
            ivWifi.setEnabled(false);
            ivWap.setEnabled(false);
            ivWps.setEnabled(false);
            ivSmsApp.setEnabled(false);

            tgGprs.setEnabled(false);
            tgSms.setEnabled(false);
            tgVoiceCall.setEnabled(false);
            tgWifi.setEnabled(false);
            tgWap.setEnabled(false);
            tgWps.setEnabled(false);
            tgSmsApp.setEnabled(false);
        }
        // Puts the cursor after the last character of the name.
        etControllerName.setSelection(etControllerName.length());
        getTextFocusListener();
        isEdit = true;
    }

    /**
     * Adds watchers that trim the name and SIM fields and show each clear icon while its field has
     * text; the focus listeners hide the icon again when the field loses focus.
     */
    private void getTextFocusListener() {
        etControllerName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                try {
                    // Only the leading spaces are removed: " Pump 1" becomes "Pump 1". setText
                    // re-enters this watcher, which stops because the new text no longer starts
                    // with a space.
                    if (etControllerName.getText().toString().startsWith(" ")) {
                        etControllerName.setText(etControllerName.getText().toString().replaceFirst("^ +", ""));
                        etControllerName.setSelection(etControllerName.getText().length());
                    }
                    if (etControllerName.getText().toString().length() > 0) {
                        ivNameDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivNameDelete.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    Log.i("info", e.getMessage());
                }
            }
        });

        // On focus the clear icon follows whether there is text; on blur it is hidden.
        etControllerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    if (etControllerName.getText().toString().length() > 0) {
                        ivNameDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivNameDelete.setVisibility(View.GONE);
                    }
                } else {
                    ivNameDelete.setVisibility(View.GONE);
                }
            }
        });

        // A SIM number that starts with a space loses every space, not only the leading one: " 98
        // 76" becomes "9876". The nested setText re-enters this watcher, which stops because no
        // space is left.
        etControllerSimNubmber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                try {
                    if (etControllerSimNubmber.getText().toString().startsWith(" ")) {
                        etControllerSimNubmber.setText(etControllerSimNubmber.getText().toString().replaceAll(" ", ""));
                        etControllerSimNubmber.setSelection(etControllerSimNubmber.getText().length());
                    }
                    if (etControllerSimNubmber.getText().length() > 0) {
                        ivNumberDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivNumberDelete.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.i("info", e.getMessage());
                }

            }
        });

        etControllerSimNubmber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    if (etControllerSimNubmber.getText().toString().length() > 0) {
                        ivNumberDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivNumberDelete.setVisibility(View.GONE);
                    }
                } else {
                    ivNumberDelete.setVisibility(View.GONE);
                }
            }
        });
    }

    //Click Event Handler
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Either way the activity closes; RESULT_OK is set when the DND toggle was used and
            // not reset by a failed request.
            case R.id.btn_add_unit_cancel:
                if (onOffStatus) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                break;

            // Connectivity is checked before the confirmation; deleteConfirmation does not check
            // it again.
            case R.id.btn_add_unit_delete:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    deleteConfirmation();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;

            // Replacement needs DeviceTrace, SIMVerification and ReplaceController on the server,
            // so it is refused up front when offline.
            case R.id.btn_add_unit_replace:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    replaceConfirmation();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;

            // Hides the keyboard, then runs the checks in inputValidation, which shows the update
            // confirmation when they pass.
            case R.id.btn_add_unit_submit:
                mCommonMethods.keyboardDisable(getActivity(), v);
                inputValidation();
                break;

            // The country field opens the spinner instead of the keyboard: the keyboard is hidden
            // and the spinner opened 100 ms later on handler.
            case R.id.et_country_code:
                mInputMethodManager.hideSoftInputFromWindow(ViewControllerCustomer.rlControllerCustomer.getWindowToken(), 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spCountryCode.performClick();
                    }
                }, 100);
                break;

            // Same pattern for the group field and spGroup.
            case R.id.et_groupName:
                mInputMethodManager.hideSoftInputFromWindow(ViewControllerCustomer.rlControllerCustomer.getWindowToken(), 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spGroup.performClick();
                    }
                }, 100);
                break;

            // Copies the pending GPRS code into mToggleGprsState; sendStatus then picks GPRSOF for
            // "5" and GPRSON for any other code.
            case R.id.gprsSend:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mSendType = getActivity().getString(R.string.gprs);
                    mToggleGprsState = mChangeGprsState;
                    sendStatus();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;

            case R.id.img_clear_groupname:
                etControllerName.setText("");
                break;

            // Does nothing unless cctvStatusFlag is 1. An installed package is launched; otherwise
            // its Play Store page opens in a new task.
            case R.id.iv_cctv:
                if (cctvStatusFlag == 1) {
                    Boolean isAppInstalled = appInstalledOrNot(cctvPackage);
                    if (isAppInstalled) {
                        Intent LaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(cctvPackage);
                        startActivity(LaunchIntent);
                        Log.i("Application installed.", "");
                    } else {
                        String url = "https://play.google.com/store/apps/details?id=" + cctvPackage;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(i);
                        Log.i("App not installed.", "");
                    }
                }
                break;

            // Opens the report screen with this device id and the sub-user id, which is "0" unless
            // the role is CUSTOMER.
            case R.id.iv_report:
                Intent mIntent = new Intent(getActivity(), Report.class);
                mIntent.putExtra("DeviceID", mUserDeviceId);
                mIntent.putExtra("UserId", mSubUserId);
                startActivity(mIntent);
                break;

            case R.id.iv_sim_number_text_clear:
                etControllerSimNubmber.setText("");
                break;

            // Sends whatever the mode toggles last chose: mChangeState is "1" when SMS was turned
            // on, or "0" when a mode toggle was turned off.
            case R.id.smsSend:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mSendType = getActivity().getString(R.string.sms);
                    mToggleState = mChangeState;
                    sendStatus();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;

            // Sends the pending SMS-application code, "8" for on and "7" for off.
            case R.id.smsapplicationSend:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mSendType = getActivity().getString(R.string.SMS_Application_Mode);
                    mToggleSmsAppState = mToggleSmsAppChangeState;
                    sendStatus();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;

            // Only records "6" for on or "5" for off; nothing is sent until the GPRS send icon is
            // tapped.
            case R.id.togglegprs:
                boolean isGprsOnOFf = ((ToggleButton) v).isChecked();
                if (isGprsOnOFf) {
                    tgGprs.setChecked(true);
                    mChangeGprsState = "6";
                } else {
                    tgGprs.setChecked(false);
                    mChangeGprsState = "5";
                }
                break;

            // Sets onOffStatus before the request; setRetainStatus clears it again if the request
            // fails. getToggleStatus receives "1" for on and "0" for off.
            case R.id.toggleonoffBtn:
                mCommonMethods.keyboardDisable(getActivity(), v);
                boolean isOnOFf = ((ToggleButton) v).isChecked();
                onOffStatus = true;
                if (isOnOFf) {
                    tgOnOff.setChecked(true);
                    isActiveToggle = true;
                    getToggleStatus("1");
                } else {
                    isActiveToggle = false;
                    tgOnOff.setChecked(false);
                    getToggleStatus("0");
                }
                break;

            // The five mode toggles act as one group: turning one on unchecks the other four,
            // records its code and enables only its send icon. Turning it off sets mChangeState to
            // "0" and leaves the send icons as they were.
            case R.id.togglesms:
                mCommonMethods.keyboardDisable(getActivity(), v);
                boolean isSmsOnoff = ((ToggleButton) v).isChecked();
                if (isSmsOnoff) {
                    tgSms.setChecked(true);
                    tgWifi.setChecked(false);
                    tgVoiceCall.setChecked(false);
                    tgWap.setChecked(false);
                    tgWps.setChecked(false);
                    mChangeState = "1";
                    ivSms.setEnabled(true);
                    ivVoiceCall.setEnabled(false);
                    ivWifi.setEnabled(false);
                    ivWap.setEnabled(false);
                    ivWps.setEnabled(false);
                } else {
                    tgSms.setChecked(false);
                    mChangeState = "0";
                }
                break;

            // Records "8" or "7"; the value is sent by the SMS-application send icon.
            case R.id.togglesmsapplication:
                boolean isSmsAppStatus = ((ToggleButton) v).isChecked();
                if (isSmsAppStatus) {
                    tgSmsApp.setChecked(true);
                    mToggleSmsAppChangeState = "8";
                } else {
                    tgSmsApp.setChecked(false);
                    mToggleSmsAppChangeState = "7";
                }
                break;

            // Voice call is code "4", with the same group behavior as the SMS toggle.
            case R.id.togglevoiceCall:
                mCommonMethods.keyboardDisable(getActivity(), v);
                boolean isvoiceCallOn = ((ToggleButton) v).isChecked();
                if (isvoiceCallOn) {
                    tgVoiceCall.setChecked(true);
                    tgWifi.setChecked(false);
                    tgSms.setChecked(false);
                    tgWap.setChecked(false);
                    tgWps.setChecked(false);
                    mChangeState = "4";
                    ivVoiceCall.setEnabled(true);
                    ivSms.setEnabled(false);
                    ivWifi.setEnabled(false);
                    ivWap.setEnabled(false);
                    ivWps.setEnabled(false);
                } else {
                    tgVoiceCall.setChecked(false);
                    mChangeState = "0";
                }
                break;

            // WAP is code "3".
            case R.id.togglewap:
                mCommonMethods.keyboardDisable(getActivity(), v);
                boolean isWapOnOff = ((ToggleButton) v).isChecked();
                if (isWapOnOff) {
                    tgWap.setChecked(true);
                    tgWps.setChecked(false);
                    tgWifi.setChecked(false);
                    tgSms.setChecked(false);
                    tgVoiceCall.setChecked(false);
                    mChangeState = "3";
                    ivWap.setEnabled(true);
                    ivWifi.setEnabled(false);
                    ivWps.setEnabled(false);
                    ivVoiceCall.setEnabled(false);
                    ivSms.setEnabled(false);
                } else {
                    tgWap.setChecked(false);
                    mChangeState = "0";
                }
                break;

            // The Wi-Fi toggle is code "9".
            case R.id.togglewifi:
                mCommonMethods.keyboardDisable(getActivity(), v);
                boolean isWifiOnOff = ((ToggleButton) v).isChecked();
                if (isWifiOnOff) {
                    tgWifi.setChecked(true);
                    tgSms.setChecked(false);
                    tgVoiceCall.setChecked(false);
                    tgWap.setChecked(false);
                    tgWps.setChecked(false);
                    mChangeState = "9";
                    ivWifi.setEnabled(true);
                    ivWap.setEnabled(false);
                    ivWps.setEnabled(false);
                    ivVoiceCall.setEnabled(false);
                    ivSms.setEnabled(false);
                } else {
                    tgWifi.setChecked(false);
                    mChangeState = "0";
                }
                break;

            // WPS is code "2".
            case R.id.togglewps:
                mCommonMethods.keyboardDisable(getActivity(), v);
                boolean isWpsOnOff = ((ToggleButton) v).isChecked();
                if (isWpsOnOff) {
                    tgWps.setChecked(true);
                    tgWap.setChecked(false);
                    tgWifi.setChecked(false);
                    tgSms.setChecked(false);
                    tgVoiceCall.setChecked(false);
                    mChangeState = "2";
                    ivWps.setEnabled(true);
                    ivWap.setEnabled(false);
                    ivWifi.setEnabled(false);
                    ivVoiceCall.setEnabled(false);
                    ivSms.setEnabled(false);
                } else {
                    tgWps.setChecked(false);
                    mChangeState = "0";
                }
                break;

            // Clears any stored reply and waits for a new one through the SMS poll; no web request
            // is made here.
            case R.id.view:
                mSendType = "view";
                viewStatus();
                break;

            // Voice call, WAP and Wi-Fi sends follow the SMS send: copy mChangeState into
            // mToggleState, then call sendStatus.
            case R.id.voiceCallSend:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mSendType = getActivity().getString(R.string.voicecall);
                    mToggleState = mChangeState;
                    sendStatus();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }

                break;
            case R.id.wapsSend:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mSendType = getActivity().getString(R.string.wap);
                    mToggleState = mChangeState;
                    sendStatus();

                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;
            case R.id.wifiSend:
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mSendType = getActivity().getString(R.string.wifi);
                    mToggleState = mChangeState;
                    sendStatus();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;
            // Shows the progress dialog and lets wifiStatus close it after one second; no request
            // is made.
            case R.id.wifireset:
                mSendType = "wifireset";
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));

                wifiStatus();
                break;
            // Unlike the other send icons there is no connectivity check here, because offline
            // sendOperationStatus stores the WPS choice in the local database instead of sending
            // it.
            case R.id.wpsSend:
                mSendType = getActivity().getString(R.string.wps);
                mToggleState = mChangeState;
                sendStatus();
                break;
        }

    }

    /**
     * Returns true when the package manager knows the package; getPackageInfo throws
     * NameNotFoundException otherwise, which maps to false.
     */
    private boolean appInstalledOrNot(String url) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void viewStatus() {
        sendToCotroller();
    }

    /**
     * Resets smsReceived and smsBody first so a reply left from an earlier request is not taken as
     * the answer, then starts the poll at attempt 0.
     */
    private void sendToCotroller() {
        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "smsReceived", false);
        PreferenceConnector.writeString(getActivity().getApplicationContext(), "smsBody", "");
        mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        mTryAttempt = 0;
        CheckMessageRececived();

    }

    // Polls every 2 seconds (up to 60 attempts) for the controller's SMS reply
    private void CheckMessageRececived() {
        // The counter is raised before scheduling, so the 60th check runs about 120 seconds after
        // the first one is scheduled and then gives up with a warning.
        mTryAttempt++;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Stops quietly if the fragment has left its activity while waiting.
                if (getActivity() == null) {
                    return;
                }
                // A received reply is consumed: the stored body is cleared so the next poll starts
                // empty.
                if (PreferenceConnector.readBoolean(getActivity().getApplicationContext(), "smsReceived", false)) {
                    String apnBody = PreferenceConnector.readString(getActivity(), "smsBody", "");
                    PreferenceConnector.writeString(getActivity(), "smsBody", "");
                    if (!apnBody.equals("")) {
                        mProgressDialog.dismiss();
                        showViewPopup(apnBody);
                    }
                } else {
                    if (mTryAttempt >= 60) {
                        mProgressDialog.dismiss();
                        new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.controller_reponse_failed)).show();
                    } else {
                        // A failed send reported by SendSms ends the poll and closes the dialog
                        // without a message.
                        if (SendSms.smsFailed) {
                            mProgressDialog.dismiss();
                        } else {
                            CheckMessageRececived();
                        }
                    }
                }
            }
        }, 2000);
    }


    /**
     * Shows the reply text in a borderless dialog that cannot be cancelled by back or outside
     * taps; only its OK text closes it.
     */
    public void showViewPopup(String body) {
        final android.app.Dialog dialog = new android.app.Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_viewresponse);
        dialog.show();
        TextView tvViewTxt = (TextView) dialog.findViewById(R.id.viewTxt);
        tvViewTxt.setText(body);
        TextView tvOk = (TextView) dialog
                .findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Closes the progress dialog after 1000 ms on a new handler.
     */
    private void wifiStatus() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mProgressDialog.dismiss();
            }
        }, 1000);
    }

    /**
     * Turns mSendType and the toggle states into the command in smsModeOperation, then calls
     * sendOperationStatus. For a mode send, a checked toggle gives its ON command; if all five
     * mode toggles are off, getReverseMode turns the current mode in mWifiMode into its OFF
     * command. Example: the current mode is WAP and the user unchecks WAP and taps its send icon,
     * so the command is WAPMODEOF. If another mode's toggle is checked instead, nothing is sent.
     */
    private void sendStatus() {
        String operationMode = mWifiMode;
        Log.i("mSendType State=", mSendType);
        if (mSendType.equals(getActivity().getString(R.string.gprs))) {
            // GPRS off is "5"; any other code sends GPRSON.
            if (mToggleGprsState.equals("5")) {
                smsModeOperation = "GPRSOF";
            } else {
                smsModeOperation = "GPRSON";
            }
            REST_MODE = false;
            sendOperationStatus();
        } else if (mSendType.equals(getActivity().getString(R.string.SMS_Application_Mode))) {
            // SMS application off is "7"; any other code sends SAPPMODEON.
            if (mToggleSmsAppState.equals("7")) {
                smsModeOperation = "SAPPMODEOF";
            } else {
                smsModeOperation = "SAPPMODEON";
            }
            REST_MODE = false;
            sendOperationStatus();
        } else if (mSendType.equals(getActivity().getString(R.string.sms))) {
            if (tgSms.isChecked()) {
                smsModeOperation = "SMSON";
                REST_MODE = false;
                // The SMS-on path writes operationActionMode false, while each OFF path below
                // writes true.
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", REST_MODE);
                sendOperationStatus();
            } else if (!tgSms.isChecked() && !tgVoiceCall.isChecked() && !tgWifi.isChecked() && !tgWap.isChecked() && !tgWps.isChecked()) {
                smsModeOperation = getReverseMode(operationMode);
                // Only logged; the OFF request still goes to sendOperationStatus, which decides
                // whether to skip it.
                if (opCode == Integer.valueOf(mToggleState)) {
                    Log.i("AppMode", "You Already in " + mToggleState);
                }
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", REST_MODE);
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                sendOperationStatus();
            }


        } else if (mSendType.equals(getActivity().getString(R.string.voicecall))) {
            if (tgVoiceCall.isChecked()) {
                smsModeOperation = "CALON";
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                sendOperationStatus();
            } else if (!tgSms.isChecked() && !tgVoiceCall.isChecked() && !tgWifi.isChecked() && !tgWap.isChecked() && !tgWps.isChecked()) {
                smsModeOperation = getReverseMode(operationMode);
                if (opCode == Integer.valueOf(mToggleState)) {
                    Log.i("AppMode", "You Already in " + mToggleState);
                }
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                sendOperationStatus();
            }

        } else if (mSendType.equals(getActivity().getString(R.string.wifi))) {
            if (tgWifi.isChecked()) {
                smsModeOperation = "WIFION";
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                sendOperationStatus();
            } else if (!tgSms.isChecked() && !tgVoiceCall.isChecked() && !tgWifi.isChecked() && !tgWap.isChecked() && !tgWps.isChecked()) {
                smsModeOperation = getReverseMode(operationMode);
                if (opCode == Integer.valueOf(mToggleState)) {
                    Log.i("AppMode", "You Already in " + mToggleState);
                }
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                sendOperationStatus();
            }

        } else if (mSendType.equals(getActivity().getString(R.string.wap))) {
            if (tgWap.isChecked()) {
                smsModeOperation = "WAPMODEON";
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                sendOperationStatus();
            } else if (!tgSms.isChecked() && !tgVoiceCall.isChecked() && !tgWifi.isChecked() && !tgWap.isChecked() && !tgWps.isChecked()) {
                smsModeOperation = getReverseMode(operationMode);
                if (opCode == Integer.valueOf(mToggleState)) {
                    Log.i("AppMode", "You Already in " + mToggleState);
                }
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                sendOperationStatus();
            }


        } else if (mSendType.equals(getActivity().getString(R.string.wps))) {
            if (tgWps.isChecked()) {
                smsModeOperation = "WPSON";
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                sendOperationStatus();
            } else if (!tgSms.isChecked() && !tgVoiceCall.isChecked() && !tgWifi.isChecked() && !tgWap.isChecked() && !tgWps.isChecked()) {
                smsModeOperation = getReverseMode(operationMode);
                if (opCode == Integer.valueOf(mToggleState)) {
                    Log.i("AppMode", "You Already in " + mToggleState);
                }
                REST_MODE = false;
                PreferenceConnector.writeBoolean(getActivity(), "restMode", REST_MODE);
                PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                sendOperationStatus();
            }
        }

    }

    /**
     * Online, records the requested code and starts GetModeOfOperation with it and the device id.
     * GPRS and SMS-application sends take their code from their own state; mode sends copy
     * mToggleState into mModeOfOperation before the reply arrives. Offline, only WPS is handled,
     * by storing mChangeState in the local database with opCode 2 or 0; every other type gets the
     * network warning.
     */
    private void sendOperationStatus() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            if (mSendType.equals(getActivity().getString(R.string.gprs))) {
                mGprsMode = mToggleGprsState;
                mToggleCurrentState = mToggleGprsState;
                new GetModeOfOperation().execute(mToggleCurrentState, mUserDeviceId);
            } else if (mSendType.equals(getActivity().getString(R.string.SMS_Application_Mode))) {
                mSmsAppMode = mToggleSmsAppState;
                mToggleCurrentState = mSmsAppMode;
                new GetModeOfOperation().execute(mToggleCurrentState, mUserDeviceId);
            } else if (!mSendType.equals("view") && !mSendType.equals("wifireset")) {
                mModeOfOperation = mToggleState;
                mToggleCurrentState = mToggleState;
                Log.i("opCode", "You Already in " + opCode);
                // With all mode toggles off, a code equal to opCode is skipped and no progress
                // dialog appears. Example: opCode is 4 and voice call is unchecked, so the code is
                // "0", which differs, and the OFF request is sent.
                if (!tgSms.isChecked() && !tgVoiceCall.isChecked() && !tgWifi.isChecked() && !tgWap.isChecked() && !tgWps.isChecked()) {
                    if (opCode == Integer.valueOf(mToggleCurrentState)) {
                        Log.i("AppMode", "You Already in " + mToggleCurrentState);
                    } else {
                        new GetModeOfOperation().execute(mToggleCurrentState, mUserDeviceId);
                    }
                } else {
                        new GetModeOfOperation().execute(mToggleCurrentState, mUserDeviceId);
                }
            } else {
                // view and wifireset resend mToggleCurrentState unchanged.
                new GetModeOfOperation().execute(mToggleCurrentState, mUserDeviceId);
            }

        } else {
            if (mSendType.equals(getActivity().getString(R.string.wps))) {
                if (tgWps.isChecked()) {
                    opCode = 2;
                } else {
                    opCode = 0;
                }
                DataBaseHelper.updateControllerWps(getActivity(), mUserId, mUserDeviceId,
                        mChangeState, "OPERATION_MODE", isInternetPresent);
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
            }
        }
    }

    /**
     * Maps the current mode name to its OFF command; a name matching none of the five, such as an
     * empty mWifiMode, gives an empty command.
     */
    private String getReverseMode(String mode) {
        String operationMode = "";
        if (mode.equals(getActivity().getString(R.string.sms))) {
            operationMode = "SMSOF";
        } else if (mode.equals(getActivity().getString(R.string.voicecall))) {
            operationMode = "CALOF";
        } else if (mode.equals(getActivity().getString(R.string.wps))) {
            operationMode = "WPSOF";
        } else if (mode.equals(getActivity().getString(R.string.wap))) {
            operationMode = "WAPMODEOF";
        } else if (mode.equals(getActivity().getString(R.string.wifi))) {
            operationMode = "WIFIOF";
        }
        return operationMode;

    }

    /**
     * OK opens the replacement dialog; Cancel only closes the prompt.
     */
    private void replaceConfirmation() {
        final SimpleDialog.Builder simpleDialogBuilder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                popupQrCode();
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);

            }
        };
        String alertMessage = getResources().getString(R.string.replace_warning);
        simpleDialogBuilder.message(alertMessage).positiveAction("OK")
                .negativeAction("CANCEL");
        DialogFragment fragment = DialogFragment.newInstance(simpleDialogBuilder);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Builds the replacement dialog. Its OK stays disabled until DeviceTrace returns 200 for the
     * typed or scanned id, when getDeviceTraceDetails enables it through the static tvOk. The SIM
     * field starts with the current number, so leaving it unchanged marks the replacement
     * "OldNumber" and skips SIM verification.
     */
    private void popupQrCode() {
        dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_qrcode);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView tvCancel = dialog.findViewById(R.id.cancel);
        tvOk = dialog.findViewById(R.id.ok);
        tvOk.setEnabled(false);
        tvOk.setAlpha(0.6f);
        // The local etCountryCode shadows the static field of the same name, so country picks in
        // this dialog change only the dialog's field and sCountryCode.
        final Spinner spinCountryCode = (Spinner) dialog.findViewById(R.id.spinner_country);
        final EditText etCountryCode = (EditText) dialog.findViewById(R.id.et_country_code);
        etQrcode = (EditText) dialog.findViewById(R.id.et_device_id);
        etSimNumber = (EditText) dialog.findViewById(R.id.et_createaccount_mobile_number);
        etSimNumber.setText(etControllerSimNubmber.getText().toString());
        final ImageView imgSimNumberClear = (ImageView) dialog.findViewById(R.id.img_clear_mobilenumber);
        ImageView ivScan = (ImageView) dialog.findViewById(R.id.iv_qr_scanner);
        ImageView ivVerify = (ImageView) dialog.findViewById(R.id.iv_verify);
        imgSimNumberClear.setVisibility(View.GONE);

        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommonMethods.keyboardDisable(getActivity(), v);
                startQRCodeScan();
            }
        });

        // Verifies the entered id online; an empty id shows a warning instead of a request.
        ivVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommonMethods.keyboardDisable(getActivity(), v);
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mTraceCode = etQrcode.getText().toString();
                    if (mTraceCode.equals("")) {
                        new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.add_unit_page_warning_dealer_device_id)).show();
                    } else {
                        new DeviceTrace().execute();
                    }

                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
            }
        });

        etCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputMethodManager.hideSoftInputFromWindow(ViewControllerCustomer.rlControllerCustomer.getWindowToken(), 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spinCountryCode.performClick();
                    }
                }, 100);

            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }
        );

        tvOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Checks run in order: both fields empty, then the number
                                        // validated against sCountryCode, then each field empty. A
                                        // number equal to the main screen's SIM field is
                                        // "OldNumber" and any other is "NewNumber"; both go to
                                        // conformationMessage with the trimmed number, while
                                        // simNumber keeps the untrimmed text.
                                        if (etQrcode.getText().toString().equals("") && etSimNumber.getText().toString().equals("")) {
                                            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.warning_mandatory)).show();
                                        } else if (mCommonMethods.validateUsing_libphonenumber(sCountryCode, etSimNumber.getText().toString().trim())) {
                                            if (etSimNumber.getText().toString().equals("")) {
                                                new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.add_unit_page_warning_controller_sim_number)).show();
                                            } else if (etQrcode.getText().toString().equals("")) {
                                                new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.add_unit_page_warning_dealer_device_id)).show();
                                            } else {
                                                if (etSimNumber.getText().toString().equals(etControllerSimNubmber.getText().toString())) {
                                                    mSimNumber = "OldNumber";
                                                    simNumber = etSimNumber.getText().toString();
                                                    conformationMessage(etQrcode.getText().toString(), etSimNumber.getText().toString().trim());
                                                } else {
                                                    mSimNumber = "NewNumber";
                                                    simNumber = etSimNumber.getText().toString();
                                                    conformationMessage(etQrcode.getText().toString(), etSimNumber.getText().toString().trim());
                                                }
                                            }
                                        } else {
                                            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.create_account_warning_invalidNumber)).show();
                                        }
                                    }
                                }
        );

        imgSimNumberClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSimNumber.setText("");
            }
        });

        // Shows the clear icon only while focused with text; the return skips the final hide.
        etSimNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etSimNumber.getText().toString().length() > 0) {
                        imgSimNumberClear.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        imgSimNumberClear.setVisibility(View.GONE);
                    }
                }
                imgSimNumberClear.setVisibility(View.GONE);
            }
        });

        etSimNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                Log.i("info", "text change Listner");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.i("info", "text change Listner");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etSimNumber.getText().length() > 0) {
                    imgSimNumberClear.setVisibility(View.VISIBLE);
                } else {
                    imgSimNumberClear.setVisibility(View.GONE);
                }
            }
        });

        // Uses the same country list as the main spinner, and position 0 is ignored here too.
        spinCountryCode.setAdapter(new CoutryAdapter(getActivity(), R.layout.list_item_country, alCountry));
        spinCountryCode
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {
                        String countryCode = alCountry.get(position).getmCountryCode();
                        if (position != 0) {
                            etCountryCode.setText("+" + countryCode);
                            sCountryCode = countryCode;
                            mGlobalData.setCountryCode(position);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                        Log.i("info", "parent");
                    }
                });
        try {
            // Preselects fixed index 107, which fires the listener and sets sCountryCode when that
            // index exists.
            spinCountryCode.setSelection(107);
        } catch (NullPointerException e) {
            Log.i("info", e.getMessage());
        }
    }

    /**
     * Opens a back-camera scanner limited to QR codes. The result is kept for state saving and
     * written into etQrcode only when it differs, and mTraceCode is updated either way. Scanning
     * does not start DeviceTrace; Verify must still be tapped.
     */
    private void startQRCodeScan() {
        MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(getActivity())
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withCenterTracker()
                .withOnlyQRCodeScanning()
                .withTrackerColor(Color.GREEN)
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        mBarcodeResult = barcode;
                        if (barcode.rawValue.equals(etQrcode.getText().toString())) {
                            mTraceCode = etQrcode.getText().toString();
                        } else {
                            etQrcode.setText(barcode.rawValue);
                            mTraceCode = etQrcode.getText().toString();
                        }
                    }
                })
                .build();
        materialBarcodeScanner.startScan();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored even when nothing was scanned; setBarcode ignores a null value.
        outState.putParcelable(BARCODE_KEY, mBarcodeResult);
        super.onSaveInstanceState(outState);
    }

    private void setBarcode(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Barcode barcode = savedInstanceState.getParcelable(BARCODE_KEY);
            if (barcode != null) {
                mBarcodeResult = barcode;
            }
        }
    }

    /**
     * Asks the user to confirm swapping the displayed device id for qrCode. On OK it closes the
     * replacement dialog and sets isActiveEditSimCode, so later SIM steps read etSimNumber. A new
     * number goes through SIMVerification, whose handler turns the marker into "OldNumber"; an
     * unchanged number builds the activation text and starts the poll directly. Both paths end in
     * ReplaceController once msgCode arrives.
     */
    private void conformationMessage(final String qrCode, final String simNumber) {
        final SimpleDialog.Builder simpleDialogBuilder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                dialog.dismiss();
                isActiveEditSimCode = true;
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                if (mSimNumber.equals("NewNumber")) {
                    QRCODE = qrCode;
                    new SIMVerification().execute(simNumber);
                } else {
                    // Clearing msgCode before polling keeps an earlier reply from ending the wait
                    // at once.
                    PreferenceConnector.writeString(getActivity(), "msgCode", "");
                    PreferenceConnector.writeString(getActivity(), "controllerSimNumber", mControllerSIMNumber);
                    String userMobileNumber = PreferenceConnector.readString(getActivity(), "mobileNumber", "");
                    // Uses the main screen's country field, not the dialog's.
                    activeCode = SendSms.getControllerActivate(qrCode, etCountryCode.getText().toString(), userMobileNumber);
                    mTryAttempt = 0;
                    CheckSMSRececived();
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);

            }
        };


        String alertMessage = getResources().getString(R.string.replaceController) + " " + mDeviceId + " "
                + getResources().getString(R.string.replaceConformation) + " " + qrCode + " " + getResources().getString(R.string.replaceConform);
        simpleDialogBuilder.message(alertMessage).positiveAction("OK").negativeAction("CANCEL");
        DialogFragment fragment = DialogFragment.newInstance(simpleDialogBuilder);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Checks the name, the country field, the SIM field and the number format in that order and
     * stops at the first failure. The number is validated against mCountryCode, the main spinner's
     * code, and the trimmed name is kept for the update.
     */
    private void inputValidation() {
        if (etControllerName.length() == 0) {
            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.add_unit_page_warning_name_of_the_controller)).show();
        } else if (etCountryCode.getText().toString().trim().length() == 0) {
            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.create_account_warning_selectcountry_code)).show();
        } else if (etControllerSimNubmber.length() == 0) {
            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.add_unit_page_warning_controller_sim_number)).show();
        } else if (!mCommonMethods.validateUsing_libphonenumber(mCountryCode, etControllerSimNubmber.getText().toString().trim())) {
            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.create_account_warning_invalidNumber)).show();
        } else {
            mControllerName = etControllerName.getText().toString().trim();
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                updateConfirmation();
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
            }
        }
    }

    /**
     * On OK, takes the displayed device id as QRCODE and clears isActiveEditSimCode so the SIM
     * steps read the main field. An unchanged SIM number goes straight to SMSVerification; a
     * changed one goes through SIMVerification, the msgCode poll and then SMSVerification, because
     * getSimVerificationDetails marks it "NewNumber".
     */
    public void updateConfirmation() {
        final SimpleDialog.Builder simpleDialogBuilder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                QRCODE = tvQrCode.getText().toString();
                isActiveEditSimCode = false;
                if (mControllerSIMNumber.equals(etControllerSimNubmber.getText().toString().trim())) {
                    new SMSVerification().execute(etControllerSimNubmber.getText().toString().trim());
                } else {
                    new SIMVerification().execute(etControllerSimNubmber.getText().toString().trim());
                }

            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };


        String alertMessage = getResources().getString(R.string.controllerUpdate_message);
        simpleDialogBuilder.message(alertMessage).positiveAction("OK")
                .negativeAction("CANCEL");
        DialogFragment fragment = DialogFragment.newInstance(simpleDialogBuilder);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * On OK, deletes on the server; a 200 reply then removes the local copy in
     * deleteLocalDbController.
     */
    private void deleteConfirmation() {
        final SimpleDialog.Builder simpleDialogBuilder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                new deleteControllerValues().execute(mUserDeviceId);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };


        String alertMessage = getResources().getString(R.string.controllerdelete_message);
        simpleDialogBuilder.message(alertMessage).positiveAction("OK").negativeAction("CANCEL");
        DialogFragment fragment = DialogFragment.newInstance(simpleDialogBuilder);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Routes the DND change by the stored operationMode, which defaults to SMS. Voice call mode
     * hands the SIM number to voiceCallOperationMode and makes no request. SMS mode sends
     * GetDNDStatus directly; WAP and WPS first send the same DND command over the socket and call
     * GetDNDStatus only when that returns 200. The progress dialog shown here stays up until
     * getOnOffStatus or SendSocketData closes it.
     */
    private void getToggleStatus(String opOnOff) {
        String operationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
        Log.i("mOperationMode=", operationMode);
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (!operationMode.equals(getString(R.string.voicecall))) {
            if (isInternetPresent) {
                mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                if (operationMode.equals(getActivity().getString(R.string.sms))) {
                    if (opOnOff.equals("1")) {
                        smsDNDCode = " " + "DNDSMS,0,1";
                    } else {
                        smsDNDCode = " " + "DNDSMS,0,0";
                    }
                    new GetDNDStatus().execute(opOnOff, mUserDeviceId);
                } else if (operationMode.equals(getActivity().getString(R.string.wap)) || operationMode.equals(getActivity().getString(R.string.wps))) {
                    if (opOnOff.equals("1")) {
                        smsDNDCode = " " + "DNDSMS,0,1";
                        new SendSocketData().execute(" " + "DNDSMS,0,1", opOnOff);
                    } else {
                        smsDNDCode = " " + "DNDSMS,0,0";
                        new SendSocketData().execute(" " + "DNDSMS,0,0", opOnOff);
                    }
                }
            } else {
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), getActivity().getResources().getString(R.string.networkConnectionError)).show();
            }
        } else {
            mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSIMNumber);
        }
    }

    /**
     * Routes a reply by API_TYPE, which the most recently started request set. Example:
     * GetModeOfOperation sets 8 in onPreExecute, so its reply goes to getOperationStatus.
     */
    @Override
    public void callbackReturn(String result) {
        switch (API_TYPE) {
            case API_GET_CONTROLLER_DETAILS:
                getControllerDetails(result);
                break;
            case API_SIM_VERIFICATION:
                getSimVerificationDetails(result);
                break;
            case API_SMS_VERIFICATION:
                getSmsVerificationDetails(result);
                break;
            case API_CONTROLLER_DELETE:
                getContonllerDeleteDetails(result);
                break;
            case API_DND_STATUS:
                getOnOffStatus(result);
                break;
            case API_DEVICE_TRACE:
                getDeviceTraceDetails(result);
                break;
            case API_DEVICE_REPLACE:
                getReplaceDetails(result);
                break;
            case API_OPERATION_MODE_STATUS:
                getOperationStatus(result);
                break;
        }

    }

    /**
     * Closes the progress dialog first. On 200 it shows mDeviceId and mControllerSIMNumber, sets
     * controllerRefresh and shows a success dialog tagged viewController; other codes and parse
     * errors show a warning.
     */
    private void getReplaceDetails(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                tvQrCode.setText(mDeviceId);
                etControllerSimNubmber.setText(mControllerSIMNumber);
                PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", true);
                new AlertDialogView(getActivity(), getString(R.string.success), message, "viewController").show();
            } else if (status == 502) {
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Parses a details reply from either source. On 200 it reads the controller fields, stores the
     * WAP and WPS addresses and the mode flags in preferences, writes the data to the local
     * database when online, builds one map for setData, loads groups for the own role and wires
     * the group spinner. Other codes show the message in place of the panel; a parse error clears
     * controllerActive and shows the error or, offline, the network message.
     */
    private void getControllerDetails(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);

            alGroup = new ArrayList<Group>();
            if (status == 200) {
                tvEmptytxt.setVisibility(View.GONE);
                flViewController.setVisibility(View.VISIBLE);
                mControllerList.clear();
                String data = jObject.getString(startApp.data);
                JSONObject controllerObject = new JSONObject(data);
                HashMap<String, String> Controller = new HashMap<>();
                JSONObject controllerDetails = controllerObject.getJSONObject(startApp.controllerDetails);
                String simNumber = controllerDetails.getString(startApp.simNumber);
                String deviceName = controllerDetails.getString(startApp.deviceName);
                String countryCode = controllerDetails.getString(startApp.mobileCountryCode);
                String dealerId = controllerDetails.getString(startApp.serviceDealerId);
                String manualMode = controllerDetails.getString(startApp.manualStatus);
                String dndStatus = controllerDetails.getString(startApp.dndStatus);
                String dealerName = controllerDetails.getString(startApp.serviceDealerName);
                String dealerNumber = controllerDetails.getString(startApp.serviceDealerMobileNumber);
                String deviceId = controllerDetails.getString(startApp.deviceId);
                String productDesc = controllerDetails.getString(startApp.productDesc);
                String date = controllerDetails.getString(startApp.dateOfManufacture);
                String modelName = controllerDetails.getString(startApp.modelName);
                String productId = controllerDetails.getString(startApp.productId);
                String controllerType = controllerDetails.getString(startApp.categoryName);
                String operationMode = controllerDetails.getString(startApp.operationMode);
                String groupName = controllerDetails.getString(startApp.groupName);
                String userId = controllerDetails.getString(startApp.dealerId);
                int groupId = controllerDetails.getInt(startApp.groupId);
                String userDeviceId = controllerDetails.getString(startApp.userDeviceId);
                String passwordId = controllerDetails.getString(startApp.userId);
                String gprsMode = controllerDetails.getString(startApp.gprsMode);
                cctvStatusFlag = controllerDetails.getInt(startApp.cctvStatusFlag);
                cctvPackage = controllerDetails.getString(startApp.mobCctv);
                String localIp = controllerDetails.getString(startApp.wapIp);
                String localPort = controllerDetails.getString(startApp.wapPort);
                String wpsIp = controllerDetails.getString(startApp.wpsIp);
                String wpsPort = controllerDetails.getString(startApp.wpsPort);
                String appSmsMode = controllerDetails.getString(startApp.appSmsMode);
                PreferenceConnector.writeString(getActivity(), "wapIp", localIp);
                PreferenceConnector.writeString(getActivity(), "wapPort", localPort);
                PreferenceConnector.writeString(getActivity(), "wpsIp", wpsIp);
                PreferenceConnector.writeString(getActivity(), "wpsPort", wpsPort);

                // SHARE and CUSTOMER store the server's user id as shareUserId; other roles store
                // "0".
                if (own.equals("SHARE")) {
                    PreferenceConnector.writeString(getActivity(), "shareUserId", passwordId);
                } else if (own.equals("CUSTOMER")) {
                    PreferenceConnector.writeString(getActivity(), "shareUserId", passwordId);
                } else {
                    PreferenceConnector.writeString(getActivity(), "shareUserId", "0");
                }

                // operationMode must be a decimal integer string; otherwise Integer.valueOf throws
                // NumberFormatException, which the JSONException handler below does not catch.
                opCode = Integer.valueOf(operationMode);
                // Mode "9" is stored as SMS with restMode true, and mode "0" as voice call with
                // operationActionMode true; "0" leaves mWifiMode unchanged.
                switch (operationMode) {
                    case "0":
                        PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.voicecall));
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                        break;
                    case "1":
                        PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                        mWifiMode = getActivity().getString(R.string.sms);
                        break;
                    case "2":
                        PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wps));
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                        mWifiMode = getActivity().getString(R.string.wps);
                        break;
                    case "3":
                        PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wap));
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                        mWifiMode = getActivity().getString(R.string.wap);
                        break;
                    case "4":
                        PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.voicecall));
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                        mWifiMode = getActivity().getString(R.string.voicecall);
                        break;
                    case "9":
                        PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", true);
                        PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                        mWifiMode = getActivity().getString(R.string.wifi);
                        break;
                }
                // Kept as the old product id for ReplaceController, while mProductId may later be
                // replaced by DeviceTrace.
                oldProduct = controllerDetails.getString(startApp.productId);
                mUserName = controllerDetails.getString(startApp.customerName);
                mUserMobileNumber = controllerDetails.getString(startApp.cutomerNumber);

                // The server's device id replaces the one taken from the intent.
                mUserDeviceId = controllerDetails.getString(startApp.userDeviceId);
                mDeviceId = controllerDetails.getString(startApp.deviceId);

                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // Offline data came from that database, so it is written back only when online.
                if (isInternetPresent) {
                    DataBaseHelper.updateControllerDetails(getActivity(), passwordId, mUserDeviceId, groupId, userId, countryCode,
                            simNumber, deviceId, deviceName, groupName, operationMode, modelName, date,
                            dealerName, dealerNumber, manualMode, dndStatus, gprsMode, cctvPackage, cctvStatusFlag, localIp, localPort,
                            wpsIp, wpsPort, appSmsMode, productId);
                }

                Controller.put("simNumber", simNumber);
                Controller.put("deviceName", deviceName);
                Controller.put("mobileCountryCode", countryCode);
                Controller.put("dealerId", dealerId);
                Controller.put("manualStatus", manualMode);
                Controller.put("dndStatus", dndStatus);
                Controller.put("dealerName", dealerName);
                Controller.put("dealerNumber", dealerNumber);
                Controller.put("deviceId", deviceId);
                Controller.put("productDesc", productDesc);
                Controller.put("dateOfManufacture", date);
                Controller.put("modelName", modelName);
                Controller.put("productId", productId);
                // Stores the user_id preference value, not the server's userId field.
                Controller.put("userId", mUserId);
                Controller.put("categoryName", controllerType);
                Controller.put("operationMode", operationMode);
                Controller.put("gprsMode", gprsMode);
                Controller.put("smsAppmode",appSmsMode);
                Controller.put("groupName", groupName);
                Controller.put("groupId", String.valueOf(groupId));
                Controller.put("userDeviceId", userDeviceId);
                Controller.put("cctvStatusFlag", String.valueOf(cctvStatusFlag));

                mControllerList.add(Controller);
                PreferenceConnector.writeString(getActivity(), "controllerId", mUserDeviceId);
                // SHARE and CUSTOMER take the group name and id from the controller; only other
                // roles load a group list.
                if (own.equals("SHARE")) {
                    etGroupName.setText(controllerDetails.getString(startApp.groupName));
                    mGroupId = Integer.valueOf(controllerDetails.getString(startApp.groupId));
                } else if (own.equals("CUSTOMER")) {
                    etGroupName.setText(controllerDetails.getString(startApp.groupName));
                    mGroupId = Integer.valueOf(controllerDetails.getString(startApp.groupId));
                } else {
                    JSONArray groupDetailsArray = controllerObject.getJSONArray(startApp.groupDetails);
                    // An empty array leaves alGroup as the empty list created above.
                    if (groupDetailsArray.length() > 0) {
                        alGroup = new ArrayList<Group>();
                        for (int i = 0; i < groupDetailsArray.length(); i++) {
                            JSONObject groupObject = groupDetailsArray.getJSONObject(i);
                            int mUsergroupId = groupObject.getInt(startApp.userGroupId);
                            int mgroupUserId = groupObject.getInt(startApp.userId);
                            String mGroupName = groupObject.getString(startApp.groupName);
                            alGroup.add(new Group(mUsergroupId, mgroupUserId, mGroupName));
                        }
                    }
                    GroupAdapter adapter = new GroupAdapter(getActivity(), R.layout.list_item_groups, alGroup);
                    spGroup.setAdapter(adapter);
                    try {
                        for (int i = 0; i < alGroup.size(); i++) {
                            // Selects any group named agri farm, ignoring case and outer spaces;
                            // with several matches the last one wins, and setData may select the
                            // controller's own group afterwards.
                            if (alGroup.get(i).getmGroupName().trim().toLowerCase().equals("agri farm")) {
                                spGroup.setSelection(i);
                                etGroupName.setText(alGroup.get(i).getmGroupName());
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.i("info", e.getMessage());
                    }
                }
                // Picking a group updates mGroupId, mGroupName, the field and the global index,
                // and clears isActiveEditGroupName if it was set.
                spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        String groupName = alGroup.get(position).getmGroupName();
                        mGroupId = alGroup.get(position).getmUserGroupId();
                        etGroupName.setText(groupName);
                        etGroupName.setText(groupName);
                        mGroupName = groupName;
                        mGlobalData.setGroupName(position);
                        if (isActiveEditGroupName) {
                            System.out.println("mGroupName=" + mGroupName);
                            etGroupName.setText(mGroupName.toString());
                            isActiveEditGroupName = false;
                        }

                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                        Log.i("info", "parent");
                    }
                });
                // setData runs before the name check because it is what sets mControllerName.
                setData(mControllerList);
                ViewControllerCustomer.ivServiceReq.setEnabled(true);
                // The service-request icon stays disabled when the controller has no name.
                if (mControllerName.equals("")) {
                    ViewControllerCustomer.ivServiceReq.setEnabled(false);
                }
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // Offline, editing is disabled but WPS stays usable, matching the WPS-only offline
                // path in sendOperationStatus.
                if (!isInternetPresent) {
                    ViewControllerCustomer.ivEdit.setEnabled(false);
                    tgWps.setEnabled(true);
                    ivWps.setEnabled(true);
                }
            } else if (status == 502) {
                ViewControllerCustomer.ivServiceReq.setEnabled(false);
                tvEmptytxt.setVisibility(View.VISIBLE);
                tvEmptytxt.setText(message);
                flViewController.setVisibility(View.GONE);
            } else {
                ViewControllerCustomer.ivServiceReq.setEnabled(false);
                tvEmptytxt.setVisibility(View.VISIBLE);
                tvEmptytxt.setText(message);
                flViewController.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            PreferenceConnector.writeBoolean(getActivity(), "controllerActive", false);
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                ViewControllerCustomer.ivServiceReq.setEnabled(false);
                tvEmptytxt.setVisibility(View.VISIBLE);
                tvEmptytxt.setText(e.getMessage());
                flViewController.setVisibility(View.GONE);
            } else {
                ViewControllerCustomer.ivServiceReq.setEnabled(false);
                tvEmptytxt.setVisibility(View.VISIBLE);
                tvEmptytxt.setText(getResources().getString(R.string.networkConnectionError));
                flViewController.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Copies the first map into fields and widgets, then sets toggles from the mode, GPRS,
     * SMS-application and DND codes. An empty SIM number disables the DND toggle, settings,
     * Replace and the mode controls and clears controllerActive; otherwise controllerActive is set
     * and isEdit decides whether the mode controls are enabled. The spinner-restore flags are set
     * before the spinners are selected, and an empty list shows the no-details message instead.
     */
    private void setData(ArrayList<HashMap<String, String>> controllerList) {
        if (controllerList.size() > 0) {
            String passwordId = controllerList.get(0).get("userId");
            mDeviceId = controllerList.get(0).get("deviceId");
            mGroupName = controllerList.get(0).get("groupName");
            mControllerName = controllerList.get(0).get("deviceName");
            mCountryCode = controllerList.get(0).get("mobileCountryCode");
            mControllerSIMNumber = controllerList.get(0).get("simNumber");
            mModeOfOperation = controllerList.get(0).get("operationMode");
            mGprsMode = controllerList.get(0).get("gprsMode");
            mSmsAppMode = controllerList.get(0).get("smsAppmode");
            mModelName = controllerList.get(0).get("modelName");
            mToggleStatus = controllerList.get(0).get("dndStatus");
            mManufacturingDate = controllerList.get(0).get("dateOfManufacture");
            mDealerName = controllerList.get(0).get("dealerName");
            mDealerNumber = controllerList.get(0).get("dealerNumber");
            mProductId = controllerList.get(0).get("productId");
            mDealerId = controllerList.get(0).get("dealerId");
            // groupId and cctvStatusFlag were stored with String.valueOf of ints, so these parses
            // succeed for maps built by the details handler.
            mGroupId = Integer.valueOf(controllerList.get(0).get("groupId"));
            cctvStatusFlag = Integer.valueOf(controllerList.get(0).get("cctvStatusFlag"));
            // Saves the confirmed SIM number so getObjectCreation can read it the next time the
            // view is created.
            PreferenceConnector.writeString(getActivity(), "controllerSimNumber", mControllerSIMNumber);
            mToggleCurrentState = mModeOfOperation;
            tvQrCode.setText(mDeviceId);

            tvModelName.setText(mModelName);

            tvManufacturingDate.setText(mManufacturingDate);

            tvDealerName.setText(mDealerName);
            tvDealerNumber.setText(mDealerNumber);
            etGroupName.setText(mGroupName);
            etControllerName.setText(mControllerName);
            etControllerSimNubmber.setText(mControllerSIMNumber);

            // Mode "0" checks no toggle; "9" checks the Wi-Fi toggle but records SMS as
            // operationMode.
            switch (mModeOfOperation) {
                case "0":
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.voicecall));
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", true);
                    break;
                case "1":
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                    tgSms.setChecked(true);
                    mWifiMode = getActivity().getString(R.string.sms);
                    break;
                case "2":
                    tgWps.setChecked(true);
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wps));
                    mWifiMode = getActivity().getString(R.string.wps);
                    break;
                case "3":
                    tgWap.setChecked(true);
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wap));
                    mWifiMode = getActivity().getString(R.string.wap);
                    break;
                case "4":
                    tgVoiceCall.setChecked(true);
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.voicecall));
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                    mWifiMode = getActivity().getString(R.string.voicecall);
                    break;
                case "9":
                    tgWifi.setChecked(true);
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                    mWifiMode = getActivity().getString(R.string.wifi);
                    break;
            }

            // Codes other than "5"/"6" and "7"/"8" leave those toggles as they were.
            if (mGprsMode.equals("5")) {
                tgGprs.setChecked(false);
                mChangeGprsState = mGprsMode;
            } else if (mGprsMode.equals("6")) {
                tgGprs.setChecked(true);
                mChangeGprsState = mGprsMode;
            }

            if (mSmsAppMode.equals("7")) {
                tgSmsApp.setChecked(false);
                mToggleSmsAppChangeState = mSmsAppMode;
            } else if (mSmsAppMode.equals("8")) {
                tgSmsApp.setChecked(true);
                mToggleSmsAppChangeState = mSmsAppMode;
            }


            // Only "1" turns the DND toggle on; any other value turns it off.
            if (mToggleStatus.equals("1")) {
                tgOnOff.setChecked(true);
            } else {
                tgOnOff.setChecked(false);
            }
            if (etControllerSimNubmber.getText().toString().equals("")) {
                PreferenceConnector.writeBoolean(getActivity(), "controllerActive", false);
                tgOnOff.setEnabled(false);
                ViewControllerCustomer.ivSettings.setEnabled(false);
                btnReplace.setEnabled(false);
                btnReplace.setAlpha(0.6f);
                ivWifiReset.setEnabled(false);
                ivGprs.setEnabled(false);
                ivSms.setEnabled(false);
                ivVoiceCall.setEnabled(false);
                ivWifi.setEnabled(false);
                ivWap.setEnabled(false);
                ivWps.setEnabled(false);
                ivSmsApp.setEnabled(false);

                tgGprs.setEnabled(false);
                tgSms.setEnabled(false);
                tgVoiceCall.setEnabled(false);
                tgWifi.setEnabled(false);
                tgWap.setEnabled(false);
                tgWps.setEnabled(false);
                tgSmsApp.setEnabled(false);

            } else {
                btnReplace.setEnabled(true);
                btnReplace.setAlpha(1f);
                PreferenceConnector.writeBoolean(getActivity(), "controllerActive", true);
                if (isEdit) {
                    tgOnOff.setEnabled(true);
                    ivWifiReset.setEnabled(true);
                    ivGprs.setEnabled(true);
                    ivSms.setEnabled(true);
                    ivVoiceCall.setEnabled(true);
                    ivWifi.setEnabled(true);
                    ivSmsApp.setEnabled(true);
                    ivWap.setEnabled(true);
                    ivWps.setEnabled(true);

                    tgGprs.setEnabled(true);
                    tgSms.setEnabled(true);
                    tgVoiceCall.setEnabled(true);
                    tgWifi.setEnabled(true);
                    tgWap.setEnabled(true);
                    tgWps.setEnabled(true);
                    tgSmsApp.setEnabled(true);
                } else {
                    tgOnOff.setEnabled(false);
                    ivWifiReset.setEnabled(false);
                    ivGprs.setEnabled(false);
                    ivSms.setEnabled(false);
                    ivVoiceCall.setEnabled(false);
                    ivWifi.setEnabled(false);
                    ivWap.setEnabled(false);
                    ivWps.setEnabled(false);
                    ivSmsApp.setEnabled(false);

                    tgGprs.setEnabled(false);
                    tgSms.setEnabled(false);
                    tgVoiceCall.setEnabled(false);
                    tgWifi.setEnabled(false);
                    tgWap.setEnabled(false);
                    tgWps.setEnabled(false);
                    tgSmsApp.setEnabled(false);
                }
            }

            isActiveEditCountryCode = true;
            isActiveEditOperation = true;
            isActiveEditGroupName = true;

            // Selects the controller's group; list names are trimmed before comparing, so an entry
            // " Farm " matches a saved "Farm".
            for (int i = 0; i < alGroup.size(); i++) {
                if (alGroup.get(i).getmGroupName().trim().equals(mGroupName)) {
                    spGroup.setSelection(i);
                }
            }


            // The last country with a matching code is selected; with no saved code, fixed index
            // 107 is used.
            if (!mCountryCode.equals("")) {
                try {
                    for (int i = 0; i < alCountry.size(); i++) {
                        if (alCountry.get(i).getmCountryCode().trim().equals(mCountryCode)) {
                            spCountryCode.setSelection(i);
                        }
                    }
                } catch (NullPointerException e) {

                }
            } else {
                try {
                    spCountryCode.setSelection(107);
                } catch (NullPointerException e) {
                    Log.i("info", e.getMessage());
                }
            }
        } else {
            tvEmptytxt.setVisibility(View.VISIBLE);
            tvEmptytxt.setText(getString(R.string.no_value_for_controllerDetails));
            flViewController.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the SIM check for both edits and replacements. On 200 it sets the marker from
     * isActiveEditSimCode, clears msgCode, builds the activation text from QRCODE, the main
     * country field and the user's mobile number, and starts the poll while the progress dialog
     * stays up. Other codes and parse errors close the dialog and warn.
     */
    private void getSimVerificationDetails(String response) {
        mTryAttempt = 0;
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                // A replacement marks "OldNumber" so the poll ends in ReplaceController; an edit
                // marks "NewNumber" so it ends in SMSVerification.
                if (isActiveEditSimCode) {
                    String mSIMNumber = etSimNumber.getText().toString();
                    mSimNumber = "OldNumber";
                } else {
                    String mSIMNumber = etControllerSimNubmber.getText().toString();
                    mSimNumber = "NewNumber";
                }
                PreferenceConnector.writeString(getActivity(), "msgCode", "");
                // Stores the confirmed SIM number, not the one being verified.
                PreferenceConnector.writeString(getActivity(), "controllerSimNumber", mControllerSIMNumber);
                String userMobileNumber = PreferenceConnector.readString(getActivity(), "mobileNumber", "");
                activeCode = SendSms.getControllerActivate(QRCODE, etCountryCode.getText().toString(), userMobileNumber);
                CheckSMSRececived();
            } else if (status == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Checks msgCode every 2 seconds until it is non-empty or 60 checks have passed, about 120
     * seconds. On a reply, the new SIM number comes from the dialog for a replacement or the main
     * field for an edit, and the marker picks SMSVerification or ReplaceController. If offline at
     * that moment, the activity is closed.
     */
    private void CheckSMSRececived() {
        mTryAttempt++;
        Log.i("mTryAttempt", "" + mTryAttempt);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Stops quietly if the fragment has left its activity while waiting.
                if (getActivity() == null) {
                    return;
                }
                String msgStatus = PreferenceConnector.readString(getActivity().getApplicationContext(), "msgCode", "");
                if (msgStatus.equals("")) {
                    if (mTryAttempt >= 60) {
                        mProgressDialog.dismiss();
                        new AlertDialogView(getActivity(), getString(R.string.warning), "Controller Communication Failed!").show();
                    } else {
                        CheckSMSRececived();
                    }
                } else {
                    if (isActiveEditSimCode) {
                        mControllerSIMNumber = etSimNumber.getText().toString();
                    } else {
                        mControllerSIMNumber = etControllerSimNubmber.getText().toString();
                    }
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        if (mSimNumber.equals("NewNumber")) {
                            new SMSVerification().execute(mControllerSIMNumber);
                        } else {
                            new ReplaceController().execute(mControllerSIMNumber);
                        }
                    } else {
                        getActivity().finish();
                    }
                }
            }
        }, 2000);
    }

    /**
     * Tags the reply as a replacement result. The request carries the stored user id, the sub-user
     * id, this device id, oldProduct, mProductId from DeviceTrace and simNumber from the dialog.
     */
    private class ReplaceController extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_DEVICE_REPLACE;
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mServiceConnector.addReplaceDevice(userId, mSubUserId, mUserDeviceId, oldProduct, mProductId, simNumber);
            return null;
        }
    }

    /**
     * Closes the progress dialog first. On 200 it stores the product id of the traced device and
     * enables the dialog's OK; any other result leaves OK disabled and shows the message.
     */
    private void getDeviceTraceDetails(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                String data = jObject.getString(startApp.data);
                JSONObject jsonobj = new JSONObject(data);
                mProductId = jsonobj.getString(startApp.productId);
                tvOk.setEnabled(true);
                tvOk.setAlpha(1f);
            } else if (status == 502) {
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Traces mTraceCode on the server with its own progress dialog, which getDeviceTraceDetails
     * closes.
     */
    private class DeviceTrace extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_DEVICE_TRACE;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
            mServiceConnector.addReplaceDeviceTraceDealer(userId, mSubUserId, mTraceCode, mUserDeviceId);
            return null;
        }
    }

    /**
     * Handles the update reply. On 200 it records the operation mode for mSendType, sets
     * controllerRefresh and shows a success dialog tagged viewController. A duplicate-name reply
     * is replaced by a localized message containing the entered name; other messages are shown as
     * sent.
     */
    private void getSmsVerificationDetails(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                if (mSendType.equals(getActivity().getString(R.string.sms))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                    mWifiMode = getActivity().getString(R.string.sms);
                } else if (mSendType.equals(getActivity().getString(R.string.voicecall))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.voicecall));
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
                    mWifiMode = getActivity().getString(R.string.voicecall);
                } else if (mSendType.equals(getActivity().getString(R.string.wap))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wap));
                    mWifiMode = getActivity().getString(R.string.wap);
                } else if (mSendType.equals(getActivity().getString(R.string.wps))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wps));
                    mWifiMode = getActivity().getString(R.string.wps);
                } else if (mSendType.equals(getActivity().getString(R.string.wifi))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                    mWifiMode = getActivity().getString(R.string.wifi);
                }
                PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", true);
                new AlertDialogView(getActivity(), getString(R.string.success), message, "viewController").show();
            } else if (status == 502) {
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            } else {
                if (message.equals("This Controller name already exists")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.the_app_name) + etControllerName.getText().toString() + getString(R.string.already_exists_please_enter_different_name)).show();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                }
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }


    /**
     * Checks a SIM number on the server using mCountryCode from the main screen, also during a
     * replacement; the reply goes to getSimVerificationDetails.
     */
    public class SIMVerification extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SIM_VERIFICATION;
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.simVerication(mUserId, mProductId, mDealerId, mCountryCode, params[0]);
            return null;
        }
    }

    /**
     * Sends the edited name, group, modes, role code and activation text with the SIM number
     * passed in; the reply goes to getSmsVerificationDetails.
     */
    private class SMSVerification extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SMS_VERIFICATION;
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.updateViewController(mUserId, mUserDeviceId, mCountryCode, params[0], mControllerName,
                    mGroupId, mModeOfOperation, mEditType, mGprsMode, mSmsAppMode, activeCode);

            return null;
        }
    }

    /**
     * On 200 the local row is removed next and that task closes the progress dialog; other results
     * close it here and warn.
     */
    private void getContonllerDeleteDetails(String response) {
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                new deleteLocalDbController().execute(message);

            } else if (status == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * On 200, commits sToggleStatus as the saved DND state and passes a text with the controller
     * name, or its device id when the name is empty, to SendSms.sendToastSms. Any failure returns
     * the toggle to the saved state through setRetainStatus.
     */
    private void getOnOffStatus(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                onOffStatus = true;
                mToggleStatus = sToggleStatus;
                String controllerName = mControllerName;
                if (controllerName.equals("")) {
                    controllerName = mDeviceId;
                }
                if (mToggleStatus.equals("1")) {
                    String sms = getString(R.string.dnd_on) + controllerName;
                    SendSms.sendToastSms(getActivity(), sms);
                } else {
                    String sms = getString(R.string.dnd_off) + controllerName;
                    SendSms.sendToastSms(getActivity(), sms);
                }
            } else if (status == 502) {
                setRetainStatus();
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            } else {
                setRetainStatus();
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            setRetainStatus();
            new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * On 200, commits the pending code for the send type to its confirmed field and the local
     * database, updates operationMode and mWifiMode, then reads appMode from the first data
     * element into opCode and the rest-mode flags. Failures and parse errors roll back through
     * operationModeStatus. An empty data array throws at getJSONObject(0), so the rollback then
     * runs after the commits above.
     */
    private void getOperationStatus(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                String dataObject = jObject.getString(startApp.data);
                JSONArray jsonArray = new JSONArray(dataObject);
                PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", true);
                if (mSendType.equals(getActivity().getString(R.string.gprs))) {
                    mToggleGprsState = mChangeGprsState;
                    mGprsMode = mChangeGprsState;
                    DataBaseHelper.updateControllerWps(getActivity(), mUserId, mUserDeviceId,
                            mChangeGprsState, "GPRS_MODE", isInternetPresent);
                } else if (mSendType.equals(getActivity().getString(R.string.SMS_Application_Mode))) {
                    mToggleSmsAppState = mToggleSmsAppChangeState;
                    mSmsAppMode = mToggleSmsAppChangeState;
                    DataBaseHelper.updateControllerWps(getActivity(), mUserId, mUserDeviceId,
                            mToggleSmsAppChangeState, "APP_SMS_MODE", isInternetPresent);
                } else if (!mSendType.equals("view") && !mSendType.equals("wifireset")) {
                    mChangeState = mToggleState;
                    mModeOfOperation = mChangeState;
                    DataBaseHelper.updateControllerWps(getActivity(), mUserId, mUserDeviceId,
                            mChangeState, "OPERATION_MODE", isInternetPresent);
                }

                Log.i("mSendType=", mSendType);

                if (mSendType.equals(getActivity().getString(R.string.sms))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                    mWifiMode = getActivity().getString(R.string.sms);
                } else if (mSendType.equals(getActivity().getString(R.string.voicecall))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.voicecall));
                    mWifiMode = getActivity().getString(R.string.voicecall);
                } else if (mSendType.equals(getActivity().getString(R.string.wifi))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
                    mWifiMode = getActivity().getString(R.string.wifi);
                } else if (mSendType.equals(getActivity().getString(R.string.wap))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wap));
                    mWifiMode = getActivity().getString(R.string.wap);
                } else if (mSendType.equals(getActivity().getString(R.string.wps))) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.wps));
                    mWifiMode = getActivity().getString(R.string.wps);
                }

                // appMode "0" and "9" write restMode true and any other value writes false; only
                // "9" sets REST_MODE.
                JSONObject jsonobj = jsonArray.getJSONObject(0);
                String mApplicationMode = jsonobj.getString("appMode");
                System.out.println("appMode=" + mApplicationMode);
                opCode = Integer.valueOf(mApplicationMode);
                if (mApplicationMode.equals("0")) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(),
                            "operationMode", getActivity().getString(R.string.voicecall));
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(),
                            "operationActionMode", true);
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", true);
                    REST_MODE = false;
                } else if (mApplicationMode.equals("9")) {
                    PreferenceConnector.writeString(getActivity().getApplicationContext(),
                            "operationMode", getActivity().getString(R.string.sms));
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(),
                            "operationActionMode", false);
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", true);
                    REST_MODE = true;
                } else {
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
                    PreferenceConnector.writeBoolean(getActivity().getApplicationContext(),
                            "operationActionMode", false);
                    REST_MODE = false;
                }

            } else if (status == 502) {
                operationModeStatus();
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            } else {
                operationModeStatus();
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            operationModeStatus();
            new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Rolls the pending choice back: the GPRS and SMS-application toggles are reset from mGprsMode
     * and mSmsAppMode, while a mode send unchecks its toggle and disables its send icon. The
     * preference flags written afterwards depend on REST_MODE.
     */
    private void operationModeStatus() {
        if (mSendType.equals(getActivity().getString(R.string.gprs))) {
            mChangeGprsState = mGprsMode;
            if (mChangeGprsState.equals("5")) {
                tgGprs.setChecked(false);
            } else if (mChangeGprsState.equals("6")) {
                tgGprs.setChecked(true);
            }
        } else if (mSendType.equals(getActivity().getString(R.string.SMS_Application_Mode))) {
            mToggleSmsAppChangeState = mSmsAppMode;
            if (mToggleSmsAppChangeState.equals("7")) {
                tgSmsApp.setChecked(false);
            } else if (mToggleSmsAppChangeState.equals("8")) {
                tgSmsApp.setChecked(true);
            }
        } else if (mSendType.equals(getActivity().getString(R.string.sms))) {
            mChangeState = mModeOfOperation;
            tgSms.setChecked(false);
            ivSms.setEnabled(false);
        } else if (mSendType.equals(getActivity().getString(R.string.voicecall))) {
            mChangeState = mModeOfOperation;
            tgVoiceCall.setChecked(false);
            ivVoiceCall.setEnabled(false);
        } else if (mSendType.equals(getActivity().getString(R.string.wifi))) {
            mChangeState = mModeOfOperation;
            tgWifi.setChecked(false);
            ivWifi.setEnabled(false);
        } else if (mSendType.equals(getActivity().getString(R.string.wap))) {
            mChangeState = mModeOfOperation;
            tgWap.setChecked(false);
            ivWap.setEnabled(false);
        } else if (mSendType.equals(getActivity().getString(R.string.wps))) {
            mChangeState = mModeOfOperation;
            tgWps.setChecked(false);
            ivWps.setEnabled(false);
        }
        if (REST_MODE) {
            PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", false);
            PreferenceConnector.writeBoolean(getActivity(), "operationActionMode", false);
        } else {
            PreferenceConnector.writeString(getActivity().getApplicationContext(), "operationMode", getActivity().getString(R.string.sms));
            PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "restMode", true);
            PreferenceConnector.writeBoolean(getActivity().getApplicationContext(), "operationActionMode", false);
        }
    }


    /**
     * Same handling as getReplaceDetails for a replacement reply, closing the progress dialog
     * first.
     */
    private void showReplaceResult(String response) {
        mProgressDialog.dismiss();
        StartApplication startApp = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(response);
            int status = jObject.getInt(startApp.code);
            String message = jObject.getString(startApp.message);
            if (status == 200) {
                tvQrCode.setText(mDeviceId);
                etControllerSimNubmber.setText(mControllerSIMNumber);
                PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", true);
                new AlertDialogView(getActivity(), getString(R.string.success), message, "viewController").show();
            } else if (status == 502) {
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getActivity().getResources().getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Returns the DND toggle to the saved mToggleStatus and clears onOffStatus.
     */
    private void setRetainStatus() {
        onOffStatus = false;
        if (mToggleStatus.equals("1")) {
            tgOnOff.setChecked(true);
        } else {
            tgOnOff.setChecked(false);
        }
    }

    /**
     * Loads details online; API_TYPE is set by getControllerDetails() before this task starts.
     */
    private class getControllerDetails extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.getViewControllerDetails(mUserId, mSubUserId, params[0]);
            return null;
        }
    }

    /**
     * Reads the saved details JSON from the database off the main thread, then passes it to
     * callbackReturn in onPostExecute on the main thread, with API_TYPE already set to the details
     * tag by getControllerDetails().
     */
    private class OffLineGetControllerDetails extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return DataBaseHelper.getMyViewControllerDetails(getActivity(), mUserDeviceId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callbackReturn(result);
        }
    }

    /**
     * Sends a DND command over WifiSocket. params[0] is the command and params[1] the on/off code
     * kept for the follow-up GetDNDStatus, which runs only on 200 while online; other outcomes
     * close the progress dialog and warn.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {
        String mStatus = "";

        @Override
        protected String doInBackground(String... params) {
            mStatus = params[1];
            return WifiSocket.getSocketReceive(getActivity(), params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            StartApplication startApp = new StartApplication();
            try {
                JSONObject jObject = new JSONObject(result);
                int status = jObject.getInt(startApp.code);
                if (status == 200) {
                    String message = jObject.getString(startApp.message);
                    Log.i("AFTER RESPONSE", "\n" + message);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new GetDNDStatus().execute(mStatus, mUserDeviceId);
                    } else {
                        mProgressDialog.dismiss();
                        new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                    }

                } else {
                    mProgressDialog.dismiss();
                    String message = jObject.getString(startApp.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /**
     * sToggleStatus is written on the background thread and read later by getOnOffStatus to commit
     * the DND state.
     */
    private class GetDNDStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_DND_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {
            sToggleStatus = params[0];
            mServiceConnector.getDNDStatus(mUserId, params[1], sToggleStatus, mSubUserId, smsDNDCode);
            return null;
        }
    }

    /**
     * Deletes the device on the server with its own progress dialog; the reply goes to
     * getContonllerDeleteDetails.
     */
    private class deleteControllerValues extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_CONTROLLER_DELETE;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.deleteViewControllerDetails(params[0], mUserId);
            return null;
        }
    }

    /**
     * Removes the controller from the local database using the ids stored in preferences, then
     * closes the progress dialog, sets controllerRefresh and shows the server's message in a
     * success dialog.
     */
    private class deleteLocalDbController extends AsyncTask<String, Void, Void> {
        String mMessage = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            mMessage = params[0];
            String mControllerId = PreferenceConnector.readString(getActivity(), "controllerId", "");
            // This local shadows the mUserId field, and its default is "" rather than "0".
            String mUserId = PreferenceConnector.readString(getActivity(), "user_id", "");
            boolean isLocalDbController = DataBaseHelper.deleteLocalDbController(getActivity(), mUserId, mControllerId);
            Log.i("Del Localdbvalues=",""+isLocalDbController);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            PreferenceConnector.writeBoolean(getActivity(), "controllerRefresh", true);
            new AlertDialogView(getActivity(), getString(R.string.success), mMessage, "viewController").show();
        }
    }

    /**
     * Shows its own progress dialog and tags the reply for getOperationStatus. params[0] is the
     * code kept in sToggleStatus, params[1] is the device id, and the command sent is
     * smsModeOperation from sendStatus.
     */
    private class GetModeOfOperation extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
            API_TYPE = API_OPERATION_MODE_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {
            sToggleStatus = params[0];
            mServiceConnector.getOperationStatus(mUserId, params[1], sToggleStatus, mSubUserId, smsModeOperation);
            return null;
        }

    }

}
