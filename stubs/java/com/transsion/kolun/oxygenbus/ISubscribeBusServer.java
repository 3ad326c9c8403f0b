/* Stand-in for the vendor OxygenBus client SDK (com.transsion.kolun.oxygenbus), which is not published: only the members this app calls. */
package com.transsion.kolun.oxygenbus;

import android.os.RemoteException;

import com.transsion.apiinvoke.ipc.APIPublisher;

public interface ISubscribeBusServer {
    void registerSubscribeManager(String process, String channel, APIPublisher publisher) throws RemoteException;

    void unRegisterSubscribeManager(String process, String channel) throws RemoteException;
}
