/*
 * Reads the Google Sign-In account saved in the com.google.android.gms.signin preferences file
 * through one shared instance. getGoogleSignInAccount looks up the default account id, builds the
 * per-account key from it and parses the stored JSON. It returns null when any step finds nothing
 * or the JSON is malformed.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountStore {
    private static final Lock instanceLock = new ReentrantLock();
    @GuardedBy("sLk")
    private static SignInAccountStore instance;
    private final Lock lock = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    SignInAccountStore(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * The instance is created once under instanceLock and holds the application context, not the
     * caller's.
     */
    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            SignInAccountStore signInAccountStore = instance;
            return signInAccountStore;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins the parts with a colon, and a null str becomes the text null. Example:
     * googleSignInAccount and id 42 give googleSignInAccount:42.
     */
    private static final String buildKey(String key, String str) {
        return new StringBuilder(key.length() + 1 + String.valueOf(str).length()).append(key).append(":").append(str).toString();
    }

    public GoogleSignInAccount getGoogleSignInAccount() {
        String string = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount googleSignInAccount = null;
        if (!TextUtils.isEmpty(string)) {
            string = getString(buildKey("googleSignInAccount", string));
            if (string != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.zab(string);
                } catch (JSONException e) {
                    // a malformed stored account is treated as absent
                }
            }
        }
        return googleSignInAccount;
    }

    /**
     * Returns null for a missing key; reads are serialized by the instance lock.
     */
    protected final String getString(String key) {
        this.lock.lock();
        try {
            String string = this.prefs.getString(key, null);
            return string;
        } finally {
            this.lock.unlock();
        }
    }
}
