/*
 * Reports the Kotlin standard library version, or null when those classes are missing at runtime.
 */
package app.version;

public final class SdkVersionProvider {
    public static String getVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

}
