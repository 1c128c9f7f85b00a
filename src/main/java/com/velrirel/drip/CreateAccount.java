/*
 * Collects a registration form, checks it and posts it to the server as one JSON body. Country and
 * state come from a picker dialog with a search field. The country callback records the dialling
 * code that validation needs and loads that country's states from the local database into
 * mStateList, which the state picker then lists. The language picker stores its code both in
 * mLanguageCode and in preferences. submit validates in a fixed order, builds the body with
 * registration and runs CreateAccountTask; the reply comes back through callbackReturn, which
 * closes the dialog that task opened.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velrirel.drip.adapter.LanguageListAdapter;
import com.velrirel.drip.adapter.RegisterCoutryNameAdapter;
import com.velrirel.drip.adapter.RegisterStateAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.LanguageList;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * Registers a new account (opened from SignIn): the registration fields, a country and a state
 * chosen from searchable lists and a language. The account is posted to the server; on success
 * the screen closes and the user signs in with the new number and password.
 */
public class CreateAccount extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack,
        RegisterCoutryNameAdapter.CountryCallBack, RegisterStateAdapter.CountryStateCallBack {

    // The adapters publish their filter results by notifying these fields.
    public static RegisterCoutryNameAdapter mCountryNameAdapter;
    public static RegisterStateAdapter mStateAdapter;

    /**
     * etCountry, etState and etLanguage get their text from the pickers, and that text goes into
     * the body as shown.
     */
    EditText etName, etCountry, etMobileNumber, etPassword, etAltMobileNumber, etEmail, etAddressOne, etAddressTwo,
            etVillage, etTown, etCity, etState, etPostalCode, etLanguage;
    Button btnSubmit, btnCancel;
    Dialog mPickerDialog;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    CommonMethods mCommonMethods;
    /**
     * Set only by doClickCheckBox; submit treats the empty default as no country chosen.
     */
    String mCountryCode = "";
    /**
     * Empty until a language is picked, and sent as is in the body even when empty.
     */
    String mLanguageCode = "";
    /**
     * Replaced as a whole, not appended to, on each country choice, so it only ever holds one
     * country's states.
     */
    ArrayList<HashMap<String, String>> mStateList = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        getWidgetConfiguration();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mCommonMethods = new CommonMethods();
        registerBaseActivityReceiver();
    }

    private void getWidgetConfiguration() {
        etName = (EditText) findViewById(R.id.et_createaccount_name);
        etCountry = (EditText) findViewById(R.id.et_createaccount_country);
        etMobileNumber = (EditText) findViewById(R.id.et_createaccount_mobile_number);
        etPassword = (EditText) findViewById(R.id.et_createaccount_password);
        etAltMobileNumber = (EditText) findViewById(R.id.et_createaccount_alt_mobile_number);
        etEmail = (EditText) findViewById(R.id.et_createaccount_email);
        etAddressOne = (EditText) findViewById(R.id.et_createaccount_address_one);
        etAddressTwo = (EditText) findViewById(R.id.et_createaccount_address_two);
        etVillage = (EditText) findViewById(R.id.et_createaccount_village);
        etTown = (EditText) findViewById(R.id.et_createaccount_town);
        etCity = (EditText) findViewById(R.id.et_createaccount_city);
        etState = (EditText) findViewById(R.id.et_createaccount_state);
        etPostalCode = (EditText) findViewById(R.id.et_createaccount_postal_code);
        etLanguage = (EditText) findViewById(R.id.et_createaccount_language);
        btnSubmit = (Button) findViewById(R.id.btn_createaccount_submit);
        btnCancel = (Button) findViewById(R.id.btn_createaccount_cancel);
        etCountry.setOnClickListener(this);
        etState.setOnClickListener(this);
        etLanguage.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_createaccount_country:
                ListView countryList = showPicker();
                // A fresh adapter is built each time the picker opens, over the country list from
                // the local database; the chosen row comes back through doClickCheckBox.
                mCountryNameAdapter = new RegisterCoutryNameAdapter(this, DataBaseHelper.getCountryList(this), countryList, this);
                countryList.setAdapter(mCountryNameAdapter);
                searchWith(mCountryNameAdapter);
                break;
            case R.id.et_createaccount_state:
                // The states are those of the chosen country; before a country is chosen there are none.
                ListView stateList = showPicker();
                // Built over the current mStateList, so a picker opened after a change of country
                // lists the new country's states; the choice comes back through doStateClick.
                mStateAdapter = new RegisterStateAdapter(this, mStateList, stateList, this);
                stateList.setAdapter(mStateAdapter);
                searchWith(mStateAdapter);
                break;
            case R.id.et_createaccount_language:
                showLanguages();
                break;
            case R.id.btn_createaccount_submit:
                submit();
                break;
            case R.id.btn_createaccount_cancel:
                finish();
                break;
        }
    }

    /** Shows the picker dialog and returns its list. */
    private ListView showPicker() {
        // Each call makes a new dialog and overwrites mPickerDialog, which the selection callbacks
        // later dismiss.
        mPickerDialog = new Dialog(this);
        mPickerDialog.setContentView(R.layout.dialog_search_list);
        mPickerDialog.show();
        return (ListView) mPickerDialog.findViewById(R.id.lv_search);
    }

    /**
     * Each edit of the search text runs the adapter's filter again with the whole current text, so
     * deleting characters widens the list again.
     */
    private void searchWith(final android.widget.Filterable adapter) {
        ((EditText) mPickerDialog.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    private void showLanguages() {
        ListView languageList = showPicker();
        // The language list comes from fixed resources, so the search field is hidden for this
        // picker.
        mPickerDialog.findViewById(R.id.et_search).setVisibility(View.GONE);
        String[] names = getResources().getStringArray(R.array.account_language_names);
        String[] codes = getResources().getStringArray(R.array.account_language_codes);
        final ArrayList<LanguageList> languages = new ArrayList<LanguageList>();
        // Names and codes are paired by index, so both string arrays must keep the same order; a
        // codes array shorter than names throws an index error here.
        for (int i = 0; i < names.length; i++) {
            LanguageList language = new LanguageList();
            language.setmLanguage(names[i]);
            language.setmLanguageCode(codes[i]);
            languages.add(language);
        }
        final LanguageListAdapter adapter = new LanguageListAdapter(this, languages);
        languageList.setAdapter(adapter);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId is always 0, so the row is taken by its position.
                LanguageList language = adapter.getItem(position);
                mLanguageCode = language.getmLanguageCode();
                // SignIn sends this preference with every sign-in.
                PreferenceConnector.writeString(CreateAccount.this, "language_code", mLanguageCode);
                etLanguage.setText(language.getmLanguage());
                mPickerDialog.dismiss();
            }
        });
    }

    @Override
    public void doClickCheckBox(String CountryId, String CountryName, String CountryShortName, String CountryIsoCode, String CountryCode) {
        etCountry.setText(CountryName);
        // This dialling code is what submit passes to the phone check and what the body sends as
        // the mobile country code.
        mCountryCode = CountryCode;
        // A new country has its own states, so the chosen state is cleared.
        mStateList = DataBaseHelper.getStates(this, CountryId);
        etState.setText("");
        mPickerDialog.dismiss();
    }

    @Override
    public void doStateClick(String StateId, String StateName, String StateCode) {
        // Only the name is kept; the state id and code go nowhere in the body.
        etState.setText(StateName);
        mPickerDialog.dismiss();
    }

    private void submit() {
        String mobileNumber = etMobileNumber.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Only the trimmed name, a chosen country and a non-empty mobile number and password are
        // mandatory; the other fields may be blank.
        if (etName.getText().toString().trim().length() == 0 || mCountryCode.length() == 0 || mobileNumber.length() == 0
                || password.length() == 0) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.warning_mandatory)).show();
        } else if (!mCommonMethods.validateUsing_libphonenumber(mCountryCode, mobileNumber)) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_invalid_mobile)).show();
        } else if (password.length() < 6) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_passwordlength)).show();
        } else if (!mConnectionDetector.isConnectingToInternet()) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
        } else {
            // The body is built from the widgets on the UI thread and passed to the task as its
            // only argument.
            new CreateAccountTask().execute(registration(mobileNumber, password));
        }
    }

    /** The request body: the typed registration with StartApplication keys. */
    private String registration(String mobileNumber, String password) {
        StartApplication sa = new StartApplication();
        JSONObject body = new JSONObject();
        try {
            // An empty array is sent when no alternative number is typed; otherwise it holds one
            // object with that number under the mobile-number key.
            JSONArray altPhoneNumbers = new JSONArray();
            if (etAltMobileNumber.getText().toString().trim().length() > 0) {
                altPhoneNumbers.put(new JSONObject().put(sa.mobileNumber, etAltMobileNumber.getText().toString().trim()));
            }
            // The body carries the MD5 form of the password, not the typed text. State and country
            // are sent untrimmed, as the pickers set them.
            body.put(sa.userName, etName.getText().toString().trim())
                    .put(sa.mobileCountryCode, mCountryCode)
                    .put(sa.mobileNumber, mobileNumber)
                    .put(sa.password, CommonMethods.md5Format(password))
                    .put(sa.language, mLanguageCode)
                    .put(sa.email, etEmail.getText().toString().trim())
                    .put(sa.addressOne, etAddressOne.getText().toString().trim())
                    .put(sa.addressTwo, etAddressTwo.getText().toString().trim())
                    .put(sa.village, etVillage.getText().toString().trim())
                    .put(sa.town, etTown.getText().toString().trim())
                    .put(sa.city, etCity.getText().toString().trim())
                    .put(sa.state, etState.getText().toString())
                    .put(sa.country, etCountry.getText().toString())
                    .put(sa.postalCode, etPostalCode.getText().toString().trim())
                    .put(sa.altPhoneNum, altPhoneNumbers)
                    .put(sa.macAddress, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                    .put(sa.deviceToken, PreferenceConnector.readString(this, "gcm_token", ""));
        } catch (JSONException e) {
            // Wraps the checked JSON exception in an unchecked one so registration can return a
            // plain string.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    @Override
    public void callbackReturn(String response) {
        mProgressDialog.dismiss();
        StartApplication sa = new StartApplication();
        try {
            JSONObject reply = new JSONObject(response);
            // message is read before code, so a reply without it goes to the catch and shows the
            // parse error even when the code is 200.
            String message = reply.getString(sa.message);
            if (reply.getInt(sa.code) == 200) {
                // Only a 200 reply passes "finish_ok", the same tag EditReminder passes after a
                // successful save.
                new AlertDialogView(this, getString(R.string.success), message, "finish_ok").show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    private class CreateAccountTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the request starts; callbackReturn dismisses it.
            mProgressDialog = ProgressUtil.showDialog(CreateAccount.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... body) {
            // body[0] is the JSON text from registration, sent with ServiceConnector's JSON media
            // type.
            mServiceConnector.createAccount(RequestBody.create(ServiceConnector.JSON, body[0]));
            return null;
        }
    }
}
