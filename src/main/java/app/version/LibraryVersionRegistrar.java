/*
 * Builds components that contribute LibraryVersionBase entries to the set that
 * LibraryVersionComponent consumes.
 */
package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionRegistrar {
    public LibraryVersionRegistrar() {
    }

    public static Component<?> libraryComponent(String libraryName, String version) {
        // The version is fixed when the component is declared.
        return Component.intoSet(LibraryVersionBase.create(libraryName, version), LibraryVersionBase.class);
    }

    /**
     * The version is computed later, when the container creates the component, by passing the
     * required Context to the extractor.
     */
    public static Component<?> versionComponent(final String libraryName, final VersionExtractor<Context> extractor) {
        return Component.intoSetBuilder(LibraryVersionBase.class).add(Dependency.required(Context.class)).factory((container) -> {
            return create(libraryName, extractor, container);
        }).build();
    }

    /**
     * The raw VersionExtractor type lets the extractor take the Context obtained from the
     * container.
     */
    private static LibraryVersionBase create(String libraryName, VersionExtractor extractor, ComponentContainer container) {
        return LibraryVersionBase.create(libraryName, extractor.extract((Context)container.get(Context.class)));
    }

    public interface VersionExtractor<T> {
        String extract(T t);
    }
}
