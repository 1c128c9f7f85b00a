/*
 * Shows up to six program buttons for one controller in time-based or flow-based mode. When a
 * program is chosen, it asks a web service for that program's final settings, stores the first
 * returned entry under "Key_data" in shared preferences, then opens a ZoneSetListNew fragment that
 * receives it. Both requests go through one ServiceConnector, and every reply comes back through
 * callbackReturn, which picks a parser from API_TYPE, a field each AsyncTask sets in onPreExecute.
 * Per click the order is GetFinalMenu, its reply, then the deferred open Runnable, which starts
 * GetControllerMenu and commits the fragment; that later reply fills mMenuListUnHide and the
 * static mJSONData. The first button is clicked in code once the layout is ready, and the intent's
 * "type" extra picks which id set the buttons use.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.fragment.ZoneSetListNew;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.ControllerSettingsMenu;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.velrirel.drip.widgets.BoldButton;
import com.velrirel.drip.widgets.BoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back icon and the program buttons, and as the
 * ServiceConnector callback, so every web-service reply, whichever request produced it, arrives in
 * callbackReturn.
 */
public class TimeFlow extends AppCompatActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    ImageView img_back;
    BoldTextView txt_header;
    /**
     * Static, so these hold the buttons of the most recently created instance; init reassigns all
     * six each time it runs.
     */
    public static BoldButton btn_one,btn_two,btn_thr,btn_four,btn_five,btn_six;
    /**
     * Filled by getSubSettings with only the entries whose hiddenFlag is "1", and cleared at the
     * start of each successful parse.
     */
    ArrayList<ControllerSettingsMenu> mMenuListUnHide;
    /**
     * Read from preferences in onCreate with "0" as the fallback, then passed unchanged into both
     * kinds of request.
     */
    private String mUserId,mControllerId,subUser;
    /**
     * Menu id for the sub-settings request; each program button sets it from the same
     * main-settings id that it uses for mReferenceId.
     */
    int mMenuId;
    /**
     * Selects how callbackReturn parses the next reply. It starts at API_FINAL_SETTINGS and is
     * written only in the two AsyncTasks' onPreExecute.
     */
    public int API_TYPE = 1;
    public final int API_FINAL_SETTINGS = 1;
    public final int API_SUB_SETTINGS = 2;
    /**
     * Sent as the reference id of the final-settings request. getSubSettings also overwrites it,
     * but every program click sets it again before GetFinalMenu runs.
     */
    private int mReferenceId;
    /**
     * 1 for time based and 2 for flow based, taken from the intent's "type" extra. Any other
     * value, including the default 0, makes the program buttons only change colours and send no
     * request.
     */
    int TYPE = 0;
    /**
     * Passed to the fragment as "type"; nothing in this class changes it, so the fragment gets "1"
     * in both modes.
     */
    String Type = "1";
    SharedPreferences sharedpreferences;
    /**
     * Static, so the last parsed sub-settings array stays reachable from other classes and
     * outlives this activity instance.
     */
    public static JSONArray mJSONData;
    public static String data;
    /**
     * Final-settings menu id chosen per button and per mode; onClick shows how the values step.
     */
    private int mFinalMenuId;

    ConnectionDetector mConnectionDetector;
    ServiceConnector mServiceConnector;

    ProgressDialog mProgressDialog;

    /**
     * Holds the JSON text of the last entry written to "Key_data"; the open step reads the value
     * back from preferences rather than from this field.
     */
    String sendData;
    /**
     * Open step of the latest click, waiting for the final-settings reply. It is volatile so a
     * write from onClick is seen by callbackReturn whichever thread calls it.
     */
    private volatile Runnable mPendingOpen;
    /**
     * Earliest run time on the SystemClock.uptimeMillis clock, which is the time base
     * Handler.postAtTime expects, not wall-clock time.
     */
    private volatile long mOpenNotBefore;
    /**
     * Bound to the main looper, so each open Runnable runs on the UI thread, where fragment
     * transactions and AsyncTask.execute belong, whichever thread posts it.
     */
    private final Handler mOpenHandler = new Handler(Looper.getMainLooper());

    /**
     * Sets up the service connector and reads the user, controller and shared-user ids before
     * init, because init's posted click leads to a request that sends them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_flow_fertlizer);

        mServiceConnector = new ServiceConnector();
        // Registered before init, since the first request can start only after init's posted
        // click.
        mServiceConnector.registerCallback(this);

        mMenuListUnHide = new ArrayList<>();

        mUserId = PreferenceConnector.readString(TimeFlow.this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(TimeFlow.this, "controllerId", "0");

        // Used as the sub-user argument of both requests.
        subUser = PreferenceConnector.readString(TimeFlow.this, "shareUserId", "0");

        // Private preferences file shared by getFinalSettings, which writes "Key_data", and each
        // open Runnable, which reads it back.
        sharedpreferences = getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);

        init();
    }

    /**
     * Binds the views, shows a loading dialog and schedules the first program's click, then reads
     * the mode from the intent.
     */
    private void init(){
        img_back = findViewById(R.id.iv_quick_settings_back_icon);
        img_back.setOnClickListener(this);
        txt_header = findViewById(R.id.tv_home_page_header_name);
        btn_one = findViewById(R.id.btn_prog1);
        btn_two = findViewById(R.id.btn_prog2);
        btn_thr = findViewById(R.id.btn_prog3);
        btn_four = findViewById(R.id.btn_prog4);
        btn_five = findViewById(R.id.btn_prog5);
        btn_six = findViewById(R.id.btn_prog6);
        btn_one.setOnClickListener(this);

        // Stays up only until the posted Runnable below runs, which dismisses it just before the
        // first click.
        mProgressDialog = ProgressUtil.showDialog(TimeFlow.this, getResources().getString(R.string.loading_message));

        // select the first program once the layout is ready
        btn_one.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                // performClick calls onClick directly with btn_prog1. Because the posted Runnable
                // runs only after init has returned, TYPE has already been read from the intent by
                // then, and the listeners for all six buttons are set.
                btn_one.performClick();
                btn_one.setPressed(true);
            }
        });
        btn_two.setOnClickListener(this);
        btn_thr.setOnClickListener(this);
        btn_four.setOnClickListener(this);
        btn_five.setOnClickListener(this);
        btn_six.setOnClickListener(this);



        // Only 1 and 2 set a header; any other value leaves the layout's own header text in place.
        TYPE = getIntent().getIntExtra("type",0);
        if (TYPE == 1){
            txt_header.setText("TIME BASED");
        }
        else if (TYPE == 2){
            txt_header.setText("FLOW BASED");
        }
    }

    @Override
    public void callbackReturn(String data) {
        // Replies are routed by the request type set last, not by anything in the reply itself.
        // GetControllerMenu, which sets API_SUB_SETTINGS, starts only once the final-settings reply
        // has been handled, so that reply is parsed as final settings.
        switch (API_TYPE) {
            case API_FINAL_SETTINGS:
                // Parses the first element of the data array. This runs before the open step is
                // taken, so "Key_data" is already written when that step is posted.
                getFinalSettings(data, 0);
                // Taking and clearing the field means each click's open step is posted at most
                // once. A later final-settings reply with no new click finds null and opens
                // nothing.
                Runnable open = mPendingOpen;
                mPendingOpen = null;
                if (open != null) {
                    // postAtTime waits until mOpenNotBefore if that time is still ahead; otherwise
                    // the Runnable runs on the next pass of the main queue. Example: a click at
                    // uptime 50000 ms sets 51000, so a reply handled at 50400 waits 600 ms, while
                    // one handled at 51800 runs at once.
                    mOpenHandler.postAtTime(open, mOpenNotBefore);
                }
                break;

            case API_SUB_SETTINGS:
                // Fills mMenuListUnHide and mJSONData; no further request or open step follows
                // this reply.
                getSubSettings(data);
                break;
        }
    }

    /**
     * Keeps open until the final-settings reply has been handled, then runs it on the main thread
     * no earlier than delay ms after this call. An earlier open still waiting to run is cancelled.
     */
    private void openAfterFinalSettings(Runnable open, long delay) {
        // Clears every callback on mOpenHandler, which in this class receives only open Runnables.
        // An already posted open for an older click is therefore dropped before the new one is
        // stored.
        mOpenHandler.removeCallbacksAndMessages(null);
        // Counted from the click, not from the reply, so the delay overlaps the wait for the reply
        // instead of adding to it.
        mOpenNotBefore = SystemClock.uptimeMillis() + delay;
        mPendingOpen = open;
    }

    /**
     * Parses a final-settings reply. On code 200 it persists one entry of the data array and may
     * record the current program; any other code shows the reply's message in a warning dialog.
     */
    private void getFinalSettings(String response, int position) {
        StartApplication webServiceResponse = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(response);//receiving jsonresponse from webservice
            // Keys come from StartApplication fields. A missing key or a non-integer code throws
            // JSONException, handled by the catch below, and nothing is stored.
            int code = jsonObject.getInt(webServiceResponse.code);
            String message = jsonObject.getString(webServiceResponse.message);


            if (code == 200) {
                // callbackReturn passes position 0. An empty data array throws JSONException here,
                // which leaves the previous "Key_data" in place.
                jsonObject = jsonObject.getJSONArray(webServiceResponse.data).getJSONObject(position);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                sendData = jsonObject.toString();
                editor.putString("Key_data", sendData);
                // commit writes synchronously. The open Runnable, posted only after this method
                // returns, reads the value back through the same SharedPreferences object.
                editor.commit();

                // get(...).toString() accepts the id as either a JSON number or a string. A value
                // that is not an integer makes Integer.valueOf throw NumberFormatException, which
                // the JSONException catch does not cover.
                int menuId = Integer.valueOf(jsonObject.get(webServiceResponse.menuSettingId).toString());
                // Only an entry with menu setting id 182 updates "currentProgram"; for any other
                // entry that preference keeps its earlier value.
                if (menuId == 182) {
                    int currentProgram = Integer.valueOf(jsonObject.get(webServiceResponse.programFlag).toString());
                    PreferenceConnector.writeInteger(TimeFlow.this, "currentProgram", currentProgram);
                }
            }
            else if (code == 502) {
                // Code 502 and every other non-200 code are handled the same way: the server
                // message appears in a warning dialog and "Key_data" is left unchanged.
                AlertDialogView alertDialogView = new AlertDialogView(TimeFlow.this, getString(R.string.warning), message);
                alertDialogView.show();
            } else {//if any error occuring by webservice
                AlertDialogView alertDialogView = new AlertDialogView(TimeFlow.this, getString(R.string.warning), message);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            // Only logged. The open step is still posted afterwards, and it then gets whatever
            // "Key_data" held before.
            Log.i("JSONException", e.getMessage().toString());
        }
    }

    /**
     * Parses a sub-settings reply into mMenuListUnHide and the static mJSONData; a non-200 code
     * changes nothing.
     */
    private void getSubSettings(String response) {
        StartApplication webServiceResponse = new StartApplication();

        try {
            JSONObject jsonObject = new JSONObject(response);//receiving jsonresponse from webservice
            int code = jsonObject.getInt(webServiceResponse.code);
            String message = jsonObject.getString(webServiceResponse.message);

            if (code == 200) {

                // Cleared only on code 200, so an error reply keeps the list from the previous
                // parse.
                mMenuListUnHide.clear();
                // Assigned before the loop, so a JSONException part-way through leaves mJSONData
                // already replaced but mMenuListUnHide only partly filled.
                mJSONData = jsonObject.getJSONArray(webServiceResponse.data);

                for (int i = 0; i < mJSONData.length(); i++) {


                    // Most fields go through get(...).toString(), so JSON numbers and strings both
                    // come out as text. A missing key throws JSONException and ends the loop.
                    String menuSettingId = mJSONData.getJSONObject(i).get(webServiceResponse.menuSettingId).toString();
                    String referenceId = mJSONData.getJSONObject(i).get(webServiceResponse.referenceId).toString();
                    String menuItem = mJSONData.getJSONObject(i).getString(webServiceResponse.menuItem);
                    String templateType = mJSONData.getJSONObject(i).get(webServiceResponse.templateType).toString();
                    String templateJson = mJSONData.getJSONObject(i).get(webServiceResponse.templateJson).toString();
                    String subMenuCount = mJSONData.getJSONObject(i).get(webServiceResponse.subMenuCount).toString();
                    String hiddenFlag = mJSONData.getJSONObject(i).get(webServiceResponse.hiddenFlag).toString();

                    String sendData = mJSONData.getJSONObject(i).get(webServiceResponse.sendData).toString();
                    String program_Id = mJSONData.getJSONObject(i).get(webServiceResponse.programId).toString();

                    if (menuSettingId.equals("267")) {

                    } else if (menuSettingId.equals("268")) {

                    }

                    // Overwritten for every entry, so after the loop it holds the last entry's
                    // reference id; a non-numeric value throws NumberFormatException. Program
                    // clicks set it again before their next request.
                    mReferenceId = Integer.valueOf(referenceId);

                    // Keeps only entries whose hiddenFlag is exactly the string "1". Example:
                    // flags "1", "0", "1" give a list of two entries.
                    if (hiddenFlag.equals("1")) {
                        mMenuListUnHide.add(new ControllerSettingsMenu(menuSettingId, referenceId, menuItem, templateType, templateJson, subMenuCount, hiddenFlag, sendData, program_Id));
                    }
                }
                mMenuListUnHide.size();

            }
        } catch (JSONException e) {
            // Only closes the loading dialog. The error is not logged, and the list keeps the
            // entries added so far.
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        // A one-element array, so the anonymous Runnables, which run later, can assign the
        // fragment through a captured final local.
        final Fragment[] fragment = {null};

        switch (view.getId()){
            // Ends the activity directly.
            case R.id.iv_quick_settings_back_icon:
                finish();
                break;

            case R.id.btn_prog1:
                // With TYPE neither 1 nor 2, no branch runs and only the button colours below
                // change.
                if (TYPE==1){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(0).getmMainSettingsId();
                    // mMenuId and mReferenceId both come from the same main-settings id. The first
                    // feeds the later sub-settings request, and the second feeds the
                    // final-settings request sent now.
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(0).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    // Final-settings ids step by 6 per button in each mode. Time based uses 61,
                    // 67, 73, 79, 85, 91, and flow based uses 62, 68, 74, 80, 86, 92, which is one
                    // more than time based for the same button.
                    mFinalMenuId = 61;
                    // execute runs onPreExecute right here on the UI thread, which sets API_TYPE
                    // to API_FINAL_SETTINGS before the request goes out.
                    new GetFinalMenu().execute();

                    // The Runnable is kept until the final-settings reply has been handled and
                    // then runs no earlier than 1000 ms after the click, so the fragment reads
                    // this click's "Key_data" unless the reply was an error. Starting
                    // GetControllerMenu only here keeps API_TYPE at API_FINAL_SETTINGS until that
                    // reply is handled. Only the latest click's Runnable is kept, and a newer
                    // click cancels an earlier one still waiting.
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            // Started here on the UI thread, so onPreExecute sets API_TYPE to
                            // API_SUB_SETTINGS before its request, and the next reply is parsed as
                            // sub settings.
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            // null if no final-settings reply has ever been stored under this key
                            // in this preferences file.
                            String data = sharedpreferences.getString("Key_data", null);
                            // Program id and name are read from QuickSettings.mMenuList again at
                            // open time, up to a second or more after the click read it.
                            String pro_id = QuickSettings.mMenuList.get(0).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(0).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            // replace swaps out whatever fragment is in R.id.fragment_view, and
                            // addToBackStack records each open, so every program choice adds one
                            // back-stack entry.
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            // commitAllowingStateLoss lets the commit go through even after
                            // onSaveInstanceState instead of throwing IllegalStateException. The
                            // transaction may then be lost if the activity is recreated.
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                else if (TYPE == 2){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(0).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(0).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 62;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(0).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(0).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                // The chosen button gets a transparent background and the other five get the
                // unselected colour, whatever TYPE is.
                btn_one.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,android.R.color.transparent));
                btn_two.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                break;

            // Second program: entry 1 of QuickSettings.mMenuList, with final-settings id 67 or 68.
            case R.id.btn_prog2:
                if (TYPE==1){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(1).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(1).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 67;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(1).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(1).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                else if (TYPE == 2){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(1).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(1).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 68;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(1).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(1).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,android.R.color.transparent));
                btn_thr.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                break;

            // Third program: entry 2, with final-settings id 73 or 74.
            case R.id.btn_prog3:
                if (TYPE==1){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(2).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(2).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 73;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(2).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(2).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                else if (TYPE == 2){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(2).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(2).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 74;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(2).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(2).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,android.R.color.transparent));
                btn_four.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                break;

            // Fourth program: entry 3, with final-settings id 79 or 80.
            case R.id.btn_prog4:
                if (TYPE==1){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(3).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(3).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 79;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(3).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(3).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                else if (TYPE == 2){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(3).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(3).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 80;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(3).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(3).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,android.R.color.transparent));
                btn_five.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                break;

            // Fifth program: entry 4, with final-settings id 85 or 86.
            case R.id.btn_prog5:
                if (TYPE==1){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(4).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(4).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 85;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(4).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(4).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                else if (TYPE == 2){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(4).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(4).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 86;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(4).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(4).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,android.R.color.transparent));
                btn_six.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                break;

            // Sixth program: entry 5, so QuickSettings.mMenuList needs six entries, with
            // final-settings id 91 or 92.
            case R.id.btn_prog6:
                if (TYPE==1){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(5).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(5).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 91;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(5).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(5).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }

                else if (TYPE == 2){
                    String MainSettingId_Length = QuickSettings.mMenuList.get(5).getmMainSettingsId();
                    mMenuId = Integer.parseInt(QuickSettings.mMenuList.get(5).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(MainSettingId_Length);
                    mFinalMenuId = 92;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ZoneSetListNew();
                            FragmentTransaction fragmentTransaction_ = getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String pro_id = QuickSettings.mMenuList.get(5).getmProgramId();
                            bundle.putString("pro_name", QuickSettings.mMenuList.get(5).getmMenuItem());
                            bundle.putString("data", data);
                            bundle.putString("pro_id", pro_id);
                            bundle.putString("type", Type);
                            fragment[0].setArguments(bundle);
                            fragmentTransaction_.replace(R.id.fragment_view, fragment[0]);
                            fragmentTransaction_.addToBackStack(null);
                            fragmentTransaction_.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(TimeFlow.this,android.R.color.transparent));
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed pops the fragment back stack if it has entries, but finish is called
        // anyway. A single back press therefore always closes the activity rather than returning
        // to an earlier program's fragment.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the saved state. API_TYPE and any waiting open step are not saved, while
        // init reads TYPE again from the intent on recreation.
        super.onSaveInstanceState(outState);
    }

    /**
     * Requests the menu entries under mMenuId; callbackReturn hands its reply to getSubSettings.
     */
    private class GetControllerMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute, here the UI thread inside an open Runnable,
            // so API_TYPE is switched before the request is sent.
            API_TYPE = API_SUB_SETTINGS;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The task returns nothing, so the result reaches the activity only through
            // callbackReturn.
            mServiceConnector.getMenuForSettings(mUserId, subUser, mControllerId, mMenuId);

            return null;
        }
    }

    /**
     * Requests the final settings for the mReferenceId and mFinalMenuId set by the click that
     * started it.
     */
    private class GetFinalMenu extends AsyncTask<String,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set when execute is called, so the routing for the reply is fixed before
            // doInBackground sends the request.
            API_TYPE = API_FINAL_SETTINGS;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // execute() runs AsyncTasks one at a time on the default serial executor, so this
            // request is issued before the GetControllerMenu started once its reply is handled.
            mServiceConnector.getFinalSettings(mUserId,subUser,mControllerId,mReferenceId,mFinalMenuId);
            return null;
        }
    }
}
