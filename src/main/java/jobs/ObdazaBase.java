package jobs;

import com.obdaza.BuildConfig;

/** Base of {@link Obdaza}: the build's debug constant. */
public class ObdazaBase {
    public static final boolean DEBUG = BuildConfig.DEBUG;
}
