package com.amazon.ihm.richard.stores;

import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.Gravity;

import com.amazon.ihm.fence.Coordinates;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.immutables.value.Value;

/**
 * The class that represents a map marker on the Here Maps API.
 */
@Value.Immutable
public interface MapMarker {

    /**
     * Each value equals its android.view.Gravity constant, so it goes straight to Gravity.apply to
     * compute the icon anchor.
     */
    @IntDef({IconGravity.CENTER, IconGravity.TOP, IconGravity.BOTTOM, IconGravity.LEFT, IconGravity.RIGHT,
            IconGravity.CENTER_HORIZONTAL, IconGravity.CENTER_VERTICAL, IconGravity.START, IconGravity.END})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IconGravity {
        int CENTER = Gravity.CENTER;
        int TOP = Gravity.TOP;
        int BOTTOM = Gravity.BOTTOM;
        int LEFT = Gravity.LEFT;
        int RIGHT = Gravity.RIGHT;
        int CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;
        int CENTER_VERTICAL = Gravity.CENTER_VERTICAL;
        int START = Gravity.START;
        int END = Gravity.END;
    }

    // The unique location id for the map marker
    @NonNull
    String getId();

    /**
     * This is shown as the HERE marker title. The id, not this text, is stored as the HERE
     * description.
     */
    @NonNull
    String getDescription();

    @NonNull
    Coordinates getCoordinates();

    // the drawable resource for the icon of this map marker
    @DrawableRes
    int getIconResource();

    /**
     * Each distinct scale is cached as its own bitmap per icon resource. A scale must keep the
     * icon at least 1 px wide and high.
     */
    @IconGravity
    int getIconGravity();

    float getUnfocusedIconScale();

    float getFocusedIconScale();
}
