package di.provider;

import javax.inject.Provider;

/**
 * Marker type. It adds no members to Provider.
 */
public interface ScopedProvider<T> extends Provider<T> {
}
