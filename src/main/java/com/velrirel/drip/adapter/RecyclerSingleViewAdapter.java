/*
 * Binds a list of GroupUnitDetails rows into cards for single controllers. Each card shows a name,
 * the device id, motor and valve icons, a motor toggle and phase indicators that can blink, driven
 * by stored power status. A toggle tap first saves the row's connection settings with
 * setPreference, then getToggleStatus turns the choice into an MTRON or MTROF body and hands it to
 * smsCallBack.doSend. doSend routes by operation mode: a voice call, a server request through
 * GetONOFFStatus, or a Wi-Fi socket send through SendSocketData that is followed by the same
 * request. ServiceConnector answers through callbackReturn, and getOnOffStatusDetails then updates
 * the local database and shows a toast using the request fields that doSend stored earlier (device
 * id, status, position and switch state). Other taps open the detail, live status, quick settings
 * and report screens.
 */
package com.velrirel.drip.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrirel.drip.ControllerDetails;
import com.velrirel.drip.FaultMessages;
import com.velrirel.drip.LiveStatus;
import com.velrirel.drip.QuickSettings;
import com.velrirel.drip.R;
import com.velrirel.drip.Report;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.LocalJson;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.GroupUnitDetails;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Serves both as the RecyclerView adapter and as the ServiceConnector callback target. The
 * constructor registers this instance, so replies to getOnOffStatus arrive at callbackReturn.
 */
public class RecyclerSingleViewAdapter extends RecyclerView.Adapter<RecyclerSingleViewAdapter.MyViewHolder>implements ServiceConnector.ServiceCallBack {

   /**
    * Static, so every instance shares one value. Each constructor overwrites it through
    * this.mActivity, and all instances then use the activity passed most recently.
    */
   public static Activity mActivity;
    /**
     * callbackReturn compares this selector with API_GET_ONOFF_STATUS. Every place that sets it in
     * this class sets it to 1.
     */
    public int API_TYPE = 1;
    public final int API_GET_ONOFF_STATUS = 1;
    ConnectionDetector mConnectionDetector;
    /**
     * Holds only the last result of isConnectingToInternet. The code re-reads it before each
     * decision rather than relying on the constructor value.
     */
    boolean isInternetPresent = false;
    /**
     * The switch state copied in doSend from the tap. A true value makes the success toast use
     * switch_off, and false makes it use switch_on.
     */
    boolean isActive = false;
    CommonMethods mCommonMethods;

    Context mContext;
    ServiceConnector mServiceConnector;
    /**
     * Holds the list reference that was passed to the constructor. Every position from
     * onBindViewHolder, and mPosition, index into it.
     */
    ArrayList<GroupUnitDetails> child_list_single;
    int mGroupPosition = 0;
    /**
     * mPosition is the row of the request in flight, stored by doSend. getOnOffStatusDetails reads
     * it to find the device name for the toast.
     */
    int mPosition = 0, mCurrentPosition = -1;
    String groupName = "";
    MyDeviceSMSCallBackSin smsCallBack;
    /**
     * Holds a resource string (voice call, SMS, WPS or WAP) that setPreference picks from the
     * row's mode code. It stays empty until the first toggle tap, and getToggleStatus forwards it
     * to doSend.
     */
    String mOperationMode = "";
    SendSms smsObject;
    String mSubUserId = "";
    String mStatus = "";
    String mUserCallbackDeviceId = "";
    /**
     * The command body from the last doSend. SendSocketData writes it to the socket and then
     * passes it on as the fourth GetONOFFStatus argument.
     */
    String mSendSocketData = "";
    String mUserId;
    Handler handler;
    /**
     * Shown by GetONOFFStatus.onPreExecute. It is dismissed when the reply is parsed or when
     * doSend takes the offline path.
     */
    ProgressDialog mProgressDialog;
    int mChildPosition;
    /**
     * Rows from DataBaseHelper.getPowerStatus. Only the first row's powerStatus, phase and
     * sim_number entries are read.
     */
    ArrayList<HashMap<String,String>> powerStatus;
    SharedPreferences sharedpreferences;
    String TYPE;
    /**
     * The LabeledSwitch isOn() value captured when the toggle listener runs. It is forwarded to
     * doSend as isActvie.
     */
    boolean isActvie = false;
    /**
     * Set to "1" only when the tapped row's control flag is exactly "1", and to "0" otherwise. It
     * is set only in the turn-off branch of the toggle listener.
     */
    String ctrlStatusFlag = "";

    /**
     * Creates the helpers the listeners use and registers for ServiceConnector replies. It also
     * reads user_id once, and that value is used for every request and passed to
     * ControllerDetails.
     */
    public RecyclerSingleViewAdapter(Context context, Activity mActivity, ArrayList<GroupUnitDetails> child_list) {

        this.mContext = context;
        this.mActivity = mActivity;
        handler = new Handler();
        this.child_list_single = child_list;
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(mActivity);
        mCommonMethods = new CommonMethods();
        smsObject = new SendSms(mActivity);
        // The "SharedPreference" file. onBindViewHolder reads the DeviceNumber key from it to look
        // up the stored power status.
        sharedpreferences = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);

        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        mUserId = PreferenceConnector.readString(context, "user_id", "");
        // This implementation receives every toggle request from getToggleStatus, and its doSend
        // chooses how the MTRON or MTROF command leaves the phone.
        smsCallBack = new MyDeviceSMSCallBackSin() {
            @Override
            public void doSend(String simNumber, final String smsBody, String pulseCount, final String userCallbackDeviceId, final String status, final String subUserId, String operationMode, int position, boolean isActvie, String ctrlStatusFlag) {
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mUserCallbackDeviceId = userCallbackDeviceId;
                mStatus = status;
                mSubUserId = subUserId;
                mPosition = position;
                isActive = isActvie;
                mSendSocketData = smsBody;
                Log.i("mOperationMode=", operationMode);
                // operationMode is compared with resource strings, the same ones setPreference
                // stores in mOperationMode. If the mode is still empty, for example because the
                // row's code matched no case in setPreference, none of the branches match and
                // nothing is sent.
                if (operationMode.equals(mActivity.getString(R.string.voicecall))) {
                    mCommonMethods.voiceCallOperationMode(mActivity, simNumber);

                } else if (operationMode.equals(mActivity.getString(R.string.sms))) {
                    // Re-checked here, so the server path and the offline path depend on
                    // connectivity at this moment.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // ctrl flag 1 and current status 1: wait 6 seconds before sending
                    if (isInternetPresent) {
                        // The send waits 6000 ms after the toast when the stored ctrlStatusFlag is
                        // "1" and this request is ON (status "1"). The runnable sends the device
                        // id, status, sub-user id and smsBody of this call.
                        if (ctrlStatusFlag.equals("1") && mStatus.equals("1")) {
                            SendSms.sendToastSms(mActivity, "Motor OFF message followed by motor ON");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    new GetONOFFStatus().execute(userCallbackDeviceId, status, subUserId, smsBody);
                                }
                            }, 6000);
                        } else {
                            // Passes the fields that were just set from this call's arguments, so
                            // the values equal the parameters.
                            new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, smsBody);
                        }
                    } else {
                        // Offline SMS mode makes no network request. Any dialog left from an
                        // earlier request is dismissed first.
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        if (ctrlStatusFlag.equals("1") && mStatus.equals("1")) {
                            SendSms.sendToastSms(mActivity, "Motor OFF message followed by motor ON");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // API_TYPE is set so that callbackReturn routes the locally
                                    // built status JSON from LocalJson to getOnOffStatusDetails,
                                    // just like a server reply.
                                    API_TYPE = 1;
                                    String mResponse = LocalJson.getControllerStatus();
                                    callbackReturn(mResponse);
                                }
                            }, 6000);
                        } else {

                            API_TYPE = 1;
                            String mResponse = LocalJson.getControllerStatus();
                            // A direct call on this thread, so the database update and the toast
                            // happen before doSend returns.
                            callbackReturn(mResponse);
                        }

                    }
                } else if (operationMode.equals(mActivity.getString(R.string.wap)) || operationMode.equals(mActivity.getString(R.string.wps))) {
                    // WAP and WPS modes send mSendSocketData over the socket first. The server
                    // request is made only after the socket reply reports code 200.
                    new SendSocketData().execute();
                }
            }

            @Override
            public void doGraph(String userCallbackDeviceId) {

            }

            @Override
            public void doStandalone(String userCallbackDeviceId) {

            }

            // Opens Report with the device id given by the caller under the DeviceID extra.
            @Override
            public void doReport(String userCallbackDeviceId) {
                Intent mReportIntent = new Intent(mActivity, Report.class);
                mReportIntent.putExtra("DeviceID", userCallbackDeviceId);
                mActivity.startActivity(mReportIntent);
            }

            @Override
            public void doCall(String phoneNumber) {
                // Delegates to callPhone, which checks the CALL_PHONE permission first.
                callPhone(phoneNumber);
            }

            @Override
            public void doValueStatus(String value) {

            }

            // Opens FaultMessages, passing the three ids as string extras.
            @Override
            public void doRedirectFaultPage(String userDeviceId, String userId, String subUserId) {
                Intent faultIntent = new Intent(mActivity, FaultMessages.class);
                faultIntent.putExtra("userDeviceId", userDeviceId);
                faultIntent.putExtra("userId", userId);
                faultIntent.putExtra("subUserId", subUserId);
                mActivity.startActivity(faultIntent);


            }
        };

    }

    /**
     * Inflates list_single_cons without attaching it, since RecyclerView attaches item views
     * itself.
     */
    @NonNull
    @Override
    public RecyclerSingleViewAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        View view = mInflater.inflate(R.layout.list_single_cons, viewGroup, false);
        return new RecyclerSingleViewAdapter.MyViewHolder(view);
    }

    /**
     * Fills the card from the row at position and wires its click listeners. The listeners capture
     * this bind-time position. It also restarts the phase indicator loops on the holder's
     * blinkHandler.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerSingleViewAdapter.MyViewHolder myViewHolder, final int position) {
        Log.d("Control_latest_msg","Result :"+child_list_single.get(position).getCtrlLatestMsg());

        // The label shows "QR code:" followed by getDeviceId. The numeric user device id is used
        // only in intents and requests.
        myViewHolder.macadress.setText("QR code:  "+child_list_single.get(position).getDeviceId());

        // An empty device name shows the device id as the title and clears the zone name. The
        // zone name is set only when a device name exists.
        if (child_list_single.get(position).getDeviceName().isEmpty()) {
            myViewHolder.txt_zone_name.setText("");
            myViewHolder.txt_controller_name_single.setText(child_list_single.get(position).getDeviceId());
        } else {
            myViewHolder.txt_zone_name.setText(child_list_single.get(position).getZoneNo());
            myViewHolder.txt_controller_name_single.setText(child_list_single.get(position).getDeviceName());
        }
        // A card tap opens ControllerDetails with the row's connection settings, marks the device
        // as owned with subUserId "0", and finishes the current activity. Back navigation
        // therefore does not return to this list's activity.
        myViewHolder.lin_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(mActivity, ControllerDetails.class);
                int userDeviceId = child_list_single.get(position).getUserDeviceId();
                int userid = child_list_single.get(position).getUserId();
                // TYPE is written on each card tap and sent as the single_device extra.
                TYPE = "SINGLE DEVICE";
                String userDeviceIdString = String.valueOf(userDeviceId);
                String controllerStatus = child_list_single.get(position).getCtrlStatusFlag();
                String wapIpSingle = child_list_single.get(position).getWapIp();
                String wapPortSingle = child_list_single.get(position).getWapPort();
                String wpsIpSingle = child_list_single.get(position).getWpsIp();
                String wpsPortSingle = child_list_single.get(position).getWpsPort();
                String operationModeSingle = child_list_single.get(position).getOperationMode();
                child_list_single.get(position).getDeviceId();
                String SmsBodySingle=child_list_single.get(position).getCtrlLatestMsg();

                mIntent.putExtra("single_device", TYPE);
                mIntent.putExtra("wapIp", wapIpSingle);
                mIntent.putExtra("wapPort", wapPortSingle);
                mIntent.putExtra("wpsIp", wpsIpSingle);
                mIntent.putExtra("wpsPort", wpsPortSingle);
                mIntent.putExtra("operationMode", operationModeSingle);
                mIntent.putExtra("ctrlFlagStatus", controllerStatus);
                mIntent.putExtra("userDeviceId", userDeviceIdString);
                mIntent.putExtra("subUserId", "0");
                mIntent.putExtra("reportUserId", mUserId);
                // userId is sent as an int extra here, while userDeviceId is sent as a string.
                mIntent.putExtra("userId", userid);
                mIntent.putExtra("position", position);
                mIntent.putExtra("sms", SmsBodySingle);
                mIntent.putExtra("sim_number_ada", child_list_single.get(position).getSimNumber());
                mIntent.putExtra("smsCount", child_list_single.get(position).getSmsCount());
                mActivity.startActivity(mIntent);
                mActivity.finish();
            }
        });

        // The card starts in the ON state only when the SIM number is non-empty and the status is
        // exactly "1". For example, SIM "" with status "1", or any SIM with status "0", shows the
        // OFF colors and the stopped motor and valve icons.
        if (!child_list_single.get(position).getSimNumber().equals("") && child_list_single.get(position).getStatus().equals("1")) {
            myViewHolder.toggle_single.setOn(true);
            myViewHolder.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_on));
            myViewHolder.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_on));
            myViewHolder.img_motor.setVisibility(View.GONE);
            myViewHolder.isValveOff.setVisibility(View.GONE);
            myViewHolder.motorOn.setVisibility(View.VISIBLE);
            myViewHolder.ivValveOn.setVisibility(View.VISIBLE);
            myViewHolder.motorOn.setImageResource(R.drawable.ui_motor2);
            myViewHolder.ivValveOn.setImageResource(R.drawable.valve_final);

        } else {
            myViewHolder.toggle_single.setOn(false);
            myViewHolder.motorOn.setVisibility(View.GONE);
            myViewHolder.ivValveOn.setVisibility(View.GONE);
            myViewHolder.img_motor.setVisibility(View.VISIBLE);
            myViewHolder.isValveOff.setVisibility(View.VISIBLE);
            myViewHolder.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_off));
            myViewHolder.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_off));
        }
        // When isOn() reports true, the tap is treated as a turn-off: the stopped icons appear at
        // once and status "0" (MTROF) is sent. Otherwise it is treated as a turn-on with status
        // "1" (MTRON).
        myViewHolder.toggle_single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-reads the connectivity flag on each tap.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    // setPreference must run before getToggleStatus, because it sets
                    // mOperationMode, and getToggleStatus passes that value to doSend to choose
                    // the sending route.
                    final int single_position = myViewHolder.getAdapterPosition();
                    setPreference(child_list_single, single_position);
                    mChildPosition = position;
                    System.out.println("childPosition=" + mChildPosition);
                    String simNumber = child_list_single.get(mChildPosition).getSimNumber();
                    String userDeviceId = String.valueOf(child_list_single.get(mChildPosition).getUserDeviceId());
                    // Saved in the field so it can go to doSend. getOnOffStatusDetails later reads
                    // that value back as isActive to word the toast.
                    isActvie = ((LabeledSwitch) view).isOn();
                    if (((LabeledSwitch) view).isOn()) {
                        myViewHolder.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_off));
                        myViewHolder.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_off));
                        myViewHolder.toggle_single.setOn(true);
                        myViewHolder.motorOn.setVisibility(View.GONE);
                        myViewHolder.ivValveOn.setVisibility(View.GONE);
                        myViewHolder.img_motor.setVisibility(View.VISIBLE);
                        myViewHolder.isValveOff.setVisibility(View.VISIBLE);
                        // The flag is reduced to "1" or "0". An empty or other value becomes "0",
                        // so the 6-second wait in doSend is skipped.
                        if (child_list_single.get(position).getCtrlStatusFlag().equals("1")) {
                            ctrlStatusFlag = "1";
                        } else {
                            ctrlStatusFlag = "0";
                        }
                        // Sends status "0" with sub-user "0", the value used for an owned device.
                        getToggleStatus(userDeviceId, "0", simNumber, "0", position, isActvie, ctrlStatusFlag);
                    } else {
                        myViewHolder.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_on));
                        myViewHolder.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_on));
                        myViewHolder.toggle_single.setOn(false);
                        // Passes this row's own control flag. This value decides the
                        // 6-second wait in doSend.
                        getToggleStatus(userDeviceId, "1", simNumber, "0", position, isActvie, child_list_single.get(position).getCtrlStatusFlag().equals("1") ? "1" : "0");
                        // On a turn-on, the stopped images stay visible and the motor image
                        // changes to motor_on_single until the delayed swap below.
                        myViewHolder.img_motor.setVisibility(View.VISIBLE);
                        myViewHolder.isValveOff.setVisibility(View.VISIBLE);
                        myViewHolder.img_motor.setImageResource(R.drawable.motor_on_single);
                        // After 30000 ms the running motor and valve animations replace the
                        // stopped images. This happens whatever the server reply turns out to be.
                        handler.postDelayed(new Runnable(){
                            public void run() {
                                myViewHolder.img_motor.setVisibility(View.GONE);
                                myViewHolder.isValveOff.setVisibility(View.GONE);
                                myViewHolder.motorOn.setVisibility(View.VISIBLE);
                                myViewHolder.ivValveOn.setVisibility(View.VISIBLE);
                                myViewHolder.motorOn.setImageResource(R.drawable.ui_motor2);
                                myViewHolder.ivValveOn.setImageResource(R.drawable.valve_final);
                        }
                        }, 30000);
                    }

                } else {
                    // No request is made and the card's icons are left unchanged. The only effect
                    // is this toast.
                    Toast.makeText(mContext, "Internet Connection appears to be offline", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Live status opens only when the SIM number is neither empty nor the literal text "null".
        // Otherwise the tap does nothing.
        myViewHolder.gif_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!child_list_single.get(position).getSimNumber().equals("") && !child_list_single.get(position).getSimNumber().equals("null")) {
                    Intent statusIntent = new Intent(mActivity, LiveStatus.class);
                    statusIntent.putExtra("controllerId", String.valueOf(child_list_single.get(position).getUserDeviceId()));
                    statusIntent.putExtra("userType","OWN");
                    statusIntent.putExtra("subUserId", "0");
                    statusIntent.putExtra("status",child_list_single.get(position).getStatus());
                    mActivity.startActivity(statusIntent);
                }
            }
        });

        // Opens QuickSettings for this row, with userId "OWN" and sub-user "0".
        myViewHolder.Quick_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mUserDeviceId = String.valueOf(child_list_single.get(position).getUserDeviceId());
                Intent quickIntent = new Intent(mActivity, QuickSettings.class);
                quickIntent.putExtra("userDeviceId", mUserDeviceId);
                quickIntent.putExtra("userId","OWN");
                quickIntent.putExtra("subUserId", "0");
                mActivity.startActivity(quickIntent);
            }
        });

        // Removes the loops a previous bind posted on this holder. Without this, a recycled view
        // would keep running blink runnables for its earlier row alongside the new ones.
        myViewHolder.blinkHandler.removeCallbacksAndMessages(null);
        // This local handler, the holder's own, hides the adapter field of the same name for the
        // rest of this method.
        final Handler handler = myViewHolder.blinkHandler;
        try {

            // Looks up power status for the phone number stored under DeviceNumber. Any exception
            // from here to the end of the try block falls back to the motor-status display in the
            // catch.
            powerStatus = new ArrayList<>();
            String user_number = sharedpreferences.getString("DeviceNumber", null);
            powerStatus = DataBaseHelper.getPowerStatus(mContext, user_number);

            // The stored status applies to this card only when its first row's sim_number equals
            // the card's SIM number. Otherwise the card falls through to the emergency icon
            // branch.
            if (powerStatus.size() > 0) {

                String Ppower_status = powerStatus.get(0).get("powerStatus");
                String Pphase_value = powerStatus.get(0).get("phase");
                String Psim_number = powerStatus.get(0).get("sim_number");
                // Power "1" with phase "3" and a matching SIM starts the blink loops with all
                // three phase icons lit.
                if (Ppower_status.equals("1") && Pphase_value.equals("3") && child_list_single.get(position).getSimNumber().equals(Psim_number)) {
                    // Two self-reposting runnables share blinkHandler. This one turns all three
                    // icons off every 1000 ms, and the next one lights them every 500 ms. Each
                    // reposts itself before changing the images, so both keep running until
                    // onViewRecycled or the next bind removes them.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 1000);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        }
                    }, 1000);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 500);
                            myViewHolder.img_power_single.setImageResource(R.drawable.ic_power);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_two);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_three);
                        }
                    }, 500);

                } else if (Ppower_status.equals("1") && Pphase_value.equals("2") && child_list_single.get(position).getSimNumber().equals(Psim_number)) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 1000);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        }
                    }, 1000);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 500);
                            myViewHolder.img_power_single.setImageResource(R.drawable.ic_power);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_three);
                        }
                    }, 500);

                } else {

                    // Any other combination, such as power "0", a phase other than "2" or "3", or
                    // a different SIM, shows the emergency power icon with every phase icon off
                    // and posts no loop.
                    myViewHolder.img_power_single.setImageResource(R.drawable.ic_power_emergency);
                    myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                    myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                    myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                }
            } else {


                // With no stored row, the display falls back to the row's motor status text. Only
                // the exact strings "3 PHASE" and "2 PHASE" start a loop.
                if (child_list_single.get(position).getMotorStatus().equals("3 PHASE")) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 1000);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        }
                    }, 1000);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 500);
                            myViewHolder.img_power_single.setImageResource(R.drawable.ic_power);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_two);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_three);
                        }

                    }, 500);

                } else if (child_list_single.get(position).getMotorStatus().equals("2 PHASE")) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 1000);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        }
                    }, 1000);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                            myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                            handler.postDelayed(this, 500);
                            myViewHolder.img_power_single.setImageResource(R.drawable.ic_power);
                            myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator);
                            myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                            myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_three);
                        }
                    }, 500);

                } else {

                    myViewHolder.img_power_single.setImageResource(R.drawable.ic_power_emergency);
                    myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                    myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                    myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                }

            }
        }catch (Exception e){
            // For example, a first row without a powerStatus key returns null from get, and
            // calling equals on that null throws NullPointerException, which lands here. The same
            // motor-status fallback as the empty case then runs.
            e.printStackTrace();
            if (child_list_single.get(position).getMotorStatus().equals("3 PHASE")) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                        handler.postDelayed(this, 1000);
                        myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                    }
                }, 1000);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                        handler.postDelayed(this, 500);
                        myViewHolder.img_power_single.setImageResource(R.drawable.ic_power);
                        myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator);
                        myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_two);
                        myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_three);
                    }

                }, 500);

            } else if (child_list_single.get(position).getMotorStatus().equals("2 PHASE")) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                        handler.postDelayed(this, 1000);
                        myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
                    }
                }, 1000);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        myViewHolder.img_red_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_yellow_single.setVisibility(View.VISIBLE);
                        myViewHolder.img_blue_single.setVisibility(View.VISIBLE);
                        handler.postDelayed(this, 500);
                        myViewHolder.img_power_single.setImageResource(R.drawable.ic_power);
                        myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator);
                        myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                        myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_three);
                    }
                }, 500);

            } else {
                // A motor status other than the two phase strings gets the static emergency
                // display.
                myViewHolder.img_power_single.setImageResource(R.drawable.ic_power_emergency);
                myViewHolder.img_red_single.setImageResource(R.drawable.ic_phase_indicator_off);
                myViewHolder.img_yellow_single.setImageResource(R.drawable.ic_phase_indicator_off);
                myViewHolder.img_blue_single.setImageResource(R.drawable.ic_phase_indicator_off);
            }
        }

        // Opens Report with the row's user device id, sent as a string under DeviceID.
        myViewHolder.rel_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mReportIntent = new Intent(mActivity, Report.class);
                mReportIntent.putExtra("DeviceID", String.valueOf(child_list_single.get(position).getUserDeviceId()));
                mActivity.startActivity(mReportIntent);
            }
        });
        
    }

    @Override
    public int getItemCount() {
        return child_list_single.size();
    }

    /**
     * Stops this holder's blink loops when RecyclerView recycles it, so they no longer update
     * views that are being rebound.
     */
    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {
        holder.blinkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * doInBackground runs the socket exchange off the main thread. onPostExecute runs on the main
     * thread and either starts the server request or shows a warning dialog.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Sends the body stored by the last doSend, not an execute argument, and returns the
            // device's reply text.
            return WifiSocket.getSocketReceive(mActivity, mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Text that is not JSON throws JSONException and is shown as a warning. A code
                // other than 200 shows the reply's own message instead.
                JSONObject reply = new JSONObject(result);
                if (reply.getInt(new StartApplication().code) == 200) {
                    // Forwards the same request fields that doSend stored, so the server records
                    // the same device, status and command that the socket just sent.
                    new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, mSendSocketData);
                } else {
                    new AlertDialogView(mActivity, mActivity.getString(R.string.warning),
                            reply.getString(new StartApplication().message)).show();
                }
            } catch (JSONException e) {
                new AlertDialogView(mActivity, mActivity.getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /**
     * Parameters, in order: user device id, status, sub-user id and command body. The result comes
     * back later through callbackReturn, not through this task.
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the request, so that callbackReturn routes the reply
            // to getOnOffStatusDetails.
            API_TYPE = 1;
            mProgressDialog = ProgressUtil.showDialog(mActivity, mActivity.getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Uses mUserId read in the constructor, together with the four execute arguments.
            mServiceConnector.getOnOffStatus(mUserId, params[0], params[1], params[2], params[3]);
            return null;
        }
    }

    /**
     * Contract for actions raised from a card. Inside this class, only doSend is reached from card
     * taps (through getToggleStatus). doReport, doCall and doRedirectFaultPage open screens or a
     * call when invoked.
     */
    public interface MyDeviceSMSCallBackSin {
        /**
         * status is "0" for off and "1" for on. _isActive is the switch state at the tap, and
         * ctrlStatusFlag "1" on an ON request adds the 6-second wait in doSend.
         */
        void doSend(String simNumber, String smsBody, String pulseCount, String userCallbackDeviceId, String status, String subUserId, String operationMode, int position, boolean _isActive, String ctrlStatusFlag);

        void doGraph(String userCallbackDeviceId);

        void doStandalone(String userCallbackDeviceId);

        void doReport(String userCallbackDeviceId);

        void doCall(String phoneNumber);

        void doValueStatus(String value);
        void doRedirectFaultPage(String userDeviceId, String userId, String subUserId);
    }


    /**
     * A status of "0" maps to body "MTROF". Any other status, including "1", maps to "MTRON".
     * pulseCount is passed as "", and the mode is the mOperationMode that setPreference just
     * stored.
     */
    private void getToggleStatus(String userDeviceId, String status, String simNumber, String subUserId, int single_position, boolean isActvie, String ctrlStatusFlag) {
        if (status.equals("0")) {
            smsCallBack.doSend(simNumber, "MTROF", "", userDeviceId, status, subUserId, mOperationMode, single_position, isActvie, ctrlStatusFlag);
        } else {
            smsCallBack.doSend(simNumber, "MTRON", "", userDeviceId, status, subUserId, mOperationMode, single_position, isActvie, ctrlStatusFlag);
        }
    }

    /**
     * Maps the row's mode code to a mode string and saves the row's connection settings under
     * fixed preference keys for other screens. For example, "0" and "4" both give voice call, but
     * only "0" writes operationActionMode true. "9" gives SMS and sets restMode true.
     */
    private void setPreference(ArrayList<GroupUnitDetails> pCurrentSelected, int position) {
        String wapIp = pCurrentSelected.get(position).getWapIp();
        String wapPort = pCurrentSelected.get(position).getWapPort();
        String wpsIp = pCurrentSelected.get(position).getWpsIp();
        String wpsPort = pCurrentSelected.get(position).getWpsPort();
        String operationMode = pCurrentSelected.get(position).getOperationMode();
        String userDeviceId = String.valueOf(pCurrentSelected.get(position).getUserDeviceId());
        String simNumber = pCurrentSelected.get(position).getSimNumber();
        pCurrentSelected.get(position).getDeviceId();
        boolean controllerType = false;
        // A null mode throws NullPointerException when switching on a String. A code with no case
        // leaves mOperationMode at its previous value, writes no operationActionMode, and saves
        // restMode as false.
        switch (operationMode) {
            case "0":
                mOperationMode = mActivity.getString(R.string.voicecall);
                PreferenceConnector.writeBoolean(mActivity, "operationActionMode", true);
                break;
            case "1":
                mOperationMode = mActivity.getString(R.string.sms);
                PreferenceConnector.writeBoolean(mActivity, "operationActionMode", false);
                break;
            case "2":
                mOperationMode = mActivity.getString(R.string.wps);
                PreferenceConnector.writeBoolean(mActivity, "operationActionMode", false);
                break;
            case "3":
                mOperationMode = mActivity.getString(R.string.wap);
                PreferenceConnector.writeBoolean(mActivity, "operationActionMode", false);
                break;
            case "4":
                mOperationMode = mActivity.getString(R.string.voicecall);
                PreferenceConnector.writeBoolean(mActivity, "operationActionMode", false);
                break;
            case "9":
                mOperationMode = mActivity.getString(R.string.sms);
                PreferenceConnector.writeBoolean(mActivity, "operationActionMode", false);
                controllerType = true;
                break;
        }
        // These writes run for every code, so the stored operationMode repeats whatever
        // mOperationMode currently holds.
        PreferenceConnector.writeString(mActivity, "wapIp", wapIp);
        PreferenceConnector.writeString(mActivity, "wapPort", wapPort);
        PreferenceConnector.writeString(mActivity, "wpsIp", wpsIp);
        PreferenceConnector.writeString(mActivity, "wpsPort", wpsPort);
        PreferenceConnector.writeString(mActivity, "operationMode", mOperationMode);
        PreferenceConnector.writeBoolean(mActivity, "restMode", controllerType);
        PreferenceConnector.writeString(mActivity, "controllerSimNumber", simNumber);
        PreferenceConnector.writeString(mActivity, "controllerId", userDeviceId);
        PreferenceConnector.writeString(mActivity, "shareUserId", "0");
        PreferenceConnector.writeString(mActivity, "shareUserId", "0");
        PreferenceConnector.writeString(mActivity, "controllerType", "OWN");
    }

    /**
     * Without CALL_PHONE, this only asks for the permission with request code 123, and no call is
     * placed on this tap. With the permission, it dials the number directly through ACTION_CALL.
     */
    public void callPhone(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + phoneNumber)));
        }
    }

    /**
     * ServiceConnector delivers replies here. Only the on/off status type is handled, and other
     * API_TYPE values are ignored.
     */
    @Override
    public void callbackReturn(String pResponse) {
        if (API_TYPE == API_GET_ONOFF_STATUS) {
            getOnOffStatusDetails(pResponse);
        }
    }

    /**
     * Reads code and message from the reply, dismisses the progress dialog, and acts on the code.
     * On 200 it records mStatus for the stored device in the local database and shows a toast. Any
     * other code shows the message in a warning dialog. A missing key or bad JSON also ends in a
     * warning dialog.
     */
    private void getOnOffStatusDetails(String pResponse) {
        StartApplication mStartApplication = new StartApplication();
        String message = "";
        Integer _code;
        try {
            JSONObject responseJson = new JSONObject(pResponse);
            _code = responseJson.getInt(mStartApplication.code);
            message = responseJson.getString(mStartApplication.message);
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            if (_code == 200) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                String userId = PreferenceConnector.readString(mActivity, "user_id", "");
                String _userCallbackDeviceId = mUserCallbackDeviceId;
                String _status = mStatus;
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // Stores the requested status from doSend, not a value from the reply, tagged
                // MOTOR_ON_OFF along with the current connectivity.
                DataBaseHelper.updateControllerOnOff(mActivity, userId, _userCallbackDeviceId, _status, "MOTOR_ON_OFF", isInternetPresent);
                String mToastMessage = "";
                // The name comes from the row saved in mPosition, and an empty name falls back to
                // the device id. For example, an unnamed device whose isActive is true gets its
                // device id, a space, and the switch_off text.
                String deviceName = child_list_single.get(mPosition).getDeviceName();
                if (deviceName.equals("")) {
                    deviceName = child_list_single.get(mPosition).getDeviceId();
                }
                if (isActive) {
                    mToastMessage = deviceName +" "+ mContext.getResources().getString(R.string.switch_off);
                } else {
                    mToastMessage = deviceName +" "+ mContext.getResources().getString(R.string.switch_on);
                }
                SendSms.sendToastSms(mActivity, mToastMessage);


            } else if (_code == 502) {
                new AlertDialogView(mActivity, mContext.getResources().getString(R.string.warning), message).show();

            } else {
                new AlertDialogView(mActivity, mContext.getResources().getString(R.string.warning), message).show();

            }
        } catch (JSONException e) {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            new AlertDialogView(mActivity, mContext.getResources().getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Caches the card's views once per holder. Each holder has its own blinkHandler, so its blink
     * loops can be cancelled without touching other rows.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView txt_controller_name_single,txt_zone_name,macadress;
        ConstraintLayout lin_view;
        LabeledSwitch toggle_single;
        AppCompatImageView img_red_single,img_yellow_single,img_blue_single,img_power_single;
        GifImageView gif_controller;
        GifImageView motorOn;
        GifImageView ivValveOn;
        ImageView img_motor,isValveOff,Quick_settings;
        AppCompatImageView img_quick_menu_single;
        RelativeLayout rel_report;
        /**
         * Created with the looper of the thread that builds the holder. onBindViewHolder and
         * onViewRecycled post to and clear this handler.
         */
        Handler blinkHandler = new Handler();

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_controller_name_single = itemView.findViewById(R.id.txt_con_name_single);
            lin_view = itemView.findViewById(R.id.lin_view_single);
            txt_zone_name=itemView.findViewById(R.id.txt_zone_name);
            toggle_single=itemView.findViewById(R.id.toggle_single_unit);
            rel_report=itemView.findViewById(R.id.rel_report);
            img_red_single=itemView.findViewById(R.id.sin_img_red);
            img_yellow_single=itemView.findViewById(R.id.sin_img_yellow);
            img_blue_single=itemView.findViewById(R.id.sin_img_blue);
            img_power_single=itemView.findViewById(R.id.sin_img_power);
            gif_controller=itemView.findViewById(R.id.img_controller);
            // The controller image is set once, when the holder is created, and not on each bind.
            gif_controller.setImageResource(R.drawable.controller2);
            motorOn=itemView.findViewById(R.id.iv_motor_on_sin);
            ivValveOn=itemView.findViewById(R.id.iv_valve_on_sin);
            img_motor=itemView.findViewById(R.id.sin_ui_motor_off);
            isValveOff=itemView.findViewById(R.id.ivValve_sin);
            Quick_settings=itemView.findViewById(R.id.img_quick_menu_single);
            // Holds the "QR code:" label that onBindViewHolder writes.
            macadress=itemView.findViewById(R.id.extra);
        }
    }
}
