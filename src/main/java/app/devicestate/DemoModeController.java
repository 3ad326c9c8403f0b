package app.devicestate;

import android.content.Context;

import app.guard.AppService;

/**
 * Demo-mode module of the app service; it holds no work of its own yet.
 */
public class DemoModeController extends AppService.ServiceModule {
    private static DemoModeController instance;

    public static DemoModeController getInstance() {
        if (instance == null) {
            instance = new DemoModeController();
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
