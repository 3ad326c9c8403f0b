package app.signin;

import android.content.Context;
import android.os.Looper;

final class InternalClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, i0.c_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a_2 connectionCallbacks, com.google.android.gms.common.api.d_2.b_2 failedListener) {
        // The options passed in must be InternalSignInOptions; any other type throws
        // ClassCastException before the throw below.
        InternalSignInOptions internalOptions = (InternalSignInOptions) options;
        int clientValue = com.google.android.gms.signin.internal.a_2.M;
        // Always fails with a NullPointerException.
        throw null;
    }
}
