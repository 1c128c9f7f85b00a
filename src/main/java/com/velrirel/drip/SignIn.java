/*
 * Signs a user in with a country code, mobile number and password, and on success copies the
 * returned profile and groups into local storage before opening Dashboard. A login tap runs
 * inputValidation, which hashes the password with md5Format and starts SignInAsync; that task
 * sends the request through ServiceConnector, and the reply comes back to callbackReturn because
 * getObjectCreation registered this activity as the callback. The reply is parsed, user fields go
 * to preferences and the database, and storedDatabase saves the groups and then calls
 * MoveDashBoard. Separately, the fused location client takes a location fix, saves it in
 * preferences, stops updates and preselects the spinner country that matches the geocoded country
 * name. The fields mCountryCode and countryList are shared by the spinner, the validation, the
 * request and that preselection.
 */
package com.velrirel.drip;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.adapter.CoutryAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Country;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {
    LinearLayout llSignin;
    Button btnLogin;
    Button btnCreateAccount;
    EditText etCountryCode;
    EditText etMobileNumber;
    EditText etPassword;
    TextView tvForgotPassword;
    Spinner spCountryCode;
    ImageView imgClearMobileNumber;
    ImageView imgClearPassword;
    /**
     * Country rows from DataBaseHelper.getCountrys, in the same order as the spinner positions;
     * position 0 is never turned into a country code.
     */
    ArrayList<Country> countryList;

    Boolean isInternetPresent = false;

    CommonMethods mCommonMethods;
    ConnectionDetector mConnectionDetector;
    ServiceConnector mServiceConnector;
    GlobalData mGlobalData;
    InputMethodManager mInputMethodManager;
    ProgressDialog mDialog;

    /**
     * mCountryCode is set only when a spinner row other than position 0 is selected, so it stays
     * null until then; mPassword holds the md5 hash, not the typed text.
     */
    String mCountryCode, mMobileNumber, mPassword, mLanguage;
    /**
     * Set when the country code field is tapped and cleared once the spinner has opened or a row
     * is chosen, so a late layout pass cannot open the spinner a second time.
     */
    boolean isActiveCountryCode = false;

    private static final String TAG = "SignIn";

    /**
     * Request code given to startResolutionForResult so the result of the location settings dialog
     * can be told apart from other activity results.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;

    // Location updates intervals in milliseconds
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Updates come about every 10 s but are accepted as often as every 5 s when another app has a
     * fresher fix.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    // bunch of location related apis
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Most recent fix; it is also saved to and restored from the instance state bundle so a
     * rotation keeps it.
     */
    private Location mCurrentLocation;

    /**
     * Both stay 0 until the first fix arrives in updateLocationUI.
     */
    private double mCurrentLatitude = 0 ,mCurrentLongitude = 0;

    // whether location updates should be requested
    private Boolean mRequestingLocationUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: getObjectCreation must run before getWidgetConfiguration because the
        // input filters read mCommonMethods.filter, and getCountryName must fill countryList
        // before init and restoreValuesFromBundle, whose updateLocationUI reselects the spinner
        // from that list.
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations opens this screen with no transition animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_login);
        getObjectCreation();
        getWidgetConfiguration();
        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
        // The returned keyboard state is not used here.
        mCommonMethods.getKeyboardState(SignIn.this, llSignin);
        getCountryName();
        getTextFocusListener();

        // initialize the necessary libraries
        init();

        // restore the values from saved instance state
        restoreValuesFromBundle(savedInstanceState);
    }


    /**
     * Builds the location clients, a callback that stores the newest fix, and a high accuracy
     * request with its settings request; nothing is started until onResume calls
     * startLocationUpdates.
     */
    @SuppressLint("RestrictedApi")
    private void init() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // location is received
                mCurrentLocation = locationResult.getLastLocation();

                updateLocationUI();
            }
        };

        // True so that the first onResume after creation starts updates; stopLocationUpdates sets
        // it back to false.
        mRequestingLocationUpdates = true;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings request wraps this single location request so startLocationUpdates can ask
        // whether the device settings allow it.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Does nothing while no fix is known. With a fix it stores the coordinates as strings under
     * "latitude" and "longitude", stops updates so one fix is enough, and reselects the spinner
     * country from those stored values. It is called from several places, so each call with a fix
     * rewrites the preferences and reruns the spinner selection.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            mCurrentLatitude = mCurrentLocation.getLatitude();
            mCurrentLongitude = mCurrentLocation.getLongitude();

            PreferenceConnector.writeString(SignIn.this, "latitude", String.valueOf(mCurrentLatitude));
            PreferenceConnector.writeString(SignIn.this, "longitude", String.valueOf(mCurrentLongitude));

            // This also sets mRequestingLocationUpdates to false, so later onResume calls do not
            // start updates again.
            stopLocationUpdates();

            setLocationBasedCountryCode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // mRequestingLocationUpdates is non-null here because init sets it during onCreate.
        savedInstanceState.putBoolean("is_requesting_updates", mRequestingLocationUpdates);
        savedInstanceState.putParcelable("last_known_location", mCurrentLocation);
    }

    /**
     * A null bundle means a fresh start; then only updateLocationUI runs, which does nothing while
     * mCurrentLocation is null.
     */
    private void restoreValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("is_requesting_updates")) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean("is_requesting_updates");
            }

            if (savedInstanceState.containsKey("last_known_location")) {
                mCurrentLocation = savedInstanceState.getParcelable("last_known_location");
            }
        }

        updateLocationUI();
    }


    /**
     * Runs after onCreate, so on a fresh start the flag set in init is true and updates begin; the
     * immediate updateLocationUI covers a fix restored from the bundle.
     */
    public void onResume() {
        super.onResume();

        if (mRequestingLocationUpdates) {

            startLocationUpdates();

            updateLocationUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Updates are removed while the screen is paused; onResume asks for them again only while
        // the flag is still true.
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
    }

    // Starting location updates. Check whether location settings are satisfied and then location updates will be requested

    private void startLocationUpdates() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    // The annotation only silences the lint warning; no location permission check
                    // is made in this method.
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");

                        // Looper.myLooper is the looper of the thread running this listener, so
                        // fixes are delivered there and updateLocationUI can touch views.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

                        updateLocationUI();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Opens the system dialog asking the user to turn on the
                                    // needed location settings, reporting back with
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(SignIn.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                break;
                        }

                        // Even when the settings check fails, any location already known is still
                        // applied.
                        updateLocationUI();
                    }
                });
    }

    /**
     * Clears the flag first and then unregisters mLocationCallback; the completion listener is
     * empty, so nothing waits for the removal to finish.
     */
    public void stopLocationUpdates() {
        // remove location updates from mFusedLocationClient
        // so we stop probing for new values
        mRequestingLocationUpdates = false;
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }


    /**
     * Resets the shared country index in GlobalData to 0 and registers this activity so
     * ServiceConnector delivers responses to callbackReturn.
     */
    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mGlobalData = GlobalData.getInstance();
        mGlobalData.setCountryCode(0);
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void getWidgetConfiguration() {
        llSignin = (LinearLayout) findViewById(R.id.view_login);

        btnCreateAccount = (Button) findViewById(R.id.btn_login_createaccount);
        btnLogin = (Button) findViewById(R.id.btn_login);
        etMobileNumber = (EditText) findViewById(R.id.et_login_mobile_number);
        etCountryCode = (EditText) findViewById(R.id.et_country_code);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        spCountryCode = (Spinner) findViewById(R.id.spinner_country);
        tvForgotPassword = (TextView) findViewById(R.id.tv_login_forgetpassword);
        imgClearMobileNumber = (ImageView) findViewById(R.id.img_clear_text_mobilenumber);
        imgClearPassword = (ImageView) findViewById(R.id.img_clear_txt_password);

        // Clear icons start hidden; the text and focus listeners show them once a field has text.
        imgClearMobileNumber.setVisibility(View.GONE);
        imgClearPassword.setVisibility(View.GONE);

        btnLogin.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
        etCountryCode.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
        imgClearMobileNumber.setOnClickListener(this);
        imgClearPassword.setOnClickListener(this);

        // Mobile input allows at most 12 characters and password input at most 10; with the
        // minimum of 6 in inputValidation a password must be 6 to 10 characters long.
        etMobileNumber.setFilters(new InputFilter[]{mCommonMethods.filter, new InputFilter.LengthFilter(12)});
        etPassword.setFilters(new InputFilter[]{mCommonMethods.filter, new InputFilter.LengthFilter(10)});
    }

    /**
     * Clear icons follow the field contents: any text change shows the icon when the field is
     * non-empty and hides it when empty, and losing focus always hides it. Clearing the mobile
     * number after a spinner selection also hides its icon through the text watcher.
     */
    private void getTextFocusListener() {
        etMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etMobileNumber.getText().length() > 0) {
                    imgClearMobileNumber.setVisibility(View.VISIBLE);
                } else {
                    imgClearMobileNumber.setVisibility(View.GONE);
                }

            }
        });


        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etPassword.getText().length() > 0) {
                    imgClearPassword.setVisibility(View.VISIBLE);
                } else {
                    imgClearPassword.setVisibility(View.GONE);
                }

            }
        });


        etMobileNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etMobileNumber.getText().toString().length() > 0) {
                        imgClearMobileNumber.setVisibility(View.VISIBLE);
                    } else {
                        imgClearMobileNumber.setVisibility(View.GONE);
                    }
                } else {
                    imgClearMobileNumber.setVisibility(View.GONE);
                }

            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etPassword.getText().toString().length() > 0) {
                        imgClearPassword.setVisibility(View.VISIBLE);
                    } else {
                        imgClearPassword.setVisibility(View.GONE);
                    }
                } else {

                    imgClearPassword.setVisibility(View.GONE);
                }

            }
        });

        // On the Done key the keyboard is hidden, and false is returned so the default editor
        // action still runs.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = false;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                mCommonMethods.keyboardDisable(SignIn.this, v);
                inputValidation();
                break;
            case R.id.btn_login_createaccount:
                mCommonMethods.keyboardDisable(SignIn.this, v);
                startActivity(new Intent(this, CreateAccount.class));
                // The password is cleared when leaving for account creation so it is not left in
                // the field.
                etPassword.setText("");
                break;
            case R.id.et_country_code:
                isActiveCountryCode = true;

                // If the soft keyboard is showing, it is hidden first and the spinner is opened by
                // OpenSpinner once the layout has grown back; otherwise the spinner opens at once
                // and the flag is cleared.
                if (mCommonMethods.getKeyboardState(this, llSignin)) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    OpenSpinner();
                } else {
                    spCountryCode.performClick();
                    isActiveCountryCode = false;
                }
                break;
            case R.id.tv_login_forgetpassword:
                startActivity(new Intent(this, ForgotPassword.class));
                break;
            case R.id.img_clear_text_mobilenumber:
                etMobileNumber.setText("");
                imgClearMobileNumber.setVisibility(View.GONE);
                break;
            case R.id.img_clear_txt_password:
                etPassword.setText("");
                imgClearPassword.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Adds a listener that runs on every layout pass and measures how much taller the root view is
     * than llSignin. A gap above 200 dp is taken as the keyboard still being up; once the gap
     * drops to 200 dp or less the listener removes itself and opens the spinner if the tap is
     * still pending. For example, if dpToPx returns 600 px, a root of 1920 px over a layout of
     * 1100 px gives 820 and waits, while a layout of 1800 px gives 120 and opens the spinner.
     */
    public void OpenSpinner() {
        llSignin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // open the spinner once the soft keyboard has been hidden
                float heightDiff = llSignin.getRootView()
                        .getHeight() - llSignin.getHeight();
                if (!(heightDiff > CommonMethods.dpToPx(getApplicationContext(), 200.0F))) {
                    llSignin.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (isActiveCountryCode) {
                        spCountryCode.performClick();
                        isActiveCountryCode = false;
                    }
                }
            }
        });
    }


    /**
     * Checks run in a fixed order and only the first failure is shown: all three fields empty,
     * then country code, mobile number and password each empty, then the number checked against
     * mCountryCode, then a password shorter than 6 characters. For example, a valid number with
     * password "abc12" reaches the last check and shows the length warning. Only input that passes
     * every check is hashed and sent, and only when a network is available.
     */
    private void inputValidation() {

        if ((etCountryCode.getText().toString().trim().length() == 0)
                && (etMobileNumber.getText().toString().trim().length() == 0)
                && (etPassword.getText().toString().trim().length() == 0)) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.warning_mandatory)).show();
        } else if ((etCountryCode.getText().toString().trim().length() == 0)) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_selectcountry_code)).show();
        } else if ((etMobileNumber.getText().toString().trim().length() == 0)) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_entermobilenumber)).show();
        } else if ((etPassword.getText().toString().trim().length() == 0)) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_enterpassword)).show();
        } else if (!mCommonMethods.validateUsing_libphonenumber(mCountryCode, etMobileNumber.getText().toString().trim())) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_invalidNumber)).show();
        } else if ((etPassword.getText().toString().trim().length() < 6)) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_passwordlength)).show();
        } else {
            mMobileNumber = etMobileNumber.getText().toString().trim();
            // Only the md5 hash of the trimmed password is sent; the typed text is not kept in a
            // field.
            mPassword = CommonMethods.md5Format(etPassword.getText().toString().trim());
            isInternetPresent = mConnectionDetector.isNetworkAvailable();
            if (isInternetPresent) {
                new SignInAsync().execute();
            } else {
                new AlertDialogView(SignIn.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
            }
        }
    }

    /**
     * The progress dialog is shown on the UI thread before the request, and the background step
     * only sends it; no onPostExecute is defined, so the dialog is dismissed in callbackReturn.
     */
    private class SignInAsync extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressUtil.showDialog(SignIn.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... service) {

            // A missing push token or language code is sent as an empty string; the device id is
            // the ANDROID_ID secure setting.
            String gcmtoken = PreferenceConnector.readString(getApplicationContext(), "gcm_token", "");
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            mLanguage = PreferenceConnector.readString(SignIn.this, "language_code", "");
            // The reply is passed to callbackReturn through the callback registered in
            // getObjectCreation.
            mServiceConnector.signinAccount(mCountryCode,mMobileNumber,mPassword,mLanguage,gcmtoken,deviceId);
            return null;
        }
    }

    /**
     * Fills the spinner from the local country table, then preselects a country from the
     * coordinates saved in preferences, which may be left over from an earlier run. Choosing any
     * row other than position 0 writes "+" and its code into the code field, clears the mobile
     * number, stores the code in mCountryCode and the position in GlobalData.
     */
    private void getCountryName() {
        countryList = new ArrayList<Country>();
        countryList = DataBaseHelper.getCountrys(this);
        CoutryAdapter adapter = new CoutryAdapter(this, R.layout.list_item_country, countryList);
        spCountryCode.setAdapter(adapter);
        spCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String code = countryList.get(position).getmCountryCode();
                isActiveCountryCode = false;
                if (position != 0) {
                    etCountryCode.setText("+" + code);
                    // The number is cleared so a number typed for one country is not checked
                    // against another country's code.
                    etMobileNumber.setText("");
                    mCountryCode = code;
                    mGlobalData.setCountryCode(position);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs at creation with the stored coordinates; updateLocationUI runs it again once a
        // fresh fix has been stored.
        setLocationBasedCountryCode();

    }

    /**
     * Reads the stored coordinates, using "0.0" when none are saved, turns them into a country
     * name with getCountryName, and falls back to "India" when that name is empty. Names are
     * compared trimmed and lower-cased, and the loop does not stop at a match, so the last
     * matching row wins. setSelection fires onItemSelected, which fills the code field and clears
     * the mobile number. A NullPointerException from a null list or a null name is ignored and
     * leaves the spinner unchanged.
     */
    private void setLocationBasedCountryCode() {
        String strLatitude = PreferenceConnector.readString(this, "latitude", "0.0");
        String strLongitude = PreferenceConnector.readString(this, "longitude", "0.0");
        String strCountryName = mCommonMethods.getCountryName(this, Double.valueOf(strLatitude), Double.valueOf(strLongitude));
        if (strCountryName.equals("")) {
            strCountryName = "India";
        }
        try {
            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).getmCountryName().trim().toLowerCase().equals(strCountryName.trim().toLowerCase())) {
                    spCountryCode.setSelection(i);
                }
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Closes every activity instead of returning to a previous screen.
     */
    public void onBackPressed() {
        closeAllActivities();
        finish();
    }

    /**
     * Inserts or updates each group under the user_id that callbackReturn has already saved in
     * preferences, matched by group id, so signing in again refreshes names instead of duplicating
     * rows. MoveDashBoard runs only after every entry parsed; a JSONException is logged and the
     * user stays on this screen, with the groups before the bad entry already saved.
     */
    private void storedDatabase(JSONArray groupDetails) {
        StartApplication sa = new StartApplication();
        String mUserId = PreferenceConnector.readString(SignIn.this, "user_id", "");
        try {
            for (int i = 0; i < groupDetails.length(); i++) {
                JSONObject jobj = groupDetails.getJSONObject(i);
                int id = jobj.getInt(sa.userGroupId);
                String groupname = jobj.getString(sa.groupName);
                if (DataBaseHelper.isGroupIdAvailable(this, mUserId, "GROUPS", id)) {
                    DataBaseHelper.updateGroup(this, mUserId, id, groupname);

                } else {
                    DataBaseHelper.addGroup(this, mUserId, id, groupname);

                }
            }
            MoveDashBoard();
        } catch (JSONException e) {
            Log.i("JSONException", e.getMessage());
        }
    }

    /**
     * Saves the mobile number as typed, not the one returned by the server, then opens Dashboard
     * after closing the other activities.
     */
    private void MoveDashBoard() {
        closeAllActivities();
        PreferenceConnector.writeString(getApplicationContext(), "mobileNumber", etMobileNumber.getText().toString().trim());
        startActivity(new Intent(SignIn.this, Dashboard.class));
        finish();
    }

    @Override
    public void callbackReturn(String response) {
        mDialog.dismiss();
        String alternateMobileNumber;
        String userName;
        String country_code;
        String mobileNumber;
        String userPassword;
        String userLanguage;
        String userType;
        String address1;
        String address2;
        String village;
        String town;
        String cityName;
        String state;
        String country;
        String pinCode;
        String emailAddress;
        String macAddress;
        String deviceToken;
        StartApplication sa = new StartApplication();
        try {
            JSONObject jobj = new JSONObject(response);
            int code = jobj.getInt(sa.code);
            String message = jobj.getString(sa.message);
            if (code == 200) {
                String data = jobj.getString(sa.data);
                JSONObject jsondata = new JSONObject(data);
                String regdetails = jsondata.getString(sa.regDetails);
                String groupdetails = jsondata.getString(sa.groupDetails);
                final JSONArray groupArray = new JSONArray(groupdetails);
                JSONObject regobject = new JSONObject(regdetails);
                String user_id = regobject.getString(sa.userId);
                userName = regobject.getString(sa.userName);
                country_code = regobject.getString(sa.mobileCountryCode);
                mobileNumber = regobject.getString(sa.mobileNumber);
                // The password is not kept on the phone; nothing reads it back from the database.
                userPassword = "";
                userType = regobject.getString(sa.userType);
                userLanguage = regobject.getString(sa.language);
                macAddress = regobject.getString(sa.macAddress);
                deviceToken = regobject.getString(sa.deviceToken);
                address1 = regobject.getString(sa.addressOne);
                address2 = regobject.getString(sa.addressTwo);
                village = regobject.getString(sa.village);
                town = regobject.getString(sa.town);
                cityName = regobject.getString(sa.city);
                state = regobject.getString(sa.state);
                country = regobject.getString(sa.country);
                pinCode = regobject.getString(sa.postalCode);
                emailAddress = regobject.getString(sa.email);
                alternateMobileNumber = regobject.getString(sa.altPhoneNum);
                // user_id must be saved before storedDatabase runs, because that method reads it
                // back from preferences.
                PreferenceConnector.writeString(getApplicationContext(), "user_id", user_id);
                // userType must be a decimal integer string for Integer.valueOf.
                PreferenceConnector.writeInteger(getApplicationContext(), "user_type", Integer.valueOf(userType));
                PreferenceConnector.writeString(getApplicationContext(), "userName", userName);
                // The alternate phone field is a string that itself holds a JSON array of objects,
                // each with a mobile number key.
                JSONArray alternatePhoneNumbers = new JSONArray(alternateMobileNumber);
                ArrayList<String> phoneIds = new ArrayList<String>();
                phoneIds = DataBaseHelper.getPhoneNumberId(this, user_id, "USER_PHONENUMBER");

                // Stored alternate number ids are overwritten in order and any extra numbers are
                // added. For example, two stored ids and three returned numbers update the first
                // two rows and add a third; three stored ids and one number update only the first
                // row and leave the other two as they are.
                if (phoneIds.size() > 0) {
                    for (int i = 0; i < alternatePhoneNumbers.length(); i++) {
                        JSONObject alterObject = alternatePhoneNumbers.getJSONObject(i);
                        String alterNumber = alterObject.getString(sa.mobileNumber);
                        if (i < phoneIds.size()) {
                            DataBaseHelper.updateAlternatePhoneNumber(SignIn.this, user_id, userName, alterNumber, phoneIds.get(i));
                        } else {
                            DataBaseHelper.addAlternatePhoneNumber(SignIn.this, user_id, userName, alterNumber);
                        }
                    }
                } else {
                    for (int i = 0; i < alternatePhoneNumbers.length(); i++) {
                        JSONObject alterphone = alternatePhoneNumbers.getJSONObject(i);
                        String alterNumber = alterphone.getString(sa.mobileNumber);
                        DataBaseHelper.addAlternatePhoneNumber(SignIn.this, user_id, userName, alterNumber);

                    }
                }

                // An existing registration row for this user is updated and a new one is added
                // otherwise; both paths then save the groups.
                if (DataBaseHelper.CheckUserId(SignIn.this, user_id, "USER_REGISTRATION")) {
                    DataBaseHelper.updateRegister(SignIn.this, user_id, userName, country_code, mobileNumber,
                            userLanguage, userPassword, userType, address1,
                            address2, village, town, cityName, state,
                            country, pinCode, emailAddress, macAddress,
                            deviceToken);
                    storedDatabase(groupArray);
                } else {
                    DataBaseHelper.addRegister(SignIn.this, user_id, userName, country_code, mobileNumber,
                            userLanguage, userPassword, userType, address1,
                            address2, village, town, cityName, state,
                            country, pinCode, emailAddress, macAddress,
                            deviceToken);
                    storedDatabase(groupArray);
                }

            } else if (code == 502) {
                new AlertDialogView(this, getString(R.string.warning), message).show();

            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
