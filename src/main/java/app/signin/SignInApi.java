/*
 * Declares the two Api descriptors for sign-in. Each pairs a name with a client builder and a
 * client key, so the API framework can build and look up SignInClientImpl clients. SIGN_IN_API
 * takes SignInOptions and INTERNAL_API takes zac options.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.zac;
import com.google.android.gms.signin.internal.SignInClientImpl;

public final class SignInApi {
    public static final Api.ClientKey<SignInClientImpl> CLIENT_KEY = new Api.ClientKey<>();
    public static final Api.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new Api.ClientKey<>();
    public static final Api.AbstractClientBuilder<SignInClientImpl, SignInOptions> CLIENT_BUILDER = new SignInClientBuilder();
    static final Api.AbstractClientBuilder<SignInClientImpl, zac> INTERNAL_CLIENT_BUILDER = new InternalClientBuilder();
    public static final Scope EMAIL_SCOPE = new Scope("email");
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Api<SignInOptions> SIGN_IN_API;
    public static final Api<zac> INTERNAL_API;

    static {
        SIGN_IN_API = new Api<SignInOptions>("SignIn.API", SignInApi.CLIENT_BUILDER, SignInApi.CLIENT_KEY);
        INTERNAL_API = new Api<zac>("SignIn.INTERNAL_API", SignInApi.INTERNAL_CLIENT_BUILDER, SignInApi.INTERNAL_CLIENT_KEY);
    }
}
