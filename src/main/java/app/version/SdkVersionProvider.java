package app.version;

public final class SdkVersionProvider {
    public static String getVersion() {
        try {
            return s6.d_2.f.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

}
