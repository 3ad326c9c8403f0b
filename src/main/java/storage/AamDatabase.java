package storage;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class AamDatabase {
    /** An InputStream over the buffer's remaining bytes. */
    public static InputStream toInputStream(final ByteBuffer buffer) {
        return new InputStream() {
            @Override
            public int read() {
                return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (!buffer.hasRemaining()) return -1;
                int n = Math.min(len, buffer.remaining());
                buffer.get(b, off, n);
                return n;
            }
        };
    }
}
