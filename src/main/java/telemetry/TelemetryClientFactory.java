/*
 * Factory the telemetry Api calls to build its client. It casts the options object GoogleApi
 * passes and returns a TelemetryService bound to the given looper and connection callbacks.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Builds the TelemetryService for this API; the options object must be a TelemetryLoggingOptions or the cast fails.
 */
final class TelemetryClientFactory extends Api.AbstractClientBuilder {

	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
			Object obj, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
			TelemetryLoggingOptions options = (TelemetryLoggingOptions) obj;
			// The service keeps the options and sends them as extra arguments with its service
			// request.
			return new TelemetryService(context, looper, clientSettings, options, callbacks, listener);
	}
	
}
