package app.external;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITpmsCallback extends IInterface {
    void onSuccess() throws RemoteException;

    void onFailure(int code) throws RemoteException;

    public static abstract class Stub extends Binder implements ITpmsCallback {
        private static final String DESCRIPTOR = "app.external.ITpmsCallback";
        static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFailure = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITpmsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITpmsCallback) {
                return (ITpmsCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFailure(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ITpmsCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, int arg, boolean withArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withArg) {
                        data.writeInt(arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSuccess() throws RemoteException {
                call(TRANSACTION_onSuccess, 0, false);
            }

            @Override
            public void onFailure(int code) throws RemoteException {
                call(TRANSACTION_onFailure, code, true);
            }
        }
    }
}
