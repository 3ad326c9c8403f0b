/*
 * get() returns the instance from the shared holder. Every default method is a no-op and
 * MainManagerImpl overrides none, so calls on it do nothing.
 */
package app.remote;

import android.net.Uri;

public interface MainManager
{
    CommandHost<MainManager> holder = new CommandHost<>("com.obdaza.remote.MainManager", MainManager.class, MainManagerImpl::new);

    static MainManager get() { return holder.get(); }
    
    default void registerContentObserver(Uri uri) {}
    
    default void unregisterContentObserver() {}
    
    default void setTargetLaunchApps(String pkg, String cls) {}
    
    class MainManagerImpl implements MainManager {}
    
}
