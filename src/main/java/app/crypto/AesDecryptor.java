/*
 * Decrypts AES-CBC data with PKCS5 padding, using a key and IV that are checked when the object is
 * built. The Cipher is created on the first decrypt call and reused after that.
 */
package app.crypto;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.base.BaseCipher;

public class AesDecryptor extends BaseCipher {
    private final byte[] key;
    private final byte[] iv;
    private Cipher cipher;

    public AesDecryptor(byte[] key, byte[] iv) throws IOException {
        this.key = key;
        this.iv = iv;
        // Only 16, 24 or 32 byte keys (AES-128/192/256) and a 16 byte IV, which is the AES block
        // size, are accepted. Any other length throws an IOException with no message.
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IOException();
        } else if (iv.length != 16) {
            throw new IOException();
        }
    }

    private void initCipher() throws Exception {
        if (this.cipher == null) {
            SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(2, keySpec, ivSpec);
            this.cipher = aesCipher;
        }

    }

    public byte[] decrypt(byte[] data) throws Exception {
        this.initCipher();
        // doFinal throws when the input length is not a multiple of 16 bytes or when the padding
        // does not check out.
        return this.cipher.doFinal(data);
    }
}
