/*
 * Shows the model, category and manufacture date of the device whose id arrives in the "QrCode"
 * extra, with the content hidden until a result is parsed. Online, GetControllerDetail asks
 * ServiceConnector and the reply comes back through callbackReturn. Offline,
 * OffLineGetControllerDetail reads the local selling-devices table and passes its string into
 * callbackReturn from onPostExecute. Both paths therefore go through controllerDetailRespose with
 * the same JSON shape. A successful online lookup is written back to the local table so it can
 * later be read offline.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewControllerDealer extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    TextView tvDeviceId, tvModel, tvCategory, tvDateOfManufacturing, tvEmpty;
    ImageView mBackIcon;
    CommonMethods mCommonMethods;
    String mDeviceId, mModel, mCategory, mDateOfManufacturing;
    ConnectionDetector mConnectionDetector;
    LinearLayout llView;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    Boolean isInternetPresent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_controller_dealer);
        // Views and helpers must exist before getControllerDetails, which needs
        // mConnectionDetector and mDeviceId and later fills the views.
        getWidgetConfiguration();
        getObjectCreation();
        registerBaseActivityReceiver();
        getControllerDetails();
    }

    private void getWidgetConfiguration() {
        tvDeviceId = (TextView) findViewById(R.id.tv_device_id);
        tvModel = (TextView) findViewById(R.id.tv_model_id);
        tvCategory = (TextView) findViewById(R.id.tv_controller);
        tvDateOfManufacturing = (TextView) findViewById(R.id.tv_date);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        mBackIcon = (ImageView) findViewById(R.id.iv_view_controller_back_icon);
        llView = (LinearLayout) findViewById(R.id.ll_view);
        mBackIcon.setOnClickListener(this);
        tvEmpty.setVisibility(View.GONE);
        llView.setVisibility(View.GONE);
    }

    private void getObjectCreation(){
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mDeviceId = getIntent().getStringExtra("QrCode");
    }

    /**
     * Connectivity is checked once, here, to choose between the server and the local copy.
     */
    private void getControllerDetails(){
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetControllerDetail().execute();
        } else {
            // get offline data
            new OffLineGetControllerDetail().execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_view_controller_back_icon:
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    public void callbackReturn(String string) {
        String response = string;
        controllerDetailRespose(response);
    }

    /**
     * Both loading tasks assign mProgressDialog in onPreExecute, so one of them must have started
     * before this runs. The "data" member is read as a string and parsed again, so local results
     * must store it the same way.
     */
    private void controllerDetailRespose(final String string) {
        mProgressDialog.dismiss();
        String response = string;
        StartApplication application = new StartApplication();
        try {
            JSONObject mainJson = new JSONObject(response);
            int code = mainJson.getInt(application.code);
            String message = mainJson.getString(application.message);
            switch (code) {
                case 200:
                    llView.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                    String data = mainJson.getString(application.data);
                    JSONObject dataJson = new JSONObject(data);
                    mModel = dataJson.getString(application.modelId);
                    mCategory = dataJson.getString(application.categoryId);
                    mDateOfManufacturing = dataJson.getString(application.dateManufacture);
                    // The device id is shown from the intent, not from the response.
                    tvDeviceId.setText(mDeviceId);
                    tvModel.setText(mModel);
                    tvCategory.setText(mCategory);
                    tvDateOfManufacturing.setText(mDateOfManufacturing);
                    // update the selling devices database
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        DataBaseHelper.updateSellingDevices(this, PreferenceConnector.readString(this, "user_id", "0"),
                                mDeviceId, mModel, mCategory, mDateOfManufacturing);
                    }
                    break;
                // A 502 is handled exactly like any other non-200 code: the server message
                // replaces the detail layout.
                case 502:
                    tvEmpty.setText(message);
                    tvEmpty.setVisibility(View.VISIBLE);
                    llView.setVisibility(View.GONE);
                    break;
                default:
                    tvEmpty.setText(message);
                    tvEmpty.setVisibility(View.VISIBLE);
                    llView.setVisibility(View.GONE);
                    break;
            }

        } catch (JSONException e) {
            tvEmpty.setText(e.getMessage());
            tvEmpty.setVisibility(View.VISIBLE);
            llView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBaseActivityReceiver in onCreate.
        unRegisterBaseActivityReceiver();
    }

    /**
     * Reads on a background thread and then hands the stored string to callbackReturn on the UI
     * thread, just as a server reply would arrive.
     */
    private class OffLineGetControllerDetail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(ViewControllerDealer.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            String userId = PreferenceConnector.readString(ViewControllerDealer.this, "user_id", "0");
            String result = DataBaseHelper.getSellingDevices(ViewControllerDealer.this, userId, mDeviceId);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callbackReturn(result);
        }
    }

    /**
     * Returns nothing itself: the server reply is delivered to callbackReturn through the callback
     * registered in getObjectCreation.
     */
    private class GetControllerDetail extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(ViewControllerDealer.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(ViewControllerDealer.this, "user_id", "0");
            mServiceConnector.getDeviceDealer(userId, mDeviceId);
            return null;
        }
    }
}
