package com.amazon.ihm.richard.util;

import java.util.Collection;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * @param collection a collection, possibly null
     * @return true if the collection is null or has no elements
     */
    public static boolean isNullOrEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
