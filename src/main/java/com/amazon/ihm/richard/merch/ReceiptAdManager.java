/*
 * Keeps an in-memory list of receipt-ad widgets and refills it from the merch cache whenever the
 * bus posts an authenticated-foreground or sign-in event. Both handlers run on EventBus background
 * threads, emit a Prefetch counter and call the synchronized prefetch. The prefetch builds a fresh
 * list and swaps it in. getReceiptAdWidgets hands out that same list object, and clear empties it
 * in place before dropping the reference.
 */
package com.amazon.ihm.richard.merch;

import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.BasePromotionWidgetContent;
import com.amazon.ihm.fence.Widget;
import com.amazon.ihm.richard.Events;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptAdManager {

    public static final String RECEIPT_AD_PAGE_ID = "go-receipt-ad";

    private final MetricsFactory metricsFactory;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptAdManager.class);
    private final MerchCacheManager merchCacheManager;
    private final String defaultStore;
    /**
     * Null until the first prefetch and again after clear; otherwise it holds at most one widget.
     */
    private ArrayList<Widget> receiptAdWidgets;

    public ReceiptAdManager(EventBus eventBus, MetricsFactory metricsFactory, MerchCacheManager merchCacheManager) {
        this.metricsFactory = metricsFactory;
        this.merchCacheManager = merchCacheManager;
        receiptAdWidgets = null;
        eventBus.register(this);
        // The tests compare fixed literals, so as written isProduction is true and the default
        // store is S1.
        boolean isProduction = "prod".equals("prod") || "prod".equals("canary");
        if (isProduction) {
            defaultStore = "S1";
        } else if ("prod".equals("gamma")) {
            defaultStore = "LAB54";
        } else {
            defaultStore = "LAB05";
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAuthenticatedForegroundEvent(Events.AuthenticatedForegroundEvent authenticatedForegroundEvent) {
        StrictMode.noteSlowCall("This must be done in a worker thread!");

        final MetricEvent metricsEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "ReceiptAdManager");
        // Set to 0 before the fetch and to 1 only once the fetch returns; if the fetch throws, the
        // record call below is never reached.
        metricsEvent.addCounter("Prefetch", 0);
        LOGGER.debug("Fetching scheduled content because of authenticated app foreground.");
        prefetchReceiptAdScheduledContent();
        metricsEvent.addCounter("Prefetch", 1);
        metricsFactory.record(metricsEvent);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInEvent(Events.SignInEvent signInEvent) {
        StrictMode.noteSlowCall("This must be done in a worker thread!");
        // Clearing first means no widget from before sign-in survives a failed or empty fetch. It
        // also empties the list that earlier getReceiptAdWidgets callers still hold.
        clear();
        final MetricEvent metricsEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "ReceiptAdManager");
        metricsEvent.addCounter("Prefetch", 0);
        LOGGER.debug("Fetching scheduled content because of sign in event.");
        prefetchReceiptAdScheduledContent();
        metricsEvent.addCounter("Prefetch", 1);
        metricsFactory.record(metricsEvent);
    }

    public synchronized ArrayList<Widget> getReceiptAdWidgets() {
        return receiptAdWidgets;
    }

    private synchronized void prefetchReceiptAdScheduledContent() {
        StrictMode.noteSlowCall("This must be done in a worker thread!");
        final ArrayList<Widget> widgetList = new ArrayList<>();
        for (final Widget widget:merchCacheManager.getScheduledContent(defaultStore, "BROWSE", RECEIPT_AD_PAGE_ID, MerchFragment.ALL_SLOTS).values()) {
            // The isEmpty test keeps only the first promotion widget in the map's iteration order.
            // Later widgets, and widgets with other content, are skipped.
            if (widgetList.isEmpty() && widget.getContent() instanceof BasePromotionWidgetContent) {
                widgetList.add(widget);
            }
        }
        // Assigned only after the loop and under this object's lock, so a reader calling the
        // synchronized getter never sees a half-built list.
        receiptAdWidgets = widgetList;
    }

    public synchronized void clear() {
        if (receiptAdWidgets != null) {
            receiptAdWidgets.clear();
        }
        receiptAdWidgets = null;
    }
}
