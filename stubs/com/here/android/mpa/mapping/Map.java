// Stand-in for the HERE SDK's Map (com.here.android.mpa.mapping, not served by any registry): keeps center, zoom, bounding box and objects as the app sets them; draws nothing.
package com.here.android.mpa.mapping;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a {@link SupportMapFragment}. It keeps its center, zoom level and bounding box as the
 * app sets them, and the objects the app adds. The three views of the position agree through a
 * flat projection: at zoom level z the view shows 360 * width / (256 * 2^z) degrees of longitude,
 * and as many degrees per pixel of latitude. A box given to {@link #zoomTo} is kept as given.
 * Transform listeners are told of each change on the main thread, after the call has returned.
 */
public class Map {
    private static final double MIN_ZOOM_LEVEL = 0.0;
    private static final double MAX_ZOOM_LEVEL = 20.0;
    /** Miles per degree of longitude at the equator. */
    private static final double MILES_PER_DEGREE = 69.172;
    /** Centimetres per mile; the map scale relates a width on the screen to one on the ground. */
    private static final double CENTIMETRES_PER_MILE = 160934.0;
    /** Tap slop around a marker without an icon, in pixels. */
    private static final int DEFAULT_MARKER_SIZE = 48;

    private final float xdpi;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MapObject> mapObjects = new CopyOnWriteArrayList<>();
    private final List<OnTransformListener> transformListeners = new CopyOnWriteArrayList<>();
    private final PositionIndicator positionIndicator = new PositionIndicator();

    private int widthPixels;
    private int heightPixels;
    private GeoCoordinate center = new GeoCoordinate(0.0, 0.0);
    private double zoomLevel = MIN_ZOOM_LEVEL;
    private GeoBoundingBox boundingBox;

    Map(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        xdpi = metrics.xdpi > 0 ? metrics.xdpi : 160f;
        widthPixels = Math.max(1, metrics.widthPixels);
        heightPixels = Math.max(1, metrics.heightPixels);
        boundingBox = boxAround(center, zoomLevel);
    }

    /** The size of the view the map fills; the center and zoom level stay. */
    synchronized void setViewSize(final int width, final int height) {
        if (width <= 0 || height <= 0 || (width == widthPixels && height == heightPixels)) {
            return;
        }
        widthPixels = width;
        heightPixels = height;
        boundingBox = boxAround(center, zoomLevel);
    }

    /**
     * A negative zoom level keeps the current one. The orientation and tilt are not modelled.
     */
    public void setCenter(final GeoCoordinate newCenter, final Animation animation, final double newZoomLevel,
                          final float orientation, final float tilt) {
        synchronized (this) {
            center = newCenter;
            if (newZoomLevel >= 0) {
                zoomLevel = clampZoom(newZoomLevel);
            }
            boundingBox = boxAround(center, zoomLevel);
        }
        notifyTransform();
    }

    public synchronized GeoCoordinate getCenter() {
        return center;
    }

    public synchronized double getZoomLevel() {
        return zoomLevel;
    }

    public double getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public double getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    /** The map scale at a zoom level; it halves with each level. */
    public double getScaleFromZoomLevel(final double level) {
        return 360.0 * MILES_PER_DEGREE * CENTIMETRES_PER_MILE * xdpi / 256.0 / Math.pow(2.0, level);
    }

    public synchronized GeoBoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Shows the box: it is kept as given, the center moves to its middle and the zoom level becomes
     * the highest at which it fits the view.
     */
    public void zoomTo(final GeoBoundingBox box, final Animation animation, final float orientation) {
        synchronized (this) {
            final GeoCoordinate topLeft = box.getTopLeft();
            final GeoCoordinate bottomRight = box.getBottomRight();
            final double longitudeSpan = Math.abs(bottomRight.getLongitude() - topLeft.getLongitude());
            final double latitudeSpan = Math.abs(topLeft.getLatitude() - bottomRight.getLatitude());
            final double zoomForWidth = longitudeSpan == 0 ? MAX_ZOOM_LEVEL
                    : log2(360.0 * widthPixels / (256.0 * longitudeSpan));
            final double zoomForHeight = latitudeSpan == 0 ? MAX_ZOOM_LEVEL
                    : log2(360.0 * heightPixels / (256.0 * latitudeSpan));
            center = new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                    (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
            zoomLevel = clampZoom(Math.min(zoomForWidth, zoomForHeight));
            boundingBox = box;
        }
        notifyTransform();
    }

    public void addTransformListener(final OnTransformListener listener) {
        transformListeners.add(listener);
    }

    /** @return false when the object is already on the map */
    public boolean addMapObject(final MapObject mapObject) {
        if (mapObject == null || mapObjects.contains(mapObject)) {
            return false;
        }
        return mapObjects.add(mapObject);
    }

    /** @return false when the object is not on the map */
    public boolean removeMapObject(final MapObject mapObject) {
        return mapObjects.remove(mapObject);
    }

    /**
     * The markers whose icon covers the point of the view, in the order they were added. Each
     * icon is placed with its anchor point on the marker's coordinate.
     */
    public List<ViewObject> getSelectedObjects(final PointF point) {
        final List<ViewObject> selected = new ArrayList<>();
        for (final MapObject mapObject : mapObjects) {
            if (!(mapObject instanceof MapMarker)) {
                continue;
            }
            final MapMarker marker = (MapMarker) mapObject;
            final PointF position = toScreen(marker.getCoordinate());
            final long width = marker.getIcon() == null ? 0 : marker.getIcon().getWidth();
            final long height = marker.getIcon() == null ? 0 : marker.getIcon().getHeight();
            final float left;
            final float top;
            final float right;
            final float bottom;
            if (width > 0 && height > 0) {
                left = position.x - marker.getAnchorPoint().x;
                top = position.y - marker.getAnchorPoint().y;
                right = left + width;
                bottom = top + height;
            } else {
                left = position.x - DEFAULT_MARKER_SIZE / 2f;
                top = position.y - DEFAULT_MARKER_SIZE / 2f;
                right = left + DEFAULT_MARKER_SIZE;
                bottom = top + DEFAULT_MARKER_SIZE;
            }
            if (point.x >= left && point.x <= right && point.y >= top && point.y <= bottom) {
                selected.add(marker);
            }
        }
        return selected;
    }

    public PositionIndicator getPositionIndicator() {
        return positionIndicator;
    }

    private synchronized PointF toScreen(final GeoCoordinate coordinate) {
        final GeoCoordinate topLeft = boundingBox.getTopLeft();
        final GeoCoordinate bottomRight = boundingBox.getBottomRight();
        final double longitudeSpan = bottomRight.getLongitude() - topLeft.getLongitude();
        final double latitudeSpan = topLeft.getLatitude() - bottomRight.getLatitude();
        final float x = longitudeSpan == 0 ? 0f
                : (float) ((coordinate.getLongitude() - topLeft.getLongitude()) / longitudeSpan * widthPixels);
        final float y = latitudeSpan == 0 ? 0f
                : (float) ((topLeft.getLatitude() - coordinate.getLatitude()) / latitudeSpan * heightPixels);
        return new PointF(x, y);
    }

    private GeoBoundingBox boxAround(final GeoCoordinate middle, final double level) {
        final double degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, level));
        final double halfWidth = degreesPerPixel * widthPixels / 2;
        final double halfHeight = degreesPerPixel * heightPixels / 2;
        return new GeoBoundingBox(
                new GeoCoordinate(middle.getLatitude() + halfHeight, middle.getLongitude() - halfWidth),
                new GeoCoordinate(middle.getLatitude() - halfHeight, middle.getLongitude() + halfWidth));
    }

    private static double clampZoom(final double level) {
        return Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, level));
    }

    private static double log2(final double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private void notifyTransform() {
        final MapState state;
        synchronized (this) {
            state = new MapState(center, zoomLevel);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final OnTransformListener listener : transformListeners) {
                    listener.onMapTransformStart();
                    listener.onMapTransformEnd(state);
                }
            }
        });
    }

    /** Moves are applied at once; the animation is not modelled. */
    public enum Animation {
        NONE,
        LINEAR
    }

    public interface OnTransformListener {

        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }
}
