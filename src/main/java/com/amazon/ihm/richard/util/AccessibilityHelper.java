package com.amazon.ihm.richard.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for discovering accessibility settings and triggering
 * accessibility events.
 */

public class AccessibilityHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessibilityHelper.class);

    private final MetricsFactory metricsFactory;
    private final ClickstreamMetricsHelper clickstreamMetricsHelper;
    private final AccessibilityManager accessibilityManager;
    private final Resources resources;
    /**
     * Set only after the first foreground event, so the open metrics are recorded at most once per
     * helper instance.
     */
    private boolean didRecordOpenMetrics;

    public AccessibilityHelper(Context context, MetricsFactory metricsFactory,
                               ClickstreamMetricsHelper clickstreamMetricsHelper, EventBus eventBus) {
        this.metricsFactory = metricsFactory;
        this.clickstreamMetricsHelper = clickstreamMetricsHelper;
        this.resources = context.getResources();
        this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Registration comes after every field is assigned, so a delivered event never sees them
        // unset. The instance stays subscribed to this bus from here on.
        eventBus.register(this);
    }

    @Subscribe
    public void onAppForegroundEvent(Events.ForegroundEvent event) {
        if (didRecordOpenMetrics) {
            return;
        }
        recordOpenMetrics();
        // The flag is set after recording, so if recording throws it stays false and the next
        // foreground event tries again.
        didRecordOpenMetrics = true;
    }

    private void recordOpenMetrics() {
        UsageInfo usageInfo = new UsageInfo(
                "Application", "pageHit", "IHM-DT", "Android");
        usageInfo.setPageAction(isAccessibilityEnabled() ? "OpenADA" : "OpenNoADA");
        MetricEvent event = clickstreamMetricsHelper.createClickStreamMetricEvent(
                "ApplicationInit", null, usageInfo);
        // The counter is 1.0 when accessibility is enabled and 0.0 otherwise.
        event.addCounter("AccessibilityEnabled", isAccessibilityEnabled() ? 1.0 : 0.0);
        metricsFactory.record(event);
    }

    public boolean isAccessibilityEnabled() {
        // getSystemService may return null, and a missing manager counts as accessibility being
        // off.
        return accessibilityManager != null
                && accessibilityManager.isEnabled();
    }

    /**
     * Sets a custom accessibility action for the given view.
     * <p>
     * This works wherever accessibility is enabled on the device.
     *
     * @param view   the view to add action to
     * @param action description of the action in a human-readable format e.g. "open editing mode"
     */
    public void setCustomAccessibilityClickAction(View view, final CharSequence action) {
        // setAccessibilityDelegate replaces any earlier delegate. Calling two of this class's
        // delegate methods on the same view keeps only the last one's behaviour.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                // The default node info is filled first, then adjusted.
                super.onInitializeAccessibilityNodeInfo(host, info);
                // ACTION_CLICK with a label only changes how the click action is described.
                // Activating it still runs the view's normal click handling.
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, action));
            }
        });
    }

    /**
     * Convenience method, see documentation for
     * {@link AccessibilityHelper#setCustomAccessibilityClickAction(View, CharSequence)}.
     *
     * @param view       the view to add action to
     * @param descResIds string resource id of the description of the action in a human-readable format
     *                   e.g. R.string.content_description
     */
    public void setCustomAccessibilityClickAction(View view, int descResIds) {
        Context context = view.getContext();

        CharSequence action = context.getString(descResIds);
        setCustomAccessibilityClickAction(view, action);
    }

    /**
     * Posts the given announcement to the current window and stores
     * it in the accessibility event history. If accessibility is not active
     * on the device, the announcement is dropped, and the announcement will not
     * be stored in the accessibility event history.
     *
     * @param announcement self-contained announcement suitable for screenreader
     */
    public void sendAccessibilityAnnouncement(String announcement) {
        // This early return also means accessibilityManager is non-null below.
        if (!isAccessibilityEnabled()) {
            LOGGER.debug("Dropping announcement because accessibility services are not enabled.");
            return;
        }

        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // The separator resource is appended so the announcement ends like a sentence.
        event.setContentDescription(announcement + resources.getString(R.string.content_description_period_separator));
        accessibilityManager.sendAccessibilityEvent(event);
    }

    /**
     * Sends the given view a view-focused accessibility event as though the view
     * had received focus. This is a convenient way to make a screen reader read
     * a particular view (e.g. when updating a text field in response to an
     * EditText's value changing).
     *
     * @param view the view to send the focus event for
     */
    public void forceAccessibilityFocus(View view) {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Adds a string to the accessibility announcement for views that
     * respond to {@link View#isEnabled()}. This applies only when
     * AccessibilityService is enabled.
     *
     * @param view -> View to attach accesibility announcement to
     * @param announcementToAdd -> String to append to View's accessibility announcement
     */
    public void addToAccessibilityAnnouncementOfDisabledView(View view, final String announcementToAdd) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // This is checked each time node info is built, so enabling or disabling the view
                // later changes what is announced.
                if (!host.isEnabled()) {
                    StringBuilder announceDisabledText = new StringBuilder()
                            .append(info.getText())
                            .append(resources.getString(R.string.content_description_period_separator))
                            .append(announcementToAdd)
                            .append(resources.getString(R.string.content_description_period_separator));
                    info.setText(announceDisabledText.toString());
                }
            }
        });
    }

    /**
     * Overrides an accessibility's view enabled property without
     * changing the view's usability. Views that are enabled will speak accessibility
     * announcements.
     *
     * @param view -> View to set enabled/disabled
     * @param isEnabled -> Boolean flag for enabled/disabled
     */
    public void setEnabledForAccessibility(View view, final Boolean isEnabled) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Only the reported node state changes; the view's own isEnabled() is untouched.
                // isEnabled is unboxed here, so it must not be null.
                info.setEnabled(isEnabled);
            }
        });
    }

    /**
     * Appends an announcement to a view's accessibility text when the view
     * is not activated.
     *
     * @param view -> View to attach announcement to
     * @param announcement -> Text announcement
     */
    public void setInactiveViewAnnouncement(View view, final String announcement) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (!host.isActivated()) {
                    // Unlike the disabled-view variant, no separator is added, so any spacing must
                    // be part of announcement.
                    info.setText(info.getText() + announcement);
                }
            }
        });
    }
}
