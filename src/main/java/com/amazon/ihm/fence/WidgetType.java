/*
 * Non-instantiable holder of widget type names. Each constant's value equals its own identifier,
 * and Widget uses these as the subtype names it matches against a widget's JSON "type" property.
 */
package com.amazon.ihm.fence;

/**
 * Constants representing the different supported widget types.
 */
public final class WidgetType {

    public static final String ASIN_LIST = "ASIN_LIST";

    public static final String FEATURED_PRODUCT = "FEATURED_PRODUCT";

    public static final String LARGE_BILLBOARD = "LARGE_BILLBOARD";

    public static final String PRODUCT_4PACK = "PRODUCT_4PACK";

    public static final String PROMOTION = "PROMOTION";

    public static final String DETAILED_PROMOTION = "DETAILED_PROMOTION";

    public static final String SMALL_BILLBOARD = "SMALL_BILLBOARD";

    public static final String TEXT = "TEXT";

    public static final String TITLE = "TITLE";

    /**
     * Private so the constant holder can't be instantiated.
     */
    private WidgetType() {

    }

}
