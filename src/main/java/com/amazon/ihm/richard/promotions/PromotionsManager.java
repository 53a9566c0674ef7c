package com.amazon.ihm.richard.promotions;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetAvailablePromotionsSummaryOutput;
import com.amazon.ihm.fence.ImmutableGetAvailablePromotionsSummaryInput;
import com.amazon.ihm.fence.NonRetryableException;
import com.amazon.ihm.fence.RetryableException;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage received promotions.
 * It provides APIs to check promotions' viewed status and keeps the viewed status in SharedPreferences.
 */
public class PromotionsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PromotionsManager.class);

    private final FenceClient fenceClient;
    private final EventBus eventBus;
    private final MetricsFactory metricsFactory;
    private final SharedPreferences sharedPreferences;

    /**
     * Creates a new PromotionsManager.
     *
     * @param context the context
     * @param fenceClient the fence client
     * @param eventBus the event bus
     * @param metricsFactory the metrics factory
     */
    public PromotionsManager(
            final Context context,
            final FenceClient fenceClient,
            final EventBus eventBus,
            final MetricsFactory metricsFactory
    ) {
        Preconditions.checkNotNull(context);
        this.fenceClient = Preconditions.checkNotNull(fenceClient);
        this.eventBus = Preconditions.checkNotNull(eventBus);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        // Every key in this file is treated as a promotion id mapped to its viewed flag, because
        // the methods below iterate over all keys. Storing anything else here would skew the
        // counts.
        sharedPreferences = context.getSharedPreferences("pref_promotion_viewed_status", Context.MODE_PRIVATE);
        // Registering here means the @Subscribe methods below receive foreground and sign-out
        // events for as long as this object lives. Nothing in this class unregisters it.
        eventBus.register(this);
    }

    /**
     * Marks all received promotions as viewed.
     */
    public synchronized void markAllPromotionsViewed() {
        LOGGER.debug("Mark all promotions as viewed");
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only ids already cached are flipped to viewed. Promotions not yet received stay absent
        // and are added as unviewed on the next refresh.
        for (final String key : sharedPreferences.getAll().keySet()) {
            editor.putBoolean(key, true);
        }
        editor.apply();
        // Posted even when nothing changed, unlike the refresh path, which posts only when the
        // unviewed count moves.
        postPromotionViewedStatusChangedEvent();
    }

    /**
     * Marks a specific promotion as viewed.
     *
     * @param promotionId the promotion id
     */
    public synchronized void markPromotionViewed(final String promotionId) {
        LOGGER.debug("Mark promotion {} as viewed", promotionId);
        // This also adds the id if it is not cached yet. The next refresh drops it if Fence does
        // not list it.
        sharedPreferences.edit().putBoolean(promotionId, true).apply();
        postPromotionViewedStatusChangedEvent();
    }

    /**
     * Returns the number of un-viewed promotions.
     *
     * @return the number of unseen promotions
     */
    public int getUnviewedPromotionCount() {
        int count = 0;
        for (final String key : sharedPreferences.getAll().keySet()) {
            // The default of true means a key that has no boolean value by the time it is read is
            // not counted as unviewed.
            if (!sharedPreferences.getBoolean(key, true)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Calls Fence.getAvailablePromotionsSummary and updates the promotion viewed statuses in SharedPreferences
     * after receiving a {@link com.amazon.ihm.richard.Events.AuthenticatedForegroundEvent}.
     *
     * @param event the AuthenticatedForegroundEvent
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAuthenticatedForegroundEvent(final Events.AuthenticatedForegroundEvent event) {
        // ASYNC mode runs this on an EventBus background thread, so the blocking Fence call stays
        // off the posting thread. Two refreshes may run at the same time.
        LOGGER.debug("Received AuthenticatedForegroundEvent, refresh promotions viewed status");
        GetAvailablePromotionsSummaryOutput output;
        try {
            final ImmutableGetAvailablePromotionsSummaryInput input = ImmutableGetAvailablePromotionsSummaryInput.builder().build();
            output = fenceClient.newGetAvailablePromotionsSummaryCall().call(input);
        } catch (RetryableException | NonRetryableException exception) {
            LOGGER.error("Failed to call Fence.getAvailablePromotionsSummary ", exception);
            new ErrorReporter(metricsFactory, exception, "Promotions", false).report();
            // On failure the cached statuses are left untouched and no event is posted.
            return;
        }

        // Counted before editing so a change in the unviewed count can be detected afterwards.
        final int rememberPromotionCount = getUnviewedPromotionCount();

        final List<String> promotionIds = output.getPromotionIds();
        synchronized (this) {
            // Diffed against the ids cached before this edit.
            final Set<String> cachedPromotionIds = sharedPreferences.getAll().keySet();

            // Update SharedPreferences to reflect the latest received promotions.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Remove promotions that are no longer available.
            for (final String id : cachedPromotionIds) {
                // Ids missing from the latest summary are dropped, whether viewed or not.
                if (!promotionIds.contains(id)) {
                    editor.remove(id);
                }
            }
            // Add promotions that have not been cached.
            for (final String id : promotionIds) {
                // Ids already cached keep their viewed flag; only new ids start as unviewed.
                if (!cachedPromotionIds.contains(id)) {
                    LOGGER.debug("Received a new promotion {}", id);
                    editor.putBoolean(id, false);
                }
            }
            // apply() updates the in-memory preferences at once, so the count below already sees these
            // edits.
            editor.apply();
        }

        // Only a change in the count posts the event. For example, removing one unviewed promotion
        // and adding one new one leaves the count at 2, so nothing is posted.
        if (rememberPromotionCount != getUnviewedPromotionCount()) {
            postPromotionViewedStatusChangedEvent();
        }
    }

    /**
     * Clears all the promotions viewed statuses in SharedPreferences.
     *
     * @param event the SignOutEvent
     */
    @Subscribe
    public void onSignOutEvent(final Events.SignOutEvent event) {
        LOGGER.debug("Received SignOutEvent, clear promotion viewed statuses in SharedPreferences");
        // No PromotionViewedStatusChangedEvent is posted on sign-out.
        sharedPreferences.edit().clear().apply();
    }

    private void postPromotionViewedStatusChangedEvent() {
        LOGGER.debug("post PromotionViewedStatusChangedEvent");
        final Events.PromotionViewedStatusChangedEvent event = new Events.PromotionViewedStatusChangedEvent();
        eventBus.post(event);
    }
}
