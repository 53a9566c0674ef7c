package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class GetProductCategoriesInput extends StoreSpecificRequest {

    private final String version;

    /**
     * version is the cached catalogue version, or null to ask for the latest one.
     */
    public GetProductCategoriesInput(String storeId, String version) {
        super(storeId);
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return super.toString() +
                MoreObjects.toStringHelper(this)
                .add("version", getVersion())
                .toString();
    }
}
