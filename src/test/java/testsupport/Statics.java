package testsupport;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Singletons outlive a Robolectric test; each test starts them afresh. */
public final class Statics {
    private Statics() {
    }

    public static void reset(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            if (Map.class.isAssignableFrom(f.getType())) {
                ((Map<?, ?>) f.get(null)).clear();
            } else if (f.getType() == boolean.class) {
                f.setBoolean(null, false);
            } else {
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for work handed to the background executor, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
