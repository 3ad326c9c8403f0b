/*
 * Carries one TelemetryData into a remote call. When Play services hands it the connected client
 * and a task source, it sends the data through the client's service proxy and completes the task.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {

    public final TelemetryData telemetryData;

    @Override
    public final void accept(Object o, Object o2) throws RemoteException {
        TelemetryData telemetryData = this.telemetryData;
        // The casts need a TelemetryService client whose service is a TelemetryProxy; any other
        // type throws ClassCastException.
        BaseGmsClient client = (TelemetryService) o;
        TaskCompletionSource completionSource = (TaskCompletionSource) o2;
        int i = TelemetryClient.ZERO;
        ((TelemetryProxy) client.getService()).logTelemetry(telemetryData);
        // Reached only after logTelemetry returns; if that call throws RemoteException, the
        // exception propagates and the task gets no result here.
        completionSource.setResult(null);
    }

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

}
