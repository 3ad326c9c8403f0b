/*
 * get() returns the instance from the shared holder. registerAliveStatusListener defaults to an
 * empty body, which RemoteObserverImpl keeps, so registering does nothing there.
 */
package app.remote;

import control.KeepAliveListener;

public interface RemoteObserver
{
    CommandHost<RemoteObserver> holder = new CommandHost<>("com.obdaza.remote.RemoteObserver", RemoteObserver.class, RemoteObserverImpl::new);

    static RemoteObserver get() { return holder.get(); }
    
    //注册存活状态监听
    default void registerAliveStatusListener(KeepAliveListener keepAliveListener) {}
    
    class RemoteObserverImpl implements RemoteObserver {}
}
