package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import g0.h_2;

import i0.m_2;

public final class TelemetryService extends com.google.android.gms.common.internal.c_2 {

	private final m_2 options;

    public TelemetryService(Context context, Looper looper, i0.c_2 clientSettings, m_2 options, g0.c_2 callbacks, h_2 listener) {
        super(context, looper, 270, clientSettings, callbacks, listener);
		this.options = options;
    }

    @Override
    protected final IInterface o(IBinder iBinder) {
        // A null binder yields no proxy.
        if (iBinder == null) {
            return null;
        }
        // Reuses the in-process interface when the binder lives in this process; otherwise wraps
        // the remote binder in a new TelemetryProxy.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof TelemetryProxy ? (TelemetryProxy) localInterface : new TelemetryProxy(iBinder);
    }

    @Override
    public final Feature[] r() {
        return r0.d_2.b;
    }

    @Override
    protected final Bundle w() {
        // Connection extras always come from the options given at construction.
        return this.options.b();
    }

    @Override
    protected final String A() {
        // Must stay equal to the descriptor queried in o() above.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String B() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean E() {
        return true;
    }

    @Override
    public final int i() {
        return 203400000;
    }
	
}
