/*
 * Builds a named EventConsumer from a payload class, an encoding and a byte transformer.
 */
package transport;

import com.google.android.datatransport.Encoding;

public interface TransportFactory {
    <T> EventConsumer<T> create(String name, Class<T> clazz, Encoding encoding, Transformer<T, byte[]> transformer);

}
