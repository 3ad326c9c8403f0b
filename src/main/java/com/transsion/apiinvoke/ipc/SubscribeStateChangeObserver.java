/*
 * Defines a Binder interface with one call, onSubscribeChange, which reports a publisher's new
 * subscribe count. Stub is the receiving side: onTransact decodes each transaction and calls the
 * subclass's onSubscribeChange. Proxy is the calling side and writes the interface token, a
 * presence flag, the ParcelPublisher and the count, in the order onTransact reads them.
 * asInterface returns the local object when the binder lives in this process and a Proxy
 * otherwise. Default supplies a no-op implementation.
 */
package com.transsion.apiinvoke.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 用于更新远端Api订阅次数的变化
 */
public interface SubscribeStateChangeObserver extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver interface,
         * generating a proxy if needed.
         */
        public static com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // Non-null only when the binder is a local object attached under DESCRIPTOR; otherwise
            // calls go through a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver))) {
                return ((com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver)iin);
            }
            return new com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onSubscribeChange:
                {
                    data.enforceInterface(descriptor);
                    com.transsion.apiinvoke.ipc.ParcelPublisher _arg0;
                    // 0 means the caller passed a null publisher; 1 means a ParcelPublisher
                    // follows in the parcel.
                    if ((0!=data.readInt())) {
                        _arg0 = com.transsion.apiinvoke.ipc.ParcelPublisher.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onSubscribeChange(_arg0, _arg1);
                    // Tells the proxy that the call finished without an exception, which the proxy
                    // checks with readException.
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        private static class Proxy implements com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void onSubscribeChange(com.transsion.apiinvoke.ipc.ParcelPublisher publisher, int count) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((publisher!=null)) {
                        _data.writeInt(1);
                        publisher.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(count);
                    // transact returns false when the remote onTransact did not handle the code;
                    // in that case a registered default implementation, if any, handles the call
                    // locally instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSubscribeChange, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSubscribeChange(publisher, count);
                        return;
                    }
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                }
                finally {
                    // Both parcels come from the pool, so they are recycled even if transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Static and shared across the process; it is set through setDefaultImpl and read by
             * getDefaultImpl.
             */
            public static SubscribeStateChangeObserver sDefaultImpl;
        }
        /**
         * The only call code, equal to FIRST_CALL_TRANSACTION; onTransact and Proxy must agree on
         * it.
         */
        static final int TRANSACTION_onSubscribeChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Once a non-null implementation is stored, any further call throws IllegalStateException.
         * Passing null stores nothing and returns false, so a later call can still set one.
         */
        public static boolean setDefaultImpl(com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
    public void onSubscribeChange(com.transsion.apiinvoke.ipc.ParcelPublisher publisher, int subscribeCount) throws android.os.RemoteException;
    /**
     * No-op implementation whose asBinder returns null, so it has no Binder to send to another
     * process.
     */
    class Default implements SubscribeStateChangeObserver{

        @Override
        public void onSubscribeChange(ParcelPublisher publisher, int subscribeCount) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
