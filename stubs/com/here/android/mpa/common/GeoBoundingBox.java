// Stand-in for the HERE SDK's GeoBoundingBox (com.here.android.mpa.common, not served by any registry): the area between two corners.
package com.here.android.mpa.common;

public class GeoBoundingBox {
    private final GeoCoordinate topLeft;
    private final GeoCoordinate bottomRight;

    public GeoBoundingBox(final GeoCoordinate topLeft, final GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public GeoCoordinate getTopLeft() {
        return topLeft;
    }

    public GeoCoordinate getBottomRight() {
        return bottomRight;
    }

    @Override
    public String toString() {
        return "[" + topLeft + " - " + bottomRight + "]";
    }
}
