package app.external;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITpmsProxy extends IInterface {
    int getCount(int type, String key, String str) throws RemoteException;

    int queryPermission(String packageName, String event) throws RemoteException;

    int queryValue(String packageName, String event, String key) throws RemoteException;

    int checkPermission(String packageName, String event) throws RemoteException;

    int getState(ComponentName componentName, int flag) throws RemoteException;

    void subscribe(int what, String appId, String message, ITpmsCallback callback) throws RemoteException;

    int getLevel(ComponentName componentName) throws RemoteException;

    void unsubscribe(String appId, int type, ITpmsCallback callback) throws RemoteException;

    void registerCallback(String appId, String message, ITpmsCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements ITpmsProxy {
        private static final String DESCRIPTOR = "app.external.ITpmsProxy";
        static final int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_queryPermission = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_queryValue = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_checkPermission = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_subscribe = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getLevel = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_unsubscribe = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITpmsProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITpmsProxy) {
                return (ITpmsProxy) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static ComponentName readComponent(Parcel data) {
            return data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getCount || code > TRANSACTION_registerCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result = 0;
            switch (code) {
                case TRANSACTION_getCount:
                    result = this.getCount(data.readInt(), data.readString(), data.readString());
                    break;
                case TRANSACTION_queryPermission:
                    result = this.queryPermission(data.readString(), data.readString());
                    break;
                case TRANSACTION_queryValue:
                    result = this.queryValue(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_checkPermission:
                    result = this.checkPermission(data.readString(), data.readString());
                    break;
                case TRANSACTION_getState:
                    result = this.getState(readComponent(data), data.readInt());
                    break;
                case TRANSACTION_subscribe:
                    this.subscribe(data.readInt(), data.readString(), data.readString(),
                            ITpmsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLevel:
                    result = this.getLevel(readComponent(data));
                    break;
                case TRANSACTION_unsubscribe:
                    this.unsubscribe(data.readString(), data.readInt(),
                            ITpmsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    this.registerCallback(data.readString(), data.readString(),
                            ITpmsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements ITpmsProxy {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static void writeComponent(Parcel data, ComponentName name) {
                if (name != null) {
                    data.writeInt(1);
                    name.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            private static IBinder binderOf(ITpmsCallback callback) {
                return callback != null ? callback.asBinder() : null;
            }

            /** Sends the call and returns its int result, or 0 when the call returns nothing. */
            private int call(int code, Parcel data, boolean hasResult) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCount(int type, String key, String str) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(type);
                data.writeString(key);
                data.writeString(str);
                return call(TRANSACTION_getCount, data, true);
            }

            @Override
            public int queryPermission(String packageName, String event) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeString(event);
                return call(TRANSACTION_queryPermission, data, true);
            }

            @Override
            public int queryValue(String packageName, String event, String key) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeString(event);
                data.writeString(key);
                return call(TRANSACTION_queryValue, data, true);
            }

            @Override
            public int checkPermission(String packageName, String event) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeString(event);
                return call(TRANSACTION_checkPermission, data, true);
            }

            @Override
            public int getState(ComponentName componentName, int flag) throws RemoteException {
                Parcel data = obtain();
                writeComponent(data, componentName);
                data.writeInt(flag);
                return call(TRANSACTION_getState, data, true);
            }

            @Override
            public void subscribe(int what, String appId, String message, ITpmsCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(what);
                data.writeString(appId);
                data.writeString(message);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_subscribe, data, false);
            }

            @Override
            public int getLevel(ComponentName componentName) throws RemoteException {
                Parcel data = obtain();
                writeComponent(data, componentName);
                return call(TRANSACTION_getLevel, data, true);
            }

            @Override
            public void unsubscribe(String appId, int type, ITpmsCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(appId);
                data.writeInt(type);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_unsubscribe, data, false);
            }

            @Override
            public void registerCallback(String appId, String message, ITpmsCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(appId);
                data.writeString(message);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_registerCallback, data, false);
            }
        }
    }
}
