package binder;

/** One service to keep bound: its component, the rebind interval and retry limit, and whether it stays bound with the screen off. */
public class BinderInfo {
    public final boolean enabled;
    public final String packageName;
    public final String serviceName;
    public final long interval;
    public final boolean screenOffBind;
    public final int maxRetryCount;

    public BinderInfo(boolean enabled, String packageName, String serviceName, long interval,
            boolean screenOffBind, int maxRetryCount) {
        this.enabled = enabled;
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.interval = interval;
        this.screenOffBind = screenOffBind;
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public String toString() {
        return "BinderInfo{enabled=" + enabled + ", packageName=" + packageName + ", serviceName=" + serviceName
                + ", interval=" + interval + ", screenOffBind=" + screenOffBind + ", maxRetryCount=" + maxRetryCount + "}";
    }
}
