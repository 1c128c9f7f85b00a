/*
 * Loads the signed-in user's registration from the local database into ten editable fields, sends
 * the edited fields to the server as JSON, and writes them back into the local registration once
 * the server accepts them. onCreateView fills the fields and registers this fragment as the
 * ServiceConnector callback. onClick checks the input and the connection, then starts SaveProfile,
 * which opens the progress dialog and calls the server off the UI thread. The server's reply
 * reaches callbackReturn, which closes that dialog and, on code 200, calls storeRegister.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * Shows the registration stored on this phone at sign-in and saves changes to the server and,
 * once the server accepts them, to the local database (drawer item "Edit profile").
 */
public class EditProfile extends Fragment implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    // The editable fields and the registration key each one shows.
    private static final int[] FIELD_IDS = {R.id.et_profile_name, R.id.et_profile_email, R.id.et_profile_address_one,
            R.id.et_profile_address_two, R.id.et_profile_village, R.id.et_profile_town, R.id.et_profile_city,
            R.id.et_profile_state, R.id.et_profile_country, R.id.et_profile_postal_code};
    /**
     * Index i in this array and in FIELD_IDS describes the same field, so both arrays must keep
     * the same length and order. For example, index 1 pairs et_profile_email with "email", which
     * is both the registration map key and the JSON body key.
     */
    private static final String[] FIELD_KEYS = {"userName", "email", "addressOne", "addressTwo", "village", "town", "city",
            "state", "country", "postalCode"};

    EditText[] mFields = new EditText[FIELD_IDS.length];
    /**
     * The registration is read once in onCreateView and storeRegister updates it in place, so keys
     * that have no field here (language, password, userType, macAddress, deviceToken and others)
     * are written back unchanged.
     */
    HashMap<String, String> mRegister;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    String mUserId;

    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        mUserId = PreferenceConnector.readString(getActivity(), "user_id", "");
        // An empty user_id default is passed on as is. An empty map leaves the mobile label blank;
        // otherwise, a code of "44" and a number of "7000000000" show as "+44 7000000000".
        mRegister = DataBaseHelper.getRegister(getActivity(), mUserId);
        ((TextView) viewLayout.findViewById(R.id.tv_profile_mobile_number)).setText(
                mRegister.isEmpty() ? "" : "+" + mRegister.get("mobileCountryCode") + " " + mRegister.get("mobileNumber"));
        for (int i = 0; i < FIELD_IDS.length; i++) {
            mFields[i] = (EditText) viewLayout.findViewById(FIELD_IDS[i]);
            mFields[i].setText(mRegister.get(FIELD_KEYS[i]));
        }
        viewLayout.findViewById(R.id.btn_profile_save).setOnClickListener(this);
        mServiceConnector = new ServiceConnector();
        // Registering here is what routes the reply of updateProfile to callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        return viewLayout;
    }

    @Override
    public void onClick(View v) {
        // Only the name, mFields[0], is required, and whitespace alone counts as empty. When
        // either check fails, no request is made and no progress dialog opens.
        if (mFields[0].getText().toString().trim().length() == 0) {
            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.profile_name_empty)).show();
        } else if (!mConnectionDetector.isConnectingToInternet()) {
            new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
        } else {
            JSONObject body = new JSONObject();
            try {
                // All ten fields are sent trimmed, so a cleared optional field goes out as an
                // empty string rather than being left out.
                for (int i = 0; i < FIELD_IDS.length; i++) {
                    body.put(FIELD_KEYS[i], mFields[i].getText().toString().trim());
                }
            } catch (JSONException e) {
                // put only fails for a null name or a non-finite number, and these string keys and
                // values are neither, so the exception is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            new SaveProfile().execute(body.toString());
        }
    }

    @Override
    public void callbackReturn(String response) {
        // This relies on SaveProfile.onPreExecute having set mProgressDialog before the request
        // was made.
        mProgressDialog.dismiss();
        StartApplication sa = new StartApplication();
        try {
            JSONObject reply = new JSONObject(response);
            // The message is read before the code. A reply without a message therefore lands in
            // the catch below even when its code is 200, and the local copy is then not updated.
            String message = reply.getString(sa.message);
            if (reply.getInt(sa.code) == 200) {
                // The local copy changes only after the server accepts, so a rejected or
                // unreadable reply leaves the stored registration as it was.
                storeRegister();
                new AlertDialogView(getActivity(), getString(R.string.success), message).show();
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getString(R.string.warning), e.getMessage()).show();
        }
    }

    /** Writes the saved fields into the stored registration, keeping the rest of it. */
    private void storeRegister() {
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // The values come from the fields as they are when the reply arrives.
            mRegister.put(FIELD_KEYS[i], mFields[i].getText().toString().trim());
        }
        HashMap<String, String> r = mRegister;
        // updateRegister takes every column, so the columns without a field are copied from the
        // map read in onCreateView.
        DataBaseHelper.updateRegister(getActivity(), mUserId, r.get("userName"), r.get("mobileCountryCode"), r.get("mobileNumber"),
                r.get("language"), r.get("password"), r.get("userType"), r.get("addressOne"), r.get("addressTwo"),
                r.get("village"), r.get("town"), r.get("city"), r.get("state"), r.get("country"), r.get("postalCode"),
                r.get("email"), r.get("macAddress"), r.get("deviceToken"));
    }

    private class SaveProfile extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog exists by
            // the time callbackReturn dismisses it.
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... body) {
            // body[0] is the JSON text built in onClick. The reply comes back through the
            // registered callback, not as a return value here.
            mServiceConnector.updateProfile(mUserId, RequestBody.create(ServiceConnector.JSON, body[0]));
            return null;
        }
    }
}
