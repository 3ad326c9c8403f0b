/*
 * Encrypts data with an RSA public key using PKCS1 padding. The constructor only stores the key
 * bytes produced by the inherited decode, and the key and Cipher are built on the first encrypt,
 * then reused. Exceptions from key parsing or encryption propagate to the caller.
 */
package crypto;

import android.annotation.SuppressLint;

import app.crypto.base.BaseCipher;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher extends BaseCipher {
    private final byte[] publicKeyBytes;
    private Cipher cipher;

    public RsaCipher(String publicKeyHexString) {
        this.publicKeyBytes = decode(publicKeyHexString);
    }

    @SuppressLint({"TrulyRandom"})
    private void initPublicKey() throws Exception {
        // Building happens once; later calls reuse the cached cipher, whose doFinal resets it for
        // the next message.
        if (this.cipher == null) {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.publicKeyBytes);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            this.cipher = cipher;
        }
    }

    public byte[] encryptString(String str) throws Exception {
        return encrypt(str.getBytes(Charset.forName("UTF-8")));
    }

    public byte[] encrypt(byte[] plain) throws Exception {
        initPublicKey();
        // PKCS1 padding caps the input at the key size minus 11 bytes, so a 2048-bit key takes at
        // most 245 bytes; longer input makes doFinal throw.
        return this.cipher.doFinal(plain);
    }
}
