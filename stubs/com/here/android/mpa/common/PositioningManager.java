// Stand-in for the HERE SDK's PositioningManager (com.here.android.mpa.common, not served by any registry): the device's position, from Android's LocationManager.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Positions come from the platform's {@link LocationManager} (GPS and network providers), asked
 * for updates on the main thread while started. Listeners are held through the weak references
 * they are given.
 */
public class PositioningManager {
    private static final String TAG = "PositioningManager";
    private static PositioningManager instance;

    private final Context context;
    private final List<WeakReference<OnPositionChangedListener>> listeners = new ArrayList<>();
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    private boolean active;
    private GeoPosition position;
    private GeoPosition lastKnownPosition;

    private PositioningManager(final Context context) {
        this.context = context;
    }

    /** Needs the engine started ({@link MapEngine#init}); one instance per application the engine was started for. */
    public static synchronized PositioningManager getInstance() {
        final Context context = MapEngine.getInstance().getContext();
        if (context == null) {
            throw new IllegalStateException("The map engine has not been initialized");
        }
        if (instance == null || instance.context != context) {
            instance = new PositioningManager(context);
        }
        return instance;
    }

    /**
     * Asks the location providers for updates.
     *
     * @return false when no provider could be asked, e.g. without the location permission
     */
    public synchronized boolean start(final LocationMethod method) {
        // This stub ignores the method argument and always asks both the GPS and network
        // providers, each for updates at most once a second, whereas the HERE SDK starts only the
        // location method it is given.
        final LocationManager locationManager = locationManager();
        boolean started = false;
        for (final String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener,
                            Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for location provider " + provider, e);
            }
        }
        active = started;
        return started;
    }

    public synchronized void stop() {
        locationManager().removeUpdates(locationListener);
        active = false;
        position = null;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void addListener(final WeakReference<OnPositionChangedListener> listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(final OnPositionChangedListener listener) {
        final Iterator<WeakReference<OnPositionChangedListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            final OnPositionChangedListener registered = iterator.next().get();
            if (registered == null || registered == listener) {
                iterator.remove();
            }
        }
    }

    /** AVAILABLE once a fix has come in since {@link #start}. */
    public synchronized LocationStatus getLocationStatus(final LocationMethod method) {
        // This stub ignores the method argument, so every method gets the same status, whereas the
        // HERE SDK reports the status of the location method asked for.
        if (!active) {
            return LocationStatus.OUT_OF_SERVICE;
        }
        return position == null ? LocationStatus.TEMPORARILY_UNAVAILABLE : LocationStatus.AVAILABLE;
    }

    /** The latest fix since {@link #start}, or null. */
    public synchronized GeoPosition getPosition() {
        return position;
    }

    /** The latest fix received, else the newest one the location providers hold, or null. */
    public synchronized GeoPosition getLastKnownPosition() {
        if (lastKnownPosition != null) {
            return lastKnownPosition;
        }
        Location newest = null;
        final LocationManager locationManager = locationManager();
        for (final String provider : locationManager.getAllProviders()) {
            try {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for location provider " + provider, e);
            }
        }
        return newest == null ? null : toGeoPosition(newest);
    }

    private void onLocation(final Location location) {
        final List<OnPositionChangedListener> toNotify = new ArrayList<>();
        final GeoPosition newPosition = toGeoPosition(location);
        final boolean firstFix;
        synchronized (this) {
            if (!active) {
                return;
            }
            firstFix = position == null;
            position = newPosition;
            lastKnownPosition = newPosition;
            for (final WeakReference<OnPositionChangedListener> reference : listeners) {
                final OnPositionChangedListener listener = reference.get();
                if (listener != null) {
                    toNotify.add(listener);
                }
            }
        }
        for (final OnPositionChangedListener listener : toNotify) {
            if (firstFix) {
                listener.onPositionFixChanged(LocationMethod.GPS_NETWORK, LocationStatus.AVAILABLE);
            }
            listener.onPositionUpdated(LocationMethod.GPS_NETWORK, newPosition, false);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static GeoPosition toGeoPosition(final Location location) {
        return new GeoPosition(new GeoCoordinate(location.getLatitude(), location.getLongitude()));
    }

    public enum LocationMethod {
        /** Satellite and network positioning. */
        GPS_NETWORK
    }

    public enum LocationStatus {
        AVAILABLE,
        OUT_OF_SERVICE,
        TEMPORARILY_UNAVAILABLE
    }

    public interface OnPositionChangedListener {

        void onPositionFixChanged(LocationMethod method, LocationStatus status);

        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);
    }
}
