package com.amazon.ihm.richard.util;

import static com.amazon.ihm.android.common.StricterMode.expectMainThread;
import static com.google.common.base.Preconditions.checkNotNull;

import android.content.pm.PackageManager;

import com.amazon.ihm.fence.Coordinates;
import com.amazon.ihm.fence.ImmutableCoordinates;
import com.amazon.ihm.richard.RichardApplication;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.PositioningManager.LocationMethod;
import com.here.android.mpa.common.PositioningManager.LocationStatus;
import com.here.android.mpa.common.PositioningManager.OnPositionChangedListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that offers access to the user's current position.
 */
public class UserPositionApiManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPositionApiManager.class);

    private final RichardApplication richardApplication;
    /**
     * Set from the MapEngine init callback and read by callers that may run on other threads,
     * hence atomic.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final AndroidPermissionsWrapper androidPermissionsWrapper;

    private PositioningManager herePositioningManager;
    /**
     * A strong reference is kept here because the positioning manager is only given a
     * WeakReference; without this field the listener could be collected and updates would stop
     * silently.
     */
    private OnPositionChangedListener onPositionChangedListener;

    public UserPositionApiManager(final RichardApplication richardApplication,
        AndroidPermissionsWrapper androidPermissionsWrapper) {
        this.richardApplication = checkNotNull(richardApplication);
        this.androidPermissionsWrapper = checkNotNull(androidPermissionsWrapper);
    }

    public interface OnUserPositionUpdateListener {
        void onUserPositionUpdate(final Coordinates coordinates);
    }

    /**
     * Initializes the API, prepares it for use.
     */
    public void initializeApi(final OnUserPositionApiInitListener initListener) {
        // Must run on the main thread. The result arrives later through initListener; on failure
        // the manager stays uninitialized and every later operation refuses to run.
        expectMainThread();
        checkNotNull(initListener);
        MapEngine.getInstance().init(richardApplication, new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(final OnEngineInitListener.Error error) {
                if(error == OnEngineInitListener.Error.NONE) {
                    UserPositionApiManager.this.isInitialized.set(true);
                    UserPositionApiManager.this.herePositioningManager = PositioningManager
                            .getInstance();
                    initListener.onSuccess();
                } else {
                    LOGGER.debug("Failed to initialize Here MapEngine: {}", error.toString());
                    initListener.onError(error.getThrowable());
                }
            }
        });
    }

    /**
     * Initializer callback.
     */
    public interface OnUserPositionApiInitListener {
        void onSuccess();
        void onError(Throwable throwable);
    }

    /**
     * True if the manager has been initialized, if not the {@link UserPositionApiManager}
     * cannot be requested to start tracking user position.
     */
    public boolean isInitialized() {
        return this.isInitialized.get();
    }

    /**
     * Used internally to perform a check for initialization before recurrent operations.
     */
    private boolean isInitializedInternal() {
        // Shared guard for every operation that uses herePositioningManager, which stays null
        // until initialization succeeds.
        if(!this.isInitialized.get()) {
            AndroidUtils.dCheck(LOGGER,
                    "Cannot complete operation, Here MapEngine has not been initialized.");
            return false;
        }
        return true;
    }

    /**
     * Permission is checked before location services, so a caller lacking both gets
     * NoLocationPermissionException.
     */
    private void checkPermissionsAndLocationServices() {
        if(androidPermissionsWrapper.checkPermission(richardApplication,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new NoLocationPermissionException("Cannot use UserPositionApiManager method " +
                    "without Manifest.permission.ACCESS_FINE_LOCATION.");
        }

        if(!AndroidUtils.areLocationServicesEnabled(richardApplication)) {
            throw new LocationServicesDisabledException("Cannot use UserPositionApiManager method " +
                    "without enabling location services.");
        }
    }

    /**
     * True if the manager has been "started".
     */
    public boolean isReceivingPositionUpdates() {
        // Unlike startPositionUpdates, this throws when not initialized rather than returning
        // quietly.
        if (!isInitializedInternal()) {
            throw new IllegalStateException("User position API is not initialized yet.");
        }

        return herePositioningManager.isActive();
    }

    /**
     * Starts streaming user position updates to the consumer listener.
     *
     * Requires ACCESS_FINE_LOCATION permission confirmed to be granted by the user and
     * also for location services to be activated, otherwise an exception is thrown.
     */
    public synchronized void startPositionUpdates(final OnUserPositionUpdateListener onUserPositionUpdateListener) {
        if (!isInitializedInternal()) {
            // If the Here API is not initialized, we have no way of obtaining the user's location
            // And therefore we do nothing here.
            return;
        }

        // Runs after the initialization check, so an uninitialized manager returns silently
        // instead of throwing these exceptions.
        checkPermissionsAndLocationServices();
        checkNotNull(onUserPositionUpdateListener);

        onPositionChangedListener = new OnPositionChangedListener() {

            @Override
            public void onPositionFixChanged(LocationMethod method, LocationStatus status) {
             // Intentionally do nothing, we will be relying only on position updates.
            }

            @Override
            public void onPositionUpdated(LocationMethod method, GeoPosition position,
                                          boolean isMapMatched) {
                // Only latitude and longitude reach the consumer; the rest of the GeoPosition is
                // dropped.
                onUserPositionUpdateListener.onUserPositionUpdate(
                    getCoordinatesFromGeoCoordinate(position.getCoordinate()));
            }

        };

        herePositioningManager.start(LocationMethod.GPS_NETWORK);
        herePositioningManager.addListener(new WeakReference<OnPositionChangedListener>(onPositionChangedListener));
    }

    /**
     * Stops position updates.
     */
    public synchronized void stopPositionUpdates() {
        if (!isInitializedInternal()) {
            return;
        }

        // The listener is detached only while the manager is active; if it is already stopped, the
        // listener field is left unchanged.
        if (herePositioningManager.isActive()) {
            herePositioningManager.stop();
            if (onPositionChangedListener != null) {
                herePositioningManager.removeListener(onPositionChangedListener);
                onPositionChangedListener = null;
            }
        }
    }

    /**
     * Polls the user's current position, returns it, if not available, returns the last known
     * position, or null if there is none.
     *
     * If the API is not yet initialized this call will throw.
     */
    public Coordinates getCurrentOrLastKnownUserPosition() {
        if (!isInitializedInternal()) {
            throw new IllegalStateException("User position API is not initialized yet.");
        }

        checkPermissionsAndLocationServices();

        // The live position is used only while GPS_NETWORK reports AVAILABLE; otherwise the last
        // known position is used, and null is returned when none exists.
        if (herePositioningManager.getLocationStatus(LocationMethod.GPS_NETWORK) ==
                LocationStatus.AVAILABLE) {
            return getCoordinatesFromGeoCoordinate(herePositioningManager.getPosition()
                    .getCoordinate());
        }

        final GeoPosition lastKnownPosition = herePositioningManager.getLastKnownPosition();
        return lastKnownPosition == null ?  null :
            getCoordinatesFromGeoCoordinate(lastKnownPosition.getCoordinate());
    }

    /**
     * Copies only latitude and longitude into an ImmutableCoordinates.
     */
    private static Coordinates getCoordinatesFromGeoCoordinate(final GeoCoordinate geoCoordinate) {
        return ImmutableCoordinates.builder()
                .latitude(geoCoordinate.getLatitude())
                .longitude(geoCoordinate.getLongitude())
                .build();
    }
}
