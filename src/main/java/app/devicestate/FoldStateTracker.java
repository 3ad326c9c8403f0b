package app.devicestate;

import android.content.Context;

import app.guard.AppService;

/**
 * Fold-state module of the app service, added on foldable and flip devices; it holds no work of its own yet.
 */
public class FoldStateTracker extends AppService.ServiceModule {
    private static FoldStateTracker instance;

    public static FoldStateTracker getInstance() {
        if (instance == null) {
            instance = new FoldStateTracker();
        }
        return instance;
    }

    @Override
    public void create(Context context, AppService host) {
    }

    @Override
    public void start() {
    }

    @Override
    public void destroy() {
    }
}
