package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import g0.i_2;

import y0.h_2;

/**
 * Runs against the connected service: sends one TelemetryData through the remote proxy, then
 * completes the task with a null result.
 */
public final class TelemetryCallback implements i_2 {

    public final TelemetryData telemetryData;

    @Override
    public final void accept(Object o, Object o2) throws RemoteException {
        TelemetryData telemetryData = this.telemetryData;
        com.google.android.gms.common.internal.b_2 client = (TelemetryService) o;
        h_2 completionSource = (h_2) o2;
        int i = TelemetryClient.ZERO;
        ((TelemetryProxy) client.z()).logTelemetry(telemetryData);
        // Only reached after logTelemetry returns; a RemoteException skips completion and
        // propagates.
        completionSource.c(null);
    }

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

}
