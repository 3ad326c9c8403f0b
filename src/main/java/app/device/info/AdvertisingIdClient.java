/*
 * Fetches the device's advertising ID by binding to a system service and making one raw binder
 * call, then keeps a non-empty result in a static cache. getAdvertisingId returns the cached value
 * if there is one, rejects the main thread, and requires the store package to be installed. It
 * then binds with a BinderWaiter, blocks until the binder arrives, and hands that binder to
 * AdvertisingIdService for the call. The service is unbound in a finally block, so this happens
 * whether getId returns or throws.
 */
package app.device.info;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@link AdvertisingIdClient} , as the name suggests, is a client implementing
 * the facilities provided by AdvertisingIdService.
 */
public class AdvertisingIdClient {

    /**
     * Volatile so that a value written by one background thread is seen by others. Null or empty
     * means nothing has been fetched yet, and the next call binds again.
     */
    public static volatile String cachedAdvertisingId = null;

    public static String getAdvertisingId(Context context) throws Exception {
        if (!TextUtils.isEmpty(cachedAdvertisingId)) {
            return cachedAdvertisingId;
        }
        // takeBinder blocks for up to a minute waiting for onServiceConnected, and Android
        // delivers that callback on the main thread by default, so blocking the main thread here
        // would stall the wait.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new UnsupportedOperationException(
                    "Cannot call in the main thread, You must call in the other thread");
        }
        // Throws if the Play Store is not installed.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        final BinderWaiter serviceConnection = new BinderWaiter();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // If bindService returns false, the code falls through to return "" and caches nothing.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                // The assignment caches whatever getId returns. A null or empty result leaves the
                // cache effectively unset, so the next call tries again.
                return cachedAdvertisingId = new AdvertisingIdService(serviceConnection.takeBinder()).getId();
            } finally {
                context.unbindService(serviceConnection);
            }
        }
        return "";
    }

    private static final class AdvertisingIdService implements IInterface {
        private IBinder binder;

        public AdvertisingIdService(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Sends transaction code 1 with flags 0, which is a synchronous call.
                // readException must come before readString, so that a remote failure is rethrown
                // here instead of being read as the ID.
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                String id = reply.readString();
                return id;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    private static final class BinderWaiter implements ServiceConnection {
        boolean bound = false;
        /**
         * A capacity of one hands exactly one binder from the connection callback to the waiting
         * caller.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public IBinder takeBinder() throws InterruptedException {
            // Makes each waiter single-use, so a second takeBinder call throws
            // IllegalStateException.
            if (this.bound) {
                throw new IllegalStateException();
            } else {
                this.bound = true;
                // poll returns null if no binder arrives within one minute.
                return this.binderQueue.poll(1, TimeUnit.MINUTES);
            }
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                this.binderQueue.put(binder);
            } catch (InterruptedException e) {
                Log.e("Obdaza", "InterruptedException", e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
