/*
 * String constants for search, browse and detail page types; the class is not instantiable.
 */
package com.amazon.ihm.fence;

public final class PageType {
    private PageType() {}

    public static final String SEARCH = "SEARCH";
    public static final String BROWSE = "BROWSE";
    public static final String DETAIL = "DETAIL";
}
