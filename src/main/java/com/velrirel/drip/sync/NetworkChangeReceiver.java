package com.velrirel.drip.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;

/**
 * Starts the Sync service again when the network comes back for a signed-in user. mService is the
 * intent the screens start and stop the service with.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static Intent mService;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (new ConnectionDetector(context).isConnectingToInternet()
                && !PreferenceConnector.readString(context, "user_id", "").equals("")) {
            mService = new Intent(context, Sync.class);
            context.startService(mService);
        }
    }
}
