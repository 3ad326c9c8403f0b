/*
 * Computes the MD5 of a byte array and renders the 16-byte digest as 32 lowercase hex characters.
 * md5Hex passes "MD5" down a chain of private helpers: getMessageDigest, digest, toHexChars, then
 * String construction. Each call gets a fresh MessageDigest instance, so calls share no digest
 * state.
 */
package app.device.info;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hex {

    private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static byte[] digest(String algorithm, byte data[]) {
        return getMessageDigest(algorithm).digest(data);
    }

    private static char[] digestToHexChars(String algorithm, byte data[]) {
        return toHexChars(digest(algorithm, data));
    }

    private static String digestToHexString(String algorithm, byte data[]) {
        return new String(digestToHexChars(algorithm, data));
    }

    /**
     * The fixed length of 32 matches MD5's 16-byte digest, with two characters per byte, high
     * nibble first. Masking before the shift avoids sign extension. For byte 0xA7 (-89), (0xf0 &
     * b) >>> 4 is 10, giving 'a', and b & 0xf is 7, giving '7'.
     */
    private static char[] toHexChars(byte data[]) {
        char out[] = new char[32];
        for (int i = 0; i < 32; i += 2) {
            byte b = data[i / 2];
            out[i] = HEX_CHARS[(0xf0 & b) >>> 4];
            out[i + 1] = HEX_CHARS[b & 0xf];
        }
        return out;
    }

    private static MessageDigest getMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked IllegalStateException, so md5Hex
            // declares no exceptions.
            throw new IllegalStateException("Could not find MessageDigest with algorithm \""
                    + algorithm + "\"", e);
        }
    }

    public static String md5Hex(byte[] data) {
        return digestToHexString("MD5", data);
    }

}
