/*
 * Receives binder transactions for the sign-in callback interface and decodes each one's arguments
 * according to its code. Only code 8 reaches a method, onResult; codes 3, 4, 6, 7 and 9 read their
 * parcelables and then discard them. Every handled code writes a no-exception reply and returns
 * true, and any other code returns false without writing a reply.
 */
package gms.signin;

import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.BaseStub;
import app.ipc.ParcelHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {

    public SignInCallbacksStub() {
        // Passes the interface descriptor string that this stub answers to.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

        switch (code) {
            // The two parcelables are read in sequence, so the order must match the order in which
            // the sender wrote them.
            case 3: {
                ConnectionResult arg0 = ParcelHelper.readParcelable(data, ConnectionResult.CREATOR);
                zaa arg1 = ParcelHelper.readParcelable(data, zaa.CREATOR);
                break;
            }
            case 4: {
                Status arg0 = ParcelHelper.readParcelable(data, Status.CREATOR);
                break;
            }
            case 6: {
                Status arg0 = ParcelHelper.readParcelable(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status arg0 = ParcelHelper.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount arg1 = ParcelHelper.readParcelable(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 8: {
                zak arg0 = ParcelHelper.readParcelable(data, zak.CREATOR);
                onResult(arg0);
                break;
            }
            case 9: {
                zag arg0 = ParcelHelper.readParcelable(data, zag.CREATOR);
                break;
            }
            default:
                // Unrecognised codes return false and leave the reply untouched.
                return false;
        }
        // This is reached only after the case's reads, and for code 8 after onResult, have
        // completed. If onResult throws RemoteException, no reply is written here.
        reply.writeNoException();
        return true;
    }

}
