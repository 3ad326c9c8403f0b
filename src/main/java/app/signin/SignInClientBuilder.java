/*
 * Builds the SignInClientImpl used by SIGN_IN_API from the context, looper, settings and callbacks
 * that the framework supplies.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // The cast throws ClassCastException when the options are not SignInOptions.
        SignInOptions signInOptions = (SignInOptions) options;

        // The bundle is derived from the same clientSettings that is passed alongside it.
        return new SignInClientImpl(context, looper, true, clientSettings, SignInClientImpl.createBundleFromClientSettings(clientSettings), connectionCallbacks, failedListener);
    }
}
