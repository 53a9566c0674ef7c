package com.amazon.ihm.richard.bags;

import android.content.SharedPreferences;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.BagQuantity;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetEligibleBagsOutput;
import com.amazon.ihm.fence.ImmutableAddBagsIfEligibleInput;
import com.amazon.ihm.fence.ImmutableGetEligibleBagsInput;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.ImmutableBagOfferAvailabilityEvent;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.UUIDFactory;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This class handles all the interaction with the Fence service and handles background and shopping session events.
 */
public class BagManager {

    private final FenceClient fenceClient;
    private final EventBus eventBus;
    private final UUIDFactory uuidFactory;
    private final MetricsFactory metricsFactory;
    private final SharedPreferences sharedPreferences;
    /**
     * This value is read and replaced from several threads. The AtomicReference lets the
     * expected-value reset swap it only if nobody changed it first.
     */
    private AtomicReference<String> eventId;

    public BagManager(final FenceClient fenceClient,
                      final EventBus eventBus,
                      final UUIDFactory uuidFactory,
                      final MetricsFactory metricsFactory,
                      final SharedPreferences sharedPreferences) {
        this.fenceClient = Preconditions.checkNotNull(fenceClient);
        this.eventBus = Preconditions.checkNotNull(eventBus);
        this.uuidFactory = Preconditions.checkNotNull(uuidFactory);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.sharedPreferences = Preconditions.checkNotNull(sharedPreferences);
        this.eventId = new AtomicReference<>();
        // An ID exists before registering on the bus, so getAddBagsEventId never returns null
        // after construction. Registering last keeps handlers from seeing a partly built instance.
        resetAddBagsEventId();
        this.eventBus.register(this);
    }

    /**
     * Gets the bags for display in the user interface.
     *
     * This method involves a potentially long IO operation that must be executed from the background.
     *
     * @return the eligible bags returned by the Fence service.
     */
    public GetEligibleBagsOutput getBags() {
        // The API is called synchronously, therefore it must be called from the background.
        StrictMode.noteSlowCall("getBags must be called from a worker thread!");

        // StrictMode only flags this call when custom slow-call detection is enabled; it does not
        // stop a main-thread call.
        final ImmutableGetEligibleBagsInput input = ImmutableGetEligibleBagsInput.builder().build();

        return fenceClient.newGetEligibleBagsCall().call(input);
    }

    /**
     * Adds an arbitrary number of bags to the user's shopping session.
     *
     * This method involves a potentially long IO operation that must be executed from the background.
     */
    public void addBags(final List<BagQuantity> bagQuantities, final String eventId, final String storeId, final String sessionId) {
        final ImmutableAddBagsIfEligibleInput input =  ImmutableAddBagsIfEligibleInput.builder()
                .eventId(eventId)
                .addAllBags(bagQuantities)
                .storeId(storeId)
                .sessionId(sessionId)
                .build();

        fenceClient.newAddBagsIfEligibleCall().call(input);
    }

    public boolean shouldShowBagOffers() {
        // Defaults to false until a session start with bag offer availability has been seen.
        return sharedPreferences.getBoolean("pref_show_bag_offers", false);
    }

    @Subscribe
    public void onBackgroundEvent(Events.BackgroundEvent event) {
        // Returning from the background gives the next AddBags request a fresh event ID.
        resetAddBagsEventId();
    }

    public void resetAddBagsEventId() {
        resetAddBagsEventId(/* nullEventId= */ null);
    }

    /**
     * @return the eventId used for AddBags requests.
     */
    public String getAddBagsEventId() {
        return eventId.get();
    }

    /**
     * The parameter is the value the caller expects to be current. With null, the ID is replaced
     * unconditionally. Otherwise it is replaced only if it still matches. The counter records 0
     * when replaced and 1 when it had already changed and was left alone. A UUID is generated
     * either way.
     */
    public void resetAddBagsEventId(final String nullEventId) {
        final String newEventId = uuidFactory.newUUIDString();

        if (nullEventId == null) {
            eventId.set(newEventId);
        } else {
            // Only replaces the event id if it still matches the expected one; records whether it had changed
            final boolean isSuccessful = eventId.compareAndSet(nullEventId, newEventId);
            MetricsHelper.recordCounter(metricsFactory, "BagManager", "AddBagsEventIdDifferent",
                    isSuccessful ? 0.0 : 1.0);
        }
    }

    @Subscribe
    public void onShoppingSessionStartEvent(Events.ShoppingSessionStartEvent event) {
        updateShowBagOffers(event.hasBagOfferAvailability);
    }

    private void updateShowBagOffers(boolean hasBagOfferAvailability) {
        final boolean existingValue = shouldShowBagOffers();
        // OR-ing with the stored value means a session start can turn offers on but never off.
        // Only false to true passes the check below.
        final boolean newValue = hasBagOfferAvailability || existingValue;

        if (existingValue == newValue) {
            return;
        }

        // Reaching here means existing was false and newValue is true. So the metric and the
        // posted event fire once per transition, and the event always carries true.
        MetricsHelper.recordCounter(metricsFactory, "BagFees",
                "ShowBagOffersEnabled", 1.0);
        // apply() writes to disk asynchronously but updates the in-memory value at once.
        // shouldShowBagOffers sees the new value immediately.
        sharedPreferences.edit().putBoolean("pref_show_bag_offers", newValue).apply();
        eventBus.post(ImmutableBagOfferAvailabilityEvent.builder().hasBagOfferAvailability(hasBagOfferAvailability).build());
    }
}
