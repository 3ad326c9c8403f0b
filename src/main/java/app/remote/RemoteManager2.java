/*
 * get() returns the instance from the shared holder. Both default methods have empty bodies and
 * RemoteManagerImpl overrides neither, so its calls have no effect.
 */
package app.remote;

public interface RemoteManager2
{
    CommandHost<RemoteManager2> holder = new CommandHost<>("com.obdaza.remote.RemoteManager", RemoteManager2.class, RemoteManagerImpl::new);

    static RemoteManager2 get() { return holder.get(); }
    
    default void sendExternalEvent(String event)
    {
    }

    /**
     * 是否打开远程调试
     */
    default void setRemoteDebug(boolean star)
    {
    }

    class RemoteManagerImpl implements RemoteManager2 {}
}
