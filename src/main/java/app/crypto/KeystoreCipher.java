/*
 * Encrypts and decrypts with RSA/PKCS1 using the key pair stored under the alias "crypto" in the
 * Android keystore. The constructor asks KeystoreKeyManager to create that pair if it is missing
 * and ignores whether that worked. Each encrypt or decrypt call then looks the key up again,
 * builds its Cipher once and caches it for later calls.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import app.crypto.base.BaseCipher;

public class KeystoreCipher extends BaseCipher {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public KeystoreCipher(Context context) {
        KeystoreKeyManager.getInstance().ensureKeyPair(context);
    }

    @SuppressLint({"TrulyRandom"})
    private void initEncryptCipher() throws Exception {
        // The key is fetched before the cache check. If the pair has gone missing, every call
        // throws, even when a Cipher is already cached.
        PublicKey publicKey = getPublicKey();
        if (publicKey == null) {
            throw new Exception("key not created, please try later");
        } else {
            if (this.encryptCipher == null) {
                Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Mode 1 is Cipher.ENCRYPT_MODE, and mode 2 in initDecryptCipher is DECRYPT_MODE.
                rsaCipher.init(1, publicKey);
                this.encryptCipher = rsaCipher;
            }

        }
    }

    private void initDecryptCipher() throws Exception {
        PrivateKey privateKey = getPrivateKey();
        if (privateKey == null) {
            throw new Exception("key not created, please try later");
        } else {
            if (this.decryptCipher == null) {
                Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsaCipher.init(2, privateKey);
                this.decryptCipher = rsaCipher;
            }

        }
    }

    private static PrivateKey getPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (PrivateKey)keyStore.getKey("crypto", (char[])null);
        } catch (Exception e) {
            return null;
        }
    }

    private static PublicKey getPublicKey() {
        PublicKey publicKey = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // When the alias has no certificate, getCertificate returns null. The exception that
            // follows is swallowed, so null is returned, and the init methods turn that into an
            // exception.
            publicKey = keyStore.getCertificate("crypto").getPublicKey();
        } catch (Exception e) {
        }

        return publicKey;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        this.initDecryptCipher();
        return this.decryptCipher.doFinal(data);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        this.initEncryptCipher();
        // With PKCS1 padding, one call can take at most the key's modulus length minus 11 bytes of
        // input.
        return this.encryptCipher.doFinal(data);
    }
}
