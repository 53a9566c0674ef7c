// Stand-in for the HERE SDK's MapGesture (com.here.android.mpa.mapping, not served by any registry): the gestures on the map view.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the gesture listeners of a map view. A tap on the view of {@link SupportMapFragment} goes
 * to them in the order they were added, until one consumes it.
 */
public class MapGesture {
    private final List<OnGestureListener> listeners = new CopyOnWriteArrayList<>();

    MapGesture() {
    }

    public void addOnGestureListener(final OnGestureListener listener) {
        listeners.add(listener);
    }

    /** @return true when a listener consumed the tap */
    boolean dispatchTap(final PointF point) {
        for (final OnGestureListener listener : listeners) {
            if (listener.onTapEvent(point)) {
                return true;
            }
        }
        return false;
    }

    public interface OnGestureListener {

        /** @return true to consume the tap */
        boolean onTapEvent(PointF point);

        /**
         * A listener that consumes nothing; override what is needed.
         */
        class OnGestureListenerAdapter implements OnGestureListener {

            @Override
            public boolean onTapEvent(final PointF point) {
                return false;
            }
        }
    }
}
