// Stand-in for the HERE SDK's GeoPosition (com.here.android.mpa.common, not served by any registry): a position fix.
package com.here.android.mpa.common;

public class GeoPosition {
    private final GeoCoordinate coordinate;

    GeoPosition(final GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
