/*
 * Single-method conversion from one type to another, such as payload to bytes.
 */
package transport;

public interface Transformer<T, U> {
    U apply(T input);
}
