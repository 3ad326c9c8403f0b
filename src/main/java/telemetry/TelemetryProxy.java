package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Client side of the remote telemetry service: one one-way call that hands over a TelemetryData.
 */
public class TelemetryProxy implements IInterface {

    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    private final IBinder remote;

    public TelemetryProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void logTelemetry(TelemetryData telemetryData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            telemetryData.writeToParcel(data, 0);
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
