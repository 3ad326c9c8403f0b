package app.crypto.base;

import app.common.HexUtil;

/** Base of the ciphers: keys arrive as hex strings. */
public abstract class BaseCipher {
    protected static byte[] decode(String hex) {
        return HexUtil.hexToBytes(hex);
    }
}
