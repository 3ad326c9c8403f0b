/*
 * Produces the SDK user-agent string from the registered library versions. component() declares a
 * dependency on the set of LibraryVersionBase entries, and create builds the instance from that
 * set. The fixed part of the string is computed once, at construction. getUserAgent then appends
 * the versions found in VersionRegistry on each call.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionComponent implements SdkInfoProvider {
    private final String versionString;
    private final VersionRegistry infoProvider;

    LibraryVersionComponent(Set<LibraryVersionBase> libraryVersions, VersionRegistry infoProvider) {
        this.versionString = buildVersionString(libraryVersions);
        this.infoProvider = infoProvider;
    }

    public static Component<SdkInfoProvider> component() {
        return Component.builder(SdkInfoProvider.class).add(Dependency.setOf(LibraryVersionBase.class)).factory((componentContainer) -> {
            return create(componentContainer);
        }).build();
    }

    private static SdkInfoProvider create(ComponentContainer container) {
        Set<LibraryVersionBase> libraryVersions = container.setOf(LibraryVersionBase.class);
        return new LibraryVersionComponent(libraryVersions, VersionRegistry.getInstance());
    }

    /**
     * Joins entries as name/version, separated by single spaces, in the set's iteration order.
     * Example: a 1.0 and b 2 give "a/1.0 b/2"; an empty set gives an empty string.
     */
    private static String buildVersionString(Set<LibraryVersionBase> libraryVersionSet) {
        StringBuilder b = new StringBuilder();
        Iterator iterator = libraryVersionSet.iterator();

        while (iterator.hasNext()) {
            LibraryVersionBase libraryVersion = (LibraryVersionBase) iterator.next();
            b.append(libraryVersion.getLibraryName()).append('/').append(libraryVersion.getVersion());
            if (iterator.hasNext()) {
                b.append(' ');
            }
        }

        return b.toString();
    }

    @Override
    public String getUserAgent() {
        // Registry versions are read on every call, so versions added after construction still
        // appear.
        if (this.infoProvider.getRegisteredVersions().isEmpty()) {
            return this.versionString;
        } else {
            String baseString = this.versionString;
            return baseString + " " + buildVersionString(this.infoProvider.getRegisteredVersions());
        }
    }
}
