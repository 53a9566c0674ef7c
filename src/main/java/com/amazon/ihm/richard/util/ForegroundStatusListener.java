package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

import com.amazon.ihm.android.common.DefaultActivityLifecycleCallbacks;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.key.NetworkConnectionReceiver;
import com.amazon.ihm.richard.metrics.MetricsHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts started activities to track the whole app. On the first start it registers the network
 * receiver and posts a sticky foreground event. When the last one stops it posts a background
 * event, unregisters the receiver and records the time spent in the foreground.
 */
public class ForegroundStatusListener extends DefaultActivityLifecycleCallbacks {

    private static final Logger LOGGER = LoggerFactory.getLogger(ForegroundStatusListener.class);

    // Count of started activities, check for 0 to determine transition into background.
    // As long as count is 1 or more, we are not backgrounded
    private final AtomicInteger activityCounter = new AtomicInteger(0);

    // Keep a stateless event to post on backgrounding to minimize GC/allocations
    private static final Events.BackgroundEvent BACKGROUND_EVENT = new Events.BackgroundEvent();

    // Post background/foreground events, intialized on creation and immutable
    private final EventBus eventBus;
    private final Context context;

    /**
     * Set on the first start and cleared by the next resume, so foreground metrics are logged once
     * per foreground session, not on every resume.
     */
    private boolean didForeground;
    /**
     * Read from System.nanoTime, which is monotonic, so wall clock changes do not skew the
     * foreground duration.
     */
    private long foregroundStartTimeNs;

    private NetworkConnectionReceiver networkConnectionReceiver;

    /**
     * Create the foreground status listener
     *
     * @param eventBus Bus to post events on
     */
    public ForegroundStatusListener(final EventBus eventBus,
            NetworkConnectionReceiver networkConnectionReceiver, Context context) {
        this.eventBus = eventBus;
        this.networkConnectionReceiver = networkConnectionReceiver;
        this.context = context;
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // getAndIncrement returns the old value, so only the move from no started activities to
        // one enters this block. When switching screens the new activity starts before the old one
        // stops, so the count reaches 2 and the receiver is not registered twice.
        if (activityCounter.getAndIncrement() == 0) {
            foregroundStartTimeNs = System.nanoTime();
            /*
             * We register the receiver when the app comes to the foreground and unregister it when the app goes to
             * the background, so that the receiver is only registered while in the foreground, where we capture any
             * network change and update the UI accordingly.
             */
            LOGGER.debug("Registering network connection receiver");
            IntentFilter connChangeIntentFilter = new IntentFilter();
            connChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            /**
             * TODO :To remove the usage of string, follow the android guidelines to define a custom permission and reference it here.
             */
            context.registerReceiver(networkConnectionReceiver, connChangeIntentFilter, ".permission.NETWORK_CONNECTION", null);
            // Post a sticky event to force initialization in-case we missed it
            eventBus.postSticky(new Events.ForegroundEvent(activity, foregroundStartTimeNs));
            // onActivityResumed should occur immediately afterwards, set flag to signal intention to
            // log foreground metrics there.
            didForeground = true;
        }
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Log foreground metrics once, when the activity that brought the app to the foreground resumes
        if (didForeground) {
            didForeground = false;
            String className;
            if (activity instanceof RichardActivity) {
                RichardActivity richardActivity = (RichardActivity) activity;
                // Retrieve the top fragment class name if we are specifying a Fragment
                Fragment fragment = richardActivity.getVisibleFragment();
                // Use the visible fragment's class when there is one, and fall back to the
                // activity's class when none is visible.
                Class<?> activityOrFragment = fragment == null ? activity.getClass() : fragment.getClass();
                className = activityOrFragment.getSimpleName();
            } else {
                // Just retrieve the activity class name if the top level entity is an Activity
                className = activity.getClass().getSimpleName();
            }
            // The class name is of unknown length, truncate it if it exceeds the max length
            if (className.length() > 20) {
                // Keep only the first 20 characters, e.g. a 26 character name loses its last 6.
                className = className.substring(0, 20);
            }
            RichardApplication.fromContext(activity).getClickstreamMetricsHelper().logAppEvent("AppForeground", className);
            RichardApplication.fromContext(activity).getClickstreamMetricsHelper().logAppEvent("Application", null);
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        // This runs only on the move from one started activity to none, so every
        // unregisterReceiver matches the single registerReceiver above. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (activityCounter.decrementAndGet() == 0) {
            eventBus.post(BACKGROUND_EVENT);
            /*
             * We register the receiver when the app comes to the foreground and unregister it when the app goes to
             * the background, so that the receiver is only registered while in the foreground.
             */
            LOGGER.debug("Un-registering network connection receiver");
            context.unregisterReceiver(networkConnectionReceiver);
            // E.g. started at 1000000000 ns and stopped at 3500000000 ns gives 2500000000 ns,
            // which is recorded as 2500 ms.
            final long appForegroundTimeNs = System.nanoTime() - foregroundStartTimeNs;
            final long appForegroundTimeMs = TimeUnit.NANOSECONDS.toMillis(appForegroundTimeNs);
            //Publish amount of time in the foreground
            MetricsHelper.recordTimer(context, "AppForeground", "Time", appForegroundTimeMs);
        }
    }
}
