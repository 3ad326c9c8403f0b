package binder;

import java.util.List;

/** The binder config: whether binding is on, and the services to keep bound. */
public class BinderConfig {
    public final boolean enabled;
    public final List<BinderInfo> binderInfos;

    public BinderConfig(boolean enabled, List<BinderInfo> binderInfos) {
        this.enabled = enabled;
        this.binderInfos = binderInfos;
    }

    @Override
    public String toString() {
        return "BinderConfig{enabled=" + enabled + ", binderInfos=" + binderInfos + "}";
    }
}
