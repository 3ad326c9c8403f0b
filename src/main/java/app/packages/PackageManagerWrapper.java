/*
 * Instance wrapper that forwards package queries to the PackageManager of the context it was built
 * with, fetching the manager anew on every call. Lookups by package name pass
 * NameNotFoundException to the caller. The context field is protected and the class is not final,
 * so subclasses can reach the context directly.
 */
package app.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageManagerWrapper {
    protected final Context context;

    public int checkPermission(String permissionName, String packageName) {
        return this.context.getPackageManager().checkPermission(permissionName, packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Reads the ApplicationInfo with flags 0, then asks the manager for that info's label.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }
}
