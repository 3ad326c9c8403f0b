package flow;

/**
 * Hands one result of a {@link Flow} step back, possibly later and from another thread.
 */
public interface Emitter<T> {
    void emit(T value);
}
