/*
 * Defines a binder interface with three calls, plus the server-side stub that unpacks incoming
 * transactions. The calls register a content observer for a URI, remove it, and pass a package
 * with a value string. onTransact checks the interface token and reads the arguments in the order
 * the caller wrote them. It then calls the matching method and writes a reply with no exception.
 */
package com.obdaza.remote;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainService extends IInterface {
    void registerContentObserver(Uri uri) throws RemoteException;

    void setTargetLaunchApps(String pkg, String value) throws RemoteException;

    void unregisterContentObserver() throws RemoteException;


    public static abstract class MainServiceStub extends Binder implements IMainService {
        /**
         * Token that callers must write first. enforceInterface rejects any transaction whose
         * token differs.
         */
        private static final String DESCRIPTOR = "com.obdaza.remote.IMainService";
        /**
         * Callers must use these exact codes, which do not follow the order in which the methods
         * are declared above.
         */
        static final int TRANSACTION_registerContentObserver = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterContentObserver = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setTargetLaunchApps = (IBinder.FIRST_CALL_TRANSACTION + 2);


        public MainServiceStub() {
            // Registers this object as the local interface for the descriptor, so a caller in the
            // same process can reach it without parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // An interface query is answered with the descriptor without checking any
                    // token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerContentObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    Uri _arg0;
                    // A leading int says whether a Uri follows: 0 means null, and any other value
                    // means a parceled Uri comes next.
                    if (data.readInt() != 0) {
                        _arg0 = Uri.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.registerContentObserver(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterContentObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterContentObserver();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTargetLaunchApps: {
                    data.enforceInterface(DESCRIPTOR);
                    // The package is read first and the value second. Java evaluates arguments
                    // left to right, which matches the order the caller writes them.
                    this.setTargetLaunchApps(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
