/*
 * Builds, once at class load, a table that tells EventBus which methods of each subscriber class
 * handle which event types and on which thread, so the bus can read handler details here instead
 * of scanning classes for annotated methods. The static initializer fills one map through
 * putIndex, and getSubscriberInfo afterwards only reads it, keyed by the subscriber's exact class.
 * Each handler is named by a method name plus an event class, and EventBus looks that pair up on
 * the subscriber class when an instance registers. A handler that is renamed, or whose parameter
 * type changes, must be changed here too.
 */
package com.amazon.ihm.richard;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Instances hold no state of their own; every instance reads the same static map, so any instance
 * handed to the bus gives identical answers.
 */
public class RichardEventBusIndex implements SubscriberInfoIndex {
    /**
     * One SubscriberInfo per subscriber Class. It is written only during static initialization and
     * only read afterwards. The JVM's class-initialization rules make the filled map visible to
     * every thread that later calls getSubscriberInfo, so lookups from different posting threads
     * see the complete table.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // A plain unsynchronized HashMap is enough here only because every put happens in this
        // block, before any other code can use the class.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Pattern for every entry below: the two-argument SubscriberMethodInfo constructor means
        // ThreadMode.POSTING, priority 0 and not sticky. This handler therefore runs synchronously
        // on whichever thread posted the ForegroundEvent, before post returns. No entry in this
        // table sets a priority or stickiness.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.metrics.UserNotificationEnabledMetricsListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
        }));

        // ASYNC hands each call to a pooled thread separate from the poster, even when the poster
        // is already off the main thread. The poster never waits for these two handlers, and they
        // can overlap with each other and with other subscribers of the same event.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.merch.ReceiptAdManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.ASYNC),
        }));

        // Both handlers are POSTING, so they run on whatever thread posts the lifecycle or
        // foreground event, inside that post call.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.authentication.AuthenticationManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResumed", Events.ActivityResumedEvent.class),
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
        }));

        // The entry only describes handlers; a fragment instance receives
        // AdjustQuantitiesSuccessEvent only while it is registered with the bus.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.refunds.RemovalConfirmationFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAdjustQuantitiesSuccessEvent", Events.AdjustQuantitiesSuccessEvent.class),
        }));

        // MAIN delivers on the Android main thread. The call happens inline when the poster is
        // already on it; otherwise it is queued to the main looper, and post returns before these
        // handlers run.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.help.HelpContentCacheManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.MAIN),
        }));

        // Each handler is matched by its exact event class, so onSignOutEvent must declare a
        // single SignOutEvent parameter. All four run on the posting thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.notification.NotificationManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onShoppingSessionStartEvent", Events.ShoppingSessionStartEvent.class),
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
        }));

        // PushEvent also reaches CustomerExitMessageHandler, KeyManager, TripsCacheManager and
        // PaymentFailureMessageHandler. Only the TripsCacheManager handler is MAIN; the others,
        // including this one, run on the poster's thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.notification.SystemNotificationDispatcher.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPushEvent", Events.PushEvent.class),
        }));

        // Same three events as several cache managers, but all POSTING here, so this class's
        // handlers finish before post returns, while the ASYNC handlers of other classes may still
        // be running.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.weblab.MobileWeblabManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
        }));

        // Forced onto the main thread. BagManager, KeyManager and others take the same
        // BackgroundEvent on the posting thread, so a BackgroundEvent posted from a worker thread
        // reaches its subscribers on different threads.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.util.NetworkManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBackground", Events.BackgroundEvent.class, ThreadMode.MAIN),
        }));

        // PinAuthenticator has an identical entry. CentralAuthenticationManager also takes
        // AuthenticationResult, and all three run on the poster's thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.authentication.FingerprintAuthenticator.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticationResult", Events.AuthenticationResult.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.bags.BagManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class),
            new SubscriberMethodInfo("onShoppingSessionStartEvent", Events.ShoppingSessionStartEvent.class),
        }));

        // OobeActivity and its nested OOBEFragment are separate keys, because lookup is by exact
        // class. Four of the handlers below reappear in the fragment's own entry. The method name
        // need not echo the event: onVideoReplayedEvent is matched through
        // OobeVideoReplayedEvent.class.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.oobe.OobeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onOobeStartButtonEvent", Events.OobeStartButtonEvent.class),
            new SubscriberMethodInfo("onVideoReplayedEvent", Events.OobeVideoReplayedEvent.class),
            new SubscriberMethodInfo("onOobeCompletedEvent", Events.OobeCompletedEvent.class),
            new SubscriberMethodInfo("onPageSelectedEvent", Events.OobePageSelectedEvent.class),
            new SubscriberMethodInfo("onPageScrollEvent", Events.OobePageScrollEvent.class),
            new SubscriberMethodInfo("onOobeStepVideoReadyEvent", Events.OobeStepVideoReadyEvent.class),
            new SubscriberMethodInfo("onOobeStepVideoCompleteEvent", Events.OobeStepVideoCompleteEvent.class),
            new SubscriberMethodInfo("onOobeStepVideoPlaybackFailureEvent", Events.OobeStepVideoPlaybackFailureEvent.class),
        }));

        // Every handler here is MAIN except onTripsLoaded. That one runs on whichever thread posts
        // TripListDataLoaded, so its thread depends on the poster.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.key.KeyFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onForceKeyRefreshEvent", Events.ForceKeyRefreshEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onKeyCacheInvalidationEvent", Events.KeyCacheInvalidationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNetworkConnectedEvent", Events.NetworkConnectedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNetworkDisconnectedEvent", Events.NetworkDisconnectedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onShoppingSessionStartEvent", Events.ShoppingSessionStartEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTripsLoaded", Events.TripListDataLoaded.class),
            new SubscriberMethodInfo("onBagOfferAvailabilityEvent", Events.BagOfferAvailabilityEvent.class, ThreadMode.MAIN),
        }));

        // The foreground handler is ASYNC but the sign-out handler is POSTING. Work started by an
        // AuthenticatedForegroundEvent can therefore still be running on a pool thread when a
        // later SignOutEvent is handled on the poster's thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.promotions.PromotionsManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
        }));

        // Both handlers are POSTING; compare MobileWeblabManager above, which also takes
        // SignInEvent.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.weblab.WeblabManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
        }));

        // ReceiptViewedEvent also goes to CiLoReadyMessageHandler, and both take it on the posting
        // thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.notification.CustomerExitMessageHandler.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiptViewedEvent", Events.ReceiptViewedEvent.class),
            new SubscriberMethodInfo("onPushEvent", Events.PushEvent.class),
        }));

        // All three are ASYNC. A SignInEvent and an AuthenticatedForegroundEvent posted back to
        // back can have these handlers running at the same time on two pool threads.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.merch.MerchCacheManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onPreferredStoreChangedEvent", Events.PreferredStoreChangedEvent.class, ThreadMode.ASYNC),
        }));

        // Receipt-ready and zero-item events are moved to the main thread, while receipt-viewed
        // and sign-out stay on the poster's thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.cilo.CiLoReadyMessageHandler.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiptReadyNotificationEvent", Events.ReceiptReadyEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onZeroItemTripEvent", Events.ZeroItemTripEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onReceiptViewedEvent", Events.ReceiptViewedEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
        }));

        // BACKGROUND is the only use of this mode in the table. Posted from the main thread, the
        // call is queued to the bus's single background thread, in order with other BACKGROUND
        // deliveries; posted from any other thread, it runs inline there. A SignOutEvent posted on
        // the main thread thus reaches KeyManager inline but this class later, on another thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.key.SigningKeyStore.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSignOut", Events.SignOutEvent.class, ThreadMode.BACKGROUND),
        }));

        // This is the largest entry: eleven handlers, of which two are ASYNC, one is MAIN and
        // eight are POSTING. Example: a NetworkConnectedEvent posted from the main thread is
        // queued to a pool thread here, but is handled inline by FeatureManager and
        // TripsCacheManager, whose handlers are MAIN.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.key.KeyManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onPushEvent", Events.PushEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
            new SubscriberMethodInfo("onEntryBlockedEvent", Events.EntryBlockedEvent.class),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class),
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
            new SubscriberMethodInfo("onBalancePaymentAttemptedEvent", Events.BalancePaymentAttemptedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPaymentConfigurationUpdateEvent", Events.PaymentConfigurationUpdateEvent.class),
            new SubscriberMethodInfo("onPublicKeyResetEvent", Events.PublicKeyResetEvent.class),
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class),
            new SubscriberMethodInfo("onNetworkConnectedEvent", Events.NetworkConnectedEvent.class, ThreadMode.ASYNC),
        }));

        // ReceiptChangedEvent is MAIN here, while TripsCacheManager.onReceiptChanged takes the
        // same event on the posting thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.pasttrips.TripDetailFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiptChangedEvent", Events.ReceiptChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onImageResourceReadyEvent", Events.ImageResourceReadyEvent.class),
        }));

        // Three handlers are ASYNC; the BackgroundEvent handler runs inline on the poster's
        // thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.stores.StoresCacheManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class),
            new SubscriberMethodInfo("onPreferredStoreChangedEvent", Events.PreferredStoreChangedEvent.class, ThreadMode.ASYNC),
        }));

        // NetworkConnectedEvent is ASYNC but NetworkDisconnectedEvent is MAIN. For a connect
        // followed quickly by a disconnect, both posted on the main thread, the disconnect handler
        // runs inline and can finish before the queued connect handler starts.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.sqs.QueueManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBackground", Events.BackgroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNetworkConnectedEvent", Events.NetworkConnectedEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onNetworkDisconnectedEvent", Events.NetworkDisconnectedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSqsCredentialsExpiringEvent", Events.SqsCredentialsExpiringEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSqsFailureEvent", Events.SqsFailureEvent.class, ThreadMode.MAIN),
        }));

        // Every handler is MAIN, so when they are posted from a worker thread they run later, in
        // main-looper order.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.menu.MenuCacheManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPreferredStoreChangedEvent", Events.PreferredStoreChangedEvent.class, ThreadMode.MAIN),
        }));

        // Ten handlers. Only onReceiptChanged and onBalancePaymentAttemptedEvent run on the
        // posting thread; the other eight are MAIN. The BackgroundEvent handler here is named
        // onBackgrounded.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.pasttrips.TripsCacheManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiptChanged", Events.ReceiptChangedEvent.class),
            new SubscriberMethodInfo("onShoppingSessionStartEvent", Events.ShoppingSessionStartEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPushEvent", Events.PushEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onCustomerReviewEvent", Events.CustomerReviewEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBalancePaymentAttemptedEvent", Events.BalancePaymentAttemptedEvent.class),
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNetworkConnectedEvent", Events.NetworkConnectedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onBackgrounded", Events.BackgroundEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.authentication.PinAuthenticator.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticationResult", Events.AuthenticationResult.class),
        }));

        // Every handler is POSTING, so authentication results, sign-out and activity pause and
        // resume events are all handled on the poster's thread before post returns.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.authentication.CentralAuthenticationManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
            new SubscriberMethodInfo("onAuthenticationResult", Events.AuthenticationResult.class),
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class),
            new SubscriberMethodInfo("onActivityResumedEvent", Events.ActivityResumedEvent.class),
            new SubscriberMethodInfo("onActivityPaused", Events.ActivityPausedEvent.class),
            new SubscriberMethodInfo("onActivityResumed", Events.ActivityResumedEvent.class),
        }));

        // The nested class has its own Class object, so this key is distinct from
        // OobeActivity.class. An OOBEFragment registers only the four handlers listed here.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.oobe.OobeActivity.OOBEFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPageSelectedEvent", Events.OobePageSelectedEvent.class),
            new SubscriberMethodInfo("onPageScrollEvent", Events.OobePageScrollEvent.class),
            new SubscriberMethodInfo("onOobeStepVideoReadyEvent", Events.OobeStepVideoReadyEvent.class),
            new SubscriberMethodInfo("onOobeStepVideoPlaybackFailureEvent", Events.OobeStepVideoPlaybackFailureEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.key.NetworkConnectionReceiver.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
        }));

        // Only PromotionViewedStatusChangedEvent is forced onto the main thread; the other four
        // handlers run wherever the event is posted.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.RichardActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFeatureFlagsChanged", Events.FeatureFlagsChanged.class),
            new SubscriberMethodInfo("onUpdateChannelChanged", Events.UpdateChannelChangedEvent.class),
            new SubscriberMethodInfo("onAppUpdateAvailable", Events.AppUpdateAvailableEvent.class),
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
            new SubscriberMethodInfo("onPromotionViewedStatusChangedEvent", Events.PromotionViewedStatusChangedEvent.class, ThreadMode.MAIN),
        }));

        // The name onAppForegroundEvent differs from the onForegroundEvent used elsewhere; the
        // ForegroundEvent.class argument, not the name, decides which event reaches it.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.util.AccessibilityHelper.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAppForegroundEvent", Events.ForegroundEvent.class),
        }));

        // All four trip-list handlers are POSTING. TripListDataLoaded also reaches
        // KeyFragment.onTripsLoaded on the same thread.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.pasttrips.TripSummariesFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTripDetailFragmentOnResumeEvent", Events.TripDetailFragmentOnResumeEvent.class),
            new SubscriberMethodInfo("onTripListDataLoaded", Events.TripListDataLoaded.class),
            new SubscriberMethodInfo("onTripListDataLoadError", Events.TripListDataLoadError.class),
            new SubscriberMethodInfo("onTripListDataExhausted", Events.TripListDataExhausted.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.payments.PaymentFailureMessageHandler.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPushEvent", Events.PushEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
        }));

        // Example of mixed delivery: an AuthenticatedForegroundEvent posted on the main thread
        // runs this MAIN handler inline. POSTING handlers such as WeblabManager's also run inline,
        // while the ASYNC handlers of MerchCacheManager, StoresCacheManager, KeyManager,
        // PromotionsManager and ReceiptAdManager are queued to pool threads.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.FeatureManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignInEvent", Events.SignInEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNetworkConnectedEvent", Events.NetworkConnectedEvent.class, ThreadMode.MAIN),
        }));

        // The four handlers are POSTING, including the paired activity resumed and paused events,
        // which therefore run on whichever thread posts them.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.notification.InAppNotificationQueue.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class),
            new SubscriberMethodInfo("onSignOutEvent", Events.SignOutEvent.class),
            new SubscriberMethodInfo("onActivityResumedEvent", Events.ActivityResumedEvent.class),
            new SubscriberMethodInfo("onActivityPausedEvent", Events.ActivityPausedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.metrics.UserAdoptionMetricsListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
        }));

        // CrashEvent has only this subscriber in the table.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.metrics.UserSessionMetricsListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onForegroundEvent", Events.ForegroundEvent.class),
            new SubscriberMethodInfo("onBackgroundEvent", Events.BackgroundEvent.class),
            new SubscriberMethodInfo("onCrashEvent", Events.CrashEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.util.ApplicationBreadcrumbs.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResumedEvent", Events.ActivityResumedEvent.class),
            new SubscriberMethodInfo("onAppBackgroundEvent", Events.BackgroundEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.util.PrefetchingManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticatedForegroundEvent", Events.AuthenticatedForegroundEvent.class),
        }));

        // The method names onSignIn and onAuthenticatedForeground differ from the onSignInEvent
        // pattern; they are matched by the names given here together with the event classes.
        putIndex(new SimpleSubscriberInfo(com.amazon.ihm.richard.datetime.DeviceClockManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSignIn", Events.SignInEvent.class),
            new SubscriberMethodInfo("onAuthenticatedForeground", Events.AuthenticatedForegroundEvent.class),
        }));

    }

    /**
     * Because the key is the info's own subscriber class, a second call for the same class
     * replaces the earlier entry instead of merging the handler lists.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * EventBus calls this when it looks for a class's handlers. Lookup is by exact class, so a
     * subclass of a listed class finds no entry under its own Class.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Both branches return the map's value as is: the entry when the class was indexed, or
        // null when it was not, which tells the bus this index knows nothing about that class.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
