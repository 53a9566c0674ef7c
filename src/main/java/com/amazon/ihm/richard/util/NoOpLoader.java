package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v4.content.Loader;

/**
 * This allows a loader callback to be set without contributing to the loading state.
 * @param <D>
 */
public class NoOpLoader<D> extends Loader<D> {
    /**
     * This allows a loader callback to be set without contributing to the loading state.
     * @param context
     */
    public NoOpLoader(Context context) {
        // Adds no loading behavior; all behavior comes from the base Loader.
        super(context);
    }
}
