/*
 * Creates a value on first request and hands back that same value afterwards.
 */
package app.remote;

import java.util.function.Supplier;

public class LazySingleton<T, S extends T>
{
    private final Class<T> type;
    private final Supplier<S> subFactory;
    
    @SuppressWarnings("unused")
    private final Supplier<T> factory;
    
    private S instance;
    
    public LazySingleton(Class<T> type, Supplier<T> factory,
            Supplier<S> subFactory) {
        this.type = type;
        this.factory = factory;
        this.subFactory = subFactory;
    }
    
    /**
     * The first call runs subFactory and caches its result. If subFactory returned null, the next
     * call runs it again.
     */
    public S get() {
        if (instance == null) {
            this.instance = subFactory.get();
        }
        return instance;
    }
}
