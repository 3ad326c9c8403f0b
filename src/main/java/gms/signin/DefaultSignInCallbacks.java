/*
 * A sign-in callback whose onResult accepts the result and ignores it.
 */
package gms.signin;

import com.google.android.gms.signin.internal.zak;

public class DefaultSignInCallbacks extends SignInCallbacksStub {

    @Override
    public void onResult(zak result) {
    }

}
