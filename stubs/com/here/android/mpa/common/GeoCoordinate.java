// Stand-in for the HERE SDK's GeoCoordinate (com.here.android.mpa.common, not served by any registry): a latitude and longitude.
package com.here.android.mpa.common;

public class GeoCoordinate {
    private final double latitude;
    private final double longitude;

    /**
     * This stub keeps no altitude, unlike the HERE SDK's GeoCoordinate, which also carries one.
     */
    public GeoCoordinate(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof GeoCoordinate)) {
            return false;
        }
        final GeoCoordinate coordinate = (GeoCoordinate) other;
        return Double.compare(latitude, coordinate.latitude) == 0
                && Double.compare(longitude, coordinate.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
