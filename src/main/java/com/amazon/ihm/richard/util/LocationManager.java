package com.amazon.ihm.richard.util;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;

import com.amazon.ihm.fence.Coordinates;
import com.google.common.base.Preconditions;

/**
 * This class manages the position updates of the underlying {@link UserPositionApiManager} on behalf of
 * Richard UI Controllers. Although it does not have specific knowledge of Android lifecycles, it exposes
 * an interface that allows its clients (performs those callbacks for its clients) to request the user position
 * according to the following rules:
 * <p>Ensures that requesting the user position will not start the underlying {@link UserPositionApiManager}
 * unless the Android lifecycle for the {@link LifecycleOwner} provided by the client has an initialized or
 * active lifecycle state.</p>
 * <p>Ensures that position updates will not stop being propagated by the {@link UserPositionApiManager}
 * unless there are no active lifecycle observers for that position updates.</p>
 * <p>Ensures that an error will not be propagated to all of its clients if a request for a single client
 * failed (like not having permissions or services enabled).</p>
 *
 * This class is intentionally not designed to hold client state or reference, instead an internal
 * {@link ExceptionHandlingLiveData} is used to observe on position updates so that zero client state
 * needs to be manually managed. When a client requests a user position, an observer is attached to the
 * internal user position updates live data according to the lifecycle of the {@link LifecycleOwner} from
 * the client. When the user position updates live data adds its first Android lifecycle observer, it asks
 * the {@link UserPositionApiManager} to start listening for updates. When the internal updates live data
 * removes its last Android lifecycle observer, it asks the {@link UserPositionApiManager} to stop listening
 * for updates.
 */
public class LocationManager {

    /**
     * One live data instance per manager, shared by every client that requests a position.
     */
    private final UserPositionApiManager userPositionApiManager;
    private final MutableUserPositionLiveData userPositionLiveData;

    /**
     * Instantiates a {@link LocationManager} with a {@link UserPositionApiManager}.
     *
     * @param userPositionApiManager the manager providing the user position
     */
    public LocationManager(final UserPositionApiManager userPositionApiManager) {
        this.userPositionApiManager = userPositionApiManager;
        userPositionLiveData = new MutableUserPositionLiveData();
    }

    /**
     * Allows Richard UI Controllers to observe {@link ExceptionHandlingLiveData} of type {@link Coordinates}
     * in order to know any updates to the user position.
     *
     * @return the user position updates {@link ExceptionHandlingLiveData}
     */
    public ExceptionHandlingLiveData<Coordinates> getUserPositionLiveData() {
        return userPositionLiveData;
    }

    /**
     * Allows Richard UI Controllers to request a user position according to their lifecycle, exposing
     * a callback that will be fired with the user position on success, a failure is also exposed.
     *
     * @param lifecycleOwner determines the lifecycle of request for the user position
     * @param callback providing callbacks after the position request is resolved
     */
    public void getUserPosition(final LifecycleOwner lifecycleOwner,
                                final GetUserPositionCallback callback) {

        // Both arguments are required. Null fails here, before any observer is attached.
        Preconditions.checkNotNull(lifecycleOwner);
        Preconditions.checkNotNull(callback);

        // If the user position is already available we don't need to start requesting position
        // updates whatsoever, instead we can immediately notify the client.
        if (userPositionLiveData.getData() != null) {
            // A held position is returned synchronously. No observer is attached and no updates
            // are started.
            callback.onSuccess(userPositionLiveData.getData());
        } else {
            // Position updates haven't been requested yet, set an error on the internal LiveData as
            // if we were to retrieve one before the first update occurs.
            userPositionLiveData.setError(
                    new WaitingToAcquireUserPositionException("Starting position updates, waiting for first update.")
            );

            // At this point observers are either being registered for the first time so an Android lifecycle
            // observer for the internal LiveData will be added, or they already were registered and that
            // lifecycle observer wasn't removed because there are other observers attached for a different
            // lifecycle, either way a position update will be received by the user position LiveData and also
            // propagated to all other registered observers (lifecycle aware or not).
            userPositionLiveData.observe(lifecycleOwner, new ExceptionHandlingObserver<Coordinates>() {
                // Each observer is one-shot: it detaches after its first data value, whether that
                // value is a position or null.
                @Override
                public void onDataChanged(Coordinates userPosition) {
                    // A null data value is treated as a failure to find a position.
                    if (userPosition == null) {
                        // Could not obtain a user position due to an error in the internal user position's
                        // LiveData.
                        callback.onFailure(new UnableToAcquireUserPositionException("UserPositionApiManager could not find a position."));
                    } else {
                        // The user position could be obtained and it's ready to be consumed by the Richard
                        // client.
                        callback.onSuccess(userPosition);
                    }
                    // Remove this specific observer for the internal LiveData, otherwise it could leak.
                    userPositionLiveData.removeObserver(this);
                }

                @Override
                public void onError(Exception exception) {
                    // The waiting status is skipped so the observer stays attached until real data
                    // arrives. Every other error ends the request. That includes the not-receiving
                    // error set when the last lifecycle observer leaves, and the init failure.
                    if (exception instanceof WaitingToAcquireUserPositionException) {
                        // Just waiting for the first position update, this will be expected.
                        return;
                    }
                    // Some other error occurred, notify failure.
                    callback.onFailure(exception);
                    userPositionLiveData.removeObserver(this);
                }
            });
        }
    }

    // Live data holding the user position. It has listeners of its own, namely (1) when it becomes
    // active and it has observers - that is the onActive call, and (2) when its last Android
    // lifecycle-aware observer is removed - that is the onInactive call.
    private final class MutableUserPositionLiveData extends ExceptionHandlingMutableLiveData<Coordinates> {

        /**
         * The live data starts in an error state, so getData() stays null until the first
         * position. This sends the first request down the observe path.
         */
        private MutableUserPositionLiveData() {
            setError(new NotReceivingUserPositionUpdatesException("User position live data instantiated, not yet receiving updates."));
        }

        /**
         * Runs only when the live data goes from no active observers to at least one, so repeated
         * observers do not restart updates.
         */
        @Override
        protected void onActive() {
            // This callback gets called when it has at least one observer associated with an Android lifecycle.
            if (!isReceivingPositionUpdates()) {
                startPositionUpdates();
            }
        }

        @Override
        protected void onInactive() {
            // This callback gets called when the last observer referencing an android lifecycle is removed.
            userPositionApiManager.stopPositionUpdates();
            // The error is set after stopping, so observers that are still attached learn that
            // updates ended.
            setError(new NotReceivingUserPositionUpdatesException("User position live data lost all active observers, no longer receiving updates."));
        }

        /**
         * When observers are already active, adding another does not trigger onActive again.
         * Updates that stopped or failed to start are therefore restarted here.
         */
        @Override
        public void observe(LifecycleOwner owner, Observer<DataWrapper<Coordinates>> observer) {
            // The upper base class assumes that if this object has observers then it can receive values. This is
            // an extension in case one is added, to make sure the underlying user position api manager is
            // providing position updates (when possible).
            if (hasActiveObservers() && !isReceivingPositionUpdates()) {
                startPositionUpdates();
            }
            // Called after the start check. With no active observers yet, this call is what leads
            // to onActive.
            super.observe(owner, observer);
        }

        private void startPositionUpdates() {
            // Initialization is asynchronous. Updates only begin from its success callback.
            if (!userPositionApiManager.isInitialized()) {
                userPositionApiManager.initializeApi(new UserPositionApiManager.OnUserPositionApiInitListener() {
                    @Override
                    public void onSuccess() {
                        // Lifecycle observers may all have left while initialization was pending.
                        // In that case onActive starts updates again once an observer returns.
                        if (hasActiveObservers()) {
                            finishStartPositionUpdates();
                        }
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        // Observers see UnableToAcquireUserPositionException, not the original
                        // throwable.
                        setError(new UnableToAcquireUserPositionException("Unable to initialize UserPositionApiManager."));
                    }
                });
            } else {
                finishStartPositionUpdates();
            }
        }

        private void finishStartPositionUpdates() {
            try {
                // startPositionUpdates can throw the permission and services-disabled exceptions.
                // These are caught below and passed to observers as the error.
                userPositionApiManager.startPositionUpdates(new UserPositionApiManager.OnUserPositionUpdateListener() {
                    @Override
                    public void onUserPositionUpdate(final Coordinates userPosition) {
                        MutableUserPositionLiveData.this.setData(userPosition);
                    }
                });
                // Only when no position is held yet. The waiting status keeps one-shot observers
                // attached, then the last known position is pushed if there is one.
                if (getData() == null) {
                    // Let our observers know that we're waiting for the first user position update to occur.
                    setError(
                            new WaitingToAcquireUserPositionException("Started position updates, waiting for first update.")
                    );
                    final Coordinates lastKnownUserPosition =
                            userPositionApiManager.getCurrentOrLastKnownUserPosition();
                    if (lastKnownUserPosition != null) {
                        // A one-shot observer may therefore get this last known position, not a
                        // new update.
                        setData(lastKnownUserPosition);
                    }
                }
            } catch (final NoLocationPermissionException | LocationServicesDisabledException e) {
                // Propagate the permission or services error to the observers.
                setError(e);
            }
        }

        private boolean isReceivingPositionUpdates() {
            // Initialization is checked first, so an uninitialized manager is never asked whether
            // it is receiving updates.
            return userPositionApiManager.isInitialized() && userPositionApiManager.isReceivingPositionUpdates();
        }
    }

    /**
     * Callback interface to be specified to {@link #getUserPosition(LifecycleOwner, GetUserPositionCallback)}, allows
     * the caller to specify what should happen after the user position call on success or failure.
     */
    public interface GetUserPositionCallback {

        /**
         * Allows the caller to specify what should be done if the user position call failed.
         * @param exception indicates the failure kind
         */
        void onFailure(final Exception exception);

        /**
         * Allows the caller to specify what should be done if the user position call succeeded.
         * @param userPosition user position obtained
         */
        void onSuccess(final Coordinates userPosition);
    }

    /**
     * Error type that tells clients the user position could not be retrieved.
     */
    public static class UnableToAcquireUserPositionException extends Exception {
        /**
         * Creates the exception based on the supplied text.
         *
         * @param text the message to be sent to the client
         */
        public UnableToAcquireUserPositionException(final String text) {
            // Set when the manager cannot initialize, and when an observer receives a null
            // position.
            super(text);
        }
    }

    /**
     * Status type that lets clients know that the system is waiting for the first user position update.
     */
    public static class WaitingToAcquireUserPositionException extends Exception {
        /**
         * Creates the exception based on the supplied text.
         *
         * @param text the message to be sent to the client
         */
        public WaitingToAcquireUserPositionException(final String text) {
            // A status rather than a failure. getUserPosition observers ignore it and keep
            // waiting.
            super(text);
        }
    }

    /**
     * Error type that communicates to the client that the internal user position live data is not
     * receiving updates from the user position api manager.
     */
    public static class NotReceivingUserPositionUpdatesException extends Exception {
        /**
         * Creates the exception based on the supplied text.
         *
         * @param text the message to be sent to the client
         */
        public NotReceivingUserPositionUpdatesException(final String text) {
            // Set at construction and whenever the last lifecycle-aware observer is removed.
            super(text);
        }
    }
}
