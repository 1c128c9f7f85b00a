/*
 * Screen where a dealer looks up a controller by its device code, typed or scanned, and then
 * registers it. Verify reads the code from the field, checks connectivity and starts DeviceTrace,
 * which calls the service connector off the UI thread. The connector's reply arrives at
 * callbackReturn, which fills the model, category and date fields and stores mProductId. Submit
 * goes ahead only when a trace has filled those fields and the field still matches mTraceCode;
 * then AddController sends the user id and mProductId. API_TYPE and mProgressDialog are shared by
 * both tasks and the callback, so each task sets them in onPreExecute before its request is sent.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GlobalData;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUnitDealer extends AppBaseActivity implements
        ServiceConnector.ServiceCallBack, View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the last scanned Barcode and setBarcode
     * reads it back.
     */
    public static final String BARCODE_KEY = "BARCODE";

    GlobalData mGlobalData;
    ServiceConnector mServiceConnector;
    CommonMethods mCommonMethods;
    ProgressDialog mProgressDialog;

    RelativeLayout rlAddUnit;

    EditText etDeviceId;

    Button btnSubmit, btnCancel;

    ImageView ivArrow, ivVerify, ivQRScanner;

    TextView tvModel, tvCategory, tvManufactureDate;

    private Barcode mBarcodeResult;

    ConnectionDetector mConnectionDetector;

    InputMethodManager mInputMethodManager;

    /**
     * Request kinds that API_TYPE switches between so callbackReturn knows how to parse a reply.
     */
    public final int API_DEVICE_TRACE = 1, API_DEVICE_ADD = 2;

    /**
     * Holds only one value, so a reply is always parsed as the kind of whichever task ran its
     * onPreExecute last.
     */
    public int API_TYPE = API_DEVICE_TRACE;

    Boolean isInternetPresent = false;

    /**
     * Code last taken from the field by verify, the Done key or a scan. DeviceTrace sends it, and
     * inputValidation compares the field against it to tell whether the shown trace still belongs
     * to the typed code.
     */
    String mTraceCode;

    /**
     * Product id from the last successful trace, "0" before any. A failed trace leaves the
     * previous value in place. AddController passes it through Integer.parseInt.
     */
    String mProductId = "0";

    String mModelId, mCategoryId, mDateOfManufacture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_unit_dealer);

        // Order matters: setBarcode uses mCommonMethods, rlAddUnit and etDeviceId, which the two
        // calls before it create and look up.
        getObjectCreation();
        getWidgetConfiguration();
        getTextFocusListener();
        setBarcode(savedInstanceState);

        registerBaseActivityReceiver();
    }

    private void getObjectCreation() {

        mCommonMethods = new CommonMethods();
        mGlobalData = GlobalData.getInstance();
        mGlobalData.setCountryCode(0);
        mServiceConnector = new ServiceConnector();
        // Registers this activity so the connector delivers responses to callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void getWidgetConfiguration() {

        rlAddUnit = (RelativeLayout) findViewById(R.id.view_add_unit);

        etDeviceId = (EditText) findViewById(R.id.et_device_id);

        btnSubmit = (Button) findViewById(R.id.btn_add_unit_dealer_submit);
        btnCancel = (Button) findViewById(R.id.btn_add_unit_dealer_cancel);

        ivVerify = (ImageView) findViewById(R.id.iv_verify);
        ivQRScanner = (ImageView) findViewById(R.id.iv_qr_scanner);

        tvModel = (TextView) findViewById(R.id.tv_model_id);
        tvCategory = (TextView) findViewById(R.id.tv_controller);
        tvManufactureDate = (TextView) findViewById(R.id.tv_date);

        ivArrow = (ImageView) findViewById(R.id.iv_back_icon);
        ivArrow.setOnClickListener(this);
        ivVerify.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        ivQRScanner.setOnClickListener(this);
    }

    private void getTextFocusListener() {

        etDeviceId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION keeps only the action bits, so Done is matched even
                // when other flags are set. Clearing the three result fields makes inputValidation
                // refuse submit until a new trace runs.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    mTraceCode = etDeviceId.getText().toString();
                    tvModel.setText("");
                    tvCategory.setText("");
                    tvManufactureDate.setText("");
                }
                // Returning false lets the default handling of the editor action still run.
                return false;
            }
        });
    }

    private void setBarcode(Bundle savedInstanceState) {

        mCommonMethods.getKeyboardState(AddUnitDealer.this, rlAddUnit);

        // savedInstanceState is null on first launch. After recreation, only the scanned barcode
        // is restored, not mTraceCode. Submit therefore warns that the controller is not traced
        // until verify runs again.
        if (savedInstanceState != null) {
            Barcode barcode = savedInstanceState.getParcelable(BARCODE_KEY);
            if (barcode != null) {

                etDeviceId.setText(barcode.rawValue);
                // Kept so the barcode is saved again if the activity is recreated once more.
                mBarcodeResult = barcode;
            }
        }
    }

    private void startQRCodeScan() {
        MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(AddUnitDealer.this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        mBarcodeResult = barcode;

                        // Both branches put the scanned value into the field and mTraceCode. Only
                        // a value different from the current text clears the traced details, so
                        // rescanning the same code keeps an existing trace valid.
                        if (barcode.rawValue.equals(etDeviceId.getText().toString())) {
                            etDeviceId.setText(barcode.rawValue);
                            mTraceCode = etDeviceId.getText().toString();
                        } else {
                            etDeviceId.setText(barcode.rawValue);
                            mTraceCode = etDeviceId.getText().toString();
                            tvModel.setText("");
                            tvCategory.setText("");
                            tvManufactureDate.setText("");
                        }
                    }
                })
                .build();
        materialBarcodeScanner.startScan();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores null when nothing has been scanned; setBarcode then skips restoring the field.
        savedInstanceState.putParcelable(BARCODE_KEY, mBarcodeResult);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back_icon:
                mCommonMethods.keyboardDisable(AddUnitDealer.this, v);
                finish();
                break;

            case R.id.iv_qr_scanner:
                startQRCodeScan();
                break;

            case R.id.iv_verify:
                mCommonMethods.keyboardDisable(AddUnitDealer.this, v);

                // Connectivity is checked before the field is read. An empty code shows the device
                // id warning instead of starting a trace.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    mTraceCode = etDeviceId.getText().toString();
                    if (mTraceCode.equals("")) {
                        new AlertDialogView(AddUnitDealer.this, getString(R.string.warning),
                                getString(R.string.add_unit_page_warning_dealer_device_id)).show();
                    } else {
                        new DeviceTrace().execute();
                    }
                } else {
                    new AlertDialogView(AddUnitDealer.this, getString(R.string.warning),
                            getString(R.string.networkConnectionError)).show();
                }
                break;

            case R.id.btn_add_unit_dealer_submit:
                inputValidation(v);
                break;

            case R.id.btn_add_unit_dealer_cancel:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Submit gate, checked in order. An empty field shows the device id warning. If all three
     * trace fields are empty, or the field text differs from mTraceCode, the not-traced warning is
     * shown. Otherwise, offline shows the network warning, and online starts AddController.
     * Example: verify "A1", then edit the field to "A2" without verifying; the texts differ, so
     * the not-traced warning appears.
     */
    private void inputValidation(View view) {

        if (etDeviceId.getText().toString().equals("")) {
            new AlertDialogView(AddUnitDealer.this, getString(R.string.warning),
                    getString(R.string.add_unit_page_warning_dealer_device_id)).show();

        } else if ((tvModel.getText().toString().isEmpty() && tvCategory.getText().toString().isEmpty()
                & tvManufactureDate.getText().toString().isEmpty())
                || !etDeviceId.getText().toString().equals(mTraceCode)) {
            new AlertDialogView(AddUnitDealer.this, getString(R.string.warning),
                    getString(R.string.add_unit_page_warning_controller_not_traced)).show();
        } else {
            mCommonMethods.keyboardDisable(AddUnitDealer.this, view);

            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                new AddController().execute();
            } else {
                new AlertDialogView(AddUnitDealer.this, getString(R.string.warning),
                        getString(R.string.networkConnectionError)).show();
            }
        }
    }

    /**
     * Dispatches on API_TYPE, not on the reply's content, so it relies on the value set by the
     * most recent task's onPreExecute.
     */
    @Override
    public void callbackReturn(String result) {

        switch (API_TYPE) {
            case API_DEVICE_TRACE:
                getDeviceTraceDetails(result);
                break;

            case API_DEVICE_ADD:
                getDeviceAddResponse(result);
                break;

            default:
                break;
        }
    }

    /**
     * Dismisses the dialog DeviceTrace opened. On code 200 it enables submit and shows the traced
     * details. Any other code, 502 included, disables submit and shows the server's message. A
     * JSON parse failure also disables submit and shows the exception message.
     */
    private void getDeviceTraceDetails(String result) {
        mProgressDialog.dismiss();

        StartApplication keys = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(result);

            int dealerStatusCode = jsonObject.getInt(keys.code);
            String dealerMessage = jsonObject.getString(keys.message);
            if (dealerStatusCode == 200) {
                btnSubmit.setEnabled(true);

                // The data value is read as text and parsed again as its own object. getString
                // accepts both a nested object and a JSON-encoded string here.
                String dealerResult = jsonObject.getString(keys.data);
                JSONObject dealerJsonObject = new JSONObject(dealerResult);

                mProductId = dealerJsonObject.getString(keys.productId);
                mModelId = dealerJsonObject.getString(keys.modelId);
                mCategoryId = dealerJsonObject.getString(keys.categoryId);
                mDateOfManufacture = dealerJsonObject.getString(keys.dateManufacture);

                // These texts are what inputValidation later checks for emptiness to decide
                // whether a trace has been done.
                tvModel.setText(mModelId);
                tvCategory.setText(mCategoryId);
                tvManufactureDate.setText(mDateOfManufacture);

            } else if (dealerStatusCode == 502) {
                btnSubmit.setEnabled(false);
                new AlertDialogView(AddUnitDealer.this, getString(R.string.warning), dealerMessage).show();

            } else {
                btnSubmit.setEnabled(false);
                new AlertDialogView(AddUnitDealer.this, getString(R.string.warning), dealerMessage).show();
            }

        } catch (JSONException e) {
            btnSubmit.setEnabled(false);
            new AlertDialogView(AddUnitDealer.this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Dismisses the dialog AddController opened. Code 200 shows a success dialog with the extra
     * "finish_ok" argument. Other codes show the server's message as a warning. Parse errors show
     * the exception message.
     */
    private void getDeviceAddResponse(String result) {
        mProgressDialog.dismiss();

        StartApplication keys = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(result);

            int dealerStatusCode = jsonObject.getInt(keys.code);
            String dealerMessage = jsonObject.getString(keys.message);
            if (dealerStatusCode == 200) {
                new AlertDialogView(AddUnitDealer.this, getString(R.string.success), dealerMessage,
                        "finish_ok").show();

            } else if (dealerStatusCode == 502) {
                new AlertDialogView(AddUnitDealer.this, getString(R.string.warning), dealerMessage).show();

            } else {
                new AlertDialogView(AddUnitDealer.this, getString(R.string.warning), dealerMessage).show();
            }

        } catch (JSONException e) {
            new AlertDialogView(AddUnitDealer.this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Trace request. onPreExecute runs on the UI thread, sets API_TYPE and opens the progress
     * dialog that getDeviceTraceDetails dismisses. doInBackground sends the stored user id,
     * defaulting to "0", together with mTraceCode. The reply comes through callbackReturn, not
     * onPostExecute.
     */
    private class DeviceTrace extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            API_TYPE = API_DEVICE_TRACE;

            mProgressDialog = ProgressUtil.showDialog(AddUnitDealer.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String mUserID = PreferenceConnector.readString(AddUnitDealer.this, "user_id", "0");
            mServiceConnector.addUnitDeviceTraceDealer(mUserID, mTraceCode);
            return null;
        }
    }

    /**
     * Add request. Runs like DeviceTrace, but its reply is routed to getDeviceAddResponse. Both
     * ids go through Integer.parseInt, so a non-numeric stored user id or product id throws
     * NumberFormatException on the background thread.
     */
    private class AddController extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            API_TYPE = API_DEVICE_ADD;

            mProgressDialog = ProgressUtil.showDialog(AddUnitDealer.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String mUserID = PreferenceConnector.readString(AddUnitDealer.this, "user_id", "0");
            mServiceConnector.addController(Integer.parseInt(mUserID), Integer.parseInt(mProductId));
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBaseActivityReceiver in onCreate.
        unRegisterBaseActivityReceiver();
    }
}
