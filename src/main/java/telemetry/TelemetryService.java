/*
 * GmsClient for the client telemetry service in Google Play services. It tells the base class
 * which action to start, which descriptor to bind, which features it supports and the lowest
 * service version it accepts. createServiceInterface turns the bound IBinder into the
 * TelemetryProxy that TelemetryCallback calls.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

public final class TelemetryService extends GmsClient {

	private final TelemetryLoggingOptions options;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        // The number is passed unchanged to GmsClient as the service id.
        super(context, looper, 270, clientSettings, callbacks, listener);
		this.options = options;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // Uses the local object when queryLocalInterface finds a TelemetryProxy in this process;
        // otherwise it wraps the binder in a new proxy.
        return localInterface instanceof TelemetryProxy ? (TelemetryProxy) localInterface : new TelemetryProxy(iBinder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The options supply the extras Bundle sent with the service request.
        return this.options.zaa();
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must stay equal to the descriptor queried in createServiceInterface() above.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }
	
}
