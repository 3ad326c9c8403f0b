package app.remote;

import java.util.function.Supplier;

/**
 * Finds the implementation of a remote interface by class name (its static getInstance()), so
 * this package needs no compile-time link to it. When the class is missing or is not a T, the
 * fallback (the interface's no-op Impl) stands in.
 */
public class CommandHost<T> {
    private final String implClass;
    private final Class<T> type;
    private final Supplier<T> fallback;
    private volatile T instance;

    public CommandHost(String implClass, Class<T> type, Supplier<T> fallback) {
        this.implClass = implClass;
        this.type = type;
        this.fallback = fallback;
    }

    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    Object found = null;
                    try {
                        found = Class.forName(implClass).getMethod("getInstance").invoke(null);
                    } catch (ReflectiveOperationException | LinkageError e) {
                        android.util.Log.w("CommandHost", "no " + implClass + ": " + e);
                    }
                    instance = type.isInstance(found) ? type.cast(found) : fallback.get();
                }
            }
        }
        return instance;
    }
}
