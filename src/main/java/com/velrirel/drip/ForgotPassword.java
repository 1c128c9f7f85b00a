/*
 * Validates the typed mobile number and checks the network, then runs the reset request on a
 * background task and reports the server's JSON reply in a dialog. ResetPassword opens the
 * progress dialog before the request is made. callbackReturn receives the reply through the
 * ServiceConnector callback this activity registers, and dismisses that dialog. A code of 200
 * shows a success dialog that carries "finish"; any other code, or a reply that does not parse,
 * shows a warning with the server's or the parser's message.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resets a forgotten password (opened from SignIn): the server sends a new password to the
 * registered mobile number that is typed here, and the screen closes on success.
 */
public class ForgotPassword extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    EditText etMobileNumber;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        etMobileNumber = (EditText) findViewById(R.id.et_forgot_mobile_number);
        findViewById(R.id.btn_forgot_submit).setOnClickListener(this);
        findViewById(R.id.btn_forgot_cancel).setOnClickListener(this);
        mServiceConnector = new ServiceConnector();
        // The connector hands every reply to callbackReturn. It is created and registered once
        // here, and each submit reuses it.
        mServiceConnector.registerCallback(this);
        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's life.
        registerBaseActivityReceiver();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_forgot_cancel) {
            finish();
        } else if (etMobileNumber.getText().toString().trim().length() == 0) {
            // Input that is empty or only spaces, such as "   ", is refused before the network
            // check or any request.
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.create_account_warning_entermobilenumber)).show();
        } else if (!mConnectionDetector.isConnectingToInternet()) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
        } else {
            // The number is trimmed again, so the value sent matches the one just checked.
            new ResetPassword().execute(etMobileNumber.getText().toString().trim());
        }
    }

    @Override
    public void callbackReturn(String response) {
        // A reply only follows a request started in doInBackground, which runs after onPreExecute
        // has created this dialog.
        mProgressDialog.dismiss();
        StartApplication sa = new StartApplication();
        try {
            JSONObject reply = new JSONObject(response);
            // The message is read before the code is checked. A reply without a message therefore
            // lands in the JSONException branch, even when its code is 200.
            String message = reply.getString(sa.message);
            if (reply.getInt(sa.code) == 200) {
                // Only this dialog passes "finish", which sets the success case apart from the
                // warnings.
                new AlertDialogView(this, getString(R.string.success), message, "finish").show();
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

    private class ResetPassword extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressUtil.showDialog(ForgotPassword.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... mobileNumber) {
            // Only the first argument is read; onClick always passes exactly one number.
            mServiceConnector.forgotPassword(mobileNumber[0]);
            return null;
        }
    }
}
