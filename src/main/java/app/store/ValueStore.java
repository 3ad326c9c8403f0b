package app.store;

/**
 * {@code ValueStore} is an interface for anything be able to store.
 * @param <T> value object to store.
 */
public interface ValueStore<T> {
    T read();
    boolean write(T input);
}
