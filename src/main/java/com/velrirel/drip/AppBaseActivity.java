/*
 * Base class for screens that can all be closed by one broadcast and that restart the Sync service
 * while a user is logged in. A subclass calls registerBaseActivityReceiver when created and
 * unRegisterBaseActivityReceiver when destroyed. closeAllActivities then sends the action that
 * every registered screen finishes on. On each resume with a stored user id, Sync is stopped if
 * running and started again, and the Intent used is kept both here and in
 * NetworkChangeReceiver.mService.
 */
package com.velrirel.drip;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.sync.NetworkChangeReceiver;
import com.velrirel.drip.sync.Sync;

public abstract class AppBaseActivity extends AppCompatActivity {

    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.velrirel.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    /**
     * Intent filter to identify the broadcast receiver
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter();
    boolean isInternetPresent = false;
    /**
     * Broadcast receiver to listen to the finish-all-activities broadcast
     */
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();
    ConnectionDetector mConnectionDetector = new ConnectionDetector(this);
    /**
     * Sync intent this screen last started.
     */
    private Intent mSyncIntent;
    /**
     * creates intent filter for base activity
     *
     * @return filter matching the finish-all-activities action
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);

        return intentFilter;
    }

    protected void registerBaseActivityReceiver() {
        registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceConnector.writeString(AppBaseActivity.this, "smsBody", "");
        if (!PreferenceConnector.readString(this, "user_id", "").equals("")) {
            try {
                // The chained assignment makes the static field and this screen's field point to
                // the same Intent object, which onDestroy later compares by identity.
                NetworkChangeReceiver.mService = mSyncIntent = new Intent(AppBaseActivity.this, Sync.class);
                // Stopping first makes each resume restart Sync rather than leave the running
                // instance untouched.
                if (isMyServiceRunning(Sync.class)) {
                    stopService(NetworkChangeReceiver.mService);
                }
                startService(NetworkChangeReceiver.mService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name; on newer Android versions getRunningServices
        // reports only the caller's own services, which still covers Sync.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!PreferenceConnector.readString(this, "user_id", "").equals("")) {
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            // If another screen has resumed since, mService holds that screen's Intent, so
            // destroying this one leaves Sync running.
            try {
                // Runs when the screen that last started the service is destroyed while a user id is stored.
                if (NetworkChangeReceiver.mService == mSyncIntent) stopService(NetworkChangeReceiver.mService);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Unregisters the finish-all-activities receiver
     */
    protected void unRegisterBaseActivityReceiver() {
        unregisterReceiver(baseActivityReceiver);
    }

    protected void closeAllActivities() {
        // Reaches only screens whose receiver is registered; each one finishes itself in
        // BaseActivityReceiver.
        sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
    }

    /**
     * Broadcast receiver to finish the activity when all activities are closed
     */
    public class BaseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
                // Calls the outer activity's finish, so each registered screen closes itself.
                finish();
            }
        }
    }
}
