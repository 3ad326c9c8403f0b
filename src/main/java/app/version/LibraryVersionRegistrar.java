package app.version;

import android.content.Context;

import c1.c_2;
import c1.d_2;
import c1.q_2;

public class LibraryVersionRegistrar {
    public LibraryVersionRegistrar() {
    }

    /**
     * Registers a version that is fixed when the component is declared.
     */
    public static c_2<?> libraryComponent(String libraryName, String version) {
        return c_2.l(LibraryVersionBase.create(libraryName, version), LibraryVersionBase.class);
    }

    /**
     * Registers a version that is computed from the Context only when the component is resolved.
     */
    public static c_2<?> versionComponent(final String libraryName, final VersionExtractor<Context> extractor) {
        return c_2.m(LibraryVersionBase.class).b(q_2.j(Context.class)).e((container) -> {
            return create(libraryName, extractor, container);
        }).d();
    }

    private static LibraryVersionBase create(String libraryName, VersionExtractor extractor, d_2 container) {
        // The extractor receives the Context taken from the container.
        return LibraryVersionBase.create(libraryName, extractor.extract((Context)container.a(Context.class)));
    }

    public interface VersionExtractor<T> {
        String extract(T t);
    }
}
