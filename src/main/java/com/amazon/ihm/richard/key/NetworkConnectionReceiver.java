/*
 * Tracks whether the device has an active network connection and posts connected or disconnected
 * events on the app's EventBus only when that state changes. A check runs when a connectivity
 * broadcast arrives and when the app comes to the foreground, which it hears through the event bus
 * it joins in its constructor. The isConnected field is shared by both paths and suppresses
 * repeated events. A foreground check that finds the network BLOCKED schedules one more check
 * 500ms later, run only if an activity is still visible.
 */
package com.amazon.ihm.richard.key;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors network connectivity and notifies listeners via an event bus.
 */
public class NetworkConnectionReceiver extends BroadcastReceiver {
    private final static Logger LOGGER = LoggerFactory.getLogger(NetworkConnectionReceiver.class);
    /**
     * The application context is held instead of the one passed in, so the receiver is not tied to
     * the lifetime of the component that created it.
     */
    private final Context context;

    private boolean isConnected;

    public NetworkConnectionReceiver(final Context context) {
        this.context = context.getApplicationContext();

        // Seeding from the current state means the first check fires an event only if the state
        // has changed since construction.
        this.isConnected = AndroidUtils.hasActiveNetworkConnection(context);

        RichardApplication.fromContext(this.context).getEventBus().register(this);
    }

    @Subscribe
    public void onForegroundEvent(Events.ForegroundEvent foregroundEvent) {
        LOGGER.debug("Updating network connected state due to app foreground.");
        // Passing true is what enables the delayed re-check for a BLOCKED network below.
        updateNetworkConnectedState(context, true);
    }

    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        if (intent == null) {
            LOGGER.debug("Intent received is null");
            return;
        } else {
            LOGGER.debug("Network change detected {}", intent.getAction());
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            updateNetworkConnectedState(context, false);
        } else {
            // Any other action is reported through dCheck and otherwise ignored.
            AndroidUtils.dCheck(LOGGER, "Network connection receiver awoken from a non connectivity broadcast");
        }
    }

    private void updateNetworkConnectedState(final Context context, final boolean isForeground) {
        // The detailed state is used only for the BLOCKED re-check; the connected decision comes
        // from hasActiveNetworkConnection.
        final NetworkInfo.DetailedState detailedNetworkState = AndroidUtils.getDetailedNetworkState(context);
        final boolean isUserAwareOfNetworkState = AndroidUtils.hasActiveNetworkConnection(context);
        final EventBus eventBus = RichardApplication.fromContext(context).getEventBus();
        if (!isUserAwareOfNetworkState) {
            LOGGER.debug("Network change detected, app is not connected or connecting to network");
            // Only a change posts an event: a connected-to-disconnected change posts
            // NetworkDisconnectedEvent once, and later disconnected checks just log.
            if (isConnected) {
                LOGGER.debug("Firing network disconnected event");
                isConnected = false;
                eventBus.post(new Events.NetworkDisconnectedEvent());
            } else {
                LOGGER.debug("Suppressing event since we were already disconnected.");
            }

            if (isForeground && NetworkInfo.DetailedState.BLOCKED.equals(detailedNetworkState)) {
                // A BLOCKED state on foreground is re-checked 500ms later while an activity is visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity visibleActivity = RichardApplication
                                .fromContext(context)
                                .getVisibleActivityListener()
                                .getVisibleActivity();
                        if (AndroidUtils.isActivityValid(visibleActivity)) {
                            LOGGER.debug("Re-checking network connected state since it was initially BLOCKED.");
                            // The re-check passes false, so it cannot schedule another one, and
                            // each foreground event leads to at most one delayed retry.
                            updateNetworkConnectedState(context, false);
                        }
                    }
                }, 500);
            }
        } else {
            LOGGER.debug("Network change detected, app is now connected to a network");
            // Mirrors the disconnected branch: NetworkConnectedEvent is posted only on a
            // disconnected-to-connected change.
            if (!isConnected) {
                LOGGER.debug("Firing network connected event");
                isConnected = true;
                eventBus.post(new Events.NetworkConnectedEvent());
            } else {
                LOGGER.debug("Suppressing event since we were already connected.");
            }
        }
    }
}
