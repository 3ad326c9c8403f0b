/*
 * Keeps one process-wide instance that checks for the RSA key pair under the alias "crypto" in the
 * Android keystore and generates it when needed. ensureKeyPair generates only when hasKeyPair
 * cannot read both the private key and the certificate, so repeated calls leave an existing pair
 * as it is.
 */
package app.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class KeystoreKeyManager {
    private static KeystoreKeyManager instance;

    private KeystoreKeyManager() {
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KeystoreKeyManager getInstance() {
        if (instance == null) {
            instance = new KeystoreKeyManager();
        }

        return instance;
    }

    private boolean hasKeyPair() {
        boolean present;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey privateKey = (PrivateKey)keyStore.getKey("crypto", (char[])null);
            // A missing certificate makes this line throw. The catch turns that into false, the
            // same result as a missing private key.
            PublicKey publicKey = keyStore.getCertificate("crypto").getPublicKey();
            if (privateKey != null && publicKey != null) {
                present = true;
            } else {
                present = false;
            }
        } catch (Exception e) {
            present = false;
        }

        return present;
    }

    // Creates the "crypto" RSA key pair in the Android keystore (encrypt/decrypt, valid for 100 years) if missing.
    public boolean ensureKeyPair(Context context) {
        boolean success = true;
        if (!this.hasKeyPair()) {
            GregorianCalendar notBefore = new GregorianCalendar();
            GregorianCalendar notAfter = new GregorianCalendar();
            // Field 1 is Calendar.YEAR.
            notAfter.add(1, 100);

            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                // Purpose 3 combines PURPOSE_ENCRYPT and PURPOSE_DECRYPT. The keystore allows only
                // the padding listed here, which matches the RSA/ECB/PKCS1Padding transformation
                // that KeystoreCipher uses.
                generator.initialize((new KeyGenParameterSpec.Builder("crypto", 3)).setCertificateSubject(new X500Principal("CN=crypto")).setEncryptionPaddings("PKCS1Padding").setCertificateSerialNumber(BigInteger.valueOf(1337L)).setCertificateNotBefore(notBefore.getTime()).setCertificateNotAfter(notAfter.getTime()).build());
                generator.generateKeyPair();
            } catch (Exception e) {
                success = false;
            }
        }

        // Returns true when the pair already existed or was generated, and false only when
        // generation threw.
        return success;
    }
}
