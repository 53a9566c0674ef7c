package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows at most one no-network dialog per foreground session. The flag is only reset when the app
 * goes to background.
 */
public class NetworkManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

    private boolean dialogDisplayed;
    private Dialog noNetworkDialog;

    /**
     * Instantiates a NetworkManager and registers it on the given event bus.
     */
    public NetworkManager(final EventBus eventBus) {
        eventBus.register(this);
    }

    /**
     * Runs on the main thread, like the dialog methods, so dialogDisplayed is only touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackground(Events.BackgroundEvent event) {
        // Reset flag used to determine if dialog is already being displayed on the screen.
        dialogDisplayed = false;
    }

    /**
     * Displays a no-network dialog on a given activity when the device is not connected to a network.
     *
     * @param activity - reference to an Activity.
     */
    public void showNoNetworkDialogIfNecessary(final Activity activity) {
        showNoNetworkDialogIfNecessary(activity, true);
    }

    /**
     * Displays a no-network dialog on a given activity when the device is not connected to a network.
     *
     * @param activity - reference to an Activity.
     * @param allowDeferral - a flag indicating if a deferred check (with a short delay) on
     *                      the network-state should occur. This flag is useful
     *                      in cases where the application has just been resumed and the network-state
     *                      is not yet initialized.
     */
    public void showNoNetworkDialogIfNecessary(final Activity activity, boolean allowDeferral) {
        StricterMode.expectMainThread();

        // Once a dialog has been shown, nothing more is shown until BackgroundEvent, even if the
        // dialog was dismissed.
        if (!AndroidUtils.isConnectingOrConnectedToNetwork(activity) && !dialogDisplayed) {
            final Context context = activity.getApplicationContext();

            final NetworkInfo.DetailedState state = AndroidUtils.getDetailedNetworkState(context);
            LOGGER.debug("No network detected; state = {}.", state);

            // The check is deferred if the state is BLOCKED, or if the network came back between
            // the two checks. The deferred call passes false, so it retries only once.
            if (allowDeferral &&
                    (NetworkInfo.DetailedState.BLOCKED.equals(state) || AndroidUtils.isConnectingOrConnectedToNetwork(activity))) {
                // The network state may not be settled yet, so check again shortly
                // on whichever activity is visible by then.
                final Handler handler = new Handler();
                // The handler is created on the main thread, so the check runs there after 500 ms.
                // If no valid activity is visible by then, nothing is shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Activity visibleActivity =
                                RichardApplication.fromContext(context).getVisibleActivityListener().getVisibleActivity();
                        if (AndroidUtils.isActivityValid(visibleActivity)) {
                            LOGGER.debug("Running deferred no-network dialog check.");
                            showNoNetworkDialogIfNecessary(visibleActivity, false);
                        }
                    }
                }, 500L);
                return;
            }

            // Set flag indicating that the No-Network dialog is about to be displayed.
            dialogDisplayed = true;

            // Display a NoNetwork dialog when...
            // ...The network is unavailable OR blocked.
            safelyTearDownNoNetworkDialog();
            // Any earlier dialog is dismissed first so only one dialog is referenced at a time.
            noNetworkDialog = new ErrorBuilder(activity, new NoNetworkException())
                    .withFeature("ForegroundNoNetwork")
                    .build();
            // Touching outside the dialog does not dismiss it.
            noNetworkDialog.setCanceledOnTouchOutside(false);
            noNetworkDialog.show();
        }
    }

    /**
     * Hides the displayed no-network dialog when the user is connected to a network.
     */
    public void safelyTearDownNoNetworkDialog() {
        StricterMode.expectMainThread();

        // This does not reset dialogDisplayed, so the dialog is not shown again until the next
        // BackgroundEvent.
        noNetworkDialog = UiUtils.dismissIfPresent(noNetworkDialog);
    }
}
