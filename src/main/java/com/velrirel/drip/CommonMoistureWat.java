/*
 * Shows six program buttons for one controller and, on a click, asks the server for that program's
 * final settings and stores the first returned entry. It then opens a ViewType15 fragment with
 * that entry and requests the program's sub-settings. The intent extra "type" sets the header and
 * the final-menu ids (3 or 4); with any other value a click only recolours the buttons. Both
 * requests share one ServiceConnector whose single callbackReturn is routed by API_TYPE, which
 * each AsyncTask sets in onPreExecute, so the sub-settings request starts only from the Runnable
 * released after the final-settings reply. The first button is clicked by a Runnable posted from
 * init, so program one opens on launch.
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
import com.velrirel.drip.fragment.ViewType15;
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

public class CommonMoistureWat extends AppCompatActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {
    ImageView img_back;
    BoldTextView txt_header;
    /**
     * Static, so these buttons are shared by every instance of the class and refer to the views of
     * whichever instance ran init last.
     */
    public static BoldButton btn_one, btn_two, btn_thr, btn_four, btn_five, btn_six;
    String sendData;
    public static String data;
    SharedPreferences sharedpreferences;

    /**
     * Tells callbackReturn how to parse the next reply; GetFinalMenu and GetControllerMenu
     * overwrite it on the main thread in onPreExecute, just before their request starts.
     */
    public int API_TYPE = 1;
    /**
     * Route values for API_TYPE; callbackReturn switches on them with no default case, so any
     * other value makes it ignore the reply.
     */
    public final int API_FINAL_SETTINGS = 1;
    public final int API_SUB_SETTINGS = 2;

    private String mUserId, mControllerId, subUser;
    /**
     * Both are read on the AsyncTask background thread in GetFinalMenu, so each click case sets
     * them before calling execute(). getSubSettings also overwrites mReferenceId while it parses a
     * reply.
     */
    private int mFinalMenuId, mReferenceId;
    ServiceConnector mServiceConnector;
    ProgressDialog mProgressDialog;
    /**
     * Id for the sub-settings request; each click sets it to the same number as mReferenceId,
     * parsed from the chosen menu entry's main settings id.
     */
    int mMenuId;
    ConnectionDetector mConnectionDetector;


    /**
     * Static, so the latest sub-settings data array outlives this instance; it is replaced on each
     * code-200 sub-settings reply.
     */
    public static JSONArray mJSONData;
    /**
     * Rebuilt from scratch on each code-200 sub-settings reply.
     */
    ArrayList<ControllerSettingsMenu> mMenuListUnHide;
    /**
     * Set from the intent extra "type" at the end of init; only 3 and 4 trigger requests on a
     * click, and it stays 0 until init reads the extra.
     */
    int TYPE = 0;
    /**
     * The open action waiting for the next final-settings reply, and the uptime in ms before which
     * it may run. Both are volatile, so a write made on one thread is seen by a read on another.
     */
    private volatile Runnable mPendingOpen;
    private volatile long mOpenNotBefore;
    /**
     * Bound to the main looper, so every open action it posts runs on the UI thread, where the
     * fragment transaction is committed, whatever thread callbackReturn runs on.
     */
    private final Handler mOpenHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moi_wat);

        // The callback is registered before init, so it is in place before the posted first click
        // sends any request.
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);

        mMenuListUnHide = new ArrayList<>();
        // Each id falls back to the string "0" when the preference is missing; the three values go
        // unchanged into both service requests.
        mUserId = PreferenceConnector.readString(CommonMoistureWat.this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(CommonMoistureWat.this, "controllerId", "0");
        subUser = PreferenceConnector.readString(CommonMoistureWat.this, "shareUserId", "0");
        // The store where getFinalSettings writes "Key_data" and from which the open Runnables
        // read it back.
        sharedpreferences = getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
        init();
    }

    private void init() {
        // findViewById only finds these views because setContentView with activity_moi_wat has
        // already run in onCreate.
        img_back = (ImageView) findViewById(R.id.iv_com_moi_wat_back_icon);
        img_back.setOnClickListener(this);
        txt_header = (BoldTextView) findViewById(R.id.com_moi_wat_header);
        btn_one = (BoldButton) findViewById(R.id.com_btn_prog1);
        btn_two = (BoldButton) findViewById(R.id.com_btn_prog2);
        btn_thr = (BoldButton) findViewById(R.id.com_btn_prog3);
        btn_four = (BoldButton) findViewById(R.id.com_btn_prog4);
        btn_five = (BoldButton) findViewById(R.id.com_btn_prog5);
        btn_six = (BoldButton) findViewById(R.id.com_btn_prog6);

        btn_one.setOnClickListener(this);
        // The posted Runnable below dismisses this dialog just before the first click, so it stays
        // up only until the main queue reaches that Runnable.
        mProgressDialog = ProgressUtil.showDialog(CommonMoistureWat.this, getResources().getString(R.string.loading_message));
        // post queues the click instead of running it now, so it runs after init has finished and
        // TYPE has been read from the intent; clicking here directly would still see TYPE 0 and
        // send no request.
        btn_one.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                // performClick goes through onClick like a user tap, so program one's final
                // settings are requested and its fragment opened; setPressed only changes how the
                // button is drawn.
                btn_one.performClick();
                btn_one.setPressed(true);
            }
        });
        // These listeners are set after the post call, but the posted click runs later, so all six
        // are in place by then.
        btn_two.setOnClickListener(this);
        btn_thr.setOnClickListener(this);
        btn_four.setOnClickListener(this);
        btn_five.setOnClickListener(this);
        btn_six.setOnClickListener(this);


        // A missing extra gives 0, which matches neither branch, so the header keeps its text from
        // the layout.
        TYPE = getIntent().getIntExtra("type", 0);
        if (TYPE == 3) {
            txt_header.setText("Moisture Level Based");
        } else if (TYPE == 4) {
            txt_header.setText("Water Level Based");
        }


    }


    /**
     * Every reply from mServiceConnector arrives here and is parsed by the API_TYPE current at
     * that moment, not the one set when the request was sent, so a reply is routed correctly only
     * if no other request has changed API_TYPE in between.
     */
    @Override
    public void callbackReturn(String response) {
        switch (API_TYPE) {
            case API_FINAL_SETTINGS:
                getFinalSettings(response, 0);
                // The pending open is taken after the reply has been parsed and stored, so the
                // Runnable reads the new "Key_data". Clearing it means a later final-settings
                // reply does not open the fragment again.
                Runnable open = mPendingOpen;
                mPendingOpen = null;
                if (open != null) {
                    // postAtTime with an uptime already passed runs the Runnable as soon as the
                    // main queue reaches it. Example: a click at uptime 5000 ms sets 6000; a reply
                    // handled at 5400 opens at 6000, a reply handled at 6300 opens at once. It is
                    // posted whatever the reply's code.
                    mOpenHandler.postAtTime(open, mOpenNotBefore);
                }
                break;
            // No pending open is released on this path; a sub-settings reply only refreshes
            // mMenuListUnHide and mJSONData.
            case API_SUB_SETTINGS:
                getSubSettings(response);
                break;
        }

    }

    /**
     * Keeps open until the final-settings reply has been handled, then runs it on the main thread
     * no earlier than delay ms after this call. An earlier open still waiting to run is cancelled.
     */
    private void openAfterFinalSettings(Runnable open, long delay) {
        // Clearing all callbacks and messages on mOpenHandler drops an earlier open that was
        // already posted; within this class the handler posts nothing else.
        mOpenHandler.removeCallbacksAndMessages(null);
        // Counted on the uptime clock, the same clock postAtTime uses, so time the device spends
        // in deep sleep does not count toward the delay.
        mOpenNotBefore = SystemClock.uptimeMillis() + delay;
        // Replacing the field means only the newest click's open survives; an older one that was
        // never posted is dropped.
        mPendingOpen = open;
    }

    /**
     * Parses a final-settings reply: on code 200 it keeps the data entry at position (0 from
     * callbackReturn), and on any other code it shows the server's message in a warning dialog.
     */
    private void getFinalSettings(String response, int position) {

        // Supplies the JSON key names read below; a new instance is made for each reply.
        StartApplication startApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt and getString throw JSONException when the key is missing, which jumps to the
            // catch, so no dialog is shown.
            int code = jsonObject.getInt(startApplication.code);
            String message = jsonObject.getString(startApplication.message);

            if (code == 200) {
                // An empty data array makes getJSONObject(0) throw JSONException, which is logged
                // below and leaves "Key_data" unchanged.
                JSONArray jsonArray = jsonObject.getJSONArray(startApplication.data);
                JSONObject object = jsonArray.getJSONObject(position);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The whole entry is kept as JSON text, and the same text goes into the sendData
                // field.
                sendData = object.toString();
                editor.putString("Key_data", sendData);
                // commit writes synchronously, so the value is stored before callbackReturn
                // releases the open Runnable that reads it back.
                editor.commit();
                String mMenuIds = object.get(startApplication.menuSettingId).toString();
                // get().toString() turns a numeric or string value into text before
                // Integer.valueOf parses it, so either form of the id works.
                int mMenuCount = Integer.valueOf(mMenuIds);
                // Only an entry whose menu setting id is 182 updates the stored "currentProgram".
                // For example, programFlag "3" stores 3; any other id leaves the preference as it
                // was.
                if (mMenuCount == 182) {
                    String mProgramFlag = object.get(startApplication.programFlag).toString();
                    int mCurrentProgram = Integer.valueOf(mProgramFlag);
                    PreferenceConnector.writeInteger(CommonMoistureWat.this, "currentProgram", mCurrentProgram);
                }
            } else if (code == 502) {
                new AlertDialogView(CommonMoistureWat.this, getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(CommonMoistureWat.this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {

            // A malformed reply or a missing key ends here; only this log entry records it.
            Log.i("JSONException", e.getMessage().toString());
        }
    }

    /**
     * Parses a sub-settings reply; on code 200 it replaces mJSONData and rebuilds mMenuListUnHide,
     * and on other codes it changes neither.
     */
    private void getSubSettings(String response) {
        StartApplication startApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt(startApplication.code);
            String message = jsonObject.getString(startApplication.message);

            if (code == 200) {
                // Cleared before the data array is read, so a code-200 reply without a data key
                // leaves the list empty and mJSONData unchanged.
                mMenuListUnHide.clear();
                mJSONData = jsonObject.getJSONArray(startApplication.data);

                for (int i = 0; i < mJSONData.length(); i++) {
                    // Each key is read with get().toString(), so numeric and string values both
                    // become text. A missing key throws JSONException, which stops the loop and
                    // keeps the entries added so far.
                    String menuSettingId = mJSONData.getJSONObject(i).get(startApplication.menuSettingId).toString();
                    String referenceId = mJSONData.getJSONObject(i).get(startApplication.referenceId).toString();
                    String menuItem = mJSONData.getJSONObject(i).getString(startApplication.menuItem);
                    String templateType = mJSONData.getJSONObject(i).get(startApplication.templateType).toString();
                    String templateJson = mJSONData.getJSONObject(i).get(startApplication.templateJson).toString();
                    String subMenuCount = mJSONData.getJSONObject(i).get(startApplication.subMenuCount).toString();
                    String hiddenFlag = mJSONData.getJSONObject(i).get(startApplication.hiddenFlag).toString();
                    // This local sendData hides the field of the same name, so the field keeps
                    // what getFinalSettings stored.
                    String sendData = mJSONData.getJSONObject(i).get(startApplication.sendData).toString();
                    String programId = mJSONData.getJSONObject(i).get(startApplication.programId).toString();
                    if (menuSettingId.equals("267")) {
                    } else if (menuSettingId.equals("268")) {
                    }

                    // Overwritten on every pass, so after the loop mReferenceId holds the last
                    // entry's reference id instead of the click's value; the next click sets it
                    // again before its request.
                    mReferenceId = Integer.valueOf(referenceId);

                    // Only entries whose hiddenFlag is exactly the text "1" are kept; of three
                    // entries flagged "1", "0", "1", the list ends with the first and third.
                    if (hiddenFlag.equals("1")) {
                        mMenuListUnHide.add(new ControllerSettingsMenu(menuSettingId, referenceId, menuItem, templateType, templateJson, subMenuCount, hiddenFlag, sendData, programId));
                    }

                }

                int mCount = mMenuListUnHide.size();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // A one-element array, so the anonymous Runnables, which can only capture effectively
        // final locals, can still store the fragment they create.
        final Fragment[] fragment = {null};
        switch (v.getId()) {
            // The back icon finishes the activity directly, without popping any opened fragment
            // first.
            case R.id.iv_com_moi_wat_back_icon:
                finish();
                break;
            // Program button N (1 to 6) uses entry N-1 of Agri_Irrigation_Menu.mMenuList, so that
            // list needs at least N entries or get throws IndexOutOfBoundsException.
            case R.id.com_btn_prog1:
                if (TYPE == 3) {
                    String mName = Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId();
                    // mMenuId and mReferenceId are parsed from the same main settings id, so both
                    // requests for this click send one number.
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName);
                    // Final menu ids run 63, 69, 75, 81, 87, 93 for buttons one to six with TYPE
                    // 3, each one higher with TYPE 4; for example, button three with TYPE 4 gives
                    // 75 + 1 = 76.
                    mFinalMenuId = 63;
                    // execute runs onPreExecute at once on this thread, setting API_TYPE to
                    // API_FINAL_SETTINGS before the request starts in the background.
                    new GetFinalMenu().execute();

                    // The Runnable is kept until the final-settings reply has been handled and
                    // then runs on the main thread, no earlier than 1000 ms after the click. Only
                    // the latest click's Runnable is kept, and a newer click cancels an earlier
                    // one still waiting, so quick repeated clicks open it once.
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            // Started only after the final-settings reply has been handled, so
                            // switching API_TYPE to API_SUB_SETTINGS no longer reroutes it.
                            new GetControllerMenu().execute();

                            // A new ViewType15 is built for every open and receives its program
                            // name, stored data and program id through the arguments below.
                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            // Reads whatever getFinalSettings last stored under "Key_data". This
                            // is null until a final-settings reply with code 200 has been parsed.
                            // After that it holds the last stored entry; the reply for this
                            // click has been handled by now, but an error reply leaves the
                            // earlier entry.
                            String mData = sharedpreferences.getString("Key_data", null);
                            // Read when the Runnable runs, not at click time, so it reflects
                            // mMenuList as it is at that point.
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(0).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(0).getmMenuItem());
                            mBundle.putString("data", mData);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            // replace swaps out whatever fragment is in com_fragment_view, and
                            // addToBackStack adds one back-stack entry per open, though
                            // onBackPressed finishes the activity anyway.
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            // The transaction runs at least 1000 ms after the click, possibly after the
                            // activity state has been saved, when commit() would throw
                            // IllegalStateException. This variant instead accepts that the change
                            // may be lost on restore.
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 4) {
                    // Same flow as the TYPE 3 branch above, with final menu id 64 instead of 63.
                    String mName = Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName);
                    mFinalMenuId = 64;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(0).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(0).getmMenuItem());
                            mBundle.putString("data", mData);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                // The chosen button gets a transparent background and the other five get
                // btn_unselect; this runs for any TYPE, even when no request was sent.
                btn_one.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, android.R.color.transparent));
                btn_two.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                break;
            case R.id.com_btn_prog2:
                if (TYPE == 3) {
                    // Button two repeats the button-one flow with entry 1 and final menu id 69 for
                    // TYPE 3 or 70 for TYPE 4.
                    String mName2 = Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName2);
                    mFinalMenuId = 69;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData2 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(1).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(1).getmMenuItem());
                            mBundle.putString("data", mData2);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 4) {
                    String mName2 = Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName2);
                    mFinalMenuId = 70;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData2 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(1).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(1).getmMenuItem());
                            mBundle.putString("data", mData2);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, android.R.color.transparent));
                btn_thr.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                break;
            case R.id.com_btn_prog3:

                if (TYPE == 3) {
                    // Button three: entry 2, final menu id 75 or 76.
                    String mName3 = Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName3);
                    mFinalMenuId = 75;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData3 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(2).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(2).getmMenuItem());
                            mBundle.putString("data", mData3);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 4) {
                    String mName3 = Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName3);
                    mFinalMenuId = 76;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData3 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(2).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(2).getmMenuItem());
                            mBundle.putString("data", mData3);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, android.R.color.transparent));
                btn_four.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                break;
            case R.id.com_btn_prog4:

                if (TYPE == 3) {
                    // Button four: entry 3, final menu id 81 or 82.
                    String mName4 = Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName4);
                    mFinalMenuId = 81;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData4 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(3).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(3).getmMenuItem());
                            mBundle.putString("data", mData4);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 4) {
                    String mName4 = Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName4);
                    mFinalMenuId = 82;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData4 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(3).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(3).getmMenuItem());
                            mBundle.putString("data", mData4);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, android.R.color.transparent));
                btn_five.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                break;
            case R.id.com_btn_prog5:

                if (TYPE == 3) {
                    // Button five: entry 4, final menu id 87 or 88.
                    String mName5 = Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName5);
                    mFinalMenuId = 87;
                    new GetFinalMenu().execute();

                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData5 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(4).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(4).getmMenuItem());
                            mBundle.putString("data", mData5);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 4) {
                    String mName5 = Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName5);
                    mFinalMenuId = 88;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData5 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(4).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(4).getmMenuItem());
                            mBundle.putString("data", mData5);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, android.R.color.transparent));
                btn_six.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                break;
            case R.id.com_btn_prog6:

                if (TYPE == 3) {
                    // Button six: entry 5, final menu id 93 or 94; the recolouring below marks
                    // button six as chosen.
                    String mName6 = Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName6);
                    mFinalMenuId = 93;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData6 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(5).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(5).getmMenuItem());
                            mBundle.putString("data", mData6);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 4) {
                    String mName6 = Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mName6);
                    mFinalMenuId = 94;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();

                            fragment[0] = new ViewType15();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String mData6 = sharedpreferences.getString("Key_data", null);
                            String mProgramId = Agri_Irrigation_Menu.mMenuList.get(5).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(5).getmMenuItem());
                            mBundle.putString("data", mData6);
                            mBundle.putString("pro_id", mProgramId);
                            fragment[0].setArguments(mBundle);
                            ft.replace(R.id.com_fragment_view, fragment[0]);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                btn_one.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_two.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_thr.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_four.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_five.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, R.color.btn_unselect));
                btn_six.setBackgroundColor(CommonMethods.getColor(CommonMoistureWat.this, android.R.color.transparent));

                break;

        }
    }

    /**
     * Sends the final-settings request off the main thread. execute() runs AsyncTasks one at a
     * time on the shared serial executor, so quick clicks send their requests in click order.
     */
    private class GetFinalMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_FINAL_SETTINGS;
        }

        @Override
        protected Void doInBackground(String... voids) {
            // The ids are read when this runs, not when execute was called, so a task queued
            // behind another uses the values set by the latest click.
            mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId, mReferenceId, mFinalMenuId);
            return null;
        }
    }

    /**
     * Sends the sub-settings request for mMenuId; it is started only from an open Runnable, after
     * the final-settings reply has been handled.
     */
    private class GetControllerMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // From here on, callbackReturn hands replies to getSubSettings until the next
            // GetFinalMenu sets API_TYPE back.
            API_TYPE = API_SUB_SETTINGS;
        }

        @Override
        protected Void doInBackground(String... voids) {
            mServiceConnector.getMenuForSettings(mUserId, subUser, mControllerId, mMenuId);
            return null;
        }
    }


    @Override
    public void onBackPressed() {
        // super pops the fragment back stack first if it has entries, but finish then closes the
        // activity either way, so one back press always leaves this screen.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds nothing to the saved state; after recreation, TYPE is read again from the intent
        // extra when init runs.
        super.onSaveInstanceState(savedInstanceState);
    }
}
