package gms.signin;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zak;

/**
 * Binder interface; the stub calls onResult only for transaction code 8.
 */
public interface SignInCallbacks extends IInterface {

    /**
     * Invoked to deliver the sign-in result.
     *
     * @param result Signin result.
     */
    void onResult(zak result) throws RemoteException;

}
