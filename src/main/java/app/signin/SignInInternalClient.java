/*
 * Client contract that adds result delivery to a zae callback, plus disconnect.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.internal.zae;

public interface SignInInternalClient extends Api.Client {
    void deliverResult(zae callbacks);

    void disconnect();
}
