package app.version;

/**
 * Supplies the user agent of the registered SDK versions.
 */
public interface SdkInfoProvider {
    String getUserAgent();
}
