// Stand-in for the vendor OS framework's com.transsion.service.HolaPersistentService, the base of
// the persistent service the OS host starts (TPMSService). A plain sticky Service.
package com.transsion.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HolaPersistentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
