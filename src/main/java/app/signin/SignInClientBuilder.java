package app.signin;

import android.content.Context;
import android.os.Looper;

/**
 * Builder registered for SIGN_IN_API.
 */
final class SignInClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, i0.c_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a_2 connectionCallbacks, com.google.android.gms.common.api.d_2.b_2 failedListener) {
        // The options passed in must be a SignInOptions; any other type throws ClassCastException
        // here.
        SignInOptions signInOptions = (SignInOptions) options;

        return new com.google.android.gms.signin.internal.a_2(context, looper, true, clientSettings, com.google.android.gms.signin.internal.a_2.g0(clientSettings), connectionCallbacks, failedListener);
    }
}
