package app.version;

/**
 * A library name with its version, e.g. ("fire-core", "21.0.0").
 */
public abstract class LibraryVersionBase {
    public abstract String getLibraryName();

    public abstract String getVersion();

    public static LibraryVersionBase create(String libraryName, String version) {
        return new LibraryVersion(libraryName, version);
    }
}
