package telemetry;

import android.content.Context;
import android.os.Looper;

import g0.h_2;

import i0.m_2;

/**
 * Builds the TelemetryService for this API; the options object must be an m_2 or the cast fails.
 */
final class TelemetryClientFactory extends com.google.android.gms.common.api.a_2.a_3 {

	@Override
	public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper, i0.c_2 clientSettings,
			Object obj, g0.c_2 callbacks, h_2 listener) {
			m_2 options = (m_2) obj;
			return new TelemetryService(context, looper, clientSettings, options, callbacks, listener);
	}
	
}
