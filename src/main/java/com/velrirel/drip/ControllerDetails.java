/*
 * Shows one controller's motor, valve, zone and flow state and sends motor ON/OFF commands to it.
 * onCreate reads the launch extras, saves the connection settings to preferences, builds the
 * command callback and starts a background details request. ServiceConnector answers through
 * callbackReturn, which uses the shared API_TYPE flag to route each reply to the details parser or
 * the ON/OFF result handler. Views are bound only after a details reply parses, so the toggle and
 * images follow the server's copy. Commands go out by voice call, by server request in SMS mode,
 * or over a Wi-Fi socket, depending on the operation mode, and a handler re-requests details every
 * 40 seconds.
 */
package com.velrirel.drip;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.GifImageView;
import com.velrirel.drip.methods.LocalJson;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Group;
import com.velrirel.drip.model.GroupUnitDetails;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of a single controller and lets the user switch its motor
 * on and off.
 */

public class ControllerDetails extends AppBaseActivity implements
        View.OnClickListener, ServiceConnector.ServiceCallBack {
    /**
     * Views are looked up in initview, so they stay null until the first details reply has parsed.
     */
    ImageView ivback, ivRefresh, ivMore, img_graph, ivAlert, ivLiveStatus, ivValve;
    String userProgramName;
    TextView tvControllerName, tvMotorStatus, tvProgramName, tvZoneName, tvSmsAlert, tvHeading,
            tvRunTime, tvRemainTime, tvSetFlow, tvRemainFlow, tvLastsms;
    LinearLayout llSmsnotify, llQuicksettings, ll_controller, llStandalone, ll_moitureapi;
    /**
     * manualStatus is "1" when the motor is on and "0" when it is off. It comes from the details
     * reply, is overwritten by doSend and the quick menu before each command, and
     * getOnOffStatusDetails stores it as the new state.
     */
    String ctrlFlagStatus, status, motorStatus, ZoneRunTime, zoneRemainingTime, setFlow, remFlow, manualStatus, zoneNo;

    public static JSONArray mJSONData;

    int smsCount;
    MyDeviceSMSCallBack smsCallBack;
    String Lastsms = "";

    String gprsMode, mobCctv, webCctv;
    /**
     * API_TYPE tells callbackReturn which parser to use. Each task's onPreExecute sets it, so the
     * request started last decides how the next response is read.
     */
    public final int API_CONTROLLER_DETAILS = 1;
    public final int API_GET_ONOFF_STATUS = 2;
    public int API_TYPE = API_CONTROLLER_DETAILS;
    /**
     * i holds the list position from the intent and is replaced by doSend's mPosition.
     */
    public int i;
    ProgressDialog mProgressDialog;
    ToggleButton tgButton;
    SendSms smsObject;
    CommonMethods mCommonMethods;
    ArrayList<GroupUnitDetails> child_list;
    ArrayList<Group> alGroup;
    /**
     * backpress starts false and becomes true on the first pause or back press. It picks the
     * refresh loop: autoRefresh while false, autoRefresh1 while true. Nothing in this class sets
     * it back to false.
     */
    private boolean backpress = false;
    ImageView isMotorOff, isValveOff;
    int userid;
    String subuserid, reportuserid, wapIp, wapPort, wpsIp, wpsPort, mOperationMode, mSendSocketData, deviceNo,
            mDeviceName, simNumber, getSimNumber, appSmsMode, msgDesc;
    GifImageView isMotorOn, ivValveOn;
    String deviceName, mDeviceId, ctrlStatusFlag, ctrlLatestMsg;
    String dndStatus, operationMode, referenceId, programNo, flowRate;
    String sms, own;
    boolean isInternetPresent = false;
    ConnectionDetector mConnectionDetector;
    ArrayList<HashMap<String, String>> mControllerList;
    ServiceConnector mServiceConnector;
    /**
     * handler carries the 40 second refresh chains and the 15 second motor animation, and onStop
     * and onBackPressed clear everything on it.
     */
    Handler handler = new Handler();
    /**
     * commandHandler carries only delayed motor commands, so doSend can cancel a pending one
     * without touching the refresh chains.
     */
    private final Handler commandHandler = new Handler();
    Runnable refresh;
    String menuId;
    /**
     * isActive is true after an OFF request and false after an ON request; getOnOffStatusDetails
     * uses it to choose the switch_off or switch_on toast.
     */
    boolean isActive = false;
    String TYPE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_details);
        getIntents();
        getSmsObject();
        getMenuDetails();


    }

    /**
     * Prepares the command pipeline: it saves the connection settings, creates the helpers and
     * defines smsCallBack, whose doSend routes a motor command according to the operation mode.
     */
    private void getSmsObject() {

        // At this point mOperationMode still holds the numeric code from the intent; setPreference
        // replaces it with the mode string that doSend compares against.
        setPreference(wapIp, wapPort, wpsIp, wpsPort, mOperationMode, i);
        mCommonMethods = new CommonMethods();
        smsObject = new SendSms(ControllerDetails.this);
        mConnectionDetector = new ConnectionDetector(this);

        smsCallBack = new MyDeviceSMSCallBack() {


            @Override
            public void doSend(final String simNumber, final String smsBody,
                               String smsPrefix, String deviceId, String manualStatus, String subUserId, final String operationMode, int mPosition, boolean mStatus, String ctrlFlagStatus) {

                // doSend copies its arguments into activity fields because the delayed runnables,
                // SendSocketData and getOnOffStatusDetails read those fields later, not these
                // parameters.
                mDeviceId = deviceId;
                ControllerDetails.this.manualStatus = manualStatus;
                subuserid = subUserId;
                i = mPosition;
                isActive = mStatus;
                mSendSocketData = smsBody;
                // Clearing commandHandler first drops any ON command still waiting out its 6
                // second hold, so only the newest command goes out.
                commandHandler.removeCallbacksAndMessages(null);
                Log.i("mOperationMode=",operationMode);
                // The mode strings here must match what setPreference stored. A mode outside these
                // three branches sends nothing.
                if (operationMode
                        .equals(getString(R.string.voicecall))) {
                    mCommonMethods
                            .voiceCallOperationMode(ControllerDetails.this,
                                    simNumber);

                } else if (operationMode.equals(getString(R.string.sms))) {

                    // With a network, the command is reported to the server. Without one, a
                    // locally built status reply is fed straight into callbackReturn, so the toast
                    // and the database still update.
                    isInternetPresent = mConnectionDetector
                            .isConnectingToInternet();

                    if (isInternetPresent) {
                        // Only the pair ctrlFlagStatus "1" with an ON request ("1") is held back.
                        // Every OFF, and every ON with any other flag value, is sent at once.
                        if (ctrlFlagStatus.equals("1") &&  ControllerDetails.this.manualStatus.equals("1")) {
                            SendSms.sendToastSms(ControllerDetails.this, "Motor OFF message followed by motor ON");

                            // Posted on commandHandler, so the next doSend (e.g. an OFF within these 6 s) cancels it.
                            commandHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // The parameters are device id, requested state "0" or "1",
                                    // sub-user id and the command text, such as "MTRON" or
                                    // "MTROF".
                                    new GetONOFFStatus().execute(mDeviceId, ControllerDetails.this.manualStatus, ControllerDetails.this.subuserid, smsBody);

                                }
                            }, 6000); // Millisecond 1000 = 1 sec
                        } else {
                            new GetONOFFStatus().execute(mDeviceId, ControllerDetails.this.manualStatus, ControllerDetails.this.subuserid, smsBody);
                        }
                    } else {

                        // Offline: answer with the locally stored controller status
                        mProgressDialog.dismiss();
                        // Offline, the same 6 second hold applies to an ON request when the flag
                        // is "1", so a later OFF can still cancel it.
                        if (ctrlFlagStatus.equals("1") &&  ControllerDetails.this.manualStatus.equals("1")) {

                            commandHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // API_TYPE is set here because no AsyncTask onPreExecute runs
                                    // on this path, and callbackReturn needs it to send the local
                                    // status to getOnOffStatusDetails.
                                    API_TYPE = API_GET_ONOFF_STATUS;
                                    String mCODStatus = LocalJson.getControllerStatus();
                                    callbackReturn(mCODStatus);
                                }
                            }, 6000); // Millisecond 1000 = 1 sec


                        } else {

                            API_TYPE = API_GET_ONOFF_STATUS;
                            String mCODStatus = LocalJson.getControllerStatus();
                            callbackReturn(mCODStatus);
                        }
                    }


                } else if (operationMode.equals(getString(R.string.wap))
                        || operationMode.equals(getString(R.string.wps))) {

                    // SendSocketData takes the command text from mSendSocketData, which was set at
                    // the top of doSend.
                    new SendSocketData().execute();
                }

            }

            @Override
            public void doReport(String deviceId) {
                // Opens the report screen for the given device id.
                Intent intentCustomers = new Intent(ControllerDetails.this,
                        Report.class);
                intentCustomers.putExtra("DeviceID", deviceId);
                startActivity(intentCustomers);
            }

            @Override
            public void doRedirectFaultPage(String deviceId, String userId, String subUserId) {

                // Unlike the alert icon in initview, this passes the caller's user and sub-user
                // ids through to the fault screen.
                Intent intentDriver = new Intent(ControllerDetails.this,
                        FaultMessages.class);
                intentDriver.putExtra("userDeviceId", deviceId);
                intentDriver.putExtra("userId", userId);
                intentDriver.putExtra("subUserId", subUserId);

                startActivity(intentDriver);


            }

            @Override
            public void doCall(String platNumber) {
                // Placing the call is left to callPhone, which handles the permission check.
                callPhone(platNumber);

            }

            @Override
            public void doGraph(String deviceId) {
            }

            @Override
            public void doStandalone(String deviceId) {
            }

            @Override
            public void doValueStatus(String deviceId) {
            }
        };

    }

    /**
     * If CALL_PHONE has not been granted, only the permission prompt (request code 123) appears
     * and no call is placed, so the user has to tap again after granting.
     */
    private void callPhone(String platNumber) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            // The number is put into a tel: URI as given, with no formatting.
            Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + platNumber));

            startActivity(callIntent);
        }

    }

    /**
     * Converts the numeric mode code to a mode string and saves it to preferences along with the
     * Wi-Fi addresses and the controller id. operationMode must not be null, because a switch on a
     * null String throws NullPointerException. "0" is voice call with operationActionMode true,
     * "4" is voice call with it false, "1" and "9" are SMS (only "9" sets restMode), "2" is wps
     * and "3" is wap.
     */
    private void setPreference(String wapIp, String wapPort, String wpsIp,
                               String wpsPort, String operationMode, int noOfRetry) {

        boolean restAvailable = false;
        // deviceId is read from mDeviceId, so getIntents must run first or controllerId is saved
        // as null.
        String deviceId = mDeviceId;
        String modelNumber = simNumber;

        // operationMode holds the numeric mode code passed in the intent
        switch (operationMode) {


            case "0":
                mOperationMode = getString(R.string.voicecall);
                PreferenceConnector.writeBoolean(ControllerDetails.this,
                        "operationActionMode", true);

                break;

            case "1":
                mOperationMode = getString(R.string.sms);
                PreferenceConnector.writeBoolean(ControllerDetails.this,
                        "operationActionMode", false);

                break;

            case "2":
                mOperationMode = getString(R.string.wps);
                PreferenceConnector.writeBoolean(ControllerDetails.this,
                        "operationActionMode", false);

                break;

            case "3":
                mOperationMode = getString(R.string.wap);
                PreferenceConnector.writeBoolean(ControllerDetails.this,
                        "operationActionMode", false);

                break;
            case "4":
                mOperationMode = getString(R.string.voicecall);
                PreferenceConnector.writeBoolean(ControllerDetails.this,
                        "operationActionMode", false);

                break;
            case "9":
                mOperationMode = getString(R.string.sms);
                PreferenceConnector.writeBoolean(ControllerDetails.this,
                        "operationActionMode", false);
                restAvailable = true;
                break;
            // An unlisted code leaves mOperationMode as the raw code, which matches no branch in
            // doSend.
            default:
                break;
        }
        PreferenceConnector.writeString(ControllerDetails.this, "wapIp", wapIp);
        PreferenceConnector.writeString(ControllerDetails.this, "wapPort",
                wapPort);
        PreferenceConnector.writeString(ControllerDetails.this, "wpsIp", wpsIp);
        PreferenceConnector
                .writeString(ControllerDetails.this, "wpsPort", wpsPort);

        // What is saved here is the mapped mode string, not the numeric code.
        PreferenceConnector.writeString(ControllerDetails.this,
                "operationMode", mOperationMode);
        PreferenceConnector.writeBoolean(ControllerDetails.this,
                "restMode", restAvailable);
        PreferenceConnector.writeString(ControllerDetails.this,
                "controllerId", deviceId);
        PreferenceConnector.writeString(ControllerDetails.this, "shareUserId",
                "0");
        PreferenceConnector.writeString(ControllerDetails.this, "shareUserId",
                "0");

        // controllerType is always written as "OWN" from this screen.
        PreferenceConnector.writeString(ControllerDetails.this, "controllerType",
                "OWN");
    }

    /**
     * Every call creates and registers a new ServiceConnector, so each refresh uses a fresh
     * connector. getFinalMenu then starts the details request.
     */
    private void getMenuDetails() {

        // mControllerList is replaced on each call, so entries from earlier loads are dropped.
        mControllerList = new ArrayList<HashMap<String, String>>();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        getFinalMenu(0);
    }

    /**
     * Missing int extras fall back to 0 and missing string extras stay null.
     */
    private void getIntents() {
        Intent intents = getIntent();
        userid = intents.getIntExtra("userId", 0);
        subuserid = intents.getStringExtra("subUserId");
        reportuserid = intents.getStringExtra("reportUserId");
        mDeviceId = intents.getStringExtra("userDeviceId");
        // The position from the intent becomes i, which is passed along with every command.
        i = intents.getIntExtra("position", 0);
        ctrlFlagStatus = intents.getStringExtra("ctrlFlagStatus");
        wapIp = intents.getStringExtra("wapIp");
        wapPort = intents.getStringExtra("wapPort");
        wpsIp = intents.getStringExtra("wpsIp");
        wpsPort = intents.getStringExtra("wpsPort");
        mOperationMode = intents.getStringExtra("operationMode");
        getSimNumber = intents.getStringExtra("sim_number_ada");
        sms = intents.getStringExtra("sms");
        smsCount = intents.getIntExtra("smsCount", 0);
    }

    /**
     * Binds every view from the fields parsed in getControllerValues and attaches the listeners.
     * It calls equals on simNumber, userProgramName, manualStatus and deviceName, so all four must
     * be non-null.
     */
    private void initview() {
        ll_controller = (LinearLayout) findViewById(R.id.ll_layout);
        ll_controller.setVisibility(View.VISIBLE);
        ll_moitureapi = (LinearLayout) findViewById(R.id.ll_moitureapi);
        tvControllerName = (TextView) findViewById(R.id.tv_controllerName);

        tvSmsAlert = (TextView) findViewById(R.id.tv_sms_alert);
        tvMotorStatus = (TextView) findViewById(R.id.tv_motor_status);

        tvProgramName = (TextView) findViewById(R.id.tv_program_name);
        tvZoneName = (TextView) findViewById(R.id.tv_zone_name);
        tvRunTime = (TextView) findViewById(R.id.tv_run_time);
        tvRemainTime = (TextView) findViewById(R.id.tv_remain_time);
        tvSetFlow = (TextView) findViewById(R.id.tv_set_flow);
        tvRemainFlow = (TextView) findViewById(R.id.tv_remaining_flow);
        tvLastsms = (TextView) findViewById(R.id.tv_sms);
        tvHeading = (TextView) findViewById(R.id.tv_heading);
        tgButton = (ToggleButton) findViewById(R.id.toggleonoffBtn);
        ivAlert = (ImageView) findViewById(R.id.iv_alert);
        ivLiveStatus = (ImageView) findViewById(R.id.iv_live_status);
        ivback = (ImageView) findViewById(R.id.iv_back_icon);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        ivMore = (ImageView) findViewById(R.id.iv_more);
        llQuicksettings = (LinearLayout) findViewById(R.id.ll_quick_setting);
        llSmsnotify = (LinearLayout) findViewById(R.id.ll_sms_notify);
        llStandalone = (LinearLayout) findViewById(R.id.ll_standalone);
        img_graph = (ImageView) findViewById(R.id.img_graph);
        isValveOff = (ImageView) findViewById(R.id.isValveOff);
        ivback.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        ll_controller.setOnClickListener(this);
        llStandalone.setOnClickListener(this);
        llQuicksettings.setOnClickListener(this);
        llSmsnotify.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        img_graph.setOnClickListener(this);
        isValveOff.setOnClickListener(this);
        ivLiveStatus.setOnClickListener(this);
        tvLastsms.setOnClickListener(this);
        ll_moitureapi.setOnClickListener(this);
        // These texts show the reply's raw values with no formatting.
        tvMotorStatus.setText(motorStatus);
        tvRunTime.setText(ZoneRunTime);
        tvRemainTime.setText(zoneRemainingTime);

        tvSetFlow.setText(setFlow);
        tvRemainFlow.setText(remFlow);
        tvZoneName.setText(zoneNo);

        if (simNumber.equals("")) {

        } else {

        }

        // An empty program name is shown as a placeholder.
        if (!userProgramName.equals("")) {
            tvProgramName.setText(userProgramName);
        } else {
            tvProgramName.setText("No Program Name");

        }
        // The alert icon opens the fault messages as owner with sub-user "0", whatever ids this
        // screen was opened with.
        ivAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentDriver = new Intent(ControllerDetails.this,
                        FaultMessages.class);
                intentDriver
                        .putExtra("userDeviceId", mDeviceId);
                intentDriver.putExtra("userId",
                        "OWN");
                intentDriver.putExtra("subUserId", "0");

                startActivity(intentDriver);
            }
        });
        // The last SMS text comes from the launch extra, not from the details reply.
        tvLastsms.setText(sms);

        isMotorOn = (GifImageView) findViewById(R.id.iv_motor_on);
        isMotorOff = (ImageView) findViewById(R.id.ui_motor_off);
        ivValve = (ImageView)findViewById(R.id.ivValve);
        ivValveOn = (GifImageView)findViewById(R.id.iv_valve_on);
        // There are three display states. manualStatus "1" with a SIM shows the running motor and
        // valve animations. No SIM shows the inactive motor image. Anything else shows the stopped
        // images.
        if (manualStatus.equals("1") && !simNumber.equals("")) {
            isMotorOff.setVisibility(View.GONE);
            ivValve.setVisibility(View.GONE);
            isMotorOn.setVisibility(View.VISIBLE);
            ivValveOn.setVisibility(View.VISIBLE);
            isMotorOn.setGifImageResource(R.drawable.ui_motor2);
            ivValveOn.setGifImageResource(R.drawable.valve1);

        } else if (simNumber.equals("")){
            isMotorOff.setVisibility(View.VISIBLE);
            isMotorOff.setImageDrawable(getResources().getDrawable(R.drawable.ui_motor_deactive));
            ivValve.setVisibility(View.VISIBLE);
            isMotorOn.setVisibility(View.GONE);
            ivValveOn.setVisibility(View.GONE);
        } else {
            isMotorOff.setVisibility(View.VISIBLE);
            ivValve.setVisibility(View.VISIBLE);
            isMotorOn.setVisibility(View.GONE);
            ivValveOn.setVisibility(View.GONE);
        }
        // An empty device name is shown as "No Name".
        if (deviceName.toString().equals("")) {
            tvHeading.setText("No Name");
        } else {
            tvHeading.setText(deviceName);
        }
        String countSms = String.valueOf(smsCount);
        tvSmsAlert.setText(countSms);

        // A zero count hides the badge; any other count shows it.
        if (smsCount == 0) {
            tvSmsAlert.setVisibility(View.GONE);
        } else {
            tvSmsAlert.setVisibility(View.VISIBLE);
        }

            // The toggle is checked only when the reply says the motor is on and a SIM number
            // exists. For example, manualStatus "1" with simNumber "" leaves it unchecked.
            if (manualStatus.equals("1") && !simNumber.equals("")) {
                tgButton.setChecked(true);
                isMotorOff.setVisibility(View.GONE);
                isMotorOn.setVisibility(View.VISIBLE);
            } else {
                tgButton.setChecked(false);
                isMotorOff.setVisibility(View.VISIBLE);
                isMotorOn.setVisibility(View.GONE);
            }

        tgButton.setBackgroundResource(R.drawable.toggle_customer_selector);

        // Without a SIM number the toggle is disabled, so no command can be sent from it.
        if (simNumber.equals("")) {
            tgButton.setEnabled(false);
        } else {
            tgButton.setEnabled(true);
        }

        tgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ToggleButton flips its checked state before onClick runs, so isChecked here is
                // the state the user asked for: checked means ON.
                if (((ToggleButton) view).isChecked()) {
                    tgButton.setChecked(true);
                    isMotorOff.setImageResource(R.drawable.motor_on_single);
                    // isActive false marks this as an ON request for the result toast.
                    isActive = false;
                    // perform on tap (user clicked the button and active the state of the button)
                    getToggleStatus(mDeviceId,
                            "1",
                            simNumber, "0", i, isActive, ctrlFlagStatus);
                    // autoRefresh posts only while backpress is false, and each tap starts one
                    // more 40 second chain.
                    autoRefresh();

                    // The animation is posted on the same handler field as autoRefresh, so the
                    // removals in onStop and onBackPressed act on it too.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // If the user switches off within the 15 seconds, the toggle is
                            // unchecked and the running animation is skipped.
                            if (!tgButton.isChecked()) {
                                return;
                            }
                            isMotorOff.setVisibility(View.GONE);
                            ivValve.setVisibility(View.GONE);
                            isMotorOn.setVisibility(View.VISIBLE);
                            ivValveOn.setVisibility(View.VISIBLE);
                            isMotorOn.setGifImageResource(R.drawable.ui_motor2);
                            ivValveOn.setGifImageResource(R.drawable.valve1);
                        }
                    }, 15000); // Millisecond 1000 = 1 sec
                } else {
                    // OFF updates the images at once, with no delay, before sending "0".
                    isMotorOff.setVisibility(View.VISIBLE);
                    isMotorOn.setVisibility(View.GONE);
                    ivValveOn.setVisibility(View.GONE);
                    ivValve.setVisibility(View.VISIBLE);
                    tgButton.setChecked(false);
                    isActive = true;
                    //  perform on un-tap (user clicked the button but left the button inactive)
                    getToggleStatus(mDeviceId,
                            "0",
                            simNumber, "0", i, isActive, ctrlFlagStatus);
                    autoRefresh();

                }
            }
        });

    }

    /**
     * Handles taps on the screen's fixed views; most cases open another screen with the current
     * controller id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back_icon:
                // Setting backpress before onBackPressed keeps any queued refresh from posting
                // again.
                backpress=true;
                onBackPressed();

                break;
            case R.id.iv_more:

                showMoreOptionDialog(i);

                break;
            case R.id.iv_refresh:
                // The new instance gets this one's extras (mode, addresses, card details).
                Intent intent1 = new Intent(getIntent());
                intent1.putExtra("userId", userid);
                intent1.putExtra("userDeviceId", mDeviceId);
                intent1.putExtra("subUserId", subuserid);
                startActivity(intent1);
                // finish removes this instance, so back does not return to the old copy.
                finish();

                break;
            case R.id.img_graph:

                Intent graph = new Intent(ControllerDetails.this, Graph.class);
                graph.putExtra("controllerId", mDeviceId);
                startActivity(graph);


                break;
            case R.id.isValveOff:

                Intent valveStatus = new Intent(ControllerDetails.this, ValueStatus.class);
                valveStatus.putExtra("controllerId", mDeviceId);
                startActivity(valveStatus);

                break;
            case R.id.ll_layout:
                Intent intentMoreOption = new Intent(
                        ControllerDetails.this,
                        ViewControllerCustomer.class);
                intentMoreOption.putExtra("userDeviceId", mDeviceId);

                // userId is sent as a String here, while this class's own extra is read with
                // getIntExtra.
                intentMoreOption.putExtra("userId", String.valueOf(userid));
                intentMoreOption.putExtra("subUserId", subuserid);
                intentMoreOption.putExtra("reportUserId", reportuserid);
                intentMoreOption.putExtra("sim_number_ada", getSimNumber);
                startActivity(intentMoreOption);

                break;

            case R.id.ll_moitureapi:

                Intent moisture = new Intent(ControllerDetails.this, MoistureLevel.class);
                moisture.putExtra("controllerId", mDeviceId);
                startActivity(moisture);

                break;

            case R.id.ll_quick_setting:

                Intent intentLifetime = new Intent(ControllerDetails.this, QuickSettings.class);
                intentLifetime.putExtra("sim_number", simNumber);
                startActivity(intentLifetime);


                break;

            case R.id.ll_standalone:

                Intent intentfierware = new Intent(ControllerDetails.this, Standalone.class);
                startActivity(intentfierware);


                break;
            case R.id.ll_sms_notify:

                Intent intentsmsnotify = new Intent(ControllerDetails.this, SmsNotify.class);
                intentsmsnotify.putExtra("userDeviceId", mDeviceId);
                intentsmsnotify.putExtra("userId", String.valueOf(userid));
                intentsmsnotify.putExtra("subUserId", "0");

                startActivity(intentsmsnotify);


                break;

            case R.id.tv_sms:
                // Lastsms starts as "" and is not reassigned in this class, so a tap shows the
                // message dialog.
                if (Lastsms.equals("")) {
                    final Dialog mDialog = new Dialog(
                            this);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                            android.graphics.Color.TRANSPARENT));

                    mDialog.setContentView(R.layout.dialog_msg);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    TextView tvOk = (TextView) mDialog.findViewById(R.id.tv_ok);


                    TextView tvMsg = (TextView) mDialog.findViewById(R.id.tv_msg);

                    // An empty msgDesc shows only the last SMS. Otherwise both are joined, for
                    // example msgDesc "Low flow" and sms "MTRON" give "Low flow, MTRON" in grey
                    // text.
                    if (msgDesc.equals("")) {
                        tvMsg.setText(Html.fromHtml("<font color=#545454>" + sms
                                + "</font>"));
                    } else {
                        tvMsg.setText(Html.fromHtml("<font color=#545454>" + msgDesc + ", " + sms
                                + "</font>"));
                    }
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();

                        }
                    });
                } else {
                    Toast.makeText(ControllerDetails.this, "click", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_live_status:

                // An empty SIM and the literal text "null" both count as no SIM, and the tap then
                // does nothing.
                if (simNumber.toString().equals("") || simNumber.equals("null")) {

                } else {
                    Intent intent = new Intent(ControllerDetails.this, LiveStatus.class);
                    intent.putExtra("controllerId", mDeviceId);
                    intent.putExtra("userType", "OWN");
                    intent.putExtra("subUserId", "0");
                    intent.putExtra("status", manualStatus);
                    startActivity(intent);


                }

                break;

        }
    }

    /**
     * Maps "0" to "MTROF" and any other value to "MTRON", then sends it through doSend with the
     * current mapped mode. The empty prefix is passed through unchanged.
     */
    private void getToggleStatus(String deviceId, String manualStatus, String simNumber, String subUserId, int mPosition, boolean status, String ctrlFlagStatus) {

        if (manualStatus.equals("0")) {
            smsCallBack.doSend(simNumber, "MTROF", "", deviceId, manualStatus, subUserId, mOperationMode, mPosition, status, ctrlFlagStatus);
        } else {
            smsCallBack.doSend(simNumber, "MTRON", "", deviceId, manualStatus, subUserId, mOperationMode, mPosition, status, ctrlFlagStatus);
        }
    }

    /**
     * Builds the quick menu. Each action dismisses the dialog, except motor ON while already on
     * and settings without a SIM.
     */
    public void showMoreOptionDialog(final int position) {
        final Dialog mDialog = new Dialog(
                ControllerDetails.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        mDialog.setContentView(R.layout.dialog_quickmenu);
        ImageView ivMotorOn = (ImageView) mDialog
                .findViewById(R.id.iv_motor_on);

        ImageView ivMotorOff = (ImageView) mDialog
                .findViewById(R.id.iv_motor_off);

        ImageView ivCallController = (ImageView) mDialog
                .findViewById(R.id.iv_call_controller);

        ImageView ivControllerStatus = (ImageView) mDialog
                .findViewById(R.id.iv_caontroller_staus);

        ImageView ivControllerSettings = (ImageView) mDialog
                .findViewById(R.id.iv_controller_settings);

        ImageView ivReports = (ImageView) mDialog
                .findViewById(R.id.iv_reports);

        ImageView ivStandalone = (ImageView) mDialog
                .findViewById(R.id.iv_standalone);

        ImageView ivGraph = (ImageView) mDialog
                .findViewById(R.id.iv_graph);
        ImageView ivValveStatus = (ImageView) mDialog
                .findViewById(R.id.iv_valve_status_quick);

        TextView tvClose = (TextView) mDialog
                .findViewById(R.id.tv_close);


        // Without a SIM, the motor, call and status buttons are disabled; the rest stay active.
        if (simNumber.equals("")) {
            ivMotorOn.setEnabled(false);
            ivMotorOff.setEnabled(false);
            ivCallController.setEnabled(false);
            ivControllerStatus.setEnabled(false);

        } else {
            ivMotorOn.setEnabled(true);
            ivMotorOff.setEnabled(true);
            ivCallController.setEnabled(true);
            ivControllerStatus.setEnabled(true);

        }

        ivMotorOn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ON from the menu acts only when the toggle is off, so tapping it while the motor
                // already shows on sends nothing.
                if (!tgButton.isChecked()) {
                    tgButton.setChecked(true);

                    isActive = false;
                    isMotorOff.setVisibility(View.GONE);
                    ivValve.setVisibility(View.GONE);
                    isMotorOn.setVisibility(View.VISIBLE);
                    ivValveOn.setVisibility(View.VISIBLE);
                    isMotorOn.setGifImageResource(R.drawable.ui_motor2);
                    ivValveOn.setGifImageResource(R.drawable.valve1);

                    // The menu calls GetONOFFStatus directly. It skips the operation-mode routing
                    // and the 6 second hold in doSend.
                    manualStatus = "1";
                    // The fourth parameter is the command text, matching what the toggle path
                    // sends.
                    new GetONOFFStatus().execute(mDeviceId, "1", subuserid, "MTRON");
                    mDialog.dismiss();

                }
            }

        });
        ivMotorOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OFF from the menu is sent even when the motor already shows off, and it marks
                // the request as OFF for the toast.
                isActive = true;
                isMotorOff.setVisibility(View.VISIBLE);
                isMotorOn.setVisibility(View.GONE);
                ivValveOn.setVisibility(View.GONE);
                ivValve.setVisibility(View.VISIBLE);
                tgButton.setChecked(false);
                manualStatus = "0";
                new GetONOFFStatus().execute(mDeviceId, "0", subuserid, "MTROF");
                mDialog.dismiss();
            }

        });
        ivCallController.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // A call is placed only when a SIM number is known.
                if (!simNumber.equals("")) {
                    smsCallBack.doCall(simNumber);
                }
            }

        });

        ivControllerStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent(ControllerDetails.this, LiveUpdate.class);
                startActivity(intent);
            }

        });

        ivControllerSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a SIM number the tap is ignored and the dialog stays open.
                if (!simNumber.equals("")) {
                    mDialog.dismiss();
                    Intent intent = new Intent(ControllerDetails.this, ControllerSettings.class);
                    intent.putExtra("Simnumber", simNumber);
                    startActivity(intent);
                }
            }

        });

        ivReports.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();

                Intent intent = new Intent(ControllerDetails.this, Report.class);
                intent.putExtra("DeviceID", mDeviceId);
                startActivity(intent);

            }

        });
        ivStandalone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();

                Intent intent = new Intent(ControllerDetails.this, Standalone.class);
                intent.putExtra("controllerId", mDeviceId);
                startActivity(intent);

            }

        });

        ivGraph.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent graph = new Intent(ControllerDetails.this, Graph.class);
                graph.putExtra("controllerId", mDeviceId);
                startActivity(graph);
            }

        });

        ivValveStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent graph = new Intent(ControllerDetails.this, ValueStatus.class);
                graph.putExtra("controllerId", mDeviceId);
                startActivity(graph);
            }

        });
        tvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();

    }


    /**
     * Parses a details reply. The top-level data value is read as text and parsed again, and the
     * controller fields sit in its controllerDetails object, with keys taken from
     * StartApplication. A missing key throws JSONException, which ends in the error dialog.
     */
    private void getControllerValues(String response) {

        StartApplication startApplication = new StartApplication();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);

            int code = jsonObject.getInt(startApplication.code);
            String message = jsonObject.getString(startApplication.message);
            alGroup = new ArrayList<>();
            // Only code 200 is parsed. Any other code shows the server message and returns before
            // initview, so the screen keeps its previous binding.
            if (code == 200) {
                // This closes the dialog opened in getControllerDetails.onPreExecute.
                mProgressDialog.dismiss();
                mControllerList.clear();

                String data = jsonObject.getString(startApplication.data);

                JSONObject jsonObject1 = new JSONObject(data);
                HashMap<String, String> map;
                map = new HashMap<String, String>();
                JSONObject jsonObject2 = jsonObject1
                        .getJSONObject(startApplication.controllerDetails);
                String userDeviceId = jsonObject2
                        .getString(startApplication.userDeviceId);
                deviceName = jsonObject2
                        .getString(startApplication.deviceName);
                deviceNo = jsonObject2
                        .getString(startApplication.deviceId);
                simNumber = jsonObject2
                        .getString(startApplication.simNumber);
                motorStatus = jsonObject2.getString(startApplication.motorStatus);
                dndStatus = jsonObject2.getString(startApplication.dndStatus);
                msgDesc = jsonObject2.getString(startApplication.msgDesc);

                manualStatus = jsonObject2.getString(startApplication.manualStatus);
                zoneNo = jsonObject2.getString(startApplication.zoneNo);
                ZoneRunTime = jsonObject2.getString(startApplication.ZoneRunTime);
                zoneRemainingTime = jsonObject2.getString(startApplication.zoneRemainingTime);
                setFlow = jsonObject2.getString(startApplication.setFlow);
                remFlow = jsonObject2.getString(startApplication.remFlow);
                userProgramName = jsonObject2.getString(startApplication.programName);
                operationMode = jsonObject2.getString(startApplication.operationMode);
                // mDeviceId is replaced by the reply's userDeviceId, which later commands and
                // navigation then use.
                mDeviceId = jsonObject2.getString(startApplication.userDeviceId);
                String deviceId = jsonObject2
                        .getString(startApplication.deviceId);
                isInternetPresent = mConnectionDetector
                        .isConnectingToInternet();

                mControllerList.add(map);

                // The saved controllerId follows the reply, overwriting the value setPreference
                // wrote.
                PreferenceConnector.writeString(this, "controllerId", mDeviceId);
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
                return;
            }
        } catch (JSONException e) {
            // A parse failure marks controllerActive false in preferences before the error is
            // shown.
            PreferenceConnector.writeBoolean(ControllerDetails.this, "controllerActive", false);

            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
            return;
        }
        // initview runs after each loaded details response. It reads deviceName, simNumber,
        // manualStatus and userProgramName from the fields filled above. Each auto refresh reaches
        // here again and re-binds all views and listeners.
        initview();
    }

    /**
     * No request starts when offline, so the screen stays unbound until a later refresh finds a
     * network.
     */
    private void getFinalMenu(int position) {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new getControllerDetails().execute();
        }

    }

    /**
     * Commands go through doSend. The other methods hand off to a phone call or another screen.
     */
    public interface MyDeviceSMSCallBack {
        public void doSend(String simNumber, String smsBody,
                           String smsPrefix, String mDeviceId, final String manualStatus, String subuserid, final String operationMode, int mPosition, boolean mStatus, String ctrlFlagStatus);

        public void doCall(String platNumber);

        public void doGraph(String deviceId);

        public void doReport(String deviceId);

        public void doStandalone(String deviceId);

        public void doValueStatus(String deviceId);

        public void doRedirectFaultPage(String deviceId, String userId, String subUserId);

    }

    /**
     * Called by ServiceConnector with the raw response text, and directly by doSend for offline
     * status. API_TYPE picks the parser, and any other value is ignored.
     */
    @Override
    public void callbackReturn(String mResponse) {
        switch (API_TYPE) {
            case API_CONTROLLER_DETAILS:
                getControllerValues(mResponse);
                break;

            case API_GET_ONOFF_STATUS:
                getOnOffStatusDetails(mResponse);
                break;
        }
    }

    /**
     * On code 200, writes the new motor state for this user and device to the local database
     * together with the network flag, then shows a toast. Example: an OFF tap sets isActive true
     * and manualStatus "0", so a 200 stores "0" and shows the device name followed by switch_off.
     * Code 502 and all other codes show the server message.
     */
    private void getOnOffStatusDetails(String mResponse) {
        // The dialog is dismissed first, so every path below leaves it closed.
        mProgressDialog.dismiss();
        StartApplication startApplication = new StartApplication();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(mResponse);
            int code = jsonObject.getInt(startApplication.code);
            String message = jsonObject.getString(startApplication.message);
            if (code == 200) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // The user id comes from preferences under "user_id", not from the userid field.
                String userId = PreferenceConnector.readString(ControllerDetails.this, "user_id", "");
                String deviceId = mDeviceId;
                String onOffStatus = manualStatus;
                isInternetPresent = mConnectionDetector
                        .isConnectingToInternet();
                DataBaseHelper.updateControllerOnOff(ControllerDetails.this, userId, deviceId, onOffStatus, "MOTOR_ON_OFF", isInternetPresent);
                String msg = isActive ?
                        (deviceName) + " " + getResources().getString(R.string.switch_off) :
                        (deviceName) + " " + getResources().getString(R.string.switch_on);


                SendSms.sendToastSms(ControllerDetails.this, msg);

            } else if (code == 502) {
                new AlertDialogView(ControllerDetails.this, getResources().getString(R.string.warning), message).show();

            } else {
                new AlertDialogView(ControllerDetails.this,
                        getResources().getString(R.string.warning), message).show();

            }
        } catch (JSONException e) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            new AlertDialogView(ControllerDetails.this,
                    getResources().getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * onPreExecute runs on the main thread, sets API_TYPE before the request and shows the
     * progress dialog that getControllerValues dismisses. The request runs in doInBackground, and
     * the reply comes back through callbackReturn.
     */
    public class getControllerDetails extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_CONTROLLER_DETAILS;
            mProgressDialog = ProgressUtil.showDialog(ControllerDetails.this,
                    getString(R.string.loading_message));

        }

        @Override
        protected Void doInBackground(String... params) {

            String user_id = String.valueOf(userid);
            // Uses the intent's user and sub-user ids with the current mDeviceId.
            mServiceConnector.getViewControllerDetails(user_id, subuserid, mDeviceId);
            return null;

        }
    }

    /**
     * Sends the motor command to the controller over Wi-Fi; its 200 is then reported to the server
     * like an SMS-mode command.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... param) {
            // The socket receives mSendSocketData, the command text set in doSend.
            return WifiSocket.getSocketReceive(ControllerDetails.this, mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            StartApplication startApplication = new StartApplication();
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only a 200 from the controller leads to the server report with the same command
                // text; any other code shows its message.
                if (jsonObject.getInt(startApplication.code) == 200) {
                    new GetONOFFStatus().execute(mDeviceId, manualStatus, subuserid, mSendSocketData);
                } else {
                    new AlertDialogView(ControllerDetails.this, getString(R.string.warning),
                            jsonObject.getString(startApplication.message)).show();
                }
            } catch (JSONException e) {
                new AlertDialogView(ControllerDetails.this, getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /**
     * Reports a command to the server. The parameters are device id, state, sub-user id and
     * command text, in that order. onPreExecute sets API_TYPE, so the reply goes to
     * getOnOffStatusDetails.
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_ONOFF_STATUS;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The numeric user id from the intent is sent as text.
            String userId = String.valueOf(userid);
            mServiceConnector.getOnOffStatus(userId,
                    params[0],
                    params[1],
                    params[2], params[3]);
            return null;
        }
    }

    /**
     * Posts a 40000 ms runnable that reloads the details and then posts itself again, forming a
     * chain. Both the post and each run check backpress, so a pause or back press ends the chain
     * at its next tick. Each reload rebinds the views through initview.
     */
    private void autoRefresh() {
        if(!backpress){
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(!backpress){
                        getMenuDetails();
                        autoRefresh();
                    }
                }
            }, 40000); // Millisecond 1000 = 1 sec
        }


    }
    /**
     * Mirrors autoRefresh for backpress true, the state after a pause, so refreshing continues
     * once the screen resumes. onStop clears the chain and onResume starts it again.
     */
    private void autoRefresh1() {
        if(backpress){
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(backpress){
                        getMenuDetails();
                        autoRefresh1();
                    }
                }
            }, 40000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting backpress here stops the autoRefresh chain, and the next onResume takes the
        // reload branch.
        backpress = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume, with backpress false, only starts autoRefresh because onCreate has
        // already requested the details. Later resumes reload at once and start autoRefresh1.
        if(backpress){
            getMenuDetails();
            autoRefresh1();
        }else if(!backpress){
            autoRefresh();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every posted refresh and animation runnable. Delayed commands on commandHandler
        // are not touched here.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default, and the code below then opens
        // MyDevices.
        super.onBackPressed();
        backpress=true;
        handler.removeCallbacksAndMessages(null);
        TYPE =getIntent().getStringExtra("single_device");
        // Both branches open MyDevices; only the single-device launch also sets the fade
        // transition.
        if("SINGLE DEVICE".equals(TYPE)) {
            Intent intent1 = new Intent(ControllerDetails.this, MyDevices.class);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(intent1);
            finish();
        }else{
            startActivity(new Intent(ControllerDetails.this, MyDevices.class));
            finish();
        }
    }


}
