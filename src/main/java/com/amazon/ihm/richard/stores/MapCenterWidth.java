package com.amazon.ihm.richard.stores;

import android.support.annotation.NonNull;

import com.amazon.ihm.fence.Coordinates;

import org.immutables.value.Value;

/**
 * A representation of a map's center and width from that center
 */
@Value.Immutable
public interface MapCenterWidth {
    /**
     * When set, the center and width are applied together, and the width becomes a zoom level
     * clamped to the map's range.
     */
    @NonNull
    Coordinates getCenter();

    // miles
    double getWidthMiles();
}
