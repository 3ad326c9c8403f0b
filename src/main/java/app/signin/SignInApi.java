package app.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.a_2;

/**
 * Declares the public and the internal sign-in APIs. Each API pairs its own builder with its own
 * key, so the two clients are looked up separately.
 */
public final class SignInApi {
    public static final a_2.g_2<com.google.android.gms.signin.internal.a_2> CLIENT_KEY = new a_2.g_2<>();
    public static final a_2.g_2<com.google.android.gms.signin.internal.a_2> INTERNAL_CLIENT_KEY = new a_2.g_2<>();
    public static final a_2.a_3<com.google.android.gms.signin.internal.a_2, SignInOptions> CLIENT_BUILDER = new SignInClientBuilder();
    static final a_2.a_3<com.google.android.gms.signin.internal.a_2, InternalSignInOptions> INTERNAL_CLIENT_BUILDER = new InternalClientBuilder();
    public static final Scope EMAIL_SCOPE = new Scope("email");
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final a_2<SignInOptions> SIGN_IN_API;
    public static final a_2<InternalSignInOptions> INTERNAL_API;

    static {
        // Static fields initialise in textual order, so the builders and keys above are already
        // non-null here. Moving those declarations below this block would break that.
        SIGN_IN_API = new a_2<SignInOptions>("SignIn.API", SignInApi.CLIENT_BUILDER, SignInApi.CLIENT_KEY);
        INTERNAL_API = new a_2<InternalSignInOptions>("SignIn.INTERNAL_API", SignInApi.INTERNAL_CLIENT_BUILDER, SignInApi.INTERNAL_CLIENT_KEY);
    }
}
