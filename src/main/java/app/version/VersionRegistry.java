package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Versions registered at run time, process-wide.
 */
public class VersionRegistry {
    private static volatile VersionRegistry instance;

    private final Set<LibraryVersionBase> versions = new HashSet<>();

    public static VersionRegistry getInstance() {
        if (instance == null) {
            synchronized (VersionRegistry.class) {
                if (instance == null) {
                    instance = new VersionRegistry();
                }
            }
        }
        return instance;
    }

    public void registerVersion(String libraryName, String version) {
        synchronized (versions) {
            versions.add(LibraryVersionBase.create(libraryName, version));
        }
    }

    public Set<LibraryVersionBase> getRegisteredVersions() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
