package com.amazon.ihm.richard.stores;

import com.amazon.ihm.fence.Store;

import java.util.List;

import org.immutables.value.Value;

/**
 * A container for grouping stores together.
 */
@Value.Immutable
public interface StoreGroup {
    /**
     * Gets the name of the group.
     * @return group name.
     */
    String getName();

    /**
     * Gets the list of stores that are part of the group.
     * @return list of stores.
     */
    List<Store> getStores();
}
