/*
 * Wraps one AES key in a pair of CBC ciphers with PKCS5 padding, both set up once in the
 * constructor with the same key and the same fixed 16-byte IV, so decrypt reverses what encrypt
 * produced. Failures never reach the caller: they are logged and the method returns null.
 */
package crypto;

import android.util.Log;

import com.transsion.dataservice.util.DCSUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw, the error is
     * logged, and the ciphers stay null or uninitialized, after which both methods return null.
     */
    public AesCipher(byte[] data) {
        try {
            SecretKeySpec skeySpecEncrypt = new SecretKeySpec(data, "AES");
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpecEncrypt = new IvParameterSpec("abcdefghijk1mnop".getBytes());
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpecEncrypt, ivSpecEncrypt);

            SecretKeySpec skeySpecDecrypt = new SecretKeySpec(data, "AES");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpecDecrypt = new IvParameterSpec("abcdefghijk1mnop".getBytes());
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpecDecrypt, ivSpecDecrypt);
        } catch (Exception e) {
            DCSUtils.logger.i(Log.getStackTraceString(e));
        }
    }

    public byte[] decrypt(byte[] cipher) {
        if (decryptCipher != null) {
            try {
                // doFinal returns the cipher to its starting IV state, so each call handles an
                // independent message; bad padding or a length that is not a multiple of 16 ends
                // in the catch and yields null.
                return decryptCipher.doFinal(cipher);
            } catch (Exception e) {
                DCSUtils.logger.i(Log.getStackTraceString(e));
            }
        }
        return null;
    }

    public byte[] encrypt(String plain) {
        if (encryptCipher != null) {
            try {
                // The text is encoded as UTF-8 before padding, so a 5-byte string pads to one
                // 16-byte block and a 16-byte string grows to 32 bytes.
                return encryptCipher.doFinal(plain.getBytes("UTF-8"));
            } catch (Exception e) {
                DCSUtils.logger.i(Log.getStackTraceString(e));
            }
        }
        return null;
    }
}
