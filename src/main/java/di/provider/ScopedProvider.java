package di.provider;

import inject.Supplier2;

/**
 * Marker type. It adds no members to Supplier2.
 */
public interface ScopedProvider<T> extends Supplier2<T> {
}
