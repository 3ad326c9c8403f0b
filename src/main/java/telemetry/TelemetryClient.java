/*
 * Client for sending telemetry through Google Play services. A static Api ties the client key to
 * TelemetryClientFactory, which builds the TelemetryService connection that GoogleApi manages. log
 * queues each write on that connection: the data becomes a TaskApiCall whose TelemetryCallback
 * calls the service and completes the returned task.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    public static final int ZERO = 0;

    private static final Api.ClientKey<TelemetryService> CLIENT_KEY;
    private static final Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> FACTORY;
    private static final Api<TelemetryLoggingOptions> TELEMETRY_API;
	
	static {
        // Built once per process. Every TelemetryClient passes the same Api to GoogleApi, with
        // this key naming its TelemetryService connection.
        CLIENT_KEY = new Api.ClientKey<TelemetryService>();
        FACTORY = new TelemetryClientFactory();
        TELEMETRY_API = new Api<TelemetryLoggingOptions>("ClientTelemetry.API", FACTORY, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, TELEMETRY_API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }
	
	@Override
	public final Task<Void> log(TelemetryData telemetryData) {
            // Each call wraps the data in a new TelemetryCallback; doWrite() submits it and returns the
            // task that callback completes.
            TaskApiCall.Builder builder = TaskApiCall.builder();
            // Declares the features the call needs, with automatic resolution of missing features
            // turned off.
            builder.setFeatures(zaf.zaa);
            builder.setAutoResolveMissingFeatures(false);
            builder.run(new TelemetryCallback(telemetryData));
            return doWrite(builder.build());
	}
	
}
