/*
 * Shows a user's controller units either as one large card or as screen-wide horizontal cards
 * followed by an add-unit footer, and lets each unit's motor be switched on or off. A switch tap
 * first calls setPreference, which stores the unit's connection settings and sets mOperationMode.
 * getToggleStatus then turns the tap into an MTRON or MTROF command for the doSend method of the
 * callback built in the constructor. doSend chooses one route from the mode: a voice call, a web
 * request through GetONOFFStatus, a locally built reply when offline, or a Wi-Fi socket send
 * through SendSocketData. Web and local replies arrive at callbackReturn, and
 * getOnOffStatusDetails updates the local database and shows a toast using the shared fields that
 * the latest doSend set. The other taps open detail, report, live-status, message and add-unit
 * screens.
 */
package com.velrirel.drip.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.card.MaterialCardView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrirel.drip.AddUnit;
import com.velrirel.drip.ControllerDetails;
import com.velrirel.drip.ControllerSettings;
import com.velrirel.drip.FaultMessages;
import com.velrirel.drip.LiveStatus;
import com.velrirel.drip.LiveUpdate;
import com.velrirel.drip.QuickSettings;
import com.velrirel.drip.R;
import com.velrirel.drip.Report;
import com.velrirel.drip.SmsNotify;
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

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements ServiceConnector.ServiceCallBack so that the connector created in the constructor can
 * hand its replies to callbackReturn. The same method also receives the locally built replies from
 * the offline branch of doSend.
 */
public class RecyclerChildHorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ServiceConnector.ServiceCallBack {

    /**
     * mActivity hosts the dialogs and permission requests and launches every screen this adapter
     * opens. mContext supplies colours, strings and toasts. Both references are kept for the
     * adapter's whole lifetime.
     */
    private Activity mActivity;
    private Context mContext;
    /**
     * The caller's list is stored by reference, not copied, so later changes to it show up at the
     * next bind. Each GroupUnitDetails is one unit card, and adapter positions index it directly.
     * getItemCount treats a null list as having no rows.
     */
    private ArrayList<GroupUnitDetails> child_list;
    private int mChildPosition;
    /**
     * The constructor sets this once, and it is refreshed before each network decision, because
     * connectivity can change between taps.
     */
    private boolean isInternetPresent = false;
    /**
     * Built once in the constructor. Every motor command reaches it through getToggleStatus, and
     * the quick menu's call, standalone, graph and valve-status items also go through it.
     */
    private MyDeviceSMSCallBack smsCallBack;
    private ConnectionDetector mConnectionDetector;
    private ServiceConnector mServiceConnector;
    /**
     * Holds the progress dialog of the most recent GetONOFFStatus. A newer request replaces the
     * reference, and the reply handler and the offline branch dismiss whichever dialog is current
     * at that moment.
     */
    private ProgressDialog mProgressDialog;
    private CommonMethods mCommonMethods;
    /**
     * isActvie holds the switch's isOn() value read at the tap, or the value the quick menu
     * forces, and is passed to doSend. doSend copies it into isActive, and getOnOffStatusDetails
     * reads that copy to choose the switch-off or switch-on toast.
     */
    private boolean isActvie = false;
    private boolean isActive = false;
    /**
     * mPosition is the list index of the unit from the latest doSend, and the reply handler uses
     * it to name the unit, so it must still be a valid index into child_list when the reply is
     * handled. add is the footer count that getItemCount computes: 1 for two or more units,
     * otherwise 0.
     */
    private int mPosition, add;
    /**
     * mStatus, mSubUserId and mUserCallbackDeviceId describe the latest command only. They are set
     * in doSend and read by the response handler and SendSocketData.
     */
    private String groupName = "", mSubUserId = "", mStatus = "",
            mUserCallbackDeviceId = "", mSendSocketData = "";
    private SendSms smsObject;
    private String mUserId;
    private int mGroupPosition = 0, mCurrentPosition = -1;
    private int syncStatus = 0;
    private String ctrlStatusFlag = "";
    /**
     * Display string of the channel (the voice call, SMS, WPS or WAP resource text) set by
     * setPreference. getToggleStatus passes it to doSend, which compares it against the same
     * resources. If setPreference meets a mode code it does not list, the previous value stays in
     * place.
     */
    private String mOperationMode = "";
    private String TYPE;
    /**
     * These view-type ids are returned by getItemViewType and matched in onCreateViewHolder, so
     * SINGLE_UNIT, MULTI_UNIT and FOOTER_VIEW must stay distinct.
     */
    private int SINGLE_UNIT = 0;
    private int MULTI_UNIT = 1;
    private final int FOOTER_VIEW = 2;
    /**
     * Tags which request a reply belongs to. GetONOFFStatus and the offline branch set it to
     * API_GET_ONOFF_STATUS before a reply is handled. callbackReturn ignores a reply while
     * API_TYPE holds any other value.
     */
    public int API_TYPE = 1;
    public final int API_GET_ONOFF_STATUS = 1;
    boolean dripCycleStatus;

    /**
     * The adapter registers itself for service responses. isInternetPresent is sampled here, and
     * the toggle listeners read it again on each tap.
     */
    public RecyclerChildHorAdapter(Activity mActivity, Context mContext, ArrayList<GroupUnitDetails> child_list) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.child_list = child_list;

        // One connector is created per adapter, and the adapter registers itself as its callback
        // so that replies to getOnOffStatus calls made in GetONOFFStatus can reach callbackReturn.
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);

        mConnectionDetector = new ConnectionDetector(mActivity);
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        mCommonMethods = new CommonMethods();
        smsObject = new SendSms(mActivity);
        // The owner's user id is read once here. It is sent with every on/off request and passed
        // to the detail and message screens, so a later change to the stored id is not seen by
        // this adapter instance.
        mUserId = PreferenceConnector.readString(mContext, "user_id", "");
        // doSend routes one motor command according to the operation mode: a voice call; SMS mode
        // online (one or two web requests) or offline (a local reply); or a Wi-Fi socket send for
        // WAP and WPS. The remaining methods place a call or open the report and fault screens.
        smsCallBack = new MyDeviceSMSCallBack() {
            @Override
            public void doSend(final String simNumber, final String smsBody, final String message,
                               final String deviceId, final String status, final String subUserId, String operationMode, int position,
                               boolean active,final String ctrlFlag, final String ctrlLatestMsg) {
                // These arguments are copied into fields because getOnOffStatusDetails and
                // SendSocketData read the fields later. The delayed runnables use this call's
                // parameters. A newer doSend replaces the fields.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mUserCallbackDeviceId = deviceId;
                mStatus = status;
                mSubUserId = subUserId;
                mPosition = position;
                isActive = active;
                mSendSocketData = smsBody;
                Log.i("mOperationMode=", operationMode);
                // operationMode is compared against the same string resources that setPreference
                // writes into mOperationMode. Mode codes "0" and "4" therefore end in this voice
                // branch, "1" and "9" take the SMS branch, and "2" and "3" take the socket branch.
                if (operationMode.equals(mActivity.getString(R.string.voicecall))) {
                    // Only the SIM number is used in this mode. This branch starts no
                    // GetONOFFStatus, so the database update and toast in getOnOffStatusDetails
                    // are not reached from here.
                    mCommonMethods.voiceCallOperationMode(mActivity, simNumber);
                } else if (operationMode.equals(mActivity.getString(R.string.sms))) {
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        // A unit with ctrlFlag "1" whose latest message is "dripcyclecount" gets
                        // two requests: an MTROF with status "0" 500 ms after this call, then the
                        // requested command 6000 ms after this call. For example, switching such a
                        // unit on sends MTROF at 0.5 s and MTRON at 6 s. Any other combination
                        // sends its single command at once.
                        if (ctrlFlag.equals("1") && mStatus.equals("1") && ctrlLatestMsg.equals("dripcyclecount")) {
                            // Each delayed send runs on a Handler created here with no arguments,
                            // which binds to the calling thread's Looper. doSend must therefore be
                            // called from a thread that has one, as the click listeners are.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    dripCycleStatus=true;
                                    smsObject.sendToastSms(mActivity, "Motor OFF message followed by motor ON");
                                    new GetONOFFStatus().execute(deviceId, "0", subUserId, "MTROF");
                                }
                            }, 500);
                            // Both delays count from this call and not from the first request, so
                            // about 5.5 s separate the two requests. Each request's onPreExecute
                            // shows a new progress dialog.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    dripCycleStatus=false;
                                    // This runnable sends this call's status, sub-user id and
                                    // smsBody when it fires, 6000 ms later.
                                    new GetONOFFStatus().execute(deviceId, status, subUserId, smsBody);
                                }
                            }, 6000);
                        } else if (ctrlFlag.equals("1") && mStatus.equals("0") && ctrlLatestMsg.equals("dripcyclecount")) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    dripCycleStatus=true;
                                    smsObject.sendToastSms(mActivity, "Motor OFF message followed by motor OFF");
                                    new GetONOFFStatus().execute(deviceId, "0", subUserId, "MTROF");
                                }
                            }, 500);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    dripCycleStatus=false;
                                    new GetONOFFStatus().execute(deviceId, status, subUserId, smsBody);
                                }
                            }, 6000);
                        } else {
                            // The fields read here were set at the top of this call, so they hold
                            // this call's device id, status and sub-user id.
                            new GetONOFFStatus().execute(mUserCallbackDeviceId, mStatus, mSubUserId, smsBody);
                        }
                    } else {
                        // Offline, no web request is made. Any progress dialog left from an
                        // earlier request is closed, and the reply is built locally by LocalJson
                        // and passed straight into callbackReturn, the same path a web reply
                        // takes.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // Unlike the online branch, this test does not look at ctrlLatestMsg. Any
                        // ctrlFlag "1" switch-on first shows the off-then-on toast and then waits
                        // 6000 ms before the local reply is handled.
                        if (ctrlFlag.equals("1") && mStatus.equals("1")) {
                            smsObject.sendToastSms(mActivity, "Motor OFF message followed by motor ON");
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    smsObject.sendToastSms(mActivity, message);
                                    // API_TYPE is set before callbackReturn so that its check does
                                    // not drop the local reply.
                                    API_TYPE = API_GET_ONOFF_STATUS;
                                    String string = LocalJson.getControllerStatus();
                                    callbackReturn(string);
                                }
                            }, 6000);
                        } else {
                            smsObject.sendToastSms(mActivity, message);
                            API_TYPE = API_GET_ONOFF_STATUS;
                            String string = LocalJson.getControllerStatus();
                            callbackReturn(string);
                        }
                    }
                } else if (operationMode.equals(mActivity.getString(R.string.wap)) ||
                        operationMode.equals(mActivity.getString(R.string.wps))) {
                    // The socket body is mSendSocketData, set above to this call's smsBody. The
                    // web request follows only if the socket reply carries code 200.
                    new SendSocketData().execute();
                }
            }

            @Override
            public void doCall(String deviceId) {
                // The quick menu calls this with the controller's SIM number, so callPhone's
                // argument is a phone number despite the parameter name.
                callPhone(deviceId);
            }

            @Override
            public void doReport(String deviceId) {
                // Uses the same DeviceID extra key as the report buttons in onBindViewHolder and
                // showMoreOptionDialog.
                Intent intent = new Intent(mActivity, Report.class);
                intent.putExtra("DeviceID", deviceId);
                mActivity.startActivity(intent);
            }

            @Override
            public void doRedirectFaultPage(String userDeviceId, String userId, String subUserId) {
                Intent intent = new Intent(mActivity, FaultMessages.class);
                intent.putExtra("userDeviceId", userDeviceId);
                intent.putExtra("userId", userId);
                intent.putExtra("subUserId", subUserId);
                mActivity.startActivity(intent);
            }

            @Override
            public void doStandalone(String deviceId) {

            }

            @Override
            public void doGraph(String deviceId) {

            }

            @Override
            public void doValueStatus(String deviceId) {

            }
        };
    }
    /**
     * Needs the CALL_PHONE runtime permission. Without it, the permission is requested with
     * request code 123, nothing is dialled, and the user must tap again after granting. With it,
     * ACTION_CALL dials "tel:" followed by the given number straight away, without going through
     * the dialer.
     */
    public void callPhone(String deviceId) {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE},
                    123);
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_CALL)
                    .setData(Uri.parse("tel:" + deviceId)));
        }
    }
    /**
     * Inflates one of three layouts by view type. The multi-unit and footer types also set the
     * RecyclerView's own width to the full screen width from getScreenWidth, so creating one of
     * these rows resizes the parent. Any other view type returns null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == SINGLE_UNIT) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contollers_unit_single, viewGroup, false);
            return new MyRecyclerViewSingle(view);
        } else if (viewType == MULTI_UNIT) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_child_horzontal, viewGroup, false);
            viewGroup.getLayoutParams().width = getScreenWidth();
            return new MyRecyclerView(view);
        } else if (viewType == FOOTER_VIEW) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_add_unit, viewGroup, false);
            viewGroup.getLayoutParams().width = getScreenWidth();
            return new MyFooterViewHolder(view);
        }

        return null;

    }

    /**
     * The row layout depends on list size. One unit gives a single SINGLE_UNIT row. With n >= 2
     * units, positions 0..n-1 are MULTI_UNIT and position n is the footer; for example, size 3
     * gives three cards and the footer at position 3. An empty list gives the footer alone.
     */
    @Override
    public int getItemViewType(int position) {
        // The footer is added for no units or two or more. The single-unit card carries its own
        // add button, fab_single.
        if (position == child_list.size() && child_list.size() != 1)
            return FOOTER_VIEW;
        // Outside the footer slot the type depends only on the list size, not on the position:
        // with one unit every row is SINGLE_UNIT, and with two or more every row is MULTI_UNIT.
        if (child_list.size() == 1) {
            return SINGLE_UNIT;
        } else if (child_list.size() >= 1) {
            return MULTI_UNIT;
        } else {
            return super.getItemViewType(position);
        }

    }

    /**
     * The count must agree with getItemViewType. A null list gives 0 rows and an empty list gives
     * 1 row (the footer). One unit also gives 1 row (the single card), and n >= 2 units give n + 1
     * rows; for example, 4 units give 5 rows, with the footer at position 4.
     */
    @Override
    public int getItemCount() {
        if (child_list == null) {
            return 0;
        } else if (child_list.size() == 0) {
            return 1;
        }
        if (child_list.size() >= 2) {
            add = 1;
        } else {
            add = 0;
        }
        return child_list.size() + add;
    }

    /**
     * Returns the default display's width in pixels, as reported by Display.getSize.
     * onCreateViewHolder uses it to stretch the RecyclerView for multi-unit and footer rows.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        return width;
    }

    /**
     * Binds by holder class rather than by view type. Every listener captures the position bound
     * here and reads child_list at that index when clicked. Each row attaches fresh listeners on
     * every bind, replacing those left from the unit the holder showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof MyRecyclerViewSingle) {
            final MyRecyclerViewSingle singleView = (MyRecyclerViewSingle) viewHolder;

            // The zone number is only filled in when the unit has a name, and cleared otherwise.
            if (!child_list.get(position).getDeviceName().isEmpty()) {
                singleView.txt_controller_name_single.setText(child_list.get(position).getDeviceName());
                singleView.txt_zone_name.setText(child_list.get(position).getZoneNo());
            } else {
                singleView.txt_controller_name_single.setText(child_list.get(position).getDeviceName().toString());
                singleView.txt_zone_name.setText("");
            }
            // Status "1" draws the switch on, with the on colours and the running motor and valve
            // images. Any other value draws it off. Both branches set every one of these views
            // because a recycled holder may carry the other state.
            if (child_list.get(position).getStatus().equals("1")) {
                singleView.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_on));
                singleView.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_on));
                singleView.toggle_single.setOn(true);
                singleView.motorOn.setImageResource(R.drawable.motor_on_new);
                singleView.ivValveOn.setImageResource(R.drawable.valve_on_new);
            } else {
                singleView.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_off));
                singleView.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_off));
                singleView.toggle_single.setOn(false);
                singleView.motorOn.setImageResource(R.drawable.motor_off_con);
                singleView.ivValveOn.setImageResource(R.drawable.valve_single_stop);
            }

            // The card's bottom text shows the controller's latest message, and tapping it opens a
            // message dialog built from the same unit.
            singleView.macadress.setText(child_list.get(position).getCtrlLatestMsg());
            singleView.macadress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // The dialog is built on mContext and made non-cancelable, so the back key and
                // taps outside do not close it, and tv_ok is the way out.
                final Dialog mDialog = new Dialog(mContext);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                mDialog.setContentView(R.layout.dialog_msg);
                mDialog.setCancelable(false);
                mDialog.show();
                TextView txt_ok = (TextView) mDialog.findViewById(R.id.tv_ok);

                TextView tv_msg = (TextView) mDialog.findViewById(R.id.tv_msg);

                if(tv_msg.equals("")){
                    tv_msg.setText(Html.fromHtml("<font color=#545454>"+ (child_list.get(position).getCtrlLatestMsg() + "</font>")));
                }else{
                    // The dialog text joins getMsgDesc() and getCtrlLatestMsg() with no separator,
                    // inside a grey font tag that Html.fromHtml renders as text colour.
                    tv_msg.setText(Html.fromHtml("<font color=#545454>"+ (child_list.get(position).getMsgDesc()+child_list.get(position).getCtrlLatestMsg() + "</font>")));
                }
                txt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();

                    }
                });
                }
            });

            singleView.rel_view_controller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setPreference receives the holder's current adapter position, while the
                    // extras below use the position captured at bind time.
                    int position1 = singleView.getAdapterPosition();
                    setPreference(child_list, position1);
                    Intent intent = new Intent(mActivity, ControllerDetails.class);
                    int userDeviceId = child_list.get(position).getUserDeviceId();
                    int useId = child_list.get(position).getUserId();
                    // TYPE is set to "MULTI DEVICE" on this single-unit card too, so
                    // ControllerDetails receives the same single_device value from both kinds of
                    // card.
                    TYPE = "MULTI DEVICE";
                    String post = String.valueOf(userDeviceId);
                    String controlFlagStatus = child_list.get(position).getCtrlStatusFlag();
                    String wapIp = child_list.get(position).getWapIp();
                    String wapPort = child_list.get(position).getWapPort();
                    String wpsIp = child_list.get(position).getWpsIp();
                    String wpsPort = child_list.get(position).getWpsPort();
                    String operationMode = child_list.get(position).getOperationMode();
                    String simNumber = child_list.get(position).getSimNumber();
                    String controlMessage = child_list.get(position).getCtrlLatestMsg();
                    final int smsCount = child_list.get(position).getSmsCount();
                    intent.putExtra("sim_number_ada", simNumber);
                    intent.putExtra("single_device", TYPE);
                    intent.putExtra("wapIp", wapIp);
                    intent.putExtra("wapPort", wapPort);
                    intent.putExtra("wpsIp", wpsIp);
                    intent.putExtra("wpsPort", wpsPort);
                    intent.putExtra("operationMode", operationMode);
                    intent.putExtra("ctrlFlagStatus", controlFlagStatus);
                    // userDeviceId is sent as a String but userId as an int, so the receiving
                    // screen must read each with the matching type. subUserId is fixed to "0", in
                    // line with the "OWN" user type sent to LiveStatus.
                    intent.putExtra("userDeviceId", post);
                    intent.putExtra("subUserId", "0");
                    intent.putExtra("reportUserId", mUserId);
                    intent.putExtra("userId", useId);
                    intent.putExtra("position", position);
                    intent.putExtra("sms",controlMessage);
                    intent.putExtra("smsCount",smsCount);
                    mActivity.startActivity(intent);
                    // finish() removes this list screen from the back stack, so leaving
                    // ControllerDetails does not return to this instance.
                    mActivity.finish();

                }
            });

            //Toggle button Single

            singleView.toggle_single.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Re-reads the connectivity flag on each tap. doSend checks again before
                    // choosing online or offline.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // With no connection nothing is sent, whatever the unit's mode. doSend's
                    // offline branch is reached from this listener only if the connection drops
                    // between this check and doSend's own check.
                    if (isInternetPresent) {
                        int position1 = singleView.getAdapterPosition();
                        // Must run before getToggleStatus because it refreshes mOperationMode,
                        // which getToggleStatus passes to doSend to choose the channel.
                        setPreference(child_list, position1);
                        mChildPosition = position;
                        System.out.println("childPosition=" + position);
                        String simNumber = child_list.get(position).getSimNumber();
                        String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
                        // A true value leads to an MTROF request with status "0" and, after a 200
                        // reply, the switch-off toast. A false value leads to MTRON with status
                        // "1" and the switch-on toast.
                        isActvie = ((LabeledSwitch) view).isOn();

                        if (((LabeledSwitch) view).isOn()) {
                            singleView.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_off));
                            singleView.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_off));
                            singleView.toggle_single.setOn(true);
                            singleView.motorOn.setImageResource(R.drawable.motor_off_con);
                            singleView.ivValveOn.setImageResource(R.drawable.valve_single_stop);
                            // ctrlStatusFlag is copied from the unit on this OFF path, and the ON
                            // path reads the unit's flag directly. showMoreOptionDialog passes
                            // whatever value was last set here.
                            if (child_list.get(position).getCtrlStatusFlag().equals("1")) {
                                ctrlStatusFlag = "1";
                            } else {
                                ctrlStatusFlag = "0";
                            }
                            // Worked example: for a unit whose userDeviceId is 42 this becomes
                            // doSend(sim, "MTROF", message, "42", "0", "0", mOperationMode,
                            // position, true, flag, latestMsg).
                            getToggleStatus(deviceId, "0", simNumber, "0", position, isActvie, ctrlStatusFlag,child_list.get(position).getCtrlLatestMsg());

                        } else {

                            singleView.toggle_single.setColorOn(mContext.getResources().getColor(R.color.toggle_color_on));
                            singleView.toggle_single.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_on));
                            singleView.toggle_single.setOn(false);
                            singleView.motorOn.setImageResource(R.drawable.motor_on_new);
                            singleView.ivValveOn.setImageResource(R.drawable.valve_on_new);
                            getToggleStatus(deviceId, "1", simNumber, "0", position, isActvie, child_list.get(position).getCtrlStatusFlag().equals("1") ? "1" : "0",child_list.get(position).getCtrlLatestMsg());
                        }
                    } else {
                        Toast.makeText(mContext, "Internet Connection appears to be offline", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            singleView.img_quick_menu_single.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position1 = singleView.getAdapterPosition();

                    setPreference(child_list, position1);
                    // QuickSettings receives only the SIM number from this card, while the
                    // multi-unit card also sends menu_id.
                    Intent intent = new Intent(mActivity, QuickSettings.class);
                    intent.putExtra("sim_number", child_list.get(position).getSimNumber());
                    mActivity.startActivity(intent);
                }
            });

            singleView.rel_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, Report.class);
                    intent.putExtra("DeviceID", String.valueOf(child_list.get(position).getUserDeviceId()));
                    mActivity.startActivity(intent);
                }
            });

            singleView.gif_controller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens LiveStatus for this unit with the "OWN" user type, sub-user "0" and
                    // the unit's last known status string.
                    Intent intent = new Intent(mActivity, LiveStatus.class);
                    String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
                    String status = child_list.get(position).getStatus();
                    intent.putExtra("controllerId", deviceId);
                    intent.putExtra("userType", "OWN");
                    intent.putExtra("subUserId", "0");
                    intent.putExtra("status", status);
                    mActivity.startActivity(intent);
                }
            });

            singleView.ivLatestMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SmsNotify receives the unit id and the adapter's user id, both as strings,
                    // with sub-user "0".
                    Intent intent = new Intent(mContext, SmsNotify.class);
                    intent.putExtra("userDeviceId", String.valueOf(child_list.get(position).getUserDeviceId()));
                    intent.putExtra("userId", String.valueOf(mUserId));
                    intent.putExtra("subUserId", "0");
                    mActivity.startActivity(intent);
                }
            });

            singleView.fab_single.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 1 is passed to startActivityForResult, so the result is
                    // delivered to the hosting activity's onActivityResult and not to this
                    // adapter.
                    Intent intent = new Intent(mContext, AddUnit.class);
                    mActivity.startActivityForResult(intent, 1);
                }
            });

        }
        else if (viewHolder instanceof MyRecyclerView) {
            final MyRecyclerView horView = (MyRecyclerView) viewHolder;
            // Matches getItemViewType, which hands out MULTI_UNIT rows only when the list holds
            // two or more units.
            if (child_list.size() >= 2) {
                //Action For Multi Device
                LinearLayout.LayoutParams myParams = new
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Resets the card to wrap its content on every bind. These params are LinearLayout
                // params, so they suit a card whose parent is a LinearLayout.
                horView.cardView_single.setLayoutParams(myParams);
                // A unit without a name shows its device id as the title, and the zone text is
                // cleared.
                if (child_list.get(position).getDeviceName().toString().isEmpty()) {
                    horView.controller_name.setText(child_list.get(position).getDeviceId());
                    horView.txt_zone_num.setText("");

                } else {
                    horView.txt_zone_num.setText(child_list.get(position).getZoneNo());
                    horView.controller_name.setText(child_list.get(position).getDeviceName());
                }

                horView.constraintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position1 = horView.getAdapterPosition();
                        setPreference(child_list, position1);
                        Intent intent = new Intent(mActivity, ControllerDetails.class);
                        int userDeviceId = child_list.get(position).getUserDeviceId();
                        int useId = child_list.get(position).getUserId();
                        TYPE = "MULTI DEVICE";
                        String post = String.valueOf(userDeviceId);
                        String controlFlagStatus = child_list.get(position).getCtrlStatusFlag();
                        String wapIp = child_list.get(position).getWapIp();
                        String wapPort = child_list.get(position).getWapPort();
                        String wpsIp = child_list.get(position).getWpsIp();
                        String wpsPort = child_list.get(position).getWpsPort();
                        String operationMode = child_list.get(position).getOperationMode();
                        String simNumber = child_list.get(position).getSimNumber();

                        String controlMessage = child_list.get(position).getCtrlLatestMsg();
                        final int smsCount = child_list.get(position).getSmsCount();
                        intent.putExtra("sim_number_ada", simNumber);
                        intent.putExtra("single_device", TYPE);
                        intent.putExtra("wapIp", wapIp);
                        intent.putExtra("wapPort", wapPort);
                        intent.putExtra("wpsIp", wpsIp);
                        intent.putExtra("wpsPort", wpsPort);
                        intent.putExtra("operationMode", operationMode);
                        intent.putExtra("ctrlFlagStatus", controlFlagStatus);
                        intent.putExtra("userDeviceId", post);
                        intent.putExtra("subUserId", "0");
                        intent.putExtra("reportUserId", mUserId);
                        intent.putExtra("userId", useId);
                        intent.putExtra("position", position);
                        intent.putExtra("sms",controlMessage);
                        intent.putExtra("smsCount",smsCount);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    }
                });

                // A unit with no SIM number gets a disabled switch and the deactivated motor and
                // stopped valve images. Otherwise the switch is enabled explicitly, because a
                // recycled holder may still be disabled from another unit.
                if (child_list.get(position).getSimNumber().isEmpty()) {
                    horView.toggleButton.setEnabled(false);
                    horView.img_motor.setImageResource(R.drawable.motor_deactivate);
                    horView.isValveOff.setImageResource(R.drawable.valve_stop1);
                    horView.gif_yellow.setVisibility(View.VISIBLE);
                } else {
                    horView.toggleButton.setEnabled(true);
                }

                // A unit shows as running only when its status is "1" and it has a SIM number.
                // Otherwise the static off images are shown and the on GIFs hidden. Both branches
                // set all four views so that a recycled holder does not keep the other state.
                if (child_list.get(position).getStatus().equals("1") && !child_list.get(position).getSimNumber().equals("")) {
                    horView.toggleButton.setOn(true);
                    horView.toggleButton.setColorOn(mContext.getResources().getColor(R.color.toggle_color_on));
                    horView.img_motor.setVisibility(View.GONE);
                    horView.isValveOff.setVisibility(View.GONE);
                    horView.motorOn.setVisibility(View.VISIBLE);
                    horView.ivValveOn.setVisibility(View.VISIBLE);
                    horView.motorOn.setImageResource(R.drawable.motor_on_mydevice);
                    horView.ivValveOn.setImageResource(R.drawable.valve_on_mydevice);
                } else {
                    horView.motorOn.setVisibility(View.GONE);
                    horView.ivValveOn.setVisibility(View.GONE);
                    horView.img_motor.setVisibility(View.VISIBLE);
                    horView.isValveOff.setVisibility(View.VISIBLE);
                }

                horView.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same flow as the single card's switch. Here the views swapped are
                        // visibility pairs (the running GIFs versus the static images), together
                        // with the power icon.
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            int position1 = horView.getAdapterPosition();
                            // Refreshes mOperationMode before the command, as on the single card.
                            setPreference(child_list, position1);
                            mChildPosition = position;
                            System.out.println("childPosition=" + position);
                            String simNumber = child_list.get(position).getSimNumber();
                            String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
                            isActvie = ((LabeledSwitch) view).isOn();

                            // Switching off shows the three static phase lights and the emergency
                            // power icon at once, before any reply. The next bind redraws them
                            // from getMotorStatus.
                            if (((LabeledSwitch) view).isOn()) {
                                horView.toggleButton.setColorOn(mContext.getResources().getColor(R.color.toggle_color_off));
                                horView.toggleButton.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_off));
                                horView.toggleButton.setOn(true);
                                horView.motorOn.setVisibility(View.GONE);
                                horView.ivValveOn.setVisibility(View.GONE);
                                horView.img_motor.setVisibility(View.VISIBLE);
                                horView.isValveOff.setVisibility(View.VISIBLE);
                                horView.img_green.setVisibility(View.VISIBLE);
                                horView.img_yellow.setVisibility(View.VISIBLE);
                                horView.img_blue.setVisibility(View.VISIBLE);
                                horView.img_power.setImageResource(R.drawable.ic_power_emergency);
                                if (child_list.get(position).getCtrlStatusFlag().equals("1")) {
                                    ctrlStatusFlag = "1";
                                } else {
                                    ctrlStatusFlag = "0";
                                }

                                getToggleStatus(deviceId, "0", simNumber, "0", position, isActvie, ctrlStatusFlag,child_list.get(position).getCtrlLatestMsg());

                            } else {

                                horView.toggleButton.setColorOn(mContext.getResources().getColor(R.color.toggle_color_on));
                                horView.toggleButton.setColorBorder(mContext.getResources().getColor(R.color.toggle_color_on));
                                horView.toggleButton.setOn(false);
                                horView.img_motor.setVisibility(View.GONE);
                                horView.isValveOff.setVisibility(View.GONE);
                                horView.motorOn.setVisibility(View.VISIBLE);
                                horView.ivValveOn.setVisibility(View.VISIBLE);
                                horView.motorOn.setImageResource(R.drawable.motor_on_mydevice);
                                horView.ivValveOn.setImageResource(R.drawable.valve_on_mydevice);
                                horView.img_power.setImageResource(R.drawable.ic_power);
                                getToggleStatus(deviceId, "1", simNumber, "0", position, isActvie, child_list.get(position).getCtrlStatusFlag().equals("1") ? "1" : "0",child_list.get(position).getCtrlLatestMsg());
                            }
                        } else {
                            Toast.makeText(mContext, "Internet Connection appears to be offline", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                horView.iv_Quick_settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position1 = horView.getAdapterPosition();
                        setPreference(child_list, position1);
                        Intent intent = new Intent(mActivity, QuickSettings.class);
                        intent.putExtra("menu_id", child_list.get(position).getMenuId());
                        intent.putExtra("sim_number", child_list.get(position).getSimNumber());
                        mActivity.startActivity(intent);
                    }
                });

                horView.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // LiveStatus opens only for a unit whose SIM number is neither empty nor
                        // the literal text "null". Both cases count as having no SIM.
                        if (!child_list.get(position).getSimNumber().equals("") && !child_list.get(position).getSimNumber().equals("null")) {
                            Intent intent = new Intent(mActivity, LiveStatus.class);
                            intent.putExtra("controllerId", String.valueOf(child_list.get(position).getUserDeviceId()));
                            intent.putExtra("userType", "OWN");
                            intent.putExtra("subUserId", "0");
                            intent.putExtra("status", child_list.get(position).getStatus());
                            mActivity.startActivity(intent);
                        }
                    }
                });

                // Phase lights: "3 PHASE" animates all three, "2 PHASE" animates two with static
                // yellow, and "NA" or anything else shows static lights with the emergency icon.
                // The first branch needs "3 PHASE"; a running unit of any other phase takes the
                // two-phase branch.
                if (child_list.get(position).getMotorStatus().equals("3 PHASE")) {
                    horView.img_green.setVisibility(View.GONE);
                    horView.img_yellow.setVisibility(View.GONE);
                    horView.img_blue.setVisibility(View.GONE);
                    horView.img_power.setImageResource(R.drawable.ic_power);
                    horView.gif_red.setVisibility(View.VISIBLE);
                    horView.gif_yellow.setVisibility(View.VISIBLE);
                    horView.gif_blue.setVisibility(View.VISIBLE);
                } else if (child_list.get(position).getMotorStatus().equals("2 PHASE") || child_list.get(position).getStatus().equals("1")) {
                    horView.img_green.setVisibility(View.GONE);
                    horView.img_yellow.setVisibility(View.VISIBLE);
                    horView.img_blue.setVisibility(View.GONE);
                    horView.img_power.setImageResource(R.drawable.ic_power);
                    horView.gif_red.setVisibility(View.VISIBLE);
                    horView.gif_yellow.setVisibility(View.GONE);
                    horView.gif_blue.setVisibility(View.VISIBLE);
                } else if (child_list.get(position).getMotorStatus().equals("NA")) {
                    horView.img_green.setVisibility(View.VISIBLE);
                    horView.img_yellow.setVisibility(View.VISIBLE);
                    horView.img_blue.setVisibility(View.VISIBLE);
                    horView.img_power.setImageResource(R.drawable.ic_power_emergency);
                    horView.gif_red.setVisibility(View.GONE);
                    horView.gif_yellow.setVisibility(View.GONE);
                    horView.gif_blue.setVisibility(View.GONE);
                } else {
                    horView.img_green.setVisibility(View.VISIBLE);
                    horView.img_yellow.setVisibility(View.VISIBLE);
                    horView.img_blue.setVisibility(View.VISIBLE);
                    horView.img_power.setImageResource(R.drawable.ic_power_emergency);
                    horView.gif_red.setVisibility(View.GONE);
                    horView.gif_yellow.setVisibility(View.GONE);
                    horView.gif_blue.setVisibility(View.GONE);
                }

                horView.rel_multi_reprot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mActivity, Report.class);
                        intent.putExtra("DeviceID", String.valueOf(child_list.get(position).getUserDeviceId()));
                        mActivity.startActivity(intent);
                    }
                });

                horView.img_last_sms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, SmsNotify.class);
                        intent.putExtra("userDeviceId", String.valueOf(child_list.get(position).getUserDeviceId()));
                        intent.putExtra("userId", String.valueOf(mUserId));
                        intent.putExtra("subUserId", "0");
                        mActivity.startActivity(intent);
                    }
                });
            }

        } else if (viewHolder instanceof MyFooterViewHolder) {
            // The footer carries no unit data, so binding only attaches the add-unit launcher,
            // which uses the same request code 1 as the single card's button.
            MyFooterViewHolder footerHolder = (MyFooterViewHolder) viewHolder;

            footerHolder.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, AddUnit.class);
                    mActivity.startActivityForResult(intent, 1);
                }
            });
        }
    }

    /**
     * Runs one on/off web request. AsyncTask runs onPreExecute on the UI thread before
     * doInBackground starts, so API_TYPE is set and the progress dialog is showing before the
     * request goes out. doInBackground returns nothing, and the reply arrives separately through
     * callbackReturn.
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_ONOFF_STATUS;
            mProgressDialog = ProgressUtil.showDialog(mActivity, mActivity.getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The arguments are, in order, deviceId, status, subUserId and smsBody, as in every
            // execute call in this file. Fewer than four strings throws
            // ArrayIndexOutOfBoundsException here.
            mServiceConnector.getOnOffStatus(mUserId, strings[0], strings[1], strings[2], strings[3]);
            return null;
        }
    }

    /**
     * Builds a quick-menu dialog for the unit at position. Without a SIM number the motor, call
     * and status items are disabled. The motor items call getToggleStatus with the current
     * mOperationMode and ctrlStatusFlag fields, which this method does not refresh, so they carry
     * whatever the last setPreference call and the last switch-off tap left in them.
     */
    public void showMoreOptionDialog(final int position, final LabeledSwitch tgButton) {

        // currentListData is read once, when the dialog is built, and the standalone, graph and
        // valve-status items use it. The other items read child_list at position again on each
        // click.
        final GroupUnitDetails currentListData = child_list.get(position);
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_quickmenu);
        LinearLayout mtOn = (LinearLayout) dialog.findViewById(R.id.iv_motor_on);
        LinearLayout mtOff = (LinearLayout) dialog.findViewById(R.id.iv_motor_off);
        ImageView call = (ImageView) dialog.findViewById(R.id.iv_call_controller);
        ImageView status = (ImageView) dialog.findViewById(R.id.iv_caontroller_staus);
        ImageView setting = (ImageView) dialog.findViewById(R.id.iv_controller_settings);
        ImageView report = (ImageView) dialog.findViewById(R.id.iv_reports);
        ImageView standAlone = (ImageView) dialog.findViewById(R.id.iv_standalone);
        ImageView graph = (ImageView) dialog.findViewById(R.id.iv_graph);
        ImageView vstatus = (ImageView) dialog.findViewById(R.id.iv_valve_status_quick);
        TextView tv_close = (TextView) dialog.findViewById(R.id.tv_close);
        if (child_list.get(position).getSimNumber().equals("")) {
            mtOn.setEnabled(false);
            mtOff.setEnabled(false);
            call.setEnabled(false);
            status.setEnabled(false);
        } else {
            mtOn.setEnabled(true);
            mtOff.setEnabled(true);
            call.setEnabled(true);
            status.setEnabled(true);
        }
        mtOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String simNumber = child_list.get(position).getSimNumber();
                if (!simNumber.equals("")) {
                    // The on item clears isActvie and enables the given switch. The off item below
                    // sets isActvie to true and disables it. The toast after a 200 reply therefore
                    // reads switch-on or switch-off to match the item chosen.
                    isActvie = false;
                    tgButton.setEnabled(true);
                    String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
                    getToggleStatus(deviceId, "1", simNumber, "0", position, isActvie, ctrlStatusFlag,child_list.get(position).getCtrlLatestMsg());
                }
            }
        });
        mtOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String simNumber = child_list.get(position).getSimNumber();
                if (!simNumber.equals("")) {
                    isActvie = true;
                    tgButton.setEnabled(false);
                    String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
                    getToggleStatus(deviceId, "0", simNumber, "0", position, isActvie, ctrlStatusFlag,child_list.get(position).getCtrlLatestMsg());
                }
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String simNumber = child_list.get(position).getSimNumber();
                if (!simNumber.equals("")) {
                    smsCallBack.doCall(simNumber);
                }
            }
        });
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(mActivity, LiveUpdate.class);
                mActivity.startActivity(intent);
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings item dismisses the dialog only when a SIM number exists, so with no
                // SIM a tap leaves the dialog open.
                String controllerId = child_list.get(position).getSimNumber();
                if (!controllerId.equals("")) {
                    dialog.dismiss();
                    Intent intent = new Intent(mActivity, ControllerSettings.class);
                    mActivity.startActivity(intent);
                }
            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
                Intent intent = new Intent(mActivity, Report.class);
                intent.putExtra("DeviceID", deviceId);
                mActivity.startActivity(intent);
            }
        });
        standAlone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String deviceId = String.valueOf(currentListData.getUserDeviceId());
                smsCallBack.doStandalone(deviceId);
            }
        });
        graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String deviceId = String.valueOf(currentListData.getUserDeviceId());
                smsCallBack.doGraph(deviceId);
            }
        });
        vstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String deviceId = String.valueOf(currentListData.getUserDeviceId());
                smsCallBack.doValueStatus(deviceId);
            }
        });
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Maps the status to the command body: "0" gives "MTROF" and any other value gives "MTRON".
     * Every motor command in this file passes through here, so this is the one place that sets the
     * command text sent by SMS mode and the socket.
     */
    private void getToggleStatus(String deviceId, String status, String simNumber, String subUserId, int position, boolean isActive, String ctrlStatusFlag,String ctrlLatestMsg) {
        if (status.equals("0")) {
            smsCallBack.doSend(simNumber, "MTROF", "", deviceId, status, subUserId, mOperationMode, position, isActive, ctrlStatusFlag,ctrlLatestMsg);
        } else {
            smsCallBack.doSend(simNumber, "MTRON", "", deviceId, status, subUserId, mOperationMode, position, isActive, ctrlStatusFlag,ctrlLatestMsg);
        }
    }

    /**
     * Writes the unit's WAP and WPS addresses, SIM number, device id and channel string into
     * preferences, and sets mOperationMode from the numeric mode code. operationActionMode is
     * written true only for "0", and restMode is true only for "9". For an unlisted code neither
     * mode branch runs: operationActionMode is not written, restMode is written false, and the
     * previous mOperationMode is stored again.
     */
    private void setPreference(ArrayList<GroupUnitDetails> child_list, int position) {
        String wapIp = child_list.get(position).getWapIp();
        String wapPort = child_list.get(position).getWapPort();
        String wpsIp = child_list.get(position).getWpsIp();
        String wpsPort = child_list.get(position).getWpsPort();
        String operationMode = child_list.get(position).getOperationMode();
        String deviceId = String.valueOf(child_list.get(position).getUserDeviceId());
        String simNumber = child_list.get(position).getSimNumber();

        boolean isRestMode = false;
        // A switch on a String throws NullPointerException when the value is null, so every unit
        // needs a non-null mode code before any handler calls this method.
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
                isRestMode = true;
                break;
        }
        PreferenceConnector.writeString(mActivity, "wapIp", wapIp);
        PreferenceConnector.writeString(mActivity, "wapPort", wapPort);
        PreferenceConnector.writeString(mActivity, "wpsIp", wpsIp);
        PreferenceConnector.writeString(mActivity, "wpsPort", wpsPort);
        // The stored operationMode is the display string, not the numeric code, so anything
        // reading it must compare it with the same string resources.
        PreferenceConnector.writeString(mActivity, "operationMode", mOperationMode);
        PreferenceConnector.writeBoolean(mActivity, "restMode", isRestMode);
        PreferenceConnector.writeString(mActivity, "controllerSimNumber", simNumber);
        PreferenceConnector.writeString(mActivity, "controllerId", deviceId);
        PreferenceConnector.writeString(mActivity, "shareUserId", "0");
        PreferenceConnector.writeString(mActivity, "shareUserId", "0");
        PreferenceConnector.writeString(mActivity, "controllerType", "OWN");
    }

    /**
     * Sizes the add-unit card once per holder from the screen's pixel size. An exact
     * width-and-height pair selects a pair of divisors, and any other size falls through to the
     * last branch. The int casts cut off the fractions.
     */
    private class MyFooterViewHolder extends RecyclerView.ViewHolder {
        private FloatingActionButton fab;
        private ImageView controller_img;
        private MaterialCardView linearLayout;
        /**
         * The sizes are kept as doubles, and the int pixel counts convert to them exactly, so the
         * equality tests below match the listed sizes exactly.
         */
        private double height = 0, width = 0;

        private MyFooterViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayout = (MaterialCardView) itemView.findViewById(R.id.card_view_single);
            fab = (FloatingActionButton) itemView.findViewById(R.id.ic_fab);
            controller_img = (ImageView) itemView.findViewById(R.id.foo_controller_img);
            // The placeholder controller image is drawn at half opacity.
            controller_img.setAlpha((float) 0.5);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
            int width_f = displayMetrics.widthPixels;
            int height_f = displayMetrics.heightPixels;
            Log.d("Total_Width", "Width_Final " + width_f);
            Log.d("Total_height", "height_Final " + height_f);

            float float_height = 0;
            float float_width = 0;

            // Worked example: 1080 x 1920 matches and gives height 1920 / 4.70 = 408.5 and width
            // 1080 / 2.19 = 493.2, cast to 408 and 493 pixels. An unlisted 1440 x 2560 gives 2560
            // / 2.53 = 1011.9 and 1440 / 2.04 = 705.9, cast to 1011 and 705.
            if (width == 480.0 && height == 854.0) {
                float_height = (float) (height / 2.62f);
                float_width = (float) (width / 2.06f);
            } else if (width == 720.0 && height == 1280.0) {
                float_height = (float) (height / 2.53f);
                float_width = (float) (width / 2.04f);
            } else if (width == 720.0 && height == 1440.0) {
                float_height = (float) (height / 4.10f);
                float_width = (float) (width / 2.20f);
            } else if (width == 720.0 && height == 1184.0) {
                float_height = (float) (height / 4.10f);
                float_width = (float) (width / 2.05f);
            } else if (width == 1080.0 && height == 2150.0) {
                float_height = (float) (height / 4.48f);
                float_width = (float) (width / 2.25f);
            } else if (width == 720.0 && height == 1344.0) {
                float_height = (float) (height / 4.30f);
                float_width = (float) (width / 2.19f);
            } else if (width == 720.0 && height == 1424.0) {
                float_height = (float) (height / 3.6f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 2032.0) {
                float_height = (float) (height / 4.40f);
                float_width = (float) (width / 2.25f);
            } else if (width == 720.0 && height == 1360.0) {
                float_height = (float) (height / 4.70f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 1920.0) {
                float_height = (float) (height / 4.70f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 2016.0) {
                float_height = (float) (height / 2.48f);
                float_width = (float) (width / 2.03f);
            } else if (width == 1080.0 && height == 1776.0) {
                float_height = (float) (height / 2.57f);
                float_width = (float) (width / 2.03f);
            } else if (width == 1080.0 && height == 2065.0) {
                float_height = (float) (height / 2.32f);
                float_width = (float) (width / 2.03f);
            } else if (width == 1080.0 && height == 1794.0) {
                float_height = (float) (height / 2.48f);
                float_width = (float) (width / 2.03f);
            } else if (width == 1080.0 && height == 2139.0) {
                float_height = (float) (height / 2.35f);
                float_width = (float) (width / 2.03f);
            } else {
                float_height = (float) (height / 2.53f);
                float_width = (float) (width / 2.04f);
            }
            Log.d("AdapterClass", "float :" + (int) float_width);

            linearLayout.getLayoutParams().width = (int) float_width;
            linearLayout.getLayoutParams().height = (int) float_height;

        }
    }

    /**
     * Holder for one multi-unit card. It looks up its views once and sizes the image area from the
     * screen size, matching exact sizes in the same way as the footer but with its own divisors.
     */
    private class MyRecyclerView extends RecyclerView.ViewHolder {
        private double height = 0, width = 0;
        private ConstraintLayout constraintLayout;
        private AppCompatTextView txt_zone_num, controller_name;
        private GifImageView imageView;
        private ImageView img_motor, isValveOff;
        private LinearLayout linearLayout;
        private RelativeLayout rel_multi_reprot;
        private LabeledSwitch toggleButton;
        private ImageView img_last_sms, img_share_dev, img_share_dev_hide;
        private AppCompatImageView img_green, img_yellow, img_blue, img_power;
        private GifImageView gif_red, gif_yellow, gif_blue, motorOn, ivValveOn;
        private ImageView iv_Quick_settings;
        private MaterialCardView cardView_single;

        private MyRecyclerView(@NonNull View itemView) {
            super(itemView);
            cardView_single = (MaterialCardView) itemView.findViewById(R.id.card_view_single);
            controller_name = (AppCompatTextView) itemView.findViewById(R.id.txt_controller_name);
            constraintLayout = (ConstraintLayout) itemView.findViewById(R.id.child_view);
            toggleButton = (LabeledSwitch) itemView.findViewById(R.id.toggleButton);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.lin_con_image);
            txt_zone_num = (AppCompatTextView) itemView.findViewById(R.id.txt_zone_num);
            img_green = (AppCompatImageView) itemView.findViewById(R.id.img_green);
            img_yellow = (AppCompatImageView) itemView.findViewById(R.id.img_yellow);
            img_blue = (AppCompatImageView) itemView.findViewById(R.id.img_blue);
            img_power = (AppCompatImageView) itemView.findViewById(R.id.img_power);
            // gif_red is bound to the view with id gif_green, and the phase-light code in
            // onBindViewHolder switches it under the name gif_red.
            gif_red = (GifImageView) itemView.findViewById(R.id.gif_green);
            gif_yellow = (GifImageView) itemView.findViewById(R.id.gif_yellow);
            gif_blue = (GifImageView) itemView.findViewById(R.id.gif_blue);
            img_motor = (ImageView) itemView.findViewById(R.id.ui_motor_off);
            isValveOff = (ImageView) itemView.findViewById(R.id.ivValve);
            motorOn = (GifImageView) itemView.findViewById(R.id.iv_motor_status_on);
            ivValveOn = (GifImageView) itemView.findViewById(R.id.iv_valve_on);
            iv_Quick_settings = (ImageView) itemView.findViewById(R.id.iv_quick_setting);
            rel_multi_reprot = (RelativeLayout) itemView.findViewById(R.id.rel_multi_reprot);
            img_last_sms = (ImageView) itemView.findViewById(R.id.ivLatestSms);
            imageView = (GifImageView) itemView.findViewById(R.id.dummy_controller_img);
            imageView.setImageResource(R.drawable.controller_new);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
            int width_f = displayMetrics.widthPixels;
            int height_f = displayMetrics.heightPixels;
            Log.d("Total_Width", "Width_Final " + width_f);
            Log.d("Total_height", "height_Final " + height_f);
            float float_height = 0;
            float float_width = 0;
            // Worked example: 720 x 1280 gives height 1280 / 3.77 = 339.5 and width 720 / 2.20 =
            // 327.3, cast to 339 and 327. The final fallback branch uses the same divisors for any
            // size not listed.
            if (width == 480.0 && height == 854.0) {
                float_height = (float) (height / 4.35f);
                float_width = (float) (width / 2.29f);
            } else if (width == 720.0 && height == 1280.0) {
                float_height = (float) (height / 3.77f);
                float_width = (float) (width / 2.20f);
            } else if (width == 720.0 && height == 1440.0) {
                float_height = (float) (height / 4.10f);
                float_width = (float) (width / 2.20f);
            } else if (width == 720.0 && height == 1184.0) {
                float_height = (float) (height / 4.00f);
                float_width = (float) (width / 2.20f);
            } else if (width == 1080.0 && height == 2150.0) {
                float_height = (float) (height / 4.48f);
                float_width = (float) (width / 2.25f);
            } else if (width == 720.0 && height == 1344.0) {
                float_height = (float) (height / 4.30f);
                float_width = (float) (width / 2.19f);
            } else if (width == 720.0 && height == 1424.0) {
                float_height = (float) (height / 3.6f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 2032.0) {
                float_height = (float) (height / 4.40f);
                float_width = (float) (width / 2.25f);
            } else if (width == 720.0 && height == 1360.0) {
                float_height = (float) (height / 4.70f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 1920.0) {
                float_height = (float) (height / 4.70f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 2016.0) {
                float_height = (float) (height / 3.61f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 1776.0) {
                float_height = (float) (height / 4.05f);
                float_width = (float) (width / 2.19f);
            } else if (width == 1080.0 && height == 2065.0) {
                float_height = (float) (height / 3.08f);
                float_width = (float) (width / 2.03f);
            } else if (width == 1080.0 && height == 1794.0) {
                float_height = (float) (height / 3.56f);
                float_width = (float) (width / 2.03f);
            } else if (width == 1080.0 && height == 2139.0) {
                float_height = (float) (height / 3.26f);
                float_width = (float) (width / 2.03f);
            } else {
                float_height = (float) (height / 3.77f);
                float_width = (float) (width / 2.20f);
            }
            Log.d("AdapterClass", "float :" + (int) float_width);

            linearLayout.getLayoutParams().width = (int) float_width;
            linearLayout.getLayoutParams().height = (int) float_height;
            // controller image takes three quarters of the image area
            int controller_width = (int) float_width / 4;
            int controller_height = (int) float_height / 4;
            // The int cast applies before the division, so this is integer division. For a 327 x
            // 339 area the image gets 81 * 3 = 243 by 84 * 3 = 252 pixels, slightly less than
            // three quarters.
            imageView.getLayoutParams().width = controller_width * 3;
            imageView.getLayoutParams().height = controller_height * 3;
            // The name label gets the same width as the image area, so it is no wider than the
            // card's picture.
            controller_name.getLayoutParams().width = (int) float_width;

            toggleButton.setTextSize(12);
        }
    }

    /**
     * Holder for the single-unit card, which carries its own add button and quick-menu icon.
     * Unlike the multi-unit holder it does no screen-based sizing, and its controller GIF is set
     * once at creation.
     */
    private class MyRecyclerViewSingle extends RecyclerView.ViewHolder {
        private ConstraintLayout lin_view;
        private AppCompatTextView txt_controller_name_single, txt_zone_name;
        private FloatingActionButton fab_single;
        private AppCompatImageView img_red_single, img_yellow_single, img_blue_single, img_power_single;
        private LabeledSwitch toggle_single;
        private ImageView img_motor, isValveOff;
        private ImageView Quick_settings;
        private GifImageView gif_controller, motorOn, ivValveOn;
        private AppCompatImageView img_quick_menu_single;
        private AppCompatTextView macadress;
        private RelativeLayout rel_report;
        private GifImageView gif_red, gif_yellow, gif_blue;
        private AppCompatImageView ivLatestMsg;
        private LinearLayout rel_view_controller;


        private MyRecyclerViewSingle(@NonNull View itemView) {
            super(itemView);
            txt_controller_name_single = (AppCompatTextView) itemView.findViewById(R.id.txt_con_name_single);
            lin_view = (ConstraintLayout) itemView.findViewById(R.id.lin_view_single);
            txt_zone_name = (AppCompatTextView) itemView.findViewById(R.id.txt_zone_name);
            toggle_single = (LabeledSwitch) itemView.findViewById(R.id.toggle_single_unit);
            rel_report = (RelativeLayout) itemView.findViewById(R.id.rel_report);
            rel_view_controller = (LinearLayout) itemView.findViewById(R.id.linearLayout3);
            ivLatestMsg = (AppCompatImageView) itemView.findViewById(R.id.ivLatestSms);
            img_red_single = (AppCompatImageView) itemView.findViewById(R.id.sin_img_red);
            img_yellow_single = (AppCompatImageView) itemView.findViewById(R.id.sin_img_yellow);
            img_blue_single = (AppCompatImageView) itemView.findViewById(R.id.sin_img_blue);
            img_power_single = (AppCompatImageView) itemView.findViewById(R.id.sin_img_power);
            gif_red = (GifImageView) itemView.findViewById(R.id.sin_gif_red);
            gif_yellow = (GifImageView) itemView.findViewById(R.id.sin_gif_yellow);
            gif_blue = (GifImageView) itemView.findViewById(R.id.sin_gif_blue);
            gif_controller = (GifImageView) itemView.findViewById(R.id.img_controller);
            gif_controller.setImageResource(R.drawable.controller2);
            motorOn = (GifImageView) itemView.findViewById(R.id.iv_motor_on_sin);
            ivValveOn = (GifImageView) itemView.findViewById(R.id.iv_valve_on_sin);
            fab_single = (FloatingActionButton) itemView.findViewById(R.id.ic_fab_single_unit);
            img_quick_menu_single = (AppCompatImageView) itemView.findViewById(R.id.img_quick_menu_single);
            // macadress is bound to the view with id extra, which onBindViewHolder fills with the
            // unit's latest controller message.
            macadress = (AppCompatTextView) itemView.findViewById(R.id.extra);
            toggle_single.setTextSize(12);
        }
    }

    /**
     * The actions a card can trigger. doSend carries everything needed to choose a channel and
     * report the reply: the command body, the ids, the list position used in the toast, the active
     * flag, and the control flag and latest message that select the "dripcyclecount" two-step
     * sequence.
     */
    public interface MyDeviceSMSCallBack {
        void doSend(String simNumber, String smsBody, String message, String deviceId,
                    String status, String subUserId, String operationMode,
                    int position, boolean isActive, String ctrlStatusFlag,String ctrlmsg);

        void doCall(String simNumber);

        void doReport(String deviceId);

        void doRedirectFaultPage(String userDeviceId, String userId, String subUserid);

        void doStandalone(String deviceId);

        void doGraph(String deviceId);

        void doValueStatus(String deviceId);
    }

    /**
     * ServiceConnector calls this with the raw response text, and doSend calls it directly with a
     * locally built reply when offline. Only replies that arrive while API_TYPE is
     * API_GET_ONOFF_STATUS are parsed.
     */
    @Override
    public void callbackReturn(String response) {
        if (API_TYPE == API_GET_ONOFF_STATUS) {
            getOnOffStatusDetails(response);
        }
    }

    /**
     * Reads code and message first, so a reply missing either key throws JSONException, which
     * closes the progress dialog and shows the exception text in a warning. Code 200 updates the
     * local database with the last command's device id and status and then shows a toast. Every
     * other code, 502 included, shows the server's message in a warning dialog.
     */
    private void getOnOffStatusDetails(String response) {
        StartApplication startApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt(startApplication.code);
            String message = jsonObject.getString(startApplication.message);
            // The dialog is closed before the outcome is handled, so it is gone before any warning
            // appears.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (code == 200) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                String userId = PreferenceConnector.readString(mActivity, "user_id", "");
                String deviceId = mUserCallbackDeviceId;
                String onOffStatus = mStatus;
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // The connectivity flag passed to the database update is checked again here rather
                // than reused from the time of the request.
                DataBaseHelper.updateControllerOnOff(mActivity, userId, deviceId, onOffStatus, "MOTOR_ON_OFF", isInternetPresent);
                // Example: with an empty device name and a device id of "C12", the toast reads
                // "C12" followed by the switch_off text when isActive is true, or the switch_on
                // text when it is false.
                String deviceName = child_list.get(mPosition).getDeviceName();
                String unitName;
                if (deviceName.equals("")) {
                    unitName = child_list.get(mPosition).getDeviceId();
                } else {
                    unitName = child_list.get(mPosition).getDeviceName();
                }
                String sms = isActive ? unitName + " " + mContext.getResources().getString(R.string.switch_off) :
                        unitName + " " + mContext.getResources().getString(R.string.switch_on);
                smsObject.sendToastSms(mActivity, sms);
            } else if (code == 502) {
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
     * Sends the latest command body over the Wi-Fi socket in the background, and AsyncTask hands
     * the reply to onPostExecute on the UI thread. A reply with code 200 triggers the same
     * GetONOFFStatus request that SMS mode uses. Any other code shows the reply's message, and
     * text that is not JSON shows the parse error.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // mSendSocketData is read when the task runs, not when it was started, so a newer
            // doSend in between changes what is sent.
            return WifiSocket.getSocketReceive(mActivity, mSendSocketData);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject reply = new JSONObject(result);
                if (reply.getInt(new StartApplication().code) == 200) {
                    // The web request uses the fields from the latest doSend, with the socket body
                    // as the command, so its reply goes through the same getOnOffStatusDetails
                    // handling as SMS mode.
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
}
