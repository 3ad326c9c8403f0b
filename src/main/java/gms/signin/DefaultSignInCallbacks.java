package gms.signin;

/**
 * Instantiable subclass; all transaction handling comes from SignInCallbacksStub.
 */
public class DefaultSignInCallbacks extends SignInCallbacksStub {

}
