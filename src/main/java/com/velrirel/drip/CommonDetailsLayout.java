/*
 * Shows six program buttons for one controller and, when one is tapped, fetches that program's
 * final settings from the server, stores the first returned entry and then opens a ZoneSetListNew
 * fragment with it. onCreate reads the user, sub-user and controller ids from preferences,
 * registers this activity as the ServiceConnector callback, and init queues an automatic tap on
 * the first button. onClick picks a menu-list index and a final-menu id from the button and TYPE,
 * starts GetFinalMenu, and parks a Runnable through openAfterFinalSettings. callbackReturn parses
 * each reply according to API_TYPE and, after a final-settings reply, posts the parked Runnable;
 * that Runnable starts GetControllerMenu, whose reply getSubSettings parses into static mJSONData,
 * and commits the fragment. The id fields read by the background tasks, API_TYPE and the
 * "Key_data" preference are the state these steps share.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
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
 * Implements ServiceCallBack so replies from ServiceConnector arrive in callbackReturn; one click
 * listener serves the back icon and all six program buttons, which are told apart by view id.
 */
public class CommonDetailsLayout extends AppCompatActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    ImageView img_back;
    /**
     * Holds 1 or 2, the values of the two constants below, which callbackReturn's switch compares
     * as literal case labels; changing a constant without its case label would send replies to no
     * parser.
     */
    public int API_TYPE = 1;
    /**
     * Intent extra "type", 0 when absent; 1 and 2 choose the header text and the set of final-menu
     * ids, and any other value makes the program buttons only recolour themselves.
     */
    int TYPE;
    public final int API_FINAL_SETTINGS = 1;
    public final int API_SUB_SETTINGS = 2;
    /**
     * Type is initialised to "1" and passed as the fragment's "type" argument; it is separate from
     * the int TYPE above.
     */
    String sendData, Type = "1";
    /**
     * The three ids are read once in onCreate and sent unchanged with every request from both
     * tasks.
     */
    private String mControllerId;
    private String mUserId, subUser;
    BoldTextView txt_header;

    /**
     * Static, so they point at the views of the most recently created instance of this activity;
     * init reassigns them each time it runs.
     */
    public static BoldButton btn_one, btn_two, btn_thr, btn_four, btn_five, btn_six;
    /**
     * Replaced by each successful sub-settings reply with the whole data array, hidden entries
     * included.
     */
    public static JSONArray mJSONData;
    ConnectionDetector mConnectionDetector;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    /**
     * Cleared and refilled on each successful sub-settings reply with only the entries whose
     * hiddenFlag is "1".
     */
    ArrayList<ControllerSettingsMenu> mMenuListUnHide;
    /**
     * mMenuId is sent by GetControllerMenu, while mReferenceId and mFinalMenuId are sent by
     * GetFinalMenu; onClick sets all three on the main thread before starting the task.
     */
    int mMenuId;
    private int mReferenceId, mFinalMenuId;
    public static String data;
    /**
     * Private preferences file "SharedPreference"; it keeps the last stored final-settings entry
     * under "Key_data" across taps and across launches.
     */
    SharedPreferences sharedpreferences;
    /**
     * Volatile so that a write on one thread is seen by a read on another; openAfterFinalSettings
     * writes both fields and callbackReturn reads them.
     */
    private volatile Runnable mPendingOpen;
    private volatile long mOpenNotBefore;
    /**
     * Bound to the main looper, so the parked Runnable, which starts an AsyncTask and commits a
     * fragment transaction, runs on the UI thread whichever thread delivers the reply.
     */
    private final Handler mOpenHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_time_flow_fertlizer);
        // The connector is created and registered before init, because init's queued auto-tap
        // starts GetFinalMenu, which calls mServiceConnector from a background thread.
        mServiceConnector=new ServiceConnector ();
        mServiceConnector.registerCallback (this);
        mMenuListUnHide=new ArrayList<> ();

        // Missing values fall back to "0", and that string is still sent as-is in the requests.
        mUserId = PreferenceConnector.readString (this, "user_id", "0");
        mControllerId = PreferenceConnector.readString (this, "controllerId", "0");
        subUser = PreferenceConnector.readString (this, "shareUserId", "0");
        sharedpreferences = getSharedPreferences("SharedPreference", MODE_PRIVATE);

        init ();
    }

    /**
     * Binds the header, the back icon and the six buttons, shows a loading dialog, queues a tap on
     * the first program and sets the header from the "type" extra.
     */
    private void init ()
    {
        img_back = (ImageView) findViewById (R.id.iv_quick_settings_back_icon);
        img_back.setOnClickListener (this);

        txt_header = (BoldTextView) findViewById (R.id.tv_home_page_header_name);
        btn_one = (BoldButton) findViewById (R.id.btn_prog1);
        btn_two = (BoldButton) findViewById (R.id.btn_prog2);
        btn_thr = (BoldButton) findViewById (R.id.btn_prog3);
        btn_four = (BoldButton) findViewById (R.id.btn_prog4);
        btn_five = (BoldButton) findViewById (R.id.btn_prog5);
        btn_six = (BoldButton) findViewById (R.id.btn_prog6);

        btn_one.setOnClickListener (this);
        // The dialog is dismissed only by the posted runnable below or by a JSON error in
        // getSubSettings.
        mProgressDialog=ProgressUtil.showDialog (this,getResources ().getString (R.string.loading_message));

        // Select the first program once the layout is ready
        btn_one.post(new Runnable() {
            @Override
            public void run() {
               mProgressDialog.dismiss( );
                // performClick goes through onClick with btn_prog1, so the first program is
                // requested without user input. Because post only queues the runnable, it runs
                // after init returns, when TYPE is set and the other five buttons already have
                // listeners.
                btn_one.performClick();
                btn_one.setPressed(true);
            }
        });
        btn_two.setOnClickListener (this);
        btn_thr.setOnClickListener (this);
        btn_four.setOnClickListener (this);
        btn_five.setOnClickListener (this);
        btn_six.setOnClickListener (this);

        // Read after the post above but still before that runnable runs, so the auto-tap sees the
        // right TYPE.
        TYPE = getIntent ().getIntExtra ("type", 0);

        // For any value other than 1 or 2 the header keeps whatever text the layout gives it.
        if (TYPE == 1)
        {
            txt_header.setText ("Time Based");
        }
        else if (TYPE == 2)
        {
            txt_header.setText ("Flow Based");
        }
    }


    @Override
    public void callbackReturn (String response)
    {
        // The reply is routed by whichever task's onPreExecute ran last, not by which request it
        // answers. GetFinalMenu sets 1, and GetControllerMenu sets 2 only once the final settings
        // reply has been handled, so that reply is parsed as final settings.
        switch (API_TYPE)
        {
            case 1:
                getFinalSettings (response,0);
                // The parked Runnable is taken and cleared before posting, so a second
                // final-settings reply finds null and cannot post it again.
                Runnable open = mPendingOpen;
                mPendingOpen = null;
                if (open != null)
                {
                    // postAtTime with a time already past runs the Runnable as soon as the main
                    // looper is free. Example: tap at uptime 5000, so the deadline is 6000; a
                    // reply at 5300 waits until 6000, while a reply at 6400 runs right away.
                    mOpenHandler.postAtTime (open, mOpenNotBefore);
                }
                break;
            case 2:
                // Reached after the parked Runnable has started GetControllerMenu; this branch
                // only fills mJSONData and the visible-entry list and opens nothing.
                getSubSettings (response);
                break;
        }
    }

    /**
     * Keeps open until the final-settings reply has been handled, then runs it on the main thread
     * no earlier than delay ms after this call. An earlier open still waiting to run is cancelled.
     */
    private void openAfterFinalSettings(Runnable open, long delay) {
        // The handler is private and only callbackReturn posts to it, so passing null removes
        // exactly the open Runnables already scheduled and still waiting.
        mOpenHandler.removeCallbacksAndMessages(null);
        // Uses SystemClock.uptimeMillis, the clock postAtTime measures against, so the one-second
        // minimum counts from the tap rather than from the reply.
        mOpenNotBefore = SystemClock.uptimeMillis() + delay;
        mPendingOpen = open;
    }

    /**
     * On code 200, keeps only the entry at index mPrgId of the data array (callbackReturn passes
     * 0, so the first entry). For any other code it shows the server message in a warning dialog
     * and stores nothing.
     */
    private void getFinalSettings(String response, int mPrgId) {
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject data = new JSONObject(response);
            int code = data.getInt(mStartApplication.code);
            String message = data.getString(mStartApplication.message);
            if (code == 200) {
                JSONArray mJsonArray = data.getJSONArray(mStartApplication.data);
                // Throws JSONException when the array has fewer than mPrgId+1 entries, for example
                // an empty array with index 0; the catch then ends the method with nothing stored.
                JSONObject mJSONobject = mJsonArray.getJSONObject(mPrgId);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                sendData = mJSONobject.toString();
                // Stored under "Key_data" so the delayed runnable in onClick can pass it to
                // ZoneSetListNew as "data". The editor's change is visible to later getString
                // calls on this preferences object, so the read in that runnable sees it.
                editor.putString("Key_data", sendData);
                editor.commit();
                // Read with get().toString(), so both a JSON number and a JSON string are
                // accepted, but Integer.valueOf then needs integer text. Only an entry whose
                // menuSettingId is 182 updates the "currentProgram" preference from its
                // programFlag.
                String mMenuId = mJSONobject.get(mStartApplication.menuSettingId).toString();
                if (Integer.valueOf(mMenuId) == 182) {
                    String mProgramFlag = mJSONobject.get(mStartApplication.programFlag).toString();
                    PreferenceConnector.writeInteger(this, "currentProgram", Integer.valueOf(mProgramFlag));
                }
            } else if (code == 502) {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            // A malformed reply is only logged; callbackReturn still posts the parked open
            // afterwards, and that Runnable reads whatever "Key_data" held before.
            Log.i("JSONException",e.getMessage().toString());
        }
    }

    /**
     * On code 200, publishes the full data array through static mJSONData and rebuilds
     * mMenuListUnHide from the entries whose hiddenFlag is "1"; replies with any other code are
     * ignored without a dialog.
     */
    private void getSubSettings (String response)
    {
        StartApplication mStartApplication= new StartApplication ();
        try
        {
            JSONObject data=new JSONObject (response);
            int code=data.getInt (mStartApplication.code);
            String message=data.getString (mStartApplication.message);
            if (code==200)
            {
                // Cleared only on code 200, so a failed reply leaves the previous list in place.
                mMenuListUnHide.clear ();
                mJSONData= data.getJSONArray (mStartApplication.data);
                for (int index=0;index<mJSONData.length ();index++)
                {
                    // Every field except menuItem is read with get().toString(), so numbers and
                    // strings both become text. A missing key throws JSONException mid-loop,
                    // leaving mJSONData already replaced and the list only partly rebuilt.
                    String menuSettingId=mJSONData.getJSONObject (index).get (mStartApplication.menuSettingId).toString ();
                    String referenceId=mJSONData.getJSONObject (index).get (mStartApplication.referenceId).toString ();
                    String menuItem=mJSONData.getJSONObject (index).getString (mStartApplication.menuItem);
                    String templateType=mJSONData.getJSONObject (index).get (mStartApplication.templateType).toString ();
                    String templateJson=mJSONData.getJSONObject (index).get (mStartApplication.templateJson).toString ();
                    String subMenuCount=mJSONData.getJSONObject (index).get (mStartApplication.subMenuCount).toString ();
                    String hiddenFlag=mJSONData.getJSONObject (index).get (mStartApplication.hiddenFlag).toString ();
                    String sendDataText=mJSONData.getJSONObject (index).get (mStartApplication.sendData).toString ();
                    String programId=mJSONData.getJSONObject (index).get (mStartApplication.programId).toString ();
                    if (menuSettingId.equals("267"))
                    {
                    }
                    else if (menuSettingId.equals("268"))
                    {
                    }

                    // Overwritten for each entry, so after the loop it holds the last entry's
                    // referenceId. onClick sets it again before each GetFinalMenu, so this does
                    // not change which final settings a later tap requests. Integer.valueOf throws
                    // NumberFormatException on non-integer text, and that exception is not a
                    // JSONException.
                    mReferenceId=Integer.valueOf (referenceId);

                    // Only a hiddenFlag of exactly "1" keeps the entry; "0", "true" or any other
                    // text drops it.
                    if (hiddenFlag.equals ("1"))
                    {
                        mMenuListUnHide.add (new ControllerSettingsMenu (menuSettingId,referenceId,menuItem,templateType,templateJson,subMenuCount,hiddenFlag,sendDataText,programId));
                    }

                }
                int mPrgSize=mMenuListUnHide.size();

            }
        }catch (JSONException e){
            // Dismissing a dialog that init's runnable has already dismissed has no further
            // effect.
            mProgressDialog.dismiss( );
        }
    }



    @Override
    public void onClick (View v)
    {
        // A one-element array lets the anonymous Runnables assign the fragment, since Java lets
        // them capture only effectively final locals.
        final Fragment[] mFragment = {null};

        switch (v.getId()) {
            case R.id.iv_quick_settings_back_icon:
                // Closes the activity at once, together with any fragments on its back stack.
                finish ();
                break;
            case R.id.btn_prog1:
                if (TYPE == 1) {
                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId();
                    // mMenuId and mReferenceId both come from the same getmMainSettingsId value;
                    // parseInt throws NumberFormatException if it is not integer text.
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // TYPE 1 id for index 0 (61 + 6*0). GetFinalMenu reads it on a background
                    // thread, so it must be set before execute.
                    mFinalMenuId = 61;
                    // execute runs onPreExecute now, on the main thread, so API_TYPE is 1 before
                    // the request is sent.
                    new GetFinalMenu().execute();
                    // The fragment is built once GetFinalMenu's reply has been handled, no
                    // earlier than one second after the tap. Only the latest tap's Runnable is
                    // kept, and a newer tap cancels an earlier one still waiting. An error reply
                    // leaves the settings stored by an earlier click, or null if none was ever
                    // stored.
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            // Started first so that its onPreExecute sets API_TYPE to 2 before its
                            // reply can arrive. The fragment below is committed without waiting
                            // for that reply.
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            // Read when the Runnable runs rather than at tap time, so it picks up
                            // the entry getFinalSettings has just stored.
                            String data = sharedpreferences.getString("Key_data", null);
                            // Index 0 here must match the index used for the ids above, so that
                            // the name, the program id and the settings all describe one program.
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(0).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(0).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            // replace removes the fragment shown by an earlier tap, and
                            // addToBackStack(null) adds one unnamed back-stack entry per opened
                            // program.
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            // commitAllowingStateLoss because the commit runs at least a second
                            // after the tap and may come after the activity saved its state, where
                            // commit() would throw.
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                else if (TYPE == 2) {
                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(0).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // TYPE 2 id for index 0, one above TYPE 1's 61; apart from that id, this
                    // branch matches the TYPE 1 branch.
                    mFinalMenuId = 62;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(0).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(0).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);
                }
                // The selected button turns transparent and the others use btn_unselect. The
                // colours change at tap time, before any reply, and also when TYPE is neither 1
                // nor 2 and nothing is requested.
                btn_one.setBackgroundColor (CommonMethods.getColor (this, android.R.color.transparent));
                btn_two.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_thr.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_four.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_five.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_six.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                break;
            case R.id.btn_prog2:
                if (TYPE == 1) {
                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId();

                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // Index 1 gives 61 + 6*1 = 67 for TYPE 1.
                    mFinalMenuId = 67;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            // Index 1 again, matching the ids taken above for the second program.
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(1).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(1).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                }
                else if (TYPE == 2)
                {

                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(1).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // 67 + 1 = 68, the TYPE 2 id for index 1.
                    mFinalMenuId = 68;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(1).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(1).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                }
                // Marks the second button as selected and resets the other five.
                btn_one.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_two.setBackgroundColor (CommonMethods.getColor (this, android.R.color.transparent));
                btn_thr.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_four.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_five.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_six.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                break;

            case R.id.btn_prog3:
                if (TYPE == 1) {

                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // Index 2 gives 61 + 12 = 73 for TYPE 1.
                    mFinalMenuId = 73;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(2).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(2).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);
                } else if (TYPE == 2) {
                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(2).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // 73 + 1 = 74, the TYPE 2 id for index 2.
                    mFinalMenuId = 74;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable ( ) {
                        @Override
                        public void run() {
                            new GetControllerMenu ( ).execute ( );
                            mFragment[0] = new ZoneSetListNew ( );
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager ( ).beginTransaction ( );
                            Bundle mBundle = new Bundle ( );
                            String data = sharedpreferences.getString ("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(2).getmProgramId();
                            mBundle.putString ("pro_name", Agri_Irrigation_Menu.mMenuList.get (2).getmMenuItem ( ));
                            mBundle.putString ("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString ("type", Type);
                            mFragment[0].setArguments (mBundle);
                            mFragmentTransaction.replace (R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack (null);
                            mFragmentTransaction.commitAllowingStateLoss ( );
                        }
                    }, 1000);

                }
                // Marks the third button as selected and resets the other five.
                btn_one.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_two.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_thr.setBackgroundColor (CommonMethods.getColor (this, android.R.color.transparent));
                btn_four.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_five.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_six.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                break;

            case R.id.btn_prog4:
                if (TYPE == 1) {

                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // Index 3 gives 61 + 18 = 79 for TYPE 1.
                    mFinalMenuId = 79;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(3).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(3).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                } else if (TYPE == 2) {


                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(3).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // 79 + 1 = 80, the TYPE 2 id for index 3.
                    mFinalMenuId = 80;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(3).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(3).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                }
                // Marks the fourth button as selected and resets the other five.
                btn_one.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_two.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_thr.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_four.setBackgroundColor (CommonMethods.getColor (this, android.R.color.transparent));
                btn_five.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_six.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                break;

            case R.id.btn_prog5:
                if (TYPE == 1) {

                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // Index 4 gives 61 + 24 = 85 for TYPE 1.
                    mFinalMenuId = 85;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(4).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(4).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                } else if (TYPE == 2) {


                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(4).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // 85 + 1 = 86, the TYPE 2 id for index 4.
                    mFinalMenuId = 86;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(4).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(4).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                }
                // Marks the fifth button as selected and resets the other five.
                btn_one.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_two.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_thr.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_four.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_five.setBackgroundColor (CommonMethods.getColor (this, android.R.color.transparent));
                btn_six.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                break;

            case R.id.btn_prog6:
                if (TYPE == 1) {
                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);
                    // Index 5 gives 61 + 30 = 91 for TYPE 1, the last of the six.
                    mFinalMenuId = 91;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(5).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(5).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                } else if (TYPE == 2) {


                    final String mReferenceid = Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId();
                    mMenuId = Integer.parseInt(Agri_Irrigation_Menu.mMenuList.get(5).getmMainSettingsId());
                    mReferenceId = Integer.parseInt(mReferenceid);

                    // 91 + 1 = 92, the TYPE 2 id for index 5.
                    mFinalMenuId = 92;
                    new GetFinalMenu().execute();
                    openAfterFinalSettings(new Runnable() {
                        @Override
                        public void run() {
                            new GetControllerMenu().execute();
                            mFragment[0] = new ZoneSetListNew();
                            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle mBundle = new Bundle();
                            String data = sharedpreferences.getString("Key_data", null);
                            String mProgramId=Agri_Irrigation_Menu.mMenuList.get(5).getmProgramId();
                            mBundle.putString("pro_name", Agri_Irrigation_Menu.mMenuList.get(5).getmMenuItem());
                            mBundle.putString("data", data);
                            mBundle.putString("pro_id", mProgramId);
                            mBundle.putString("type", Type);
                            mFragment[0].setArguments(mBundle);
                            mFragmentTransaction.replace(R.id.fragment_view, mFragment[0]);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commitAllowingStateLoss();
                        }
                    }, 1000);

                }
                // Marks the sixth button as selected and resets the other five.
                btn_one.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_two.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_thr.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_four.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_five.setBackgroundColor (CommonMethods.getColor (this, R.color.btn_unselect));
                btn_six.setBackgroundColor (CommonMethods.getColor (this, android.R.color.transparent));
                break;

        }
    }

    @Override
    public void onBackPressed ()
    {
        // super pops a fragment back-stack entry if there is one, but finish then closes the
        // activity anyway, so back always leaves this screen.
        super.onBackPressed ();
        finish ();
    }

    /**
     * Only delegates to super; on recreation onCreate runs again and re-reads TYPE from the intent
     * and the ids from preferences.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
    }

    /**
     * Sends the final-settings request for mReferenceId and mFinalMenuId. Those fields are read
     * when doInBackground runs, so values changed by a newer tap before then are what get sent.
     */
    private class GetFinalMenu extends AsyncTask<String,Void,Void>
    {
        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();
            // Set on the main thread before the background work starts, so the routing flag is in
            // place before any reply.
            API_TYPE=API_FINAL_SETTINGS;
        }

        @Override
        protected Void doInBackground (String... params)
        {
            // Its return value is discarded and there is no onPostExecute; the response is handled
            // in callbackReturn, since the activity registered itself with this connector.
            mServiceConnector.getFinalSettings (mUserId,subUser,mControllerId,mReferenceId,mFinalMenuId);
            return null;
        }
    }

    /**
     * Requests the settings menu for mMenuId; the parked Runnable starts it just before committing
     * the fragment.
     */
    private class GetControllerMenu extends AsyncTask<String,Void,Void>
    {
        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();
            // From here on, any reply that arrives is parsed by getSubSettings until a
            // GetFinalMenu sets the flag back to 1.
            API_TYPE=API_SUB_SETTINGS;
        }

        @Override
        protected Void doInBackground (String... params)
        {
            // Sends the same user, sub-user and controller ids as GetFinalMenu, but mMenuId in
            // place of the reference and final-menu ids.
            mServiceConnector.getMenuForSettings (mUserId,subUser,mControllerId,mMenuId);
            return null;
        }
    }

}
