/*
 * Runs the screen that registers a controller unit with the server, using three server steps and
 * then a wait for a confirmation code. A device id, typed or scanned from a QR code, is traced to
 * load the dealer name, phone, product id and dealer id. Submitting validates the form and asks
 * for SIM verification, then polls the msgCode preference until it is filled and sends the
 * add-unit request. Every request goes through one ServiceConnector whose replies arrive in
 * callbackReturn, which picks a parser by the API_TYPE field that each AsyncTask sets in
 * onPreExecute. The group and country spinners fill read-only-style fields and supply mGroupId and
 * mCountryCode, and a successful add returns RESULT_OK with a refresh flag set.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.SharedElementCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUnit extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener, TextWatcher {


    /**
     * Request kinds stored in API_TYPE; callbackReturn switches on them to pick the parser for a
     * server reply.
     */
    public final int API_DEVICE_TRACE = 1;
    public final int API_SIM_VERIFICATION = 2;
    public final int API_SMS_VERIFICATION = 3;
    public final int API_GROUP_LIST = 4;


    /**
     * Bundle key under which the last scanned Barcode is kept across recreation; setBarcode reads
     * it back in onCreate.
     */
    public static final String BARCODE_KEY = "BARCODE";

    ImageView ivArrow;
    ImageView ivQRScanner, ivSIMNumberTxtClear, ivControllerNameTxtClear;
    ImageView ivVerify;
    EditText etDeviceId;
    EditText etCountryCode;
    EditText etControllerName;
    EditText etControllerSIMNumber;

    Button btnSubmit, btnCancel;
    ArrayList<Country> alCountry;
    ProgressDialog mProgressDialog;

    /**
     * Set in each task's onPreExecute on the UI thread before its request starts; callbackReturn
     * reads it, so a reply is parsed as the kind of the task started last.
     */
    public int API_TYPE = 1;

    /**
     * mTraceCode holds the device id sent by DeviceTrace; it is copied from etDeviceId when the
     * verify icon is tapped or a QR result arrives.
     */
    String mTraceCode, mOwnerState = "1";
    private Barcode mBarcodeResult;

    int mUserType = 1;
    int mDefaultCountryCode = 0;
    /**
     * Number of msgCode polls made since the SIM verification reply; reset to 0 there and raised
     * by each CheckSMSRececived call.
     */
    int mTryAttempt = 0;

    /**
     * Filled only by a successful device trace; mProductId and mDealerId are sent again with the
     * SIM verification and add-unit requests, so they hold whatever the last successful trace
     * returned.
     */
    String mUserName, mMobileNumber, mCity, mProductId, mDealerId;
    /**
     * mControllerName and mControllerSIMNumber are trimmed copies taken only once validation
     * passes; mCountryCode is set by the country spinner in the same call that writes the "+code"
     * text of etCountryCode.
     */
    String mControllerName, mControllerSIMNumber, mCountryCode;


    Spinner spCountryCode, spGroups;
    RelativeLayout rlAddUnit;
    TextView tvDealerName;
    TextView tvDealerPhoneNumber;

    CommonMethods mCommonMethods;
    ConnectionDetector mConnectionDetector;

    GlobalData mGlobalData;
    EditText etGroup;
    ArrayList<Group> mGroupList;
    /**
     * Group id sent with the add-unit request; set only by the group spinner's selection listener,
     * so it stays 0 until that listener runs.
     */
    int mGroupId;
    int mDefaultGroup = 0;
    ServiceConnector mServiceConnector;
    SendSms smsObject;
    /**
     * Created in a field initializer while the activity is built on the main thread, so the
     * polling runnables it posts run there and may touch views.
     */
    private final Handler mSmsHandler = new Handler();

    Boolean isInternetPresent = false;
    InputMethodManager mInputMethodManager;
    //Checking countrycode object
    boolean isActiveCountryCode = false, isActiveGroup = false;
    /**
     * Activation string built after SIM verification succeeds from the device id, the country code
     * field text and the stored mobile number; sent as the last argument of the add-unit request.
     */
    String activeCode = "";

    public AddUnit() {
    }

    @Override
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        super.setEnterSharedElementCallback(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_unit);
        // Order matters: helpers and the connector exist before any view work, views are bound
        // before the group request and country adapter use them, and the saved barcode is restored
        // after the text watchers are attached, so its setText passes through afterTextChanged.
        getObjectCreation();
        getWidgetConfiguration();
        getGroupList();
        getCountryName();
        getTextFocusListener();
        setBarcode(savedInstanceState);
        registerBaseActivityReceiver();

    }


    /* Explicitly the Instances are created here */
    private void getObjectCreation() {

        mCommonMethods = new CommonMethods();
        mGlobalData = GlobalData.getInstance();
        // Resets the shared country index each time the screen is built; the country listener
        // later stores the chosen row position here, not the dial code.
        mGlobalData.setCountryCode(0);
        //Defined Interface for service connection
        mServiceConnector = new ServiceConnector();
        // Registering this activity makes callbackReturn the single entry point for every reply
        // from this connector.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        smsObject = new SendSms(this);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /*Explicitly the Widgets are initiated here */
    private void getWidgetConfiguration() {
        rlAddUnit = (RelativeLayout) findViewById(R.id.view_add_unit);
        etDeviceId = (EditText) findViewById(R.id.et_device_id);
        etControllerName = (EditText) findViewById(R.id.et_controller_name);
        etControllerSIMNumber = (EditText) findViewById(R.id.et_sim_number);
        btnSubmit = (Button) findViewById(R.id.btn_add_unit_submit);
        btnCancel = (Button) findViewById(R.id.btn_add_unit_cancel);

        ivQRScanner = (ImageView) findViewById(R.id.iv_qr_scanner);
        ivSIMNumberTxtClear = (ImageView) findViewById(R.id.iv_sim_number_text_clear);
        ivVerify = (ImageView) findViewById(R.id.iv_verify);
        ivControllerNameTxtClear = (ImageView) findViewById(R.id.iv_controller_name_text_clear);

        tvDealerName = (TextView) findViewById(R.id.et_dealer_name);
        tvDealerPhoneNumber = (TextView) findViewById(R.id.et_dealer_number);
        etCountryCode = (EditText) findViewById(R.id.et_country_code);
        etGroup = (EditText) findViewById(R.id.et_group);
        spCountryCode = (Spinner) findViewById(R.id.spinner_country);
        spGroups = (Spinner) findViewById(R.id.spinner_group);
        ivArrow = (ImageView) findViewById(R.id.iv_back_icon);
        ivArrow.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        etCountryCode.setOnClickListener(this);
        etGroup.setOnClickListener(this);

        ivQRScanner.setOnClickListener(this);
        ivControllerNameTxtClear.setOnClickListener(this);
        ivSIMNumberTxtClear.setOnClickListener(this);
        ivVerify.setOnClickListener(this);

        // The activity itself watches both the device id and the controller name fields; the SIM
        // number field gets its own watcher in getTextFocusListener.
        etDeviceId.addTextChangedListener(this);

        etControllerName.addTextChangedListener(this);
        // Both clear icons start hidden and appear only once their field has text.
        ivSIMNumberTxtClear.setVisibility(View.GONE);
        ivControllerNameTxtClear.setVisibility(View.GONE);


    }

    /* Get Group List */
    private void getGroupList() {
        // Offline, no request is made and no warning is shown: the group spinner stays empty and
        // mGroupId remains 0.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetGroupList().execute();
        }
    }

    /* Retrieving the Country names and countrycode Based on Geocoder */
    private void getCountryName() {

        alCountry = new ArrayList<>();
        // The empty list made above is replaced by the rows from DataBaseHelper; the adapter and
        // the selection listener both index into this same list.
        alCountry = DataBaseHelper.getCountrys(this);
        CoutryAdapter coutryAdapter = new CoutryAdapter(AddUnit.this, R.layout.list_item_country, alCountry);

        spCountryCode.setAdapter(coutryAdapter);
        spCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Any selection, even of row 0, clears the pending flag, so a later OpenSpinner
                // layout pass will not reopen the country dropdown.
                isActiveCountryCode = false;
                String code = alCountry.get(position).getmCountryCode();
                // Row 0 leaves the code field, mCountryCode and the SIM number untouched. For
                // another row whose code is "91", the field shows "+91", mCountryCode becomes "91"
                // and the SIM field is emptied, because the number is checked against mCountryCode
                // at submit.
                if (position != 0) {
                    etCountryCode.setText("+" + code);
                    etControllerSIMNumber.setText("");
                    mCountryCode = code;
                    mGlobalData.setCountryCode(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        setDefaultContryCode();
    }

    //Setting Default CountryCode using Shared Preference
    private void setDefaultContryCode() {
        // Coordinates come from preferences as strings, defaulting to "0.0", and are parsed to
        // doubles for the country lookup; an empty country name falls back to India.
        String mCurrentLat = PreferenceConnector.readString(this, "latitude", "0.0");
        String mCurrentLong = PreferenceConnector.readString(this, "longitude", "0.0");
        String mCountry = mCommonMethods.getCountryName(AddUnit.this, Double.valueOf(mCurrentLat),
                Double.valueOf(mCurrentLong));
        if (mCountry.equals("")) mCountry = "India";

        try {
            // Names are compared trimmed and lower-cased, and the loop does not stop at a hit, so
            // the last matching row is selected. setSelection fires the spinner listener, which
            // fills the code field when that row is not row 0. A NullPointerException inside the
            // loop is caught and ends it.
            for (int i = 0; i < alCountry.size(); i++) {
                if (alCountry.get(i).getmCountryName().trim().toLowerCase().equals(mCountry.trim().toLowerCase())) {
                    spCountryCode.setSelection(i);
                    mDefaultCountryCode = i;

                }
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Only afterTextChanged acts; this and onTextChanged are empty callbacks required by
     * TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Only the leading spaces are removed from the name. The setText call re-enters this
        // method, which stops once the name no longer starts with a space.
        if (etControllerName.getText().toString().startsWith(" ")) {
            etControllerName.setText(etControllerName.getText().toString().replaceFirst("^ +", ""));
        }
        // Because the watcher is shared, the edited field is found through the view holding focus.
        // With nothing focused getCurrentFocus returns null, the NullPointerException is caught,
        // and only the space trimming above has run.
        try {
            EditText etCurrent = (EditText) getCurrentFocus().findViewById(
                    getCurrentFocus().getId());
            // Editing the device id wipes the dealer details, and inputValidation refuses to
            // submit while the dealer name is empty, so a changed id must be traced again with the
            // verify icon.
            if (getCurrentFocus().getId() == etDeviceId.getId()) {
                tvDealerName.setText("");
                tvDealerPhoneNumber.setText("");
            }

            if (getCurrentFocus().getId() == etControllerName.getId()) {
                if (etCurrent.getText().length() > 0) {
                    ivControllerNameTxtClear.setVisibility(View.VISIBLE);
                } else {
                    ivControllerNameTxtClear.setVisibility(View.GONE);
                }
            }

        } catch (NullPointerException e) {

        }
    }


    private void getTextFocusListener() {
        // The name's clear icon is shown only while the field is focused and non-empty; losing
        // focus hides it.
        etControllerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (etControllerName.getText().toString().length() > 0) {
                        ivControllerNameTxtClear.setVisibility(View.VISIBLE);
                    } else {
                        ivControllerNameTxtClear.setVisibility(View.GONE);
                    }
                } else {
                    ivControllerNameTxtClear.setVisibility(View.GONE);
                }
            }
        });


        // Same rule for the SIM number's clear icon when its focus changes.
        etControllerSIMNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (etControllerSIMNumber.getText().toString().length() > 0) {
                        ivSIMNumberTxtClear.setVisibility(View.VISIBLE);
                    } else {
                        ivSIMNumberTxtClear.setVisibility(View.GONE);
                    }
                } else {
                    ivSIMNumberTxtClear.setVisibility(View.GONE);
                }
            }
        });

        // This watcher shows the icon whenever the text is non-empty without checking focus, so a
        // programmatic setText can show it too.
        etControllerSIMNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etControllerSIMNumber.getText().length() > 0) {
                    ivSIMNumberTxtClear.setVisibility(View.VISIBLE);
                } else {
                    ivSIMNumberTxtClear.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etControllerSIMNumber.getText().length() > 0) {
                    ivSIMNumberTxtClear.setVisibility(View.VISIBLE);
                } else {
                    ivSIMNumberTxtClear.setVisibility(View.GONE);
                }

            }
        });
    }

    private void setBarcode(Bundle savedInstanceState) {
        mCommonMethods.getKeyboardState(this, rlAddUnit);
        // Restores a barcode saved by onSaveInstanceState into the device id field; a null value,
        // saved when nothing was scanned, leaves the field as it is.
        if (savedInstanceState != null) {
            Barcode barcode = savedInstanceState.getParcelable(BARCODE_KEY);
            if (barcode != null) {
                etDeviceId.setText(barcode.rawValue);
                mBarcodeResult = barcode;
            }
        }
    }


    private void startQRCodeScan() {
        // Scanning is limited to QR codes on the back camera; the result listener only fills the
        // field and does not start a trace.
        MaterialBarcodeScannerBuilder builder = new MaterialBarcodeScannerBuilder()
                .withActivity(this)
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
                        // A scan equal to the current id keeps the loaded dealer details. A
                        // different value replaces the field and clears the dealer name and phone,
                        // so the new id must be verified before submit.
                        if (barcode.rawValue.equals(etDeviceId.getText().toString())) {
                            mTraceCode = etDeviceId.getText().toString();
                        } else {
                            etDeviceId.setText(barcode.rawValue);
                            mTraceCode = etDeviceId.getText().toString();
                            tvDealerName.setText("");
                            tvDealerPhoneNumber.setText("");
                            etDeviceId.setText(barcode.rawValue);
                        }
                    }
                });

        builder.build().startScan();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mBarcodeResult is null when nothing was scanned; setBarcode then ignores it.
        outState.putParcelable(BARCODE_KEY, mBarcodeResult);
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back_icon:
                mCommonMethods.keyboardDisable(this, v);
                finish();
                break;

            // Tapping the code field marks the country dropdown as pending. When getKeyboardState
            // returns true the keyboard is hidden and OpenSpinner waits for a layout pass without
            // it before opening. Otherwise the dropdown opens at once and the flag is cleared.
            case R.id.et_country_code:
                isActiveCountryCode = true;
                if (mCommonMethods.getKeyboardState(this, rlAddUnit)) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    OpenSpinner();
                } else {
                    spCountryCode.performClick();
                    isActiveCountryCode = false;
                }

                break;

            // Same flow for the group dropdown, using isActiveGroup.
            case R.id.et_group:
                isActiveGroup = true;
                if (mCommonMethods.getKeyboardState(this, rlAddUnit)) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    OpenSpinner();
                } else {
                    spGroups.performClick();
                    isActiveGroup = false;
                }

                break;

            case R.id.iv_qr_scanner:
                startQRCodeScan();
                break;
            case R.id.btn_add_unit_submit:
                inputValidation(v);
                break;

            case R.id.btn_add_unit_cancel:
                finish();
                break;

            case R.id.iv_controller_name_text_clear:
                etControllerName.setText("");
                ivControllerNameTxtClear.setVisibility(View.GONE);
                break;

            case R.id.iv_sim_number_text_clear:
                etControllerSIMNumber.setText("");
                ivSIMNumberTxtClear.setVisibility(View.GONE);
                break;

            case R.id.iv_verify:
                mCommonMethods.keyboardDisable(this, v);
                // Connectivity is checked before the id, so offline shows a network warning even
                // for an empty id; only a non-empty id starts DeviceTrace.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mTraceCode = etDeviceId.getText().toString();
                    if (mTraceCode.equals("")) {
                        new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_device_id)).show();
                    } else {
                        new DeviceTrace().execute();
                    }
                } else {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
                break;
        }
    }

    /**
     * Each call adds a global layout listener that removes itself once the keyboard is seen
     * hidden. It acts only while isActiveCountryCode or isActiveGroup is set and clears that flag
     * after opening. The keyboard counts as up while the root view exceeds the layout's height by
     * more than CommonMethods.dpToPx(200).
     */
    public void OpenSpinner() {

        rlAddUnit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a root view 2000 px tall and a layout 1200 px tall give 800. If dpToPx
                // returns 600 for 200 dp, the keyboard counts as up and the listener waits for
                // another pass.
                float heightDiff = rlAddUnit.getRootView().getHeight() - rlAddUnit.getHeight();
                boolean keyboardUp = heightDiff > CommonMethods.dpToPx(getApplicationContext(), 200.0F);

                if (keyboardUp == false) {
                    rlAddUnit.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    //Do something when the keyboard is hidden
                    if (isActiveCountryCode) {
                        spCountryCode.performClick();
                        isActiveCountryCode = false;

                    } else if (isActiveGroup) {
                        spGroups.performClick();
                        isActiveGroup = false;
                    }

                }
            }
        });


    }


    private void inputValidation(View view) {

        // Checks run in order and stop at the first failure, each with its own warning: all four
        // fields empty, device id blank after trimming, no country code, no name, no SIM number, a
        // number libphonenumber rejects for mCountryCode, and finally no dealer name, meaning no
        // successful trace yet.
        if (etDeviceId.getText().toString().equals("") &&
                etCountryCode.getText().toString().trim().length() == 0
                && etControllerName.getText().toString().equals("") &&
                etControllerSIMNumber.getText().toString().equals("")) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.warning_mandatory)).show();
        } else if (etDeviceId.getText().toString().trim().length() == 0) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_device_id)).show();
        } else if (etCountryCode.getText().toString().trim().length() == 0) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_selectcountry_code)).show();
        } else if (etDeviceId.getText().toString().equals("")) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.add_unit_page_warning_device_id)).show();
        } else if (etControllerName.getText().toString().equals("")) {
            new AlertDialogView(this, getString(R.string.warning),
                    getString(R.string.add_unit_page_warning_name_of_the_controller)).show();
        } else if (etControllerSIMNumber.getText().toString().equals("")) {
            new AlertDialogView(this, getString(R.string.warning),
                    getString(R.string.add_unit_page_warning_controller_sim_number)).show();
        } else if (!mCommonMethods.validateUsing_libphonenumber(mCountryCode, etControllerSIMNumber.getText().toString().trim())) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_invalidNumber)).show();
            return;
        } else if (tvDealerName.getText().toString().equals("")) {
            new AlertDialogView(this, getString(R.string.warning),
                    getString(R.string.add_unit_page_warning_dealer_not_available)).show();
        } else {
            // The values are copied only after every check passes; when offline nothing is sent
            // and no message is shown.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            mControllerSIMNumber = etControllerSIMNumber.getText().toString().trim();
            mControllerName = etControllerName.getText().toString().trim();
            if (isInternetPresent) {
                mCommonMethods.keyboardDisable(this, view);
                new SIMVerification().execute();
            }
        }

    }

    /* Server Response Callback */
    @Override
    public void callbackReturn(String result) {

        // Dispatch relies on API_TYPE alone; a value matching none of the four constants leaves
        // the reply unhandled.
        switch (API_TYPE) {
            case API_DEVICE_TRACE:
                getDeviceTraceDetails(result);
                break;
            case API_SIM_VERIFICATION:
                getSimVerificationDetails(result);
                break;

            case API_SMS_VERIFICATION:
                getSmsVerificationDetails(result);
                break;

            case API_GROUP_LIST:
                getGroupList(result);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        finish();
    }

    private void getDeviceTraceDetails(String result) {
        mProgressDialog.dismiss();
        // Dealer fields are cleared before parsing, so any failed trace leaves the dealer name
        // empty and blocks submit.
        tvDealerName.setText("");
        tvDealerPhoneNumber.setText("");
        String data;
        StartApplication mResponseParams = new StartApplication();
        try {
            JSONObject jObj = new JSONObject(result);
            int mCode = jObj.getInt(mResponseParams.code);
            String mMessage = jObj.getString(mResponseParams.message);
            // Only code 200 fills the dealer details; 502 and every other code show the server
            // message the same way.
            if (mCode == 200) {
                // The data member is read as a string and parsed again as a JSON object holding
                // the dealer and product fields.
                data = jObj.getString(mResponseParams.data);
                JSONObject jsonObject = new JSONObject(data);
                mUserName = jsonObject.getString(mResponseParams.userName);
                mMobileNumber = jsonObject.getString(mResponseParams.mobileNumber);
                mCity = jsonObject.getString(mResponseParams.city);
                mProductId = jsonObject.getString(mResponseParams.productId);
                mDealerId = jsonObject.getString(mResponseParams.dealerId);
                tvDealerName.setText(mUserName);
                tvDealerPhoneNumber.setText(mMobileNumber);
                // Empties the msgCode preference that CheckSMSRececived later polls.
                PreferenceConnector.writeString(getApplicationContext(), "msgCode", "");
            } else if (mCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            }

        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();

        }

    }


    private void getSimVerificationDetails(String result) {

        // Reset before parsing, so each SIM verification gets the full 60 polls.
        mTryAttempt = 0;
        StartApplication mResponseParams = new StartApplication();

        try {
            JSONObject jObj = new JSONObject(result);
            int mCode = jObj.getInt(mResponseParams.code);
            String mMessage = jObj.getString(mResponseParams.message);

            // The progress dialog stays open on success. It is closed when polling times out, when
            // the SMS verification response arrives, or when the reply arrives while offline (a
            // warning is shown).
            if (mCode == 200) {

                // msgCode is emptied just before polling starts, so only a value stored after this
                // point ends the wait; the SIM number is saved under controllerSimNumber.
                PreferenceConnector.writeString(getApplicationContext(), "msgCode", "");
                PreferenceConnector.writeString(getApplicationContext(), "controllerSimNumber", mControllerSIMNumber);
                String mMobileNumber = PreferenceConnector.readString(getApplicationContext(), "mobileNumber", "");
                // The country argument is the field text including its leading "+", such as "+91",
                // not the bare mCountryCode.
                activeCode = SendSms.getControllerActivate(etDeviceId.getText().toString(),
                        etCountryCode.getText().toString(), mMobileNumber);
                CheckSMSRececived();

            } else if (mCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }

    }


    /**
     * Polls the "msgCode" preference every 2000 ms. The counter is raised before each post, so the
     * check that sees 60 gives up: 60 checks, about 120 seconds. Any non-empty value ends the wait
     * and starts the add request, or, while offline, closes the dialog and shows a warning.
     */
    private void CheckSMSRececived() {
        mTryAttempt++;
        Log.i("mTryAttempt", "" + mTryAttempt);
        // Each call posts one runnable, and an empty msgCode leads to a fresh call rather than a
        // repost, so one poll is pending at a time; onDestroy removes any pending one.
        mSmsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String mMessageCode = PreferenceConnector.readString(getApplicationContext(), "msgCode", "");
                if (mMessageCode.equals("")) {
                    if (mTryAttempt >= 60) {
                        mProgressDialog.dismiss();
                        new AlertDialogView(AddUnit.this, getString(R.string.warning),
                                getString(R.string.controller_reponse_failed)).show();
                    } else {
                        CheckSMSRececived();
                    }

                } else {
                    // Connectivity is rechecked when the code appears, which can be up to about
                    // 120 seconds after the SIM reply.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new SMSVerification().execute();
                    } else {
                        mProgressDialog.dismiss();
                        new AlertDialogView(AddUnit.this, getString(R.string.warning),
                                getString(R.string.networkConnectionError)).show();
                    }
                }
            }
        }, 2000);
    }

    private void getSmsVerificationDetails(String result) {

        // Dismisses the dialog left open since SIM verification; SMSVerification does not open a
        // new one.
        mProgressDialog.dismiss();
        StartApplication mResponseParams = new StartApplication();

        try {

            JSONObject jObj = new JSONObject(result);
            int mCode = jObj.getInt(mResponseParams.code);
            String mMessage = jObj.getString(mResponseParams.message);

            if (mCode == 200) {

                // On success the controllerRefresh flag is set and the caller gets RESULT_OK with
                // extra "result" set to "ok" before the screen closes.
                PreferenceConnector.writeBoolean(this, "controllerRefresh", true);
                Intent intent = new Intent();
                intent.putExtra("result", "ok");
                setResult(RESULT_OK, intent);
                finish();

            } else if (mCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            } else {
                // This one server message is matched exactly and replaced by a localized text
                // containing the entered name; any other text is shown as received.
                if (mMessage.equals("This Controller name already exists")) {
                    new AlertDialogView(this, getString(R.string.warning),
                            getString(R.string.controllername) + etControllerName.getText().toString() + getString(R.string.already_existsname)).show();
                } else {
                    new AlertDialogView(this, getString(R.string.warning), mMessage).show();
                }
            }

        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }

    }

    /* Get Group API response from Server */
    private void getGroupList(String result) {

        // A fresh list is built for each reply; the adapter and the listener below read this list.
        mGroupList = new ArrayList<>();
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int mCode = jsonObject.getInt(mStartApplication.code);
            String mMessage = jsonObject.getString(mStartApplication.message);

            if (mCode == 200) {

                JSONArray jsonArray = jsonObject.getJSONArray(mStartApplication.data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    // This local mGroupId shadows the field and only feeds the Group constructor;
                    // the field is set by the selection listener.
                    int mGroupId = jsonObject1.getInt(mStartApplication.userGroupId);
                    int mUserId = jsonObject1.getInt(mStartApplication.userId);
                    // Using get(...).toString() accepts a group name value that is not a JSON
                    // string, such as a number.
                    String mGroupName = jsonObject1.get(mStartApplication.groupName).toString();

                    mGroupList.add(new Group(mGroupId, mUserId, mGroupName));
                }

                GroupAdapter groupAdapter = new GroupAdapter(AddUnit.this, R.layout.list_item_groups, mGroupList);

                spGroups.setAdapter(groupAdapter);

                spGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        isActiveGroup = false;

                        // The row's user group id becomes the id sent with the add-unit request,
                        // and its name is shown in etGroup.
                        String group = mGroupList.get(position).getmGroupName();
                        mGroupId = mGroupList.get(position).getmUserGroupId();
                        etGroup.setText(group);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                //Setting default group Index value

                try {
                    for (int i = 0; i < mGroupList.size(); i++) {
                        // Names are upper-cased and trimmed before comparing with "AGRI FARM"; the
                        // loop keeps going, so the last match is selected and shown.
                        if (mGroupList.get(i).getmGroupName().toUpperCase().trim().equals("AGRI FARM")) {
                            spGroups.setSelection(i);
                            etGroup.setText(mGroupList.get(i).getmGroupName());
                            mDefaultGroup = i;
                        }
                    }
                } catch (NullPointerException e) {

                }
            } else if (mCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), mMessage).show();
            }

        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }

    }


    /* Background task of Device Trace : Based on DeviceID
       will get the Dealer Details
     */

    private class DeviceTrace extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so API_TYPE is set before
            // the request goes out.
            API_TYPE = API_DEVICE_TRACE;
            mProgressDialog = ProgressUtil.showDialog(AddUnit.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // No result is returned here; the reply is handled through callbackReturn, where
            // getDeviceTraceDetails dismisses this dialog.
            mServiceConnector.addUnitDeviceTrace(mTraceCode);
            return null;
        }
    }

    /* Background task for SIM verification */
    private class SIMVerification extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_SIM_VERIFICATION;
            // When verification succeeds, this dialog stays up through the msgCode polling and the
            // add-unit request.
            mProgressDialog = ProgressUtil.showDialog(AddUnit.this, getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(String... strings) {

            String mMessageCode = PreferenceConnector.readString(getApplicationContext(), "user_id", "");
            // Sends the stored user_id with the ids from the last trace, the bare country code and
            // the trimmed SIM number.
            mServiceConnector.simVerication(mMessageCode, mProductId, mDealerId, mCountryCode, mControllerSIMNumber);
            return null;
        }
    }


    private class SMSVerification extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown here; the one from SIMVerification is still open.
            API_TYPE = API_SMS_VERIFICATION;

        }

        @Override
        protected Void doInBackground(String... strings) {

            String mMessageCode = PreferenceConnector.readString(getApplicationContext(), "user_id", "");

            // Carries everything gathered so far: trace ids, country code, SIM number, name,
            // selected group id and activeCode.
            mServiceConnector.addUnit(mMessageCode, mProductId, mDealerId,
                    mCountryCode, mControllerSIMNumber, mControllerName, mGroupId, activeCode);

            return null;
        }
    }

    /* Background task for Getting Group List */

    private class GetGroupList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started from onCreate, so API_TYPE is API_GROUP_LIST until the user starts another
            // request.
            API_TYPE = API_GROUP_LIST;
            mProgressDialog = ProgressUtil.showDialog(AddUnit.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Groups are requested for the stored user_id.
            String mUserId = PreferenceConnector.readString(getApplicationContext(), "user_id", "");
            mServiceConnector.getGroupvalues(mUserId);
            return null;
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBaseActivityReceiver in onCreate.
        unRegisterBaseActivityReceiver();
        // Passing null removes every pending runnable, so no msgCode poll runs after the screen is
        // gone.
        mSmsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        // Called on every stop, while the msgCode polling goes on until onDestroy.
        smsObject.stopSms(AddUnit.this);
        super.onStop();
    }


}
