/*
 * Abstract base for fragments that restarts the Sync service each time the fragment resumes while
 * a user id is stored, and stops it on destroy unless another fragment has since replaced the
 * shared service intent. The intent is shared through the static NetworkChangeReceiver.mService.
 * This fragment's own copy in mSyncIntent lets onDestroy tell whether the last start was its own.
 * It also offers a finish-all broadcast: each fragment that registered its receiver finishes its
 * host activity when closeAllActivities sends it.
 */
package com.velrirel.drip.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.sync.NetworkChangeReceiver;
import com.velrirel.drip.sync.Sync;

public abstract class AppBaseFragment extends Fragment {

    Activity mActivity;
    Context mContext;
    /**
     * Intent this fragment last stored into NetworkChangeReceiver.mService; onDestroy compares it
     * by reference, not by content.
     */
    private Intent mSyncIntent;

    boolean isInternetPresent=false;

    ConnectionDetector mConnectionDetector = new ConnectionDetector(getActivity());

    // Static Final Constants
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.velrirel.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    /**
     * Static filter that matches only the finish-all action; every registration uses it.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter();

    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();

    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
        return filter;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         // Cached here so onResume and the broadcast receiver can use them; onViewCreated runs
         // before onResume in the fragment lifecycle.
         mContext = this.getContext();
         mActivity = this.getActivity();

    }

    protected void registerBaseActivityReceiver() {
        // Registered on the application context, so it must be removed through
        // unRegisterBaseActivityReceiver on that same context; Android throws if a receiver is
        // unregistered without having been registered.
        getActivity().getApplicationContext().registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    @Override
    public void onResume() {
        super.onResume();
         // The stored SMS body is cleared on every resume, whether or not a user is logged in.
         PreferenceConnector.writeString(getActivity(), "smsBody", "");

        if(!(PreferenceConnector.readString(getActivity(), "user_id", "").equals("")))
        {
            try
            {
                // Each resume restarts Sync: if it is already running it is stopped, then started
                // again with this new intent.
                NetworkChangeReceiver.mService = mSyncIntent = new Intent(getActivity(), Sync.class);
                if (isMyServiceRunning(Sync.class)) {
                    mContext.stopService(NetworkChangeReceiver.mService);
                }
                mContext.startService(NetworkChangeReceiver.mService);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name against each running service the system
            // reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!(PreferenceConnector.readString(getActivity(), "user_id", "").equals("")))
        {
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            {
                try
                {
                    // Stops the service only if no other fragment has written its own intent since
                    // this one resumed. For example, A resumes, then B resumes and replaces
                    // mService, so A's destroy leaves Sync running for B.
                    if (NetworkChangeReceiver.mService == mSyncIntent) mContext.stopService(NetworkChangeReceiver.mService);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }
    }

    protected void unRegisterBaseActivityReceiver() {
        getActivity().getApplicationContext().unregisterReceiver(baseActivityReceiver);
    }


    protected void closeAllActivities() {
        mContext.sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
    }

    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
                mActivity.finish();
            }
        }
    }
}
