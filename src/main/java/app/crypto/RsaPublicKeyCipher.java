/*
 * Encrypts with RSA/PKCS1 and checks MD5withRSA signatures against one public key, given as an
 * encoded string and turned into bytes by the inherited decode method. The encrypting Cipher is
 * built on first use and cached, while each verify call rebuilds the PublicKey from the X.509
 * bytes.
 */
package app.crypto;

import android.annotation.SuppressLint;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import app.crypto.base.BaseCipher;

public class RsaPublicKeyCipher extends BaseCipher {
    private final byte[] publicKeyBytes;
    private Cipher cipher;

    public RsaPublicKeyCipher(String encodedKey) {
        this.publicKeyBytes = decode(encodedKey);
    }

    @SuppressLint({"TrulyRandom"})
    private void initEncryptCipher() throws Exception {
        if (this.cipher == null) {
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding. Otherwise generatePublic
            // throws an InvalidKeySpecException, which escapes from encrypt.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(1, publicKey);
            this.cipher = rsaCipher;
        }

    }

    private boolean verifySignature(byte[] data, byte[] signature) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Signature verifier = Signature.getInstance("MD5withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        // Returns false for a signature that does not match. A malformed signature can also throw
        // a SignatureException.
        return verifier.verify(signature);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        this.initEncryptCipher();
        return this.cipher.doFinal(data);
    }

    public boolean verify(byte[] data, byte[] signature) throws Exception {
        return this.verifySignature(data, signature);
    }
}
