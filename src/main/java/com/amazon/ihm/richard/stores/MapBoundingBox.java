package com.amazon.ihm.richard.stores;

import android.support.annotation.NonNull;

import com.amazon.ihm.fence.Coordinates;

import org.immutables.value.Value;

/**
 * The boundary coordinates to use with the MapApiManager
 */
@Value.Immutable
public interface MapBoundingBox {

    @NonNull
    Coordinates getTopLeft();

    @NonNull
    Coordinates getBottomRight();
}
