package app.signin;

/**
 * Client contract that adds result delivery and disconnection to the base client interface.
 */
public interface SignInInternalClient extends com.google.android.gms.common.api.a_2.f_2 {
    void deliverResult(w0.c_2 callbacks);

    void disconnect();
}
