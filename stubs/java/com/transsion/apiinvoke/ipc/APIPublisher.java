/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The bus's publisher interface that a process registers with the OxygenBus server. */
public interface APIPublisher extends IInterface {
    int findLocalSubscribeTypeCount(String target, String processName, String type) throws RemoteException;

    String[] getLocalSubscribeTypes() throws RemoteException;

    SubscribeStateChangeObserver getSubscribeStateChangeObserver() throws RemoteException;

    void onPublishData(ParcelPublishData data) throws RemoteException;

    void onPublishDataWithChain(ParcelPublishData data, ParcelInvokeChain chain) throws RemoteException;

    String getServiceVersion() throws RemoteException;

    abstract class Stub extends Binder implements APIPublisher {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.APIPublisher";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
