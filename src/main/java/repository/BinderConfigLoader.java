package repository;

import android.content.Context;

/** Provider of TPMS binder config. */
public interface BinderConfigLoader {

    /** Loads binder config. */
    binder.BinderConfig loadBinderConfig(Context context);
}
