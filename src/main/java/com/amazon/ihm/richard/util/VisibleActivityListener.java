package com.amazon.ihm.richard.util;

import android.app.Activity;

import com.amazon.ihm.android.common.DefaultActivityLifecycleCallbacks;
import com.amazon.ihm.richard.Events;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple {@link android.app.Application.ActivityLifecycleCallbacks} implementation that
 * allows to obtain the visible {@link Activity} at any point in time, if there's any.
 */
public class VisibleActivityListener extends DefaultActivityLifecycleCallbacks {

    private static final Logger LOGGER = LoggerFactory.getLogger(VisibleActivityListener.class);

    private EventBus eventBus;
    /**
     * Volatile so threads other than the main thread see the latest value.
     */
    private volatile Activity visibleActivity;

    public VisibleActivityListener(EventBus eventBus) {
        super();
        this.eventBus = eventBus;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Updated before posting, so a subscriber delivered on the posting thread already sees
        // this activity.
        this.visibleActivity = activity;
        this.eventBus.post(new Events.ActivityResumedEvent(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on pause, so between one activity pausing and the next resuming,
        // getVisibleActivity returns null.
        this.visibleActivity = null;
        this.eventBus.post(new Events.ActivityPausedEvent(activity, activity.isFinishing()));
    }

    /**
     * Obtains the current visible {@link android.app.Activity}, if any.
     */
    public Activity getVisibleActivity() {
        return visibleActivity;
    }
}
