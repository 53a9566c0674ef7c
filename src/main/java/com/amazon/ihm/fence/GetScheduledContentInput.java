/*
 * Request naming a store, a page type, a page id and a set of slot names. Unlike the product
 * requests it does not extend StoreSpecificRequest, and it keeps storeId itself with no null
 * check.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

public class GetScheduledContentInput {

    private final String storeId;
    private final String pageType;
    private final String pageId;
    private final Set<String> slots;

    public GetScheduledContentInput(String storeId, String pageType, String pageId,  Collection<String> slots) {
        this.storeId = storeId;
        this.pageType = pageType;
        this.pageId = pageId;
        // ImmutableSet.copyOf snapshots the slots and drops duplicates, and it throws
        // NullPointerException if slots is null or holds a null, so later changes to the caller's
        // collection do not show here.
        this.slots = ImmutableSet.copyOf(slots);
    }

    public String getStoreId() {
        return storeId;
    }

    public String getPageType() {
        return pageType;
    }

    public String getPageId() {
        return pageId;
    }

    public Set<String> getSlots() {
        return slots;
    }

    @Override
    public String toString() {
        // super is Object here, so the text starts with the class name and identity hash before
        // the helper's fields.
        return super.toString() +
                MoreObjects.toStringHelper(this)
                        .add("storeId", getStoreId())
                        .add("pageType", getPageType())
                        .add("pageId", getPageId())
                        .add("slots", getSlots())
                        .toString();
    }
}
