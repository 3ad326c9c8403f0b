/*
 * Defines a Binder interface with one call, trackEvent, and the Stub and StubProxy pair that
 * carries it between processes. asInterface returns the local object when it is in the same
 * process and otherwise wraps the binder in a StubProxy. StubProxy writes the arguments into a
 * Parcel and transacts. Stub.onTransact reads them back in the same order and calls the subclass's
 * trackEvent.
 */
package app.tracking.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.athena.data.TrackData;

/** 跟踪协议接口 */
public interface IAthenaTrackInterface extends IInterface {
    void trackEvent(String fraName, TrackData data, long when) throws RemoteException;

    abstract class Stub extends Binder implements IAthenaTrackInterface {
        //协议常量
        public static final int TRANSACT_FAILED = 0;
        /**
         * Both sides must use the same code and descriptor. enforceInterface checks the descriptor
         * written by writeInterfaceToken before any argument is read.
         */
        private static final int TRANSACTION_track = IBinder.FIRST_CALL_TRANSACTION + 0;
        private static final String DESCRIPTOR = "com.transsion.athena.IAthenaTrackInterface";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAthenaTrackInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return (IAthenaTrackInterface)(localInterface != null && localInterface instanceof IAthenaTrackInterface ? (IAthenaTrackInterface)localInterface : new StubProxy(binder));
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_track:
                    data.enforceInterface(DESCRIPTOR);
                    String fraName = data.readString();
                    // Reads the layout StubProxy writes: the name, an int that is nonzero when a
                    // TrackData follows, the TrackData itself, then the long timestamp.
                    TrackData trackData = data.readInt() != 0 ? TrackData.CREATOR.createFromParcel(data) : null;
                    this.trackEvent(fraName, trackData, data.readLong());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class StubProxy implements IAthenaTrackInterface {
            private IBinder mRemote;

            StubProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void trackEvent(String fraName, TrackData data, long when) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeString(fraName);
                    // The proxy always marks the TrackData as present and writes it, so data must
                    // not be null.
                    request.writeInt(1);
                    data.writeToParcel(request, 0);
                    request.writeLong(when);
                    if (!this.mRemote.transact(Stub.TRANSACTION_track, request, reply, 0)) {
                        int failed = Stub.TRANSACT_FAILED;
                    }

                    // Rethrows any exception the remote side wrote to the reply in place of
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }
}
