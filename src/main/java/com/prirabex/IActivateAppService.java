/*
 * Hand-written binder interface for the activation service. The stub registers itself under its
 * descriptor string and unpacks incoming transactions into calls to activate or isSupported.
 * Transaction 1 reads a package name, an int of flags and a listener binder, in that order.
 * Transaction 2 reads one int and replies with 1 or 0. Both enforce the interface token first, so
 * a client must write that descriptor before its arguments. Unknown codes go to Binder's default
 * handling.
 */
package com.prirabex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActivateAppService extends IInterface {
    abstract class ActivateAppServiceStub extends Binder implements IActivateAppService{
        static final int TRANSACTION_activate = 1;
        static final int TRANSACTION_isSupported = 2;

        public ActivateAppServiceStub() {
            attachInterface(this, "com.prirabex.IActivateAppService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.prirabex.IActivateAppService");
                return true;
            } else if (code == TRANSACTION_activate) {
                data.enforceInterface("com.prirabex.IActivateAppService");
                activate(data.readString(),data.readInt(),IActiveListener.ActiveListenerStub.asInterface(data.readStrongBinder()));
                // activate delivers its result through the listener, so the reply carries only the
                // no-exception marker.
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_isSupported) {
                data.enforceInterface("com.prirabex.IActivateAppService");
                int device = data.readInt();
                boolean _result = this.isSupported(device);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    void activate(String pkgName,int deviceFlags, IActiveListener listener);
    boolean isSupported(int device);
}
