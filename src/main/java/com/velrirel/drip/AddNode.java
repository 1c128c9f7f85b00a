/*
 * Registers a field device (a node) for the user in two server round trips. The device ID is typed
 * or scanned from a QR code after a camera permission check. Verify runs DeviceTrace, whose reply
 * fills the product, dealer and detail fields and text views. Submit runs AddController, which
 * sends those stored ids together with the node name. Both tasks share one ServiceConnector
 * callback, so each sets API_TYPE in onPreExecute, and callbackReturn uses it to pick the parser.
 */
package com.velrirel.drip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.PermissionUtil;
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

public class AddNode extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener, TextWatcher {

    //Request code
    private final static int REQUEST_CAMERA = 0;


    //QRCode Key
    public final static  String BARCODE_KEY = "BARCODE";

    //API TYPE
    public final int API_DEVICE_TRACE = 1;
    public final int API_DEVICE_ADD = 2;
    /**
     * Chooses the reply parser in callbackReturn. It is set to API_DEVICE_TRACE or API_DEVICE_ADD
     * just before each request is sent and defaults to trace.
     */
    public int API_TYPE = API_DEVICE_TRACE;

    //Layout
    RelativeLayout rlAddUnit;

    //Edittext
    EditText etDeviceId;

    //Edittext
    EditText etNodeName;

    //Barcode
    private com.google.android.gms.vision.barcode.Barcode mBarcodeResult;

    //Button
    Button btnSubmit, btnCancel;

    //Imageview
    ImageView ivBackIcon, ivVerify, ivQRScanner, ivNodeNameTxtClear, ivNodeDeviceIdClear;

    CommonMethods mCommonMethods;

    //Category Id
    String mCategoryId;

    //Model Id
    String mModelId;

    //Progress Dialog Object
    ProgressDialog mProgressDialog;

    //Date of Manufacture
    String mDateOfManufacture;

    //Dealer Name
    String mDealerName;

    //Dealer Number
    String mDealerNumber;

    //Textview
    TextView tvModel, tvCategory, tvManufactureDate, tvDealerName, tvDealerNumber;

    //Webservice connector object
    ServiceConnector mServiceConnector;

    //Internet connection detector
    ConnectionDetector mConnectionDetector;

    //Input method object
    InputMethodManager mInputMethodManager;

    //Trace code
    String mTraceCode;

    //Node name
    String mNodeName = "";

    Boolean isInternetPresent = false;

    //Product ID
    String mProductId = "0";

    //Global data
    GlobalData mGlobalData;

    //Country Code
    String mCountryCode = "";

    //SIM Number
    String mSimNumber = "";

    //Group id
    String mGroupId = "";

    //Dealer Id
    String mDealerId = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_node);

        getObjectCreation();

        getWidgetConfiguration();

        getTextFocusListener();

        // Runs after both setup steps because it uses mCommonMethods and rlAddUnit, and it may
        // write a restored barcode into etDeviceId.
        setBarcode(savedInstanceState);

        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
    }

    //Get object creation
    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mGlobalData = GlobalData.getInstance();
        // Resets the shared GlobalData singleton's country code to 0 each time this screen is
        // created.
        mGlobalData.setCountryCode(0);
        mServiceConnector=new ServiceConnector();
        // Every ServiceConnector reply, for a trace or an add, arrives in callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector=new ConnectionDetector(this);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    }

        //Get widget configuration
        private void getWidgetConfiguration() {
            //Layout
            rlAddUnit = (RelativeLayout) findViewById(R.id.view_add_unit);

            //Edittext
            etDeviceId = (EditText) findViewById(R.id.et_device_id);

            //Edittext
            etNodeName = (EditText) findViewById(R.id.et_node_name);

            //Button
            btnSubmit = (Button) findViewById(R.id.btn_submit);

            //BUtton
            btnCancel = (Button) findViewById(R.id.btn_cancel);

            //ImageView
            ivVerify = (ImageView) findViewById(R.id.iv_verify);

            //ImageView
            ivQRScanner = (ImageView) findViewById(R.id.iv_qr_scanner);

            //ImageView
            ivNodeNameTxtClear = (ImageView) findViewById(R.id.iv_node_name_text_clear);

            //ImageView
            ivNodeDeviceIdClear = (ImageView) findViewById(R.id.iv_device_id_text_clear);

            //ImageView
            ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);

            //Textview
            tvModel = (TextView) findViewById(R.id.tv_model_id);

            //TextView
            tvCategory = (TextView) findViewById(R.id.tv_controller);

            //TextView
            tvManufactureDate = (TextView) findViewById(R.id.tv_date);

            //TextView
            tvDealerName = (TextView) findViewById(R.id.tv_dealer_name);

            //TextView
            tvDealerNumber = (TextView) findViewById(R.id.tv_dealer_number);

            //Set click event to widget
            ivBackIcon.setOnClickListener(this);
            ivVerify.setOnClickListener(this);
            btnSubmit.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            ivQRScanner.setOnClickListener(this);
            ivNodeNameTxtClear.setOnClickListener(this);
            ivNodeDeviceIdClear.setOnClickListener(this);

            //Set TextwatcherListener
            etDeviceId.addTextChangedListener(this);
            // The activity watches both fields, so afterTextChanged works out from the focused
            // view which one changed.
            etNodeName.addTextChangedListener(this);

            //Set the visibility to image view
            ivNodeNameTxtClear.setVisibility(View.GONE);
            ivNodeDeviceIdClear.setVisibility(View.GONE);

        }

    //Get edittext text
    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every change to either field. Leading spaces are stripped from the node name,
        // e.g. "  pump" becomes "pump". The resulting setText reruns this method once, and that
        // pass finds no leading space.
        if(etNodeName.getText().toString().startsWith(" "))
        {
            etNodeName.setText(etNodeName.getText().toString().replaceFirst("^ +", ""));

        }
        // The focused view is cast to EditText; it is read further down only when the focus is on
        // etNodeName.
        EditText mView = getCurrentFocus() == null ? null : (EditText) getCurrentFocus().findViewById(getCurrentFocus().getId());
        try
        {
            // Only a change made while etDeviceId has focus updates its clear icon and the traced
            // detail fields.
            if(getCurrentFocus().getId() == etDeviceId.getId())
            {
                if (etDeviceId.getText().toString().length()>0)
                {
                    ivNodeDeviceIdClear.setVisibility(View.VISIBLE);
                } else {
                    ivNodeDeviceIdClear.setVisibility(View.GONE);

                    // When the device ID is emptied, the model, category, manufacture date and
                    // dealer details from the last trace are cleared.
                    if(etDeviceId.getText().toString().length()<20){

                        tvModel.setText("");
                        tvCategory.setText("");
                        tvManufactureDate.setText("");
                        tvDealerName.setText("");
                        tvDealerNumber.setText("");

                    }

                }

            }}
        catch(NullPointerException n){
            Log.i("NullPointerException",n.getMessage().toString());

        }

        // Null focus is checked first here, so mView is non-null inside this branch.
        if(getCurrentFocus() != null && getCurrentFocus().getId() == etNodeName.getId())
        {
            if (mView.getText().length()>0)
            {
                ivNodeNameTxtClear.setVisibility(View.VISIBLE);
            } else {
                ivNodeNameTxtClear.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    //Get the focus of edit text
    private void getTextFocusListener() {
        // Only gaining focus updates the icon; losing focus leaves it as it was.
        etNodeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etNodeName.getText().toString().length()>0) {
                        ivNodeNameTxtClear.setVisibility(View.VISIBLE);
                    } else {
                        ivNodeNameTxtClear.setVisibility(View.GONE);
                    }
                }
            }
        });

        etDeviceId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etDeviceId.getText().toString().length()>0) {
                        ivNodeDeviceIdClear.setVisibility(View.VISIBLE);
                    } else {
                        ivNodeDeviceIdClear.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    private void setBarcode(Bundle savedInstanceState)
    {
        // set keyboard disable
        mCommonMethods.getKeyboardState(this, rlAddUnit);

        // savedInstanceState is non-null only when the activity is recreated. The barcode saved in
        // onSaveInstanceState goes back into the field, and that setText runs afterTextChanged.
        // mTraceCode is not restored, but verify reads the field again.
        if (savedInstanceState != null) {
            Barcode mBarcodeObject = savedInstanceState.getParcelable(BARCODE_KEY);
            if (mBarcodeObject != null) {
                etDeviceId.setText(mBarcodeObject.rawValue);
                mBarcodeResult = mBarcodeObject;
            }
        }
    }

    /**
     * Check the camera permission aganist device
     */
    public void showCamera() {

        // Check if the Camera permission is already available.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted.

            requestCameraPermission();

        } else {

            // Camera permissions is already available
             startQRCodeScan();

        }
    }

    /**
     * Requests the Camera permission.
     * The permission is requested directly, whether or not a rationale should be shown.
     */
    private void requestCameraPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.CAMERA)) {
            // The user denied the request previously; request it again.

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        } else {
            // Camera permission has not been granted yet. Request it directly.

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant starts the scan; a denial shows an error dialog.
        if (requestCode == REQUEST_CAMERA) {

            if (PermissionUtil.verifyPermissions(grantResults)) {
                // Camera permission has been granted, start scanning.

                startQRCodeScan();


            } else {

                DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                new AlertDialog.Builder(this).setTitle("Error")
                        .setMessage(R.string.no_camera_permission).setPositiveButton(android.R.string.ok,
                        listener1).show();



            }

        } else if (requestCode == REQUEST_CAMERA) {

            if (PermissionUtil.verifyPermissions(grantResults)) {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            } else {

                if (!PermissionUtil.verifyPermissions(grantResults)) {

                    startQRCodeScan();

                } else {


                    DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    };
                    new AlertDialog.Builder(this).setTitle("Error")
                            .setMessage(R.string.no_camera_permission).setPositiveButton(android.R.string.ok,
                            listener1).show();
                }

            }

        } else {
            // Any other request code is passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Start the QR Code scan activity and get the result
     */
    private void startQRCodeScan()
    {
        // The scanner uses the back camera with autofocus and a beep, and its result listener
        // fills in the device id.
        final MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        // Kept so that onSaveInstanceState can store it across recreation.
                        mBarcodeResult = barcode;
                        // The field is rewritten only when the scanned value differs, so scanning
                        // the same code again does not rerun the watcher. Either way mTraceCode
                        // takes the field's value. The trace is not started here; the user still
                        // taps verify.
                        if(barcode.rawValue.equals(etDeviceId.getText().toString())){
                            mTraceCode = etDeviceId.getText().toString();
                        } else {

                            etDeviceId.setText(barcode.rawValue);
                            mTraceCode = etDeviceId.getText().toString();
                        }
                    }
                })
                .build();
        materialBarcodeScanner.startScan();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When nothing has been scanned this stores null, which setBarcode skips on restore.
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
            case R.id.iv_verify:
                mCommonMethods.keyboardDisable(this, v);
                // The trace code is read from the field here, so a typed id replaces any earlier
                // scanned value.
                mTraceCode = etDeviceId.getText().toString();
                if (mTraceCode.equals("")) {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.add_unit_page_warning_dealer_device_id)).show();
                } else {
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new DeviceTrace().execute();
                    } else {
                        new AlertDialogView(this, getString(R.string.warning),getString(R.string.networkConnectionError)).show();
                    }
                }


                break;

            case R.id.btn_cancel:
                finish();
                break;

            case R.id.btn_submit:
                inputValidation(v);
                break;

            case R.id.iv_qr_scanner:
                showCamera();
                break;

            case R.id.iv_node_name_text_clear:
                etNodeName.setText("");
                ivNodeNameTxtClear.setVisibility(View.GONE);
                break;
            case R.id.iv_device_id_text_clear:
                etDeviceId.setText("");
                ivNodeDeviceIdClear.setVisibility(View.GONE);
                break;


        }
    }

    //Input value validation
    private void inputValidation(View v) {
        // Submit is blocked when the id is empty or when no trace has filled the details. The
        // check passes if any one of model, category, date or dealer name is non-empty; the dealer
        // number is not checked.
        if(etDeviceId.getText().toString().equals("")) {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.add_unit_page_warning_dealer_device_id)).show();
        } else if (tvModel.getText().toString().isEmpty() && tvCategory.getText().toString().isEmpty() & tvManufactureDate.getText().toString().isEmpty()
                && tvDealerName.getText().toString().isEmpty())
        {
            new AlertDialogView(this, getString(R.string.warning), getString(R.string.add_unit_page_warning_dealer_not_available)).show();
        }else {
            // The node name is sent as typed, after the watcher strips leading spaces; an empty
            // name is not rejected here.
            mNodeName = etNodeName.getText().toString();
            isInternetPresent=mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent)
            {
                new AddController().execute();
            }
            else
            {
                new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
            }
        }
    }

    //Call back return
    @Override
    public void callbackReturn(String result) {

        // API_TYPE was set by the most recent task's onPreExecute, so the reply goes to the parser
        // for that request.
        switch (API_TYPE) {
            case API_DEVICE_TRACE:
                //Get device trace details
                getDeviceTraceDetails(result);
                break;
            case API_DEVICE_ADD:
                //Get device add response
                getDeviceAddResponse(result);
                break;
        }
    }

    //Get device trace details
    private void getDeviceTraceDetails(String result) {
        // Relies on DeviceTrace.onPreExecute having created mProgressDialog.
        mProgressDialog.dismiss();
        StartApplication mJsont = new StartApplication();
        Log.e("Repnce",result);
        try {
            JSONObject jobject = new JSONObject(result);
            int mCode = jobject.getInt(mJsont.code);
            String mMsg = jobject.getString(mJsont.message);
            if (mCode == 200) {
                // data arrives as a string holding a nested JSON object, which is parsed again.
                String dataString = jobject.getString(mJsont.data);
                JSONObject mObjectdata=new JSONObject(dataString);
                // AddController later sends these ids. mProductId stays "0" and mDealerId stays
                // empty until a trace succeeds.
                mProductId = mObjectdata.getString(mJsont.productId);
                mModelId = mObjectdata.getString(mJsont.modelName);
                mCategoryId = mObjectdata.getString(mJsont.categoryName);
                mDealerId = mObjectdata.getString(mJsont.dealerId);
                mDateOfManufacture = mObjectdata.getString(mJsont.dateManufacture);
                mDealerName = mObjectdata.getString(mJsont.dealerName);
                mDealerNumber = mObjectdata.getString(mJsont.mobileNumber);

                //Set Values to textview
                tvModel.setText(mModelId);
                tvCategory.setText(mCategoryId);
                tvManufactureDate.setText(mDateOfManufacture);
                tvDealerName.setText(mDealerName);
                tvDealerNumber.setText(mDealerNumber);

            }
            else if (mCode == 502)
            {
                // Code 502 and every other non-200 code both show the server's message, and
                // details from an earlier trace stay on screen.
                new AlertDialogView(this, getString(R.string.warning), mMsg).show();
            }
            else
            {
                new AlertDialogView(this, getString(R.string.warning), mMsg).show();
            }

        }catch (JSONException jex) {
            // A malformed reply or missing key shows the parser's message. Fields assigned before
            // the failing key keep their new values.
            new AlertDialogView(this, getString(R.string.warning), jex.getMessage()).show();
        }
    }

    //Get device add response
    private void getDeviceAddResponse(String result) {
        mProgressDialog.dismiss();
        StartApplication mJsont = new StartApplication();
        try {
            JSONObject jobject = new JSONObject(result);
            int mCode = jobject.getInt(mJsont.code);
            String mMsg = jobject.getString(mJsont.message);
            if (mCode == 200)
            {
                // The "finish_ok" argument is passed only on success, unlike the plain warning
                // dialogs.
                new AlertDialogView(this, getString(R.string.success), mMsg,"finish_ok").show();
            }
            else if (mCode == 502)
            {
                new AlertDialogView(this, getString(R.string.warning), mMsg).show();
            }
            else {
                new AlertDialogView(this, getString(R.string.warning), mMsg).show();
            }

        }catch (JSONException jex) {
            new AlertDialogView(this, getString(R.string.warning), jex.getMessage()).show();
        }
    }

    /**
     * The request uses the mTraceCode field, since no arguments are passed to execute.
     */
    private class DeviceTrace extends AsyncTask<String,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request goes out, so callbackReturn routes the reply
            // to getDeviceTraceDetails.
            API_TYPE=API_DEVICE_TRACE;
            mProgressDialog= ProgressUtil.showDialog(AddNode.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {

            mServiceConnector.addNodeDeviceTrace(mTraceCode);
            return null;
        }
    }

    private class AddController extends AsyncTask<String,Void,Void>{

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Makes callbackReturn route the next reply to getDeviceAddResponse.
            API_TYPE=API_DEVICE_ADD;
            mProgressDialog= ProgressUtil.showDialog(AddNode.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {

            // user_id falls back to "0" here.
            String mUserId=PreferenceConnector.readString(AddNode.this, "user_id","0");
            // Sends the ids from the last successful trace with the node name. mCountryCode,
            // mSimNumber and mGroupId go out with their initial values, since nothing in this
            // class assigns them.
            mServiceConnector.addNode(mUserId,mProductId,mDealerId,mNodeName,mCountryCode,mSimNumber,mGroupId);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerBaseActivityReceiver call made in onCreate.
        unRegisterBaseActivityReceiver();
    }
}
