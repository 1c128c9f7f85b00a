/*
 * Hosts the signed-in main screen: a navigation drawer whose choices replace the fragment in
 * fl_home_page, with the home and chat fragments chosen by the stored user_type. mCurrentTab
 * records the current drawer choice, and onBackPressed reads it to return to home. Logout sends a
 * request through ServiceConnector. On a 200 reply, callbackReturn clears the stored user id and
 * ClearData removes each reminder and its alarm, deletes and recreates the local database, cancels
 * notifications and opens SignIn. mNavigationView and btnHome are public static, so they can be
 * reached without an instance while this screen exists.
 */
package com.velrirel.drip;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.fragment.CallingCustomer;
import com.velrirel.drip.fragment.ChatAdmin;
import com.velrirel.drip.fragment.ChatCustomer;
import com.velrirel.drip.fragment.EditProfile;
import com.velrirel.drip.fragment.FragmentMyDevicesWithTabs;
import com.velrirel.drip.fragment.HomePageAdmin;
import com.velrirel.drip.fragment.HomePageDealer;
import com.velrirel.drip.fragment.ReminderList;
import com.velrirel.drip.fragment.ViewGroup;
import com.velrirel.drip.fragment.ViewSubuser;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.reminder.Reminder;
import com.velrirel.drip.reminder.ReminderDatabase;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AppBaseActivity implements NavigationView.OnNavigationItemSelectedListener, ServiceConnector.ServiceCallBack {
    DrawerLayout mDrawer;
    ActionBarDrawerToggle mActionBarDrawerToggle;
    ImageView mMenuIcon;
    /**
     * Static reference to this activity's drawer view. onDestroy clears it, and btnHome, only
     * while they still point at this instance's views.
     */
    public static NavigationView mNavigationView;
    ProgressDialog mDialog;
    FrameLayout mFrameLayout;
    Fragment mFragment = null;
    public static Button btnHome;
    InputMethodManager mInputMethodManager;
    int userType;
    CommonMethods mCommonMethods;
    ImageView mBackIcon;
    ConnectionDetector mConnectionDetector;
    Boolean isInternetPresent = false;
    ServiceConnector mServiceConnector;
    /**
     * Index of the selected drawer entry. Only the values 1 and 3 change what the back button
     * does.
     */
    int mCurrentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        getWidgetConfiguration();
        getObjectCreation();
        clickAction();
        actionBarDrawerToggle();
        setHomePage();
        registerBaseActivityReceiver();
    }

    private void getWidgetConfiguration() {
        // user_type defaults to 0 when unset, which leads to HomePageAdmin for home and
        // ChatCustomer for chat.
        userType = PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenuIcon = (ImageView) findViewById(R.id.iv_home_page_menu);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mBackIcon = (ImageView) mNavigationView.getHeaderView(0).findViewById(R.id.iv_back_icon);
        btnHome = (Button) findViewById(R.id.btn_home);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.getMenu().getItem(0).setChecked(true);
        // The drawer item at index 4 is shown only for user type 1. mCurrentTab ends as 4 in both
        // branches, and setHomePage resets it later in onCreate.
        if (PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0) != 1) {
            mCurrentTab = 4;
            mNavigationView.getMenu().getItem(4).setVisible(false);
        } else {
            mCurrentTab = 4;
            mNavigationView.getMenu().getItem(4).setVisible(true);
        }
        // setHomePage runs first and may itself set mCurrentTab and the checked item. The listener
        // then forces item 0 to be checked and sets tab 0.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHomePage();
                mNavigationView.getMenu().getItem(0).setChecked(true);
                mCurrentTab = 0;
            }
        });
    }

    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        mFrameLayout = (FrameLayout) findViewById(R.id.fl_home_page);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void clickAction() {
        mMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The keyboard is hidden before the drawer toggles. Item 4's visibility is checked
                // again so that a user_type changed since onCreate takes effect.
                mInputMethodManager.hideSoftInputFromWindow(drawer.getWindowToken(), 0);
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
                if (PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0) != 1) {
                    mNavigationView.getMenu().getItem(4).setVisible(false);
                } else {
                    mNavigationView.getMenu().getItem(4).setVisible(true);
                }
            }
        });
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);
            }
        });
    }

    private void actionBarDrawerToggle() {
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(mActionBarDrawerToggle);
        // syncState aligns the toggle with the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();
    }

    private void setHomePage() {
        mNavigationView.getMenu().getItem(0).setVisible(true);
        int userType = PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        String previousFragment = "home";
        Intent intentExtra = getIntent();
        // A non-null fromPage extra marks item 3 as checked. Only the exact value "ChatUser" opens
        // chat; any other value, including the "" that openChatApplication stores, loads the home
        // fragment. For example, tapping home after chat sees "", briefly checks item 3, then sets
        // tab 0 and loads home, and the button listener checks item 0 again.
        if (intentExtra.getStringExtra("fromPage") != null) {
            previousFragment = intentExtra.getStringExtra("fromPage");
            mNavigationView.getMenu().getItem(3).setChecked(true);
            mCurrentTab = 3;
        }
        if (!previousFragment.equals("ChatUser")) {
            mNavigationView.getMenu().getItem(0).setVisible(true);
            mCurrentTab = 0;
            // user_type 1 gets FragmentMyDevicesWithTabs, 2 gets HomePageDealer, and any other
            // value gets HomePageAdmin. The same mapping is repeated in onNavigationItemSelected.
            if (userType == 1)
                mFragment = new FragmentMyDevicesWithTabs();
            else if (userType == 2)
                mFragment = new HomePageDealer();
            else
                mFragment = new HomePageAdmin();
        } else {
            openChatApplication();
        }
        // Both branches above assign mFragment, so the replace has a fragment to show.
        fragmentTransaction.replace(R.id.fl_home_page, mFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        int id = item.getItemId();
        // user_type is read again on each selection, so home and chat follow the value stored at
        // that moment.
        userType = PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0);
        if (id == R.id.nav_home_page) {
            mCurrentTab = 0;
            drawer.closeDrawer(Gravity.START);
            if (userType == 1)
                mFragment = new FragmentMyDevicesWithTabs();
            else if (userType == 2)
                mFragment = new HomePageDealer();
            else
                mFragment = new HomePageAdmin();
        }else if (id == R.id.nav_view_group) {
            mCurrentTab = 1;
            drawer.closeDrawer(Gravity.START);
            mFragment = new ViewGroup();
        } else if (id == R.id.nav_sub_users) {
            mCurrentTab = 2;
            drawer.closeDrawer(Gravity.START);
            mFragment = new ViewSubuser();
        } else if (id == R.id.nav_chat) {
            mCurrentTab = 3;
            drawer.closeDrawer(Gravity.START);
            openChatApplication();
        } else if (id == R.id.nav_call) {
            mCurrentTab = 4;
            drawer.closeDrawer(Gravity.START);
            mFragment = new CallingCustomer();
        } else if (id == R.id.nav_edit_profile) {
            mCurrentTab = 5;
            drawer.closeDrawer(Gravity.START);
            mFragment = new EditProfile();
        } else if(id == R.id.nav_reminder){
            mCurrentTab = 5;
            drawer.closeDrawer(Gravity.START);
            mFragment = new ReminderList();
        } else if (id == R.id.nav_logout) {
            mCurrentTab = 6;
            // Logout neither closes the drawer nor assigns mFragment. Without a connection, only a
            // warning is shown.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                new LogOut().execute();
            } else {
                new AlertDialogView(Dashboard.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
            }
        } else if (id == R.id.nav_exit) {
            mCurrentTab = 7;
            drawer.closeDrawer(Gravity.START);
            closeAllActivities();
            finish();
        }
        // Branches that set no new fragment, logout and exit, still reach this replace with
        // whatever mFragment already holds.
        fragmentTransaction.replace(R.id.fl_home_page, mFragment);
        fragmentTransaction.commit();
        return true;
    }

    /**
     * Selects the chat fragment matching the user type
     */
    private void openChatApplication() {
        mCurrentTab = 3;
        int userType = PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0);
        // Setting fromPage to "" keeps a later setHomePage from reopening chat, because only
        // "ChatUser" does that.
        getIntent().putExtra("fromPage", "");
        // User type 3 gets ChatAdmin and every other type gets ChatCustomer. Only mFragment is set
        // here; callers commit the transaction.
        if (userType == 3) {
            mFragment = new ChatAdmin();
        } else {
            mFragment = new ChatCustomer();
        }
    }

    @Override
    public void callbackReturn(String response) {
        // The only request this activity sends is logout, so every reply is parsed as a logout
        // result.
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject objLogOut = new JSONObject(response);
            int errorCode = objLogOut.getInt(mStartApplication.code);
            String errorMessage = objLogOut.getString(mStartApplication.message);
            if (errorCode == 200) {
                // On 200 the stored user id is cleared before cleanup, and the dialog from LogOut
                // stays up until ClearData.onPostExecute dismisses it. Every other outcome
                // dismisses it here and shows a warning.
                PreferenceConnector.writeString(getApplicationContext(), "user_id", "");
                new ClearData().execute();
            } else if (errorCode == 502) {
                mDialog.dismiss();
                new AlertDialogView(Dashboard.this, getString(R.string.warning), errorMessage).show();
            } else {
                mDialog.dismiss();
                new AlertDialogView(Dashboard.this, getString(R.string.warning), errorMessage).show();
            }
        } catch (JSONException jsonException) {
            mDialog.dismiss();
            new AlertDialogView(Dashboard.this, getString(R.string.warning), jsonException.getMessage()).show();
        }
    }

    private class LogOut extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressUtil.showDialog(Dashboard.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(getApplicationContext(), "user_id", "");
            // The request carries the stored user id, the device's ANDROID_ID and the stored
            // gcm_token; the two preference values default to "" when unset.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String gcmId = PreferenceConnector.readString(getApplicationContext(), "gcm_token", "");
            mServiceConnector.logOutAccount(userId, deviceId, gcmId, "1");
            return null;
        }
    }

    private class ClearData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            ReminderDatabase db = new ReminderDatabase(getApplicationContext());
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            List<Reminder> reminderList = db.getAllReminders();
            // Each reminder is deleted from ReminderDatabase and its alarm is cancelled by the
            // reminder's id, all before the main database is deleted.
            for (int i = 0; i < reminderList.size(); i++) {
                Reminder reminder = reminderList.get(i);
                db.deleteReminder(reminder);
                alarmReceiver.cancelAlarm(getApplicationContext(), reminder.getID());
            }
            // A failed delete is only printed; the recreate step and the move to sign-in still
            // run.
            try {
                DataBaseHelper.deleteDatabase();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            // Runs after the delete, so createDataBase starts from a removed database.
            getCopyDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after cleanup. It dismisses the dialog shown by LogOut,
            // cancels all of this app's notifications, and replaces this screen with SignIn with
            // no transition animation.
            mDialog.dismiss();
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            Intent signIn = new Intent(Dashboard.this, SignIn.class);
            startActivity(signIn);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 7 selects the chat fragment and commits it here.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            // openChatApplication also sets mCurrentTab to 3, so pressing back afterwards returns
            // to home.
            openChatApplication();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_home_page, mFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
        // These identity checks keep this instance from clearing static references that a newer
        // Dashboard has already replaced with its own views.
        if (mNavigationView == findViewById(R.id.nav_view)) mNavigationView = null;
        if (btnHome == findViewById(R.id.btn_home)) btnHome = null;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called here, so back only closes an open drawer and, from tab
        // 1 or 3, simulates the home button. On other tabs the activity stays open.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        if (mCurrentTab == 1 || mCurrentTab == 3) {
            btnHome.performClick();
        }
    }

    /**
     * To get created database or create a new database
     */
    private void getCopyDatabase() {
        DataBaseHelper mDataBaseHelper = new DataBaseHelper(Dashboard.this);
        try {
            mDataBaseHelper.createDataBase();
        } catch (IOException mIOException) {
        }
    }
}
