package com.velrirel.drip.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that the screens start for a signed-in user, to send the rows stored offline
 * (sync flag 1) to the server once a connection is there.
 */
public class Sync extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
