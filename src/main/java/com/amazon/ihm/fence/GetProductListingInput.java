/*
 * Request for a page of products in one category of a store. The constructor checks arguments
 * before storing them: categoryId must be non-null, and the paging values are optional but
 * range-checked when given. Version is stored unchecked, and toString prepends the parent's text.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class GetProductListingInput extends StoreSpecificRequest {

    private Long categoryId;
    private Integer pageNumber;
    private Integer pageSize;
    private String version;

    /**
     * Passes null for both paging values, which skips both range checks below.
     */
    public GetProductListingInput(String storeId, Long categoryId, String version) {
        this(storeId, categoryId, version, null, null);
    }

    public GetProductListingInput(
            String storeId, Long categoryId, String version, Integer pageNumber, Integer pageSize) {
        super(storeId);

        this.categoryId = Preconditions.checkNotNull(categoryId);
        // Zero is accepted, so page numbers start at 0; a value such as -1 throws
        // IllegalArgumentException.
        if (pageNumber != null) {
            Preconditions.checkArgument(pageNumber >= 0);
        }
        this.pageNumber = pageNumber;
        // Size must be at least 1; for example 0 throws IllegalArgumentException.
        if (pageSize != null) {
            Preconditions.checkArgument(pageSize > 0);
        }
        this.pageSize = pageSize;
        this.version = version;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return super.toString() +
                MoreObjects.toStringHelper(this)
                .add("categoryId", getCategoryId())
                .add("pageNumber", getPageNumber())
                .add("pageSize", getPageSize())
                .add("version", getVersion())
                .toString();
    }
}
