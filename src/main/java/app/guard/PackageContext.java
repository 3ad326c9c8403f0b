package app.guard;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context wrapper that reports a different package name
 */
public class PackageContext extends ContextWrapper {
    private String packageOverride;

    public PackageContext(Context base, String pkgName) {
        super(base);
        packageOverride = pkgName;
    }

    @Override
    public String getPackageName() {
        return packageOverride;
    }
}
