// Stand-in for the phone vendor's OS framework callback com.transsion.common.IbooleanReceipt:
// the OS hands one to a window-event listener and waits for its yes/no answer.
package com.transsion.common;

import android.os.RemoteException;

public interface IbooleanReceipt {
    void receipt(boolean value) throws RemoteException;
}
