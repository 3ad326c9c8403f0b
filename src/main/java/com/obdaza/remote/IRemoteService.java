package com.obdaza.remote;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    void reset() throws RemoteException;

    void handleBroadcast(Intent intent) throws RemoteException;

    void handleIntent(Intent intent) throws RemoteException;

    void setConfig(int type, int value) throws RemoteException;

    void sync() throws RemoteException;

    void runCommand(int type, String pkgName, String[] action) throws RemoteException;

    void sendExternalEvent(String event) throws RemoteException;

    void setRemoteDebug(boolean remoteDebug) throws RemoteException;


    public static abstract class Stub extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "com.obdaza.remote.IRemoteService";
        static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_handleBroadcast = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_handleIntent = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setConfig = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_sync = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_runCommand = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_sendExternalEvent = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setRemoteDebug = (IBinder.FIRST_CALL_TRANSACTION + 7);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static Intent readIntent(Parcel data) {
            return data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_reset || code > TRANSACTION_setRemoteDebug) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_reset:
                    this.reset();
                    break;
                case TRANSACTION_handleBroadcast:
                    this.handleBroadcast(readIntent(data));
                    break;
                case TRANSACTION_handleIntent:
                    this.handleIntent(readIntent(data));
                    break;
                case TRANSACTION_setConfig:
                    this.setConfig(data.readInt(), data.readInt());
                    break;
                case TRANSACTION_sync:
                    this.sync();
                    break;
                case TRANSACTION_runCommand:
                    this.runCommand(data.readInt(), data.readString(), data.createStringArray());
                    break;
                case TRANSACTION_sendExternalEvent:
                    this.sendExternalEvent(data.readString());
                    break;
                default:
                    this.setRemoteDebug(data.readInt() != 0);
                    break;
            }
            reply.writeNoException();
            return true;
        }
    }
}
