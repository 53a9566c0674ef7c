/*
 * Wraps a HERE SupportMapFragment so the app can place, focus and clear store markers and read or
 * move the visible region using its own value types. initializeApi must run first: it swaps in a
 * new fragment and, once the engine reports success, stores the map, derives the zoom-to-scale
 * base and sets the initialized flag. Every public operation that touches the map checks that flag
 * first; the ones returning a value throw, the rest return without effect. Markers are tracked by
 * location id alongside the HERE objects that draw them, and focusing replaces a marker's HERE
 * object with one drawn at another icon scale, taken from a soft-reference bitmap cache.
 */
package com.amazon.ihm.richard.stores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.math.MathUtils;
import android.support.v4.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.Coordinates;
import com.amazon.ihm.fence.ImmutableCoordinates;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.SupportMapFragment;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.immutables.value.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides an interface for usage with Here MapAPI
 */
public class MapApiManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MapApiManager.class);
    /**
     * Default view center used by goToMapDefaultCenterWidth, given as latitude then longitude.
     */
    private static final GeoCoordinate CONTINENTAL_US_CENTER = new GeoCoordinate(39.5, -98.5);

    /**
     * This flag becomes true only after the engine reports success. Until then map is null and
     * every operation is refused through isInitializedInternal.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Application resources, used both for the display metrics read in the constructor and for
     * decoding marker icon drawables.
     */
    private final Resources resources;
    /* Cache of map marker icon bitmaps per resource id and scale, so a bitmap is not recreated
     * every time a marker is focused or unfocused. Soft references let the bitmaps be reclaimed
     * under memory pressure.
     */
    private final java.util.Map<Integer, ArrayMap<Float, SoftReference<Bitmap>>> resourceIdToMapMarkerIconBitmaps;
    /**
     * Keyed by MapMarker id; each value pairs the app's marker with the HERE marker currently on
     * the map. The HERE side is replaced whenever a marker is rescaled, so never keep a wrapper
     * across a focus change.
     */
    private final java.util.Map<String, MapMarkerWrapper> locationIdToMapMarker;
    /**
     * Physical screen width at construction time, e.g. 1080 px at an xdpi of 420 gives about 2.57
     * inches. It converts between map scale and the width in miles, so it is not updated on
     * rotation.
     */
    private final double screenWidthInches;

    /**
     * Null when no marker is focused; it is otherwise expected to be a key of
     * locationIdToMapMarker.
     */
    private String focusedLocationId;

    private SupportMapFragment supportMapFragment;
    private Map map;
    /**
     * The constant base in scale = base * 2^(-zoom); it is valid only after a successful engine
     * initialization.
     */
    private double mapZoomScaleFormulaBase;

    public MapApiManager(final RichardApplication application) {
        // Only the application's resources are kept, not the application itself.
        resources = Preconditions.checkNotNull(application).getResources();
        resourceIdToMapMarkerIconBitmaps = new ArrayMap<>();
        locationIdToMapMarker = new ArrayMap<>();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast to double avoids integer division of the pixel width by the dpi.
        screenWidthInches = metrics.widthPixels / (double) metrics.xdpi;
    }

    /**
     * Initialize the MapAPIManager to work with a FragmentManager and the Here MapAPI's Map Fragment
     *
     * @param context               the application context
     * @param fragmentManager       the FragmentManager to add the SupportMapFragment to
     * @param viewResource          the resource to use to set the SupportMapFragment to
     * @param mapApiFragmentManager the manager that replaces the viewResource Layout with a new
     *                              SupportMapFragment
     * @param onMapApiInitListener  the listener for the onSuccess and onError events of initializing
     *                              the Here API
     */
    public void initializeApi(final Context context,
                              final FragmentManager fragmentManager,
                              final int viewResource,
                              final MapApiFragmentManager mapApiFragmentManager,
                              final OnMapApiInitListener onMapApiInitListener) {
        // The fragment transaction and the marker state cleared below are only touched from the
        // main thread.
        StricterMode.expectMainThread();

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(fragmentManager);
        Preconditions.checkNotNull(onMapApiInitListener);

        // The flag is reset before re-initializing, so calls made while the engine restarts are
        // refused instead of using the old map. Markers tracked for the old map are dropped so
        // they can be added to the new one.
        isInitialized.set(false);
        locationIdToMapMarker.clear();
        focusedLocationId = null;

        // The manager commits the replacement synchronously, so the fragment is already attached
        // when init is called on it next.
        supportMapFragment = (SupportMapFragment) mapApiFragmentManager
                .getMapFragment(fragmentManager, viewResource);

        // The application context is passed so the engine does not hold on to an activity context.
        supportMapFragment.init(context.getApplicationContext(),
                new OnEngineInitListener() {
                    @Override
                    public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                        // Only the NONE result counts as success; any other error leaves the flag
                        // false, so every later operation is refused until initializeApi is called
                        // again.
                        if (Error.NONE == error) {
                            // retrieve a reference of the map from the map fragment
                            map = supportMapFragment.getMap();
                            // scale = mapZoomScaleFormulaBase * e ^ (-ln(2) * zoomLevel);
                            // derive the base from the scale at the max zoom level
                            mapZoomScaleFormulaBase = getMapZoomScaleFormulaBase(map.getMaxZoomLevel(),
                                    map.getScaleFromZoomLevel(map.getMaxZoomLevel()));
                            // The flag is set only after map and the formula base are assigned, so
                            // any caller that sees it true also finds those fields ready.
                            isInitialized.set(true);
                            onMapApiInitListener.onSuccess();
                        } else {
                            LOGGER.debug("Failed to initializeApi Here SupportMapFragment: {}",
                                    error.toString());
                            // The engine error's throwable is wrapped so listeners receive a
                            // single exception type.
                            onMapApiInitListener.onError(
                                    new MapApiInitializeFailureException(error.getThrowable()));
                        }
                    }
                });
    }

    public boolean isInitialized() {
        return isInitialized.get();
    }

    /**
     * Shared guard for the public operations: it reports through AndroidUtils.dCheck and returns
     * false, leaving each caller to choose between throwing and silently returning.
     */
    private boolean isInitializedInternal() {
        if (isInitialized.get()) {
            return true;
        }
        AndroidUtils.dCheck(LOGGER,
                "Cannot complete operation, Here SupportMapFragment has not been initialized.");
        return false;
    }

    /**
     * Zoom level 2 is passed directly instead of going through the miles-based width conversion.
     */
    public void goToMapDefaultCenterWidth() {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        // Note: geo center is roughly in Kansas
        map.setCenter(CONTINENTAL_US_CENTER, Map.Animation.NONE, 2.0d, -1f, -1f);
    }

    @NonNull
    public MapCenterWidth getMapCenterWidth() {
        if (!isInitializedInternal()) {
            throw new IllegalStateException("Map API is not initialized yet.");
        }

        // Inverse of the conversion in setMapCenterWidth, using the same factor: the scale at the
        // current zoom times the screen width in inches, divided by 160934.0.
        final double widthMiles = map.getScaleFromZoomLevel(map.getZoomLevel()) * screenWidthInches / 160934.0;
        return ImmutableMapCenterWidth.builder()
                .center(getCoordinatesFromGeoCoordinate(map.getCenter()))
                .widthMiles(widthMiles)
                .build();
    }

    public void setMapCenterWidth(@NonNull final MapCenterWidth centerWidth, boolean animate) {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        // Width in miles becomes a scale with the same factor and screen width used by
        // getMapCenterWidth, then a zoom level through the formula base. For example, with base B
        // = S * 2^20 (where S is the scale at max zoom 20), a scale of 4S gives zoom 18.
        final double zoomDesired = getZoomLevelForMapScale(mapZoomScaleFormulaBase, centerWidth.getWidthMiles() * 160934.0 / screenWidthInches);
        // The formula can produce levels outside what the map supports, such as a very small width
        // giving a level above the maximum; clamping keeps the request within the map's range.
        final double zoomLevel =
                MathUtils.clamp(zoomDesired, map.getMinZoomLevel(), map.getMaxZoomLevel());
        // LINEAR animation is used when animate is true, and the change is instant otherwise.
        final Map.Animation animation = animate ? Map.Animation.LINEAR : Map.Animation.NONE;
        map.setCenter(new GeoCoordinate(centerWidth.getCenter().getLatitude(),
                        centerWidth.getCenter().getLongitude()), animation, zoomLevel,
                -1f, -1f);
    }

    @NonNull
    public MapBoundingBox getMapBoundingBox() {
        if (!isInitializedInternal()) {
            throw new IllegalStateException("Map API is not initialized yet.");
        }

        // Converted into the app's own type so callers do not depend on HERE classes.
        return getMapBoundingBoxFromGeoBoundingBox(map.getBoundingBox());
    }

    public void setMapBoundingBox(@NonNull final MapBoundingBox mapBoundingBox, boolean animate) {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        final Map.Animation animation = animate ? Map.Animation.LINEAR : Map.Animation.NONE;
        // The map picks the zoom that fits the given box, so the resulting view may extend beyond
        // it.
        map.zoomTo(getGeoBoundingBoxFromMapBoundingBox(mapBoundingBox), animation, -1f);
    }

    // Reports the new bounding box each time a map transform ends.
    public void setMapBoundaryBoxUpdateListener(
            final OnMapBoundaryBoxUpdateListener boundaryBoxUpdateListener) {
        // A transform listener is added on every call and never removed, so calling this
        // repeatedly leads to repeated notifications.
        if (!isInitializedInternal()) {
            return;
        }
        map
                .addTransformListener(new Map.OnTransformListener() {
                    @Override
                    public void onMapTransformStart() {

                    }

                    @Override
                    public void onMapTransformEnd(MapState mapState) {
                        // The box is read at the end of the transform, so a single update is
                        // delivered once the gesture or animation settles rather than during it.
                        boundaryBoxUpdateListener.onBoundaryBoxUpdated(getMapBoundingBoxFromGeoBoundingBox(map.getBoundingBox()));
                    }
                });
    }

    /**
     * Markers whose id is already tracked are skipped, so a repeated call keeps the existing
     * marker along with its current focus scale.
     */
    public void addMapMarkers(@NonNull final List<MapMarker> mapMarkers) {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        for (final MapMarker mapMarker : mapMarkers) {
            if (locationIdToMapMarker.containsKey(mapMarker.getId())) {
                continue;
            }

            // New markers always start at their unfocused scale, even if their id is the focused
            // one.
            final Image mapImage =
                    makeImageWithBitmap(getIconBitmapAtScaleFromCache(mapMarker.getIconResource(),
                            mapMarker.getUnfocusedIconScale()));
            final PointF anchorPointOffset =
                    getMapMarkerAnchorPointOffsetForImage(mapMarker.getIconGravity(), mapImage);
            final com.here.android.mpa.mapping.MapMarker hereMapMarker =
                    new com.here.android.mpa.mapping.MapMarker(new GeoCoordinate(
                            mapMarker.getCoordinates().getLatitude(),
                            mapMarker.getCoordinates().getLongitude()), mapImage);
            hereMapMarker.setTitle(mapMarker.getDescription());

            // The description holds the location id so a tapped marker can be mapped back to it
            hereMapMarker.setDescription(mapMarker.getId());
            // The anchor is set from the gravity so that the chosen point of the icon sits on the
            // coordinate.
            hereMapMarker.setAnchorPoint(anchorPointOffset);
            // Only markers the map accepted are tracked; a rejected marker stays untracked, so a
            // later addMapMarkers call tries it again.
            if (map.addMapObject(hereMapMarker)) {
                locationIdToMapMarker.put(mapMarker.getId(),
                        ImmutableMapMarkerWrapper.builder()
                                .mapMarker(mapMarker)
                                .hereMapMarker(hereMapMarker)
                                .build());
            } else {
                LOGGER.debug("Failed to add map marker for location id {}", mapMarker.getId());
            }
        }
    }

    public void clearMapMarkers() {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        // With nothing tracked, the walk over the entries below is skipped.
        if (locationIdToMapMarker.isEmpty()) {
            return;
        }

        final Iterator<java.util.Map.Entry<String,MapMarkerWrapper>> iterator =
                locationIdToMapMarker.entrySet().iterator();
        while (iterator.hasNext()) {
            final java.util.Map.Entry<String,MapMarkerWrapper> entry = iterator.next();
            final String id = entry.getKey();
            // Entries are dropped through the iterator only when the map confirms the removal; a
            // marker that fails stays tracked so that a later clear can try again.
            if (map.removeMapObject(locationIdToMapMarker.get(id).getHereMapMarker())) {
                iterator.remove();
                // Focus is cleared only when the focused marker itself was removed.
                if (id.equals(focusedLocationId)) {
                    focusedLocationId = null;
                }
            } else {
                LOGGER.debug("Failed to remove map marker for location id {}", id);
            }
        }
    }

    /* A tap selects the marker with the highest zIndex among the user objects at the tapped point
     * whose description carries a location id. The listener receives null when no such marker
     * was tapped.
     */

    public interface OnMapMarkerClickListener {
        /**
         * Receives the location id read from the tapped marker's description, or null when the tap
         * hit no marker.
         */
        void onMapMarkerClick(String locationId);
    }

    public void setMapMarkerClickListener(
            final OnMapMarkerClickListener onMapMarkerClickListener) {
        if (!isInitializedInternal()) {
            return;
        }
        // The null check comes after the initialization check, so a null listener is not reported
        // while the map is uninitialized.
        Preconditions.checkNotNull(onMapMarkerClickListener);

        supportMapFragment.getMapGesture()
                .addOnGestureListener(new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
                                          @Override
                                          public boolean onTapEvent(PointF point) {
                                              com.here.android.mpa.mapping.MapMarker selectedMapMarker = null;
                                              // Starting at -1 lets any marker with a zIndex of 0
                                              // or more win; on equal zIndex the first object
                                              // returned keeps the selection.
                                              int hZIndex = -1;

                                              for (final ViewObject object : map.getSelectedObjects(point)) {
                                                  if (object.getBaseType() == ViewObject.Type.USER_OBJECT) {
                                                      final MapObject mapObject =
                                                              AndroidUtils.safeCast(MapObject.class, object);
                                                      if (mapObject != null &&
                                                              mapObject.getType() == MapObject.Type.MARKER) {
                                                          final com.here.android.mpa.mapping.MapMarker mapMarker =
                                                                  AndroidUtils.safeCast(com.here.android.mpa.mapping.MapMarker.class,
                                                                          mapObject);
                                                          // A marker with an empty description carries no
                                                          // location id; the user position indicator and other
                                                          // unnamed markers are ignored this way.
                                                          if (mapMarker != null &&
                                                                  !Strings.isNullOrEmpty(mapMarker.getDescription()) &&
                                                                  mapObject.getZIndex() > hZIndex) {
                                                              hZIndex = mapObject.getZIndex();
                                                              selectedMapMarker = mapMarker;
                                                          }
                                                      }
                                                  }
                                              }

                                              if (selectedMapMarker != null) {
                                                  onMapMarkerClickListener.onMapMarkerClick(selectedMapMarker.getDescription());
                                                  // Returning true consumes the tap; a tap on empty
                                                  // map returns false so the map's default gesture
                                                  // handling still runs.
                                                  return true;
                                              }
                                              onMapMarkerClickListener.onMapMarkerClick(null);
                                              return false;
                                          }
                                      }
                );
    }

    // id of the currently focused location.
    public String getFocusedLocationId() {
        if (!isInitializedInternal()) {
            throw new IllegalStateException("Map API is not initialized yet.");
        }

        // The value may be null when no marker is focused.
        return focusedLocationId;
    }

    public void setMapMarkerFocused(@NonNull final String locationId) {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        // Refocusing the already focused marker is a no-op, so its HERE object is not rebuilt.
        if (locationId.equals(focusedLocationId)) {
            LOGGER.debug("Requested location to focus is already focused: {}", locationId);
            return;
        }

        final MapMarkerWrapper locationToFocus = locationIdToMapMarker.get(locationId);
        // An unknown id leaves the current focus unchanged.
        if (locationToFocus == null) {
            AndroidUtils.dCheck(LOGGER,
                    "setMapMarkerFocused: map marker not found for requested location ID {}",
                    locationId);
            return;
        }

        // When nothing is focused the lookup uses a null key; since MapMarker ids are non-null
        // this finds no entry.
        final MapMarkerWrapper previouslyFocusedMarker =
                locationIdToMapMarker.get(focusedLocationId);
        // focusedLocationId must be updated before the rescale calls:
        // updateHereMapMarkerImageScale raises only the marker whose id matches it, so the new
        // marker is lifted and the previous one is redrawn without the raised zIndex.
        focusedLocationId = locationToFocus.getMapMarker().getId();
        updateHereMapMarkerImageScale(locationToFocus, locationToFocus.getMapMarker().getFocusedIconScale());

        if (previouslyFocusedMarker != null) {
            updateHereMapMarkerImageScale(previouslyFocusedMarker,
                    previouslyFocusedMarker.getMapMarker().getUnfocusedIconScale());
        }
    }

    public void clearMapMarkerFocus() {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        // The marker is looked up before the id is cleared, and the id is cleared before the
        // rescale, so the redrawn marker is not raised above the others.
        final MapMarkerWrapper previouslyFocusedMarker = locationIdToMapMarker.get(focusedLocationId);
        focusedLocationId = null;

        if (previouslyFocusedMarker == null) {
            return;
        }

        updateHereMapMarkerImageScale(previouslyFocusedMarker,
                previouslyFocusedMarker.getMapMarker().getUnfocusedIconScale());
    }

    public void setUserPositionMarkerVisible(boolean visible) {
        StricterMode.expectMainThread();

        if (!isInitializedInternal()) {
            return;
        }

        // Give it a low level so it doesn't cover the map markers
        map.getPositionIndicator().setVisible(visible);
        // Markers keep their default zIndex and the focused one gets the tracked marker count, so
        // a zIndex of 0 keeps the indicator from drawing above them.
        map.getPositionIndicator().setZIndex(0);
    }

    /**
     * Builds a new HERE marker instead of changing the old one's image, copying over its
     * coordinate, title and description so that the tap lookup still finds the location id.
     */
    private void updateHereMapMarkerImageScale(@NonNull final MapMarkerWrapper mapMarkerWrapper, final float scale) {
        StricterMode.expectMainThread();

        final Image mapImage = makeImageWithBitmap(getIconBitmapAtScaleFromCache(mapMarkerWrapper.getMapMarker().getIconResource(), scale));
        final PointF anchorPointOffset = getMapMarkerAnchorPointOffsetForImage(mapMarkerWrapper.getMapMarker().getIconGravity(), mapImage);
        final com.here.android.mpa.mapping.MapMarker oldMapMarker = mapMarkerWrapper.getHereMapMarker();
        final com.here.android.mpa.mapping.MapMarker newMapMarker = new com.here.android.mpa.mapping.MapMarker(oldMapMarker.getCoordinate(), mapImage);
        newMapMarker.setTitle(oldMapMarker.getTitle());
        newMapMarker.setDescription(oldMapMarker.getDescription());
        newMapMarker.setAnchorPoint(anchorPointOffset);
        // Raise the focused marker above the other markers
        if (mapMarkerWrapper.getMapMarker().getId().equals(focusedLocationId)) {
            // Using the number of tracked markers as the zIndex keeps the focused marker at or
            // above the others, as they are not given a higher zIndex by this class.
            newMapMarker.setZIndex(locationIdToMapMarker.size());
        }

        // The old HERE object is removed before its replacement is added, so the same marker never
        // appears twice.
        map.removeMapObject(oldMapMarker);
        map.addMapObject(newMapMarker);
        // The wrapper is rebuilt because it is immutable; this keeps the map's current HERE object
        // reachable for later removal.
        locationIdToMapMarker.put(mapMarkerWrapper.getMapMarker().getId(),
                ImmutableMapMarkerWrapper.builder()
                        .mapMarker(mapMarkerWrapper.getMapMarker())
                        .hereMapMarker(newMapMarker)
                        .build());
    }

    /**
     * Return a Bitmap sized to the scale desired for a resource.
     * If the bitmap is not already in the cache, a scaled version will be created, stored in the
     * cache then returned, otherwise the bitmap in the cache will be returned.
     */
    @NonNull
    private Bitmap getIconBitmapAtScaleFromCache(@DrawableRes int iconResourceId, float scale) {
        ArrayMap<Float, SoftReference<Bitmap>> bitmapsAtDifferentScales =
                resourceIdToMapMarkerIconBitmaps.get(iconResourceId);

        // The scaled icons for this resource id have not been cached yet
        if (bitmapsAtDifferentScales == null) {
            bitmapsAtDifferentScales = new ArrayMap<>();
            resourceIdToMapMarkerIconBitmaps.put(iconResourceId, bitmapsAtDifferentScales);
        }

        /* If its already in cache return
         */

        if (bitmapsAtDifferentScales.containsKey(scale)) {
            // A soft reference may have been cleared under memory pressure, in which case the
            // bitmap is rebuilt below and the entry is overwritten.
            SoftReference<Bitmap> cached = bitmapsAtDifferentScales.get(scale);
            if (cached != null && cached.get() != null) {
                return cached.get();
            }
        }

        /* If its not in cache then create a scaled bitmap
         */

        final Bitmap unscaledBitmap = getUnscaledBitmapFromCache(iconResourceId, bitmapsAtDifferentScales);
        // Scaling always starts from the unscaled bitmap, so repeated focus changes do not
        // compound resampling loss.
        final Bitmap scaledBitmap = makeScaledBitmap(unscaledBitmap, scale);
        // Keys are the exact float scales requested, so 1.5f and 1.50001f are cached as separate
        // bitmaps.
        bitmapsAtDifferentScales.put(scale, new SoftReference<>(scaledBitmap));

        return scaledBitmap;
    }

    /**
     * Return the unscaled Bitmap for a resource, loading and caching it if it is not cached.
     */
    @NonNull
    private Bitmap getUnscaledBitmapFromCache(@DrawableRes int iconResourceId,
                                              @NonNull final ArrayMap<Float, SoftReference<Bitmap>> bitmapsAtDifferentScales) {
        // get an unscaled version (scale 1f)
        final SoftReference<Bitmap> unscaledSoftRef = bitmapsAtDifferentScales.get(1f);
        // The unscaled bitmap is cached under key 1f in the same per-resource map, so a request
        // for scale 1f can be served by the lookup in getIconBitmapAtScaleFromCache.
        if (unscaledSoftRef != null) {
            final Bitmap unscaledBitmap = unscaledSoftRef.get(); // get the reference from the SoftReference object
            if (unscaledBitmap != null) {
                return unscaledBitmap;
            }
        }

        // icon not found in cache, load a new unscaled bitmap
        final Bitmap unscaledBitmap = BitmapFactory.decodeResource(resources, iconResourceId);
        // Storing it lets later scales of the same resource skip decoding the drawable.
        bitmapsAtDifferentScales.put(1f, new SoftReference<>(unscaledBitmap));

        return unscaledBitmap;
    }

    private static Bitmap makeScaledBitmap(@NonNull final Bitmap bitmap, float scale) {
        // Sizes are truncated to whole pixels, e.g. a 45x45 icon at scale 1.5 becomes 67x67;
        // filtering is enabled to smooth the resampling.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), true);
    }

    private static Image makeImageWithBitmap(@NonNull final Bitmap bitmap) {
        final Image image = new Image();
        image.setBitmap(bitmap);
        return image;
    }

    /**
     * Positions a zero-size box inside the image bounds using the gravity; the box's top-left is
     * the anchor. For CENTER on a 40x60 image this gives (20, 30), and BOTTOM with
     * CENTER_HORIZONTAL gives (20, 60).
     */
    private static PointF getMapMarkerAnchorPointOffsetForImage(
            @MapMarker.IconGravity int gravity, @NonNull final Image image) {
        final Rect rect = new Rect();
        Gravity.apply(gravity, 0, 0, new Rect(0,0,(int)image.getWidth(),
                (int)image.getHeight()), rect);
        return new PointF(rect.left, rect.top);
    }

    /* Map scale and zoom level are related by scale = base * e ^ (-ln(2) * zoomLevel), so the
     * zoom level for a scale is ln(scale / base) / -ln(2).
     */

    private static double getZoomLevelForMapScale(double mapZoomScaleFormulaBase, double scale) {
        // Equivalent to log2(base / scale): each halving of the scale adds one zoom level.
        return Math.log(scale / mapZoomScaleFormulaBase) / -0.693147180559945;
    }

    private static double getMapZoomScaleFormulaBase(double level, double scale) {
        // Solves the formula for base given one known pair; with scale S at level 20 this yields S
        // * 2^20.
        return scale / Math.exp(-0.693147180559945 * level);
    }


    /**
     * Maps HERE corners onto the app's Coordinates so that callers stay independent of HERE types.
     */
    @NonNull
    private static MapBoundingBox getMapBoundingBoxFromGeoBoundingBox(@NonNull final GeoBoundingBox boundingBox) {
        return ImmutableMapBoundingBox.builder()
                .topLeft(getCoordinatesFromGeoCoordinate(boundingBox.getTopLeft()))
                .bottomRight(getCoordinatesFromGeoCoordinate(boundingBox.getBottomRight()))
                .build();
    }

    /**
     * Inverse of getMapBoundingBoxFromGeoBoundingBox, keeping the same top-left and bottom-right
     * corners.
     */
    private static GeoBoundingBox getGeoBoundingBoxFromMapBoundingBox(@NonNull final MapBoundingBox boundingBox) {
        return new GeoBoundingBox(new GeoCoordinate(boundingBox.getTopLeft().getLatitude(),
                boundingBox.getTopLeft().getLongitude()),
                new GeoCoordinate(boundingBox.getBottomRight().getLatitude(),
                        boundingBox.getBottomRight().getLongitude()));
    }

    @NonNull
    private static Coordinates getCoordinatesFromGeoCoordinate(@NonNull final GeoCoordinate geoCoordinate) {
        return ImmutableCoordinates.builder()
                .latitude(geoCoordinate.getLatitude())
                .longitude(geoCoordinate.getLongitude())
                .build();
    }

    public interface OnMapApiInitListener {
        void onSuccess();
        void onError(Exception exception);
    }

    /**
     * Carries the engine error's throwable as its cause, so listeners can inspect what failed.
     */
    public static class MapApiInitializeFailureException extends Exception {
        public MapApiInitializeFailureException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Called on each map transform end once registered through setMapBoundaryBoxUpdateListener.
     */
    public interface OnMapBoundaryBoxUpdateListener {
        void onBoundaryBoxUpdated(MapBoundingBox boundingBox);
    }

    /**
     * Pairs the app's marker with the HERE object that draws it, so the HERE object can be removed
     * or replaced when the marker is cleared or rescaled.
     */
    @Value.Immutable
    interface MapMarkerWrapper {
        MapMarker getMapMarker();
        com.here.android.mpa.mapping.MapMarker getHereMapMarker();
    }
}
