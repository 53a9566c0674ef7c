/*
 * Collects the message types that parts of the app pass to one another; each one is a small
 * holder, and for some the type alone is the message. Most are plain classes whose public final
 * fields are set once in the constructor, and many have no fields at all. Three interfaces are
 * marked @Value.Immutable, so the Immutables processor generates the classes that implement them.
 * Several types are read from JSON by Jackson, either through annotated creator constructors or,
 * for EntryBlockedEvent, through the generated class. The cart-message types pass their shared
 * fields up to CartMessage through super calls.
 */
package com.amazon.ihm.richard;

import android.app.Activity;

import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.oobe.OobeActivity;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.sqs.CartMessage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.immutables.value.Value;
import org.json.JSONObject;

public final class Events {

    /**
     * The constructor is private, so Events only serves as a namespace for the nested types and is
     * never instantiated.
     */
    private Events() {
    }

    /**
     * Immutables generates the implementing class, so instances come from that generated type
     * rather than from this interface.
     */
    @Value.Immutable
    public interface BagOfferAvailabilityEvent {

        boolean hasBagOfferAvailability();
    }

    /**
     * Empty classes like this one carry no data; receiving an instance of the type is the whole
     * message.
     */
    public static class TripDetailFragmentOnResumeEvent {

    }

    public static class PublicKeyResetEvent {
        /**
         * The flag is fixed at construction and reaches every receiver unchanged.
         */
        public final boolean notifyKeyToRefresh;

        public PublicKeyResetEvent(final boolean notifyKeyToRefresh) {
            this.notifyKeyToRefresh = notifyKeyToRefresh;
        }
    }

    public static class PaymentConfigurationUpdateEvent {
    }

    public static class AdjustQuantitiesSuccessEvent {

        public final String context;
        public final String reasonCode;

        public AdjustQuantitiesSuccessEvent(final String context, final String reasonCode) {
            this.context = context;
            this.reasonCode = reasonCode;
        }
    }

    public static class TripListDataLoadError {

        /**
         * The exception is kept as given, so a receiver can log or inspect the original cause.
         */
        public final Exception exception;

        public TripListDataLoadError(final Exception ex) {
            exception = ex;
        }
    }

    public static class TripListDataExhausted {

    }

    public static class SqsCredentialsExpiringEvent {
    }

    public static class SqsFailureEvent {
        /**
         * The sender supplies this count at the moment of failure; the event itself does no
         * counting.
         */
        public final int successCountBeforeFailure;

        public SqsFailureEvent(int successCountBeforeFailure) {
            this.successCountBeforeFailure = successCountBeforeFailure;
        }
    }

    public static class TripListDataLoaded {

        public final boolean isFreshLoad;
        public final List<DetailedShoppingTrip> newTrips;

        /**
         * The parameters come list first and flag second, the reverse of the order in which the
         * fields are declared.
         */
        public TripListDataLoaded(final List<DetailedShoppingTrip> newTripsList,
                                  final boolean freshLoad) {
            newTrips = newTripsList;
            isFreshLoad = freshLoad;
        }
    }

    public static class BalancePaymentAttemptedEvent {

    }

    /**
     * The store id is the only attribute; the holder class is generated by Immutables.
     */
    @Value.Immutable
    public interface PreferredStoreChangedEvent {
        String getStoreId();
    }

    public static class ReceiptChangedEvent {

        /**
         * This is null whenever the no-argument constructor was used, so readers must check it
         * before use.
         */
        @Nullable
        public final DetailedShoppingTrip updatedShoppingTrip;

        public ReceiptChangedEvent() {
            updatedShoppingTrip = null;
        }

        public ReceiptChangedEvent(final DetailedShoppingTrip updatedTrip) {
            updatedShoppingTrip = updatedTrip;
        }
    }

    public static class ReceiptViewedEvent {

        public final ShoppingTrip shoppingTrip;

        public ReceiptViewedEvent(final ShoppingTrip trip) {
            shoppingTrip = trip;
        }
    }

    public static class ReceiptsViewedEvent {

    }

    public static class PromotionViewedStatusChangedEvent {

    }

    public static class AppUpdateAvailableEvent {

    }

    public static class UpdateChannelChangedEvent {
        public final String updateChannel;

        public UpdateChannelChangedEvent(final String channel) {
            updateChannel = channel;
        }
    }

    public static class FeatureFlagsChanged {
    }

    public static class PushEvent {
        public final String action;
        public final JSONObject message;

        /**
         * The JSONObject is stored by reference, so any later change to that object is seen by
         * whoever holds this event.
         */
        public PushEvent(final String pushAction, final JSONObject pushMessage) {
            action = pushAction;
            message = pushMessage;
        }
    }

    public static class CrashEvent {

        public final Throwable throwable;

        public CrashEvent(final Throwable t) {
            throwable = t;
        }
    }

    public static class PasswordSignInEvent {

    }

    public static class AuthenticationResult {
        public enum AuthenticationOutcome {
            SUCCESS,
            FAILURE,
            CANCELLED
        }
        public final AuthenticationMethod authenticationMethod;
        public final AuthenticationOutcome outcome;
        public final String requestId;
        // Reason is the exception that caused the login to fail.
        @Nullable
        public final Exception reason;

        /**
         * Delegates to the full constructor with a null reason, for outcomes that have no
         * exception to report.
         */
        public AuthenticationResult(AuthenticationMethod authenticationMethodParam,
                                    AuthenticationOutcome outcomeParam,
                                    String requestIdParam) {
            this(authenticationMethodParam, outcomeParam, requestIdParam, null);
        }

        public AuthenticationResult(AuthenticationMethod authenticationMethodParam,
                                    AuthenticationOutcome outcomeParam,
                                    String requestIdParam,
                                    @Nullable Exception reasonParam) {
            // checkNotNull throws NullPointerException if the method, outcome or request id is
            // null, so those three fields are never null once construction succeeds; only reason
            // may be.
            authenticationMethod = Preconditions.checkNotNull(authenticationMethodParam);
            outcome = Preconditions.checkNotNull(outcomeParam);
            requestId = Preconditions.checkNotNull(requestIdParam);
            reason = reasonParam;
        }
    }

    public static class SignInEvent {

    }

    public static class SignOutEvent {

    }

    public static class FragmentStackPopEvent {

    }

    public static class ImageResourceReadyEvent {

    }

    public static class NetworkConnectedEvent {

    }

    public static class NetworkDisconnectedEvent {

    }

    public static class WebViewBackNavigationEvent {

    }

    public static class ForegroundEvent {

        public final long startTimeNs;
        public final WeakReference<Activity> activity;

        public ForegroundEvent(final Activity activityParam) {
            // The start time defaults to System.nanoTime(), which means something only when
            // subtracted from another nanoTime reading taken in the same process.
            this(activityParam, System.nanoTime());
        }

        public ForegroundEvent(final Activity activityParam, final long startTimeNsParam) {
            // The Activity is held weakly so the event does not keep it alive; get() can return
            // null once it has been collected.
            activity = new WeakReference<>(activityParam);
            startTimeNs = startTimeNsParam;
        }
    }

    public static class AuthenticatedForegroundEvent {

    }

    public static class BackgroundEvent {

    }

    /**
     * Jackson reads and writes this interface through the Immutables-generated class, since it
     * cannot create an instance of a bare interface.
     */
    @JsonSerialize(as = ImmutableEntryBlockedEvent.class)
    @JsonDeserialize(as = ImmutableEntryBlockedEvent.class)
    @Value.Immutable
    public interface EntryBlockedEvent {

        @JsonProperty("type")
        String getType();

        @JsonProperty("recognitionToken")
        @Nullable
        String getRecognitionToken();

        @JsonProperty("storeId")
        @Nullable
        String getStoreId();

        @JsonProperty("timestamp")
        @Nullable
        Long getTimestamp();

        @JsonProperty("blockedReason")
        String getBlockedReason();
    }

    public static class EntryEvent {
        @Nonnull
        public final String recognitionToken;
        @Nonnull
        public final String storeId;
        /**
         * This is boxed, so unlike the boolean field it can hold null.
         */
        public final Long timestamp;
        public final boolean bagOfferAvailability;
        @Nonnull
        public final String type;

        @JsonCreator
        public EntryEvent(@Nonnull @JsonProperty("type") final String type,
                          @Nonnull @JsonProperty("recognitionToken")
                          final String recognitionToken,
                          @Nonnull @JsonProperty("storeId") final String storeId,
                          @JsonProperty("timestamp") final Long timestamp,
                          @JsonProperty("bagOfferAvailability")
                          final boolean hasBagOfferAvailability) {
            this.type = type;
            this.recognitionToken = recognitionToken;
            this.storeId = storeId;
            this.timestamp = timestamp;
            bagOfferAvailability = hasBagOfferAvailability;
        }
    }

    public static class ShoppingSessionResumedEvent {
        @Nonnull
        public final String storeId;
        public final Long sessionStartTimeMs;

        public ShoppingSessionResumedEvent(@Nonnull String storeId, Long sessionStartTimeMs) {
            this.storeId = storeId;
            this.sessionStartTimeMs = sessionStartTimeMs;
        }
    }

    /**
     * This extends the resumed event, so any instanceof check or variable typed as
     * ShoppingSessionResumedEvent also accepts a start event.
     */
    public static class ShoppingSessionStartEvent extends ShoppingSessionResumedEvent {
        public final boolean hasBagOfferAvailability;

        public ShoppingSessionStartEvent(@Nonnull String storeId,
                                         Long sessionStartTimeMs,
                                         boolean bagOfferAvailability) {
            // Store id and start time are kept in the parent; only the bag flag is added here.
            super(storeId, sessionStartTimeMs);
            this.hasBagOfferAvailability = bagOfferAvailability;
        }
    }

    public static class ShoppingSessionEndEvent {

    }

    public static class RecognitionLocationReceivedEvent {

        public final ShoppingTrip shoppingTrip;

        public RecognitionLocationReceivedEvent(final ShoppingTrip trip) {
            shoppingTrip = trip;
        }
    }

    public static class OobeVideoReplayedEvent {

        public final int position;

        public OobeVideoReplayedEvent(final int videoPosition) {
            position = videoPosition;
        }
    }

    public static class OobePageScrollEvent {

        public final int position;
        public final int pixelOffset;

        public OobePageScrollEvent(final int pagePosition, final int offsetPixels) {
            this.position = pagePosition;
            this.pixelOffset = offsetPixels;
        }
    }

    public static class OobePageSelectedEvent {

        public final int position;
        public final OobeActivity.NavMethods action;

        public OobePageSelectedEvent(final int pagePosition,
                                     final OobeActivity.NavMethods navAction) {
            this.position = pagePosition;
            this.action = navAction;
        }
    }

    public static class OobeStepVideoPlaybackFailureEvent {

        public final int position;
        public final int what;
        public final int extra;

        public OobeStepVideoPlaybackFailureEvent(
                final int videoPosition,
                final int what,
                final int extra) {
            this.position = videoPosition;
            this.what = what;
            this.extra = extra;
        }
    }

    public static class OobeStepVideoCompleteEvent {

        public final int position;

        public OobeStepVideoCompleteEvent(final int videoPosition) {
            this.position = videoPosition;
        }
    }

    public static class OobeStepVideoReadyEvent {

        public final int position;

        public OobeStepVideoReadyEvent(final int videoPosition) {
            this.position = videoPosition;
        }
    }

    public static class OobeStartButtonEvent {

    }

    public static class OobeCompletedEvent {

    }

    /**
     * Jackson binds the lower-case key "sessionid" to sessionId exactly as written.
     */
    public static class SessionEndEvent extends CartMessage {
        @JsonCreator
        public SessionEndEvent(
                @Nullable @JsonProperty("type") String type,
                @Nullable @JsonProperty("storeId") String storeId,
                @Nullable @JsonProperty("sessionid") String sessionId,
                @Nullable @JsonProperty("eventId") String eventId,
                @JsonProperty("timestamp") long timestamp) {
            // CartMessage takes storeId before type, the reverse of this constructor's parameters,
            // so the two are swapped on the way up. Both are Strings, so a mix-up here would still
            // compile.
            super(storeId, type, sessionId, eventId, timestamp);
        }
    }

    public static class CustomerReviewEvent extends CartMessage {
        @Nullable
        private final String purchaseId;
        private final long eventTimeInMillis;

        public CustomerReviewEvent(
                @Nullable final String type,
                @Nullable final String storeId,
                @Nullable final String sessionId,
                @Nullable final String eventId,
                final long timestamp,
                @Nullable final String purchaseId,
                final long eventTimeInMillis) {
            // Only type and the four shared fields go to CartMessage; purchaseId and the event
            // time stay in this class.
            super(storeId, type, sessionId, eventId, timestamp);
            this.purchaseId = purchaseId;
            this.eventTimeInMillis = eventTimeInMillis;
        }

        @Nullable
        public String getPurchaseId() {
            return purchaseId;
        }
    }

    public static class ReceiptReadyEvent extends CustomerReviewEvent {
        @Nullable
        private final String title;

        @JsonCreator
        public ReceiptReadyEvent(
                @Nullable @JsonProperty("type") final String type,
                @Nullable @JsonProperty("storeId") final String storeId,
                @Nullable @JsonProperty("sessionid") final String sessionId,
                @Nullable @JsonProperty("eventId") final String eventId,
                @JsonProperty("timestamp") final long timestamp,
                @Nullable @JsonProperty("purchaseId") final String purchaseId,
                @JsonProperty("eventTimeInMillis") final long eventTimeInMillis,
                @Nullable @JsonProperty("title") final String title) {
            // Everything except the title goes up, in CustomerReviewEvent's type-first order.
            super(type, storeId, sessionId, eventId, timestamp, purchaseId, eventTimeInMillis);
            this.title = title;
        }

        @Nullable
        public String getTitle() {
            return title;
        }
    }

    public static class ZeroItemTripEvent extends CustomerReviewEvent {
        @Nullable
        private final String title;

        @Nullable
        private final String message;

        @JsonCreator
        public ZeroItemTripEvent(
                @Nullable @JsonProperty("type") final String type,
                @Nullable @JsonProperty("storeId") final String storeId,
                @Nullable @JsonProperty("sessionid") final String sessionId,
                @Nullable @JsonProperty("eventId") final String eventId,
                @JsonProperty("timestamp") final long timestamp,
                @Nullable @JsonProperty("purchaseId") final String purchaseId,
                @JsonProperty("eventTimeInMillis") final long eventTimeInMillis,
                @Nullable @JsonProperty("title") final String title,
                @Nullable @JsonProperty("message") final String message) {
            // Same argument order as ReceiptReadyEvent; only title and message are kept in this
            // class.
            super(type, storeId, sessionId, eventId, timestamp, purchaseId, eventTimeInMillis);
            this.title = title;
            this.message = message;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getMessage() {
            return message;
        }
    }

    public static class KeyCacheInvalidationEvent {
        /**
         * The request time is boxed, so it may be null; it is stored as given.
         */
        public final Long requestTimestamp;

        public KeyCacheInvalidationEvent(Long requestTimestamp) {
            this.requestTimestamp = requestTimestamp;
        }
    }

    public static class ForceKeyRefreshEvent {
    }

    public static class ActivityCreatedEvent {
        /**
         * This holds a strong reference, unlike ForegroundEvent, so the Activity stays reachable
         * for as long as the event is.
         */
        public final Activity activity;

        public ActivityCreatedEvent(Activity activity) {
            this.activity = activity;
        }
    }

    public static class ActivityResumedEvent {
        public final Activity activity;

        public ActivityResumedEvent(Activity activity) {
            this.activity = activity;
        }
    }

    public static class ActivityPausedEvent {
        public final Activity activity;
        /**
         * The finishing flag is passed in by the sender; the event does not query the Activity.
         */
        public final boolean finishing;

        public ActivityPausedEvent(@Nonnull Activity activity, boolean finishing) {
            this.activity = activity;
            this.finishing = finishing;
        }
    }
}
