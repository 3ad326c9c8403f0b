package util;

import android.content.Context;

/** Holds the application context for code that has no context of its own. */
public class ContextHolder {
    private static volatile Context context;

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context get() {
        return context;
    }
}
