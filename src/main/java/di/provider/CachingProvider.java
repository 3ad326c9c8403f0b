/*
 * Wraps a provider so its first result is computed once and then returned by every later call,
 * across threads. of() avoids wrapping twice, get() uses double-checked locking on the volatile
 * cachedValue, and checkRecursiveResult catches a delegate that re-enters get() on the same thread
 * and yields a second, different value.
 */
package di.provider;

import java.util.Objects;

import javax.inject.Provider;

public final class CachingProvider<T> implements Provider<T> {
    /**
     * Private sentinel that no delegate result can equal, so a null result still counts as cached.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object cachedValue = UNINITIALIZED;
    private volatile Provider<T> delegate;

    private CachingProvider(Provider<T> supplier) {
        this.delegate = supplier;
    }

    public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
        Objects.requireNonNull(delegate);
        // A provider that already caches is returned as is rather than wrapped a second time.
        if (delegate instanceof CachingProvider) {
            return delegate;
        }
        return new CachingProvider(delegate);
    }

    public static Object checkRecursiveResult(Object oldValue, Object newValue) {
        // Passes when nothing was cached yet or when the re-entrant call cached the very same
        // object; two different objects throw.
        if (!(oldValue != UNINITIALIZED) || oldValue == newValue) {
            return newValue;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + oldValue + " & " + newValue + ". This is likely due to a circular dependency.");
    }

    // Double-checked lazy initialization; the delegate is dropped once the value is cached.
    @Override
    public T get() {
        Object result = this.cachedValue;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.cachedValue;
                if (result == UNINITIALIZED) {
                    Object result2 = this.delegate.get();
                    // Reads cachedValue again because the delegate may call get() on this thread,
                    // re-enter the synchronized block and cache a value first.
                    this.cachedValue = checkRecursiveResult(this.cachedValue, result2);
                    this.delegate = null;
                    result = result2;
                }
            }
        }
        return (T) result;
    }
}
