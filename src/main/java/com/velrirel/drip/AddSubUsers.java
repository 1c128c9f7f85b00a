/*
 * Android screen for attaching some of the signed-in user's controllers to another user, who is
 * found by mobile number. On create it fills a country spinner from the local database, preselects
 * a country from the stored location, and fetches the user's controller list. Verify looks up the
 * typed number and shows the matched name and id. Submit checks the form and posts a JSON body
 * with SMS texts for each checked controller. All three requests share one callback,
 * callbackReturn, which routes each response by the API_TYPE field that each task sets in
 * onPreExecute, and they also share the mProgressDialog field.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.adapter.ControllerAdapter;
import com.velrirel.drip.adapter.CoutryAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Controllers;
import com.velrirel.drip.model.Country;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSubUsers extends AppBaseActivity implements
        ServiceConnector.ServiceCallBack, View.OnClickListener, TextWatcher {
    Button btnCancel, btnSubmit;
    /**
     * mSubUserId is filled only by a successful verify response, while mSubUserCode comes from the
     * launching intent and feeds the SMS texts built in smsDetails.
     */
    String mSubUserId, mUserId, mSubUserCode;
    EditText etCountryCode, etMobileNumber;
    Spinner spCountryCode;
    CommonMethods mCommonMethods;
    GlobalData mGlobalData;
    ServiceConnector mServiceConnector;
    /**
     * Request codes that callbackReturn switches on. API_TYPE starts at 1, which matches no case,
     * so a response arriving before any task has set it is ignored.
     */
    public final int API_GET_SUBUSER = 2, API_GET_CONTROLLERS = 3,
            API_ADD_SUBUSER = 4;
    public int API_TYPE = 1;
    ConnectionDetector mConnectionDetector;
    /**
     * Refreshed from the connection detector just before each request is started.
     */
    Boolean isInternetPresent = false;
    ProgressDialog mProgressDialog;
    TextView tvSubUserName, tvSubUSerCode;
    StartApplication mStartApplication;
    InputMethodManager mInputMethodManager;
    RelativeLayout rlAddSubUser;
    ImageView ivMobNumberClear;
    ImageView ivMobNumerVerify;
    ControllerAdapter mControllerAdapter;
    ListView lvControllerList;
    /**
     * Holds the checked controllers' device ids as strings. It is kept in step with
     * mSimNumberList, whose Controllers objects smsDetails walks to build the request.
     */
    ArrayList<String> mSharingControllers;
    String mCountryCode;
    ArrayList<Country> alCountry;
    ArrayList<Controllers> mSimNumberList;
    SendSms smsObject;
    /**
     * mDefaultCountryCode is the spinner index chosen from the stored location. mDNDStatus is sent
     * as the dndStatus value and is not reassigned anywhere in this class, so it stays 1.
     */
    int mDefaultCountryCode = 0, mDNDStatus = 1;
    /**
     * Set when the country code field is tapped while the keyboard is showing, so the layout
     * listener in OpenSpinner knows a spinner open is still pending.
     */
    boolean isActiveCountryCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these calls matters. Views must be inflated before they are looked up, and
        // widgets must exist before getIntents writes the code label. getObjectCreation must run
        // before getCountryName, which uses mCommonMethods and mGlobalData, and before
        // loadControllersList, which needs mConnectionDetector and adapterCallBack.
        getLayoutConfiguration();
        getWidgetConfiguration();
        getObjectCreation();
        getIntents();
        getCountryName();
        loadControllersList();
        getTextFocusListener();
        registerBaseActivityReceiver();
    }

    private void getIntents() {
        // Shown in the code label and later cut and joined into both SMS strings in smsDetails.
        mSubUserCode = getIntent().getStringExtra("SubUserCode");
        tvSubUSerCode.setText(mSubUserCode);
    }

    private void getLayoutConfiguration() {
        setContentView(R.layout.activity_add_subuser);
    }

    private void getWidgetConfiguration() {
        rlAddSubUser = (RelativeLayout) findViewById(R.id.view_add_subuser);
        lvControllerList = (ListView) findViewById(R.id.lv_controllerlist);
        spCountryCode = (Spinner) findViewById(R.id.spinner_country);
        etCountryCode = (EditText) findViewById(R.id.et_country_code);
        ivMobNumberClear = (ImageView) findViewById(R.id.iv_mob_number_text_clear);
        ivMobNumerVerify = (ImageView) findViewById(R.id.iv_verify_mobno);
        etMobileNumber = (EditText) findViewById(R.id.et_mobile_number);
        btnCancel = (Button) findViewById(R.id.btn_add_subuser_cancel);
        btnSubmit = (Button) findViewById(R.id.btn_add_subuser_submit);
        tvSubUserName = (TextView) findViewById(R.id.tv_sub_user_name);
        tvSubUSerCode = (TextView) findViewById(R.id.tv_regid);
        // The country code field acts as a button that opens the spinner rather than as a typed
        // input.
        etCountryCode.setOnClickListener(this);
        ivMobNumberClear.setOnClickListener(this);
        ivMobNumerVerify.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // Every edit to the number clears the resolved name in onTextChanged, so a changed number
        // has to be verified again before submit will accept it.
        etMobileNumber.addTextChangedListener(this);
    }

    private void getObjectCreation() {
        mStartApplication = new StartApplication();
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mGlobalData = GlobalData.getInstance();
        // Resets the shared selected-country index before the spinner listener writes the real
        // one.
        mGlobalData.setCountryCode(0);
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        mControllerAdapter = new ControllerAdapter();
        // Registers this activity so that connector results arrive in callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mSharingControllers = new ArrayList<String>();
        mSimNumberList = new ArrayList<Controllers>();
        smsObject = new SendSms(this);
        // Must exist before getControllers builds adapters, because every adapter is handed this
        // callback.
        adapterCallBack = new ControllerCallBack();

    }

    /**
     * Keeps four pieces of state aligned with a checkbox: the item's selected flag, the count, the
     * id strings and the Controllers list. For example, checking index 2 with deviceID 15 adds
     * "15" and mControllerList.get(2). Unchecking it removes the first "15" by value, because a
     * String argument selects remove(Object), and removes that same object from mSimNumberList.
     */
    private class ControllerCallBack implements ControllerAdapter.ControllerAdapterCallBack {
        @Override
        public void doCallBackList(int index, boolean isChecked, int deviceID) {
            mControllerList.get(index).setIsControllerSelected(isChecked);
            mControllerAdapter.notifyDataSetChanged();

            if (isChecked) {
                mSelectControllerCount++;
                mSharingControllers.add(String.valueOf(deviceID));
                mSimNumberList.add(mControllerList.get(index));
            } else {
                mSelectControllerCount--;
                mSharingControllers.remove(String.valueOf(deviceID));
                mSimNumberList.remove(mControllerList.get(index));
            }

        }
    }

    ControllerAdapter.ControllerAdapterCallBack adapterCallBack;

    // Fill the country spinner and preselect the default country
    private void getCountryName() {
        alCountry = new ArrayList<Country>();
        // Rows come from the local database, and their list order is the spinner position order
        // that the selection listener and setDefaultContryCode index into.
        alCountry = DataBaseHelper.getCountrys(AddSubUsers.this);

        CoutryAdapter Coutryadapter = new CoutryAdapter(AddSubUsers.this,
                R.layout.list_item_country, alCountry);
        spCountryCode.setAdapter(Coutryadapter);
        spCountryCode
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0,
                                               View arg1, int selectedCountryCode, long arg3) {
                        // A spinner choice ends any pending keyboard-triggered open.
                        isActiveCountryCode = false;
                        String countryCode = alCountry.get(selectedCountryCode)
                                .getmCountryCode();
                        // Choosing position 0 changes nothing, so mCountryCode and the code field
                        // keep their previous values, and mCountryCode is null if nothing else was
                        // ever chosen.
                        if (selectedCountryCode != 0) {
                            etCountryCode.setText("+" + countryCode);
                            // Clearing the number also clears the resolved name through
                            // onTextChanged, because a number checked against the old country code
                            // no longer counts.
                            etMobileNumber.setText("");
                            mCountryCode = countryCode;
                            // Stores the spinner index in the shared data, not the dialing code.
                            mGlobalData.setCountryCode(selectedCountryCode);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
        setDefaultContryCode();
    }

    private void setDefaultContryCode() {
        // Coordinates are stored as strings and parsed here. When nothing has been saved they
        // default to 0.0.
        Double latitude = Double.valueOf(PreferenceConnector.readString(this,
                "latitude", "0.0"));
        Double longitude = Double.valueOf(PreferenceConnector.readString(this,
                "longitude", "0.0"));
        String countryNmae = mCommonMethods.getCountryName(this,
                latitude, longitude);

        // Default location
        if (countryNmae.equals("")) {
            countryNmae = "India";
        }
        try {
            // The loop does not break on a match, so if several rows match, the last one wins. For
            // example, matches at 3 and 7 leave 7 selected. The comparison trims and lower-cases
            // both sides, so " India " matches "india". A null field in a row raises
            // NullPointerException, which ends the scan and is logged.
            for (int i = 0; i < alCountry.size(); i++) {
                if (alCountry
                        .get(i)
                        .getmCountryName()
                        .trim()
                        .toLowerCase()
                        .equals(countryNmae.trim().toLowerCase())) {
                    // The spinner's item-selected listener then fills the code field and
                    // mCountryCode for this row.
                    spCountryCode.setSelection(i);
                    mDefaultCountryCode = i;
                }
            }
        } catch (NullPointerException e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the name makes inputValidationSubuserAdd report the user as not traced until
        // verify succeeds again.
        tvSubUserName.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Looks up the focused view and toggles the clear icon only when that view is the
            // number field. With no focused view, getCurrentFocus returns null and the
            // NullPointerException is logged. A focused view that is not an EditText fails the
            // cast and lands in the generic catch, so text set from code while another view has
            // focus leaves the icon unchanged.
            EditText etEditTextView = (EditText) getCurrentFocus()
                    .findViewById(getCurrentFocus().getId());
            if (getCurrentFocus().getId() == etMobileNumber.getId()) {
                if (etEditTextView.getText().length() > 0)
                    ivMobNumberClear.setVisibility(View.VISIBLE);
                else
                    ivMobNumberClear.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            Log.e("Error", e.getMessage());
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_mob_number_text_clear:
                etMobileNumber.setText("");
                break;

            case R.id.iv_verify_mobno:
                // Hides the keyboard before any warning dialog or progress dialog appears.
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                        0);
                inputValidationVerifySubuser();
                break;

            case R.id.btn_add_subuser_cancel:
                finish();
                break;

            case R.id.btn_add_subuser_submit:
                inputValidationSubuserAdd();
                break;
            case R.id.et_country_code:
                // Marks the tap as pending. If the keyboard is up, it is hidden and OpenSpinner
                // opens the spinner once the layout shows the keyboard closed. Otherwise the
                // spinner opens at once and the flag is cleared.
                isActiveCountryCode = true;
                if (mCommonMethods.getKeyboardState(this, rlAddSubUser)) {
                    mInputMethodManager.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);
                    OpenSpinner();
                } else {
                    spCountryCode.performClick();
                    isActiveCountryCode = false;
                }
                break;
        }
    }

    private void inputValidationSubuserAdd() {
        // Checks run in order and stop at the first failure: empty number, number invalid for
        // mCountryCode, no controller checked, name not resolved, and no network. For example, a
        // valid but unverified number with nothing checked shows the no-controller warning rather
        // than the not-traced one.
        if (etMobileNumber.getText().length() == 0) {
            new AlertDialogView(
                    this,
                    getString(R.string.warning),
                    getString(R.string.error_subuser_mobileno_empty))
                    .show();
        } else if (!mCommonMethods.validateUsing_libphonenumber(mCountryCode,
                etMobileNumber.getText().toString().trim())) {

            new AlertDialogView(
                    this,
                    getString(R.string.warning),
                    getString(R.string.create_account_warning_invalidNumber))
                    .show();

        } else if (mSelectControllerCount == 0) {
            new AlertDialogView(
                    this,
                    getString(R.string.warning),
                    getString(R.string.error_subuser_no_controller))
                    .show();
        } else if (tvSubUserName.getText().toString().equals("")) {
            new AlertDialogView(
                    this,
                    getString(R.string.warning),
                    getString(R.string.error_sub_user_not_traced))
                    .show();
        } else {
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                smsDetails();
            } else {
                new AlertDialogView(this, getString(R.string.warning),
                        getString(R.string.networkConnectionError)).show();
            }
        }

    }

    private void inputValidationVerifySubuser() {

        // Runs the same first two checks as submit, then starts the lookup whose result fills the
        // name and mSubUserId.
        if (etMobileNumber.getText().length() == 0) {
            new AlertDialogView(
                    this,
                    getString(R.string.warning),
                    getString(R.string.error_subuser_mobileno_empty))
                    .show();

        } else if (!mCommonMethods.validateUsing_libphonenumber(mCountryCode,
                etMobileNumber.getText().toString().trim())) {
            new AlertDialogView(
                    this,
                    getString(R.string.warning),
                    getString(R.string.create_account_warning_invalidNumber))
                    .show();
        } else {
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                new GetSubUserDetail().execute();
            } else {
                new AlertDialogView(this, getString(R.string.warning),
                        getString(R.string.networkConnectionError)).show();
            }

        }

    }

    private void smsDetails() {
        try {

            JSONArray jArray = new JSONArray();
            JSONObject jObject = new JSONObject();

            String DndCode = "";
            // Takes the code from its fifth character onward. If that remainder is exactly "0",
            // the DND code becomes "10"; otherwise the remainder is used as it is. For example, a
            // five-character code ending in "7" gives "7".
            String DndForControllerCheck = mSubUserCode.substring(4);

            if (DndForControllerCheck.equals("0")) {
                DndCode = "10";
            } else {
                DndCode = DndForControllerCheck;
            }
            // The country code field already carries the leading "+", so this gives
            // "<code>,+91,<number>," for a selected code of 91.
            String sms_ShareCode = mSubUserCode + ","
                    + etCountryCode.getText().toString().trim() + ","
                    + etMobileNumber.getText().toString().trim() + ",";
            // Produces "DNDSMS,<DndCode>,1," and the same text goes to every controller.
            String dndSmsContent = "DNDSMS" + "," + DndCode + ",1" + ",";
            // Submit validation requires at least one checked controller, and mSimNumberList grows
            // and shrinks with that count. If the list were empty, the body would hold only an
            // empty controllerList.
            if (mSimNumberList.size() > 0) {
                String userId = PreferenceConnector.readString(this, "user_id",
                        "");
                jObject.put(mStartApplication.subUserId, mSubUserId);
                jObject.put(mStartApplication.userId, userId);
                jObject.put(mStartApplication.subUserCode, mSubUserCode);
                jObject.put(mStartApplication.dndStatus, mDNDStatus);

                // Adds one child per checked controller, carrying its device id and the two SMS
                // strings shared by all children.
                for (int n = 0; n < mSimNumberList.size(); n++) {

                    String phoneNumber = mSimNumberList.get(n).getmSimNumber();
                    JSONObject jObjectSubChild = new JSONObject();
                    jObjectSubChild.put(mStartApplication.userDeviceId,
                            mSimNumberList.get(n).getControllerId());
                    jObjectSubChild.put(mStartApplication.sms, sms_ShareCode);
                    jObjectSubChild.put(mStartApplication.dndSms, dndSmsContent);

                    jArray.put(n, jObjectSubChild);

                }
            }
            jObject.put(mStartApplication.controllerList, jArray);
            Log.i("Request Body", jObject.toString());
            // The JSON text becomes the POST body, and AddSubUser sends it off the main thread.
            RequestBody body = RequestBody.create(ServiceConnector.JSON,
                    jObject.toString());
            new AddSubUser().execute(body);

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Opens the country spinner once the soft keyboard has closed.
     */
    public void OpenSpinner() {
        final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = rlAddSubUser;
                int screenHeight = rlAddSubUser.getRootView().getHeight();
                // Treats the gap between the root view height and the layout height as the
                // keyboard height. For example, a 1920px root with a 1100px layout gives 820px,
                // which exceeds 200dp at a density of 3 (600px), so the keyboard counts as open.
                int keypadHeight = screenHeight - view.getHeight();

                if (keypadHeight > CommonMethods.dpToPx(
                        getApplicationContext(), 200)) {
                    Log.i("Keyboard", "Open");
                } else {
                    Log.i("Keyboard", "Close");
                    // The flag limits the spinner to opening once per tap. This listener is
                    // removed once the keyboard is seen closed.
                    rlAddSubUser.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (isActiveCountryCode) {
                        spCountryCode.performClick();
                        isActiveCountryCode = false;
                    }
                }
            }
        };
        // A new listener is added on every call and removes itself when the keyboard closes.
        rlAddSubUser.getViewTreeObserver().addOnGlobalLayoutListener(
                keyboardLayoutListener);
    }

    private class GetSubUserDetail extends AsyncTask<String, Void, Void> {
        String mSubUserMobileNo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This is set in onPreExecute on the UI thread before the request starts, so
            // callbackReturn routes the reply to getSubUserDetails.
            API_TYPE = API_GET_SUBUSER;
            // The number is read on the UI thread here, because doInBackground must not touch
            // views.
            mSubUserMobileNo = etMobileNumber.getText().toString().trim();
            mProgressDialog = ProgressUtil.showDialog(AddSubUsers.this,
                    getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            mServiceConnector.subUserDetails(mSubUserMobileNo);
            return null;
        }
    }

    private void loadControllersList() {
        // Called once from onCreate. Without a network the list stays empty, and submit can never
        // pass the controller check.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetControllersList().execute();
        } else {
            new AlertDialogView(this, getString(R.string.warning),
                    getString(R.string.networkConnectionError)).show();
        }
    }

    private class GetControllersList extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Routes the reply to getControllers, which also dismisses the dialog opened here.
            API_TYPE = API_GET_CONTROLLERS;
            mProgressDialog = ProgressUtil.showDialog(AddSubUsers.this,
                    getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Falls back to an empty id when no user_id preference is stored.
            mUserId = PreferenceConnector.readString(AddSubUsers.this,
                    "user_id", "");
            mServiceConnector.getControllerList(mUserId);
            return null;
        }
    }

    /**
     * Backs the list adapter. Positions in this list are the indexes that ControllerCallBack
     * receives.
     */
    ArrayList<Controllers> mControllerList = new ArrayList<Controllers>();
    int mSelectControllerCount = 0;

    private void getTextFocusListener() {
        etMobileNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the keyboard and the clear icon. Gaining focus shows the icon
                // only when the field already holds text.
                if (!hasFocus) {
                    mInputMethodManager.hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
                    ivMobNumberClear.setVisibility(View.GONE);
                } else {
                    if (etMobileNumber.getText().toString().length() > 0) {
                        ivMobNumberClear.setVisibility(View.VISIBLE);
                    } else {
                        ivMobNumberClear.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void callbackReturn(String result) {
        // Because API_TYPE is one shared field, each response is routed by whichever request was
        // started most recently.
        switch (API_TYPE) {
            case API_GET_SUBUSER:
                getSubUserDetails(result);
                break;
            case API_GET_CONTROLLERS:
                getControllers(result);
                break;
            case API_ADD_SUBUSER:
                readAddSubUserResponse(result);
                break;
        }

    }

    // Get subUserDetails
    private void getSubUserDetails(String result) {
        // The dialog is dismissed first, so every branch below leaves it closed.
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();

        try {
            JSONObject mJsonObject = new JSONObject(result);
            int statusCode = mJsonObject.getInt(mStartApplication.code);
            String message = mJsonObject.getString(mStartApplication.message);
            // A 200 response shows the name, which unlocks submit, and keeps the id that
            // smsDetails sends as subUserId.
            if (statusCode == 200) {
                JSONObject jsonData = mJsonObject
                        .getJSONObject(mStartApplication.data);
                tvSubUserName.setText(jsonData
                        .getString(mStartApplication.userName));
                mSubUserId = jsonData.getString(mStartApplication.subUserId);

            } else if (statusCode == 502) {
                // Clearing the number also clears any earlier name through onTextChanged, so a
                // failed lookup blocks submit. The 502 and other branches behave the same way.
                etMobileNumber.setText("");
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message)
                        .show();
            } else {
                etMobileNumber.setText("");
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message)
                        .show();
            }
        } catch (JSONException e) {
            etMobileNumber.setText("");
            mProgressDialog.dismiss();
            // A malformed or incomplete response shows the parser's message instead of the
            // server's.
            new AlertDialogView(this, getString(R.string.warning),
                    e.getMessage()).show();
        }
    }

    // Get controllers to attach with subUser
    private void getControllers(String result) {
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject mJsonObject = new JSONObject(result);
            int statusCode = mJsonObject.getInt(mStartApplication.code);
            String message = mJsonObject.getString(mStartApplication.message);

            if (statusCode == 200) {

                JSONArray jControlllerList = mJsonObject
                        .getJSONArray(mStartApplication.controllerList);

                for (int i = 0; i < jControlllerList.length(); i++) {
                    JSONObject jControllerObj = jControlllerList
                            .getJSONObject(i);
                    String userDeviceId = jControllerObj
                            .getString(mStartApplication.userDeviceId);
                    String controllerId = jControllerObj
                            .getString(mStartApplication.deviceName);
                    String simNumber = jControllerObj
                            .getString(mStartApplication.simNumber);

                    // Each entry becomes an unchecked Controllers holding the numeric device id,
                    // the device name and the SIM number. Entries are appended to the existing
                    // list rather than replacing it.
                    mControllerList.add(new Controllers(Integer
                            .valueOf(userDeviceId), controllerId, false,
                            simNumber));
                    // The adapter and list height are rebuilt on every pass, so after the loop
                    // they cover the full list. An empty array leaves no adapter set.
                    mControllerAdapter = new ControllerAdapter(this,
                            adapterCallBack, mControllerList, true);
                    lvControllerList.setAdapter(mControllerAdapter);
                    CommonMethods.setDynamicHeightSubUser(lvControllerList);
                }
                mProgressDialog.dismiss();
                System.out.println("mControllerList" + mControllerList.size());

            } else if (statusCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message)
                        .show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message)
                        .show();
            }
        } catch (JSONException e) {

            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning),
                    e.getMessage()).show();
        }
    }

    // AddSubUser
    private class AddSubUser extends AsyncTask<RequestBody, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Routes the reply to readAddSubUserResponse, which dismisses this dialog on every
            // path.
            API_TYPE = API_ADD_SUBUSER;
            mProgressDialog = ProgressUtil.showDialog(AddSubUsers.this,
                    getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(RequestBody... params) {
            // mUserId is refreshed from preferences here, but the request body was already built
            // in smsDetails with its own user_id read.
            mUserId = PreferenceConnector.readString(AddSubUsers.this,
                    "user_id", "");
            mServiceConnector.addSubUser(params[0]);
            return null;
        }
    }

    private void readAddSubUserResponse(String result) {
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject mJsonObject = new JSONObject(result);
            int statusCode = mJsonObject.getInt(mStartApplication.code);
            String message = mJsonObject.getString(mStartApplication.message);

            if (statusCode == 200) {
                mProgressDialog.dismiss();
                // On 200, the data object, the share user details and the controller list must all
                // be present. Any missing key throws JSONException, so the error dialog appears
                // instead of the success one.
                JSONObject jObjectData = mJsonObject
                        .getJSONObject(mStartApplication.data);

                JSONObject jShareUserDetails = jObjectData
                        .getJSONObject(mStartApplication.shareUserDetails);

                String userName = jShareUserDetails
                        .getString(mStartApplication.userName);

                String shareUserId = jShareUserDetails
                        .getString(mStartApplication.shareUserId);

                String subUserCode = jShareUserDetails
                        .getString(mStartApplication.subUserCode);

                JSONArray jControlllerList = jObjectData
                        .getJSONArray(mStartApplication.controllerList);

                // The extra "finish_ok" argument distinguishes this success dialog from the plain
                // warning dialogs used elsewhere.
                new AlertDialogView(this, getString(R.string.success), message,
                        "finish_ok").show();

            } else if (statusCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message)
                        .show();
            } else {
                mProgressDialog.dismiss();

                // Matches the server message against a string resource. On a match, it builds a
                // warning that names the verified user instead of showing the raw message.
                if (message
                        .equals(getString(R.string.subuser_already_exist))) {

                    new AlertDialogView(
                            this,
                            getString(R.string.warning),
                            (getString(R.string.subusers) + tvSubUserName
                                    .getText().toString() + getString(R.string.already_exists)))
                            .show();

                } else {
                    new AlertDialogView(this, getString(R.string.warning),
                            message).show();
                }
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning),
                    e.getMessage()).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration made at the end of onCreate.
        unRegisterBaseActivityReceiver();
    }

    @Override
    protected void onStop() {
        // Stops the SMS helper before the activity's own stop handling runs.
        smsObject.stopSms(this);
        super.onStop();
    }
}
