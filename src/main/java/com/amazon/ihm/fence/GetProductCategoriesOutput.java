/*
 * Response carrying a list of menu Category values, a version string and a flag for whether a
 * newer version exists. Jackson fills all three through the annotated constructor, the getters
 * return them as stored, and toString prints them.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Category;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

public class GetProductCategoriesOutput {

    private final List<Category> categories;
    private final String version;
    /**
     * Boxed Boolean, so an absent JSON value stays null rather than false; callers of
     * isNewVersionAvailable must handle null before unboxing.
     */
    private final Boolean newVersionAvailable;

    @JsonCreator
    public GetProductCategoriesOutput(
            @JsonProperty("categories") List<Category> categories,
            @JsonProperty("version") String version,
            @JsonProperty("newVersionAvailable") Boolean newVersionAvailable) {
        this.categories = categories;
        this.version = version;
        this.newVersionAvailable = newVersionAvailable;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public String getVersion() {
        return version;
    }

    public Boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }

    @Override
    public String toString() {
        // Labels the list productCategories, so the printed name differs from the JSON key
        // categories.
        return MoreObjects.toStringHelper(this)
                .add("productCategories", getCategories())
                .add("version", getVersion())
                .add("newVersionAvailable", isNewVersionAvailable())
                .toString();
    }
}
