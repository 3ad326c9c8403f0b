package telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;

import i0.l_2;
import i0.m_2;

import y0.g_2;

public final class TelemetryClient extends com.google.android.gms.common.api.c_2<m_2> implements l_2 {

    public static final int ZERO = 0;

    private static final com.google.android.gms.common.api.a_2.g_2<TelemetryService> CLIENT_KEY;
    private static final com.google.android.gms.common.api.a_2.a_3<TelemetryService, m_2> FACTORY;
    private static final com.google.android.gms.common.api.a_2<m_2> TELEMETRY_API;
	
	static {
        CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2<TelemetryService>();
        FACTORY = new TelemetryClientFactory();
        // Name, factory and client key are bound once here, so every TelemetryClient shares this
        // single API instance.
        TELEMETRY_API = new com.google.android.gms.common.api.a_2<m_2>("ClientTelemetry.API", FACTORY, CLIENT_KEY);
    }

    public TelemetryClient(Context context, m_2 options) {
        super(context, TELEMETRY_API, options, com.google.android.gms.common.api.c_2.a_2.c);
    }
	
	@Override
	public final g_2<Void> a(TelemetryData telemetryData) {
            // Each call wraps the data in a new TelemetryCallback; d() submits it and returns the
            // task that callback completes.
            com.google.android.gms.common.api.internal.c_2.a_2 builder = com.google.android.gms.common.api.internal.c_2.a();
            builder.d(r0.d_2.a);
            builder.c(false);
            builder.b(new TelemetryCallback(telemetryData));
            return d(builder.a());
	}
	
}
