package testsupport;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.athena.ThreadUtils;
import app.device.info.BackgroundExecutor;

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

    /** Waits until the background executor and then the io executor have run what they were handed. */
    public static void waitForBackground() {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(BackgroundExecutor.class, "POOL");
        // A task handed to an idle thread counts as active only once that thread wakes: the pool
        // must be idle on two polls in a row with no task finished in between.
        long[] done = {-1};
        waitFor(() -> {
            long now = pool.getCompletedTaskCount();
            boolean idle = pool.getActiveCount() == 0 && now == done[0];
            done[0] = now;
            return idle;
        });
        AtomicBoolean io = new AtomicBoolean();
        ThreadUtils.executeIo(() -> io.set(true));
        waitFor(io::get);
    }
}
