/*
 * Abstract callback base; subclasses decide what to do with the Context passed to attachContext.
 */
package app.remote;

import android.content.Context;

public abstract   class RemoteContextListener
{
       public abstract   void   attachContext(Context context);
}
