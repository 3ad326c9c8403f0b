/*
 * Binder callback interface the activation service uses to tell its client the outcome:
 * onActivated on success, or onError with a code and message. asInterface returns the local object
 * when the binder lives in the same process; otherwise it wraps the binder in a proxy that writes
 * each call into a Parcel under the listener descriptor. If a transaction returns false and a
 * default implementation has been set, the proxy calls that implementation instead. Each proxy
 * call obtains two Parcels and recycles them in finally, whether or not the call throws.
 */
package com.prirabex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActiveListener extends IInterface {
    abstract class ActiveListenerStub extends Binder implements IActiveListener {
        static final int TRANSACTION_onActivated = 1;
        static final int TRANSACTION_onError = 2;

        /**
         * Returns null for a null binder, so activate then receives a null listener and the notify
         * helpers skip every callback.
         */
        public static IActiveListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.prirabex.IActiveListener");
            if (iin != null && iin instanceof IActiveListener) {
                return (IActiveListener) iin;
            }
            return new ActiveListenerProxy(binder);
        }

        public static IActiveListener getDefaultImpl() {
            return ActiveListenerProxy.defaultImpl;
        }

        private static class ActiveListenerProxy implements IActiveListener {

            ActiveListenerProxy(IBinder remote) {
                this.remote = remote;
            }
            private IBinder remote;
            /**
             * Nothing shown assigns this, so while it stays null a failed transaction falls
             * through to readException.
             */
            public static IActiveListener defaultImpl;
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public void onActivated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.prirabex.IActiveListener");
                    boolean _status = remote.transact(TRANSACTION_onActivated, _data, _reply, 0);
                    if (!_status && ActiveListenerStub.getDefaultImpl() != null) {
                        ActiveListenerStub.getDefaultImpl().onActivated();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.prirabex.IActiveListener");
                    // The receiving stub must read the values in this order: interface token, int
                    // code, then string message.
                    _data.writeInt(errorCode);
                    _data.writeString(message);
                    boolean _status = remote.transact(TRANSACTION_onError, _data, _reply, 0);
                    if (!_status && ActiveListenerStub.getDefaultImpl() != null) {
                        ActiveListenerStub.getDefaultImpl().onError(errorCode,message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onActivated() throws RemoteException;

    void onError(int errorCode, String message) throws RemoteException;
}
