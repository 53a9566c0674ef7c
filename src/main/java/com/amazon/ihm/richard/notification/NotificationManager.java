package com.amazon.ihm.richard.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.RegisterDeviceTokenInput;
import com.amazon.ihm.lemmings.PushDeviceToken;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Strings;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for setting up push notifications (using Firebase).
 */
public class NotificationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationManager.class);

    private final FirebaseInstanceIdWrapper firebaseInstanceIdWrapper;

    /**
     * The shared preferences file name to store values related to GCM. Note the file is defaulted to private mode, which means only its own application
     * can access it, and not other applications.
     */
    private final SharedPreferences richardPreferences;

    /**
     * A key used in the android shared preferences file to store Richard's firebase registration id.
     */
    private static final String PREF_FIREBASE_REGISTRATION_ID = "GCM_REGISTRATION_ID";

    /**
     * A key used in the android shared preferences file to store Richard's app version.
     */
    private static final String PREF_APP_VERSION = "appVersion";

    private final Context context;

    /**
     * Guards against concurrent Firebase token requests.
     */
    private final Lock firebaseRegistrationIdLock;

    private final FenceClient fenceClient;


    /**
     * Tracks whether Firebase token has been successfully registered since app process has been created or Richard has been signed out. This way this run-
     * time flag can be used to depict whether the Firebase token needs to be registered or not. Note the Firebase token could've just tried to be
     * registered because the app process was not running, but failed. In that case, this state will still say unregistered.
     */
    private volatile boolean successfullyRegisteredFirebaseToken;

    private final AuthenticationManager authenticationManager;
    private final MetricsFactory metricsFactory;
    private final String deviceId;
    private final TaskScheduler taskScheduler;

    /**
     * Creates an instance of this class.
     *
     * @param applicationContext
     *            The application context.
     */
    public NotificationManager(
            final Context applicationContext, final FirebaseInstanceIdWrapper firebaseInstanceIdWrapper,
            final EventBus eventBus, FenceClient fenceClient, AuthenticationManager authenticationManager,
            MetricsFactory metricsFactory, String deviceId, TaskScheduler taskScheduler) {
        // Delegates to the package-private constructor, which takes the same values with the first
        // two swapped.
        this(firebaseInstanceIdWrapper, applicationContext, eventBus, fenceClient, authenticationManager,
                metricsFactory, deviceId, taskScheduler);
    }

    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    NotificationManager(
            final FirebaseInstanceIdWrapper firebaseInstanceIdWrapper, final Context applicationContext,
            final EventBus eventBus, FenceClient fenceClient, AuthenticationManager authenticationManager,
            MetricsFactory metricsFactory, String deviceId, TaskScheduler taskScheduler) {
        this.firebaseInstanceIdWrapper = firebaseInstanceIdWrapper;
        // Always kept as the application context, so a passed Activity is not held for this
        // object's lifetime.
        this.context = applicationContext.getApplicationContext();

        eventBus.register(this);

        this.fenceClient = fenceClient;
        this.authenticationManager = authenticationManager;
        this.metricsFactory = metricsFactory;
        this.deviceId = deviceId;
        this.taskScheduler = taskScheduler;
        // Must follow the context assignment, because getRichardPreferences reads this.context.
        this.richardPreferences = getRichardPreferences();
        this.firebaseRegistrationIdLock = new ReentrantLock();
    }

    /**
     * Register listener to listen for shopping session start events.
     *
     * @param shoppingSessionStartEvent
     *            shopping session start event
     */
    @Subscribe
    public void onShoppingSessionStartEvent(final Events.ShoppingSessionStartEvent shoppingSessionStartEvent) {
        taskScheduler.schedule(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                LOGGER.debug("Checking Firebase token registration due to shopping session start.");

                // Forced: the service call is made even if this token was already registered this
                // process, as long as the user is signed in and a token is stored.
                registerFirebaseToken(true);

                // Record shopping session start metrics
                MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "ShoppingSessionStart");
                metricEvent.addCounter("Count", 1);
                metricEvent.addString("MarketplaceID", shoppingSessionStartEvent.storeId);
                // The start time is recorded as a decimal string.
                metricEvent.addString("sessionStartTime", Long.toString(shoppingSessionStartEvent.sessionStartTimeMs));
                metricsFactory.record(metricEvent);
                return null;
            }
        }, TaskPriority.LOW);
    }

    /**
     * Register listener to listen for authenticated foreground events.
     *
     * @param event
     *            An {@link Events.AuthenticatedForegroundEvent}.
     */
    @Subscribe
    public void onAuthenticatedForegroundEvent(final Events.AuthenticatedForegroundEvent event) {
        LOGGER.debug("Checking Firebase token registration due to authenticated app foreground.");
        registerFirebaseTokenInBackground();
    }

    /**
     * Register customer for push notifications.
     *
     * @param event
     *            The event fired after customers log in successfully.
     */
    @Subscribe
    public void onSignInEvent(final Events.SignInEvent event) {
        LOGGER.debug("Checking Firebase token registration due to sign in.");
        registerFirebaseTokenInBackground();
    }

    /**
     * Listener for {@link Events.SignOutEvent}.
     * <p>
     * Resets the registered flag and clears the stored preferences.
     *
     * @param event
     *            {@link Events.SignOutEvent}
     */
    @Subscribe
    @SuppressLint("CommitPrefEdits")
    public void onSignOutEvent(final Events.SignOutEvent event) {
        LOGGER.debug("Resetting Firebase token registered flag due to sign out");
        // Reset so the next sign-in registers the token again, even when it is unchanged.
        successfullyRegisteredFirebaseToken = false;
        // Removes the stored token and app version, so getStoredFirebaseToken returns an empty
        // string until the next storeFirebaseToken. The Google Play warning flags live in the
        // default preferences and survive this.
        richardPreferences.edit().clear().apply();
    }

    /**
     * Gets the stored token if existed. Since this is stored, we don't expect this call to fail or to be async.
     *
     * @return The stored registration id.
     */
    private String getStoredFirebaseToken() {
        final String registrationId;
        registrationId = richardPreferences.getString(PREF_FIREBASE_REGISTRATION_ID, "");
        if (Strings.isNullOrEmpty(registrationId)) {
            LOGGER.info("Firebase token not found in shared preferences.");
            return "";
        }

        // Check if app was upgraded, since registration id might have changed.
        final int registeredVersion = richardPreferences.getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = AndroidUtils.getAppVersion(context);
        // A missing version reads as Integer.MIN_VALUE. Any mismatch reports the token as absent,
        // so after an upgrade a non-empty new token is seen as changed.
        if (registeredVersion != currentVersion) {
            LOGGER.info("Currently registered Firebase token is invalid since app version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getRichardPreferences() {
        // A private file named after RichardActivity's simple class name; renaming that class
        // loses the stored values.
        return context.getSharedPreferences(RichardActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the Firebase token in the background.
     */
    public void registerFirebaseTokenInBackground() {
        taskScheduler.schedule(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void[] v) {
                registerFirebaseToken(false);
                return null;
            }
        }, TaskPriority.LOW);
    }

    /**
     * Gets the latest Firebase token and registers it with the web service. The latest Firebase token is also saved to a shared preference.
     * <p>
     * This function should only be called once per app process *unless* the Firebase token has changed. If the Firebase token has changed, we will force
     * re-registration even if we previously thought we had registered successfully this app lifecycle.
     */
    private void registerFirebaseToken(boolean forceRegistration) {
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "GcmRegistration");

        // Non-blocking. A call made while another holds the lock returns at once and is dropped,
        // not queued, and its metric event is not recorded.
        if (!firebaseRegistrationIdLock.tryLock()) {
            LOGGER.debug("We already have a Firebase token request in progress.");
            return;
        }

        try {
            LOGGER.debug("Requesting Firebase token.");
            // May throw. The catch below records Error=1 and leaves the stored token untouched.
            String newFirebaseToken = firebaseInstanceIdWrapper.getFirebaseToken();
            LOGGER.info("Firebase token received.");

            // The stored value is empty when none was saved or the app version changed, so a first
            // run or an upgrade counts as a change.
            boolean tokenChanged = !newFirebaseToken.equals(getStoredFirebaseToken());
            metricEvent.addCounter("TokenChanged", tokenChanged ? 1 : 0);

            // Must come before registration. registerPushNotificationToken reads the token back
            // from preferences, and apply() updates the in-memory values at once.
            storeFirebaseToken(newFirebaseToken);
            registerPushNotificationToken(tokenChanged || forceRegistration, metricEvent);
            // A failed service call is caught inside registerPushNotificationToken. It shows up as
            // TokenRegistrationSuccess=0 while Error stays 0.
            metricEvent.addCounter("Error", 0);
        } catch (Exception e) {
            LOGGER.warn("Could not get token from Firebase SDK", e);
            metricEvent.addCounter("Error", 1);
            MetricsHelper.annotate(metricEvent, e);
        } finally {
            // Only reached after tryLock succeeded, so the lock is held here and always released.
            firebaseRegistrationIdLock.unlock();
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * Registers a GCM token with the web service for the signed in user.
     *
     * @param forceRegistration
     *            Will register with service even if we previously registered this token with the service during this app lifecycle
     * @param metricEvent
     *            metrics event used for reporting metrics
     */
    synchronized void registerPushNotificationToken(boolean forceRegistration, MetricEvent metricEvent) {

        // Only register token if user is logged in (to associate the AppLaunch with the shopper account).
        final boolean isAuthenticated = authenticationManager.isAuthenticated();
        // Synchronized, so the registration checks and the service call run for one caller at a
        // time, including callers outside registerFirebaseToken's lock.
        metricEvent.addCounter("Authenticated", isAuthenticated ? 1 : 0);
        if (!isAuthenticated) {
            LOGGER.debug("Skipping token registration since user is not logged in.");
            return;
        }

        // Skip registration if token is not available.
        final String registrationId = getStoredFirebaseToken();
        if (Strings.isNullOrEmpty(registrationId)) {
            LOGGER.debug("Skipping token registration since Firebase token is not available.");
            metricEvent.addCounter("TokenRegistrationSkipped", 1);
            return;
        }

        // Overwritten with 1 below when the token was already registered this process.
        metricEvent.addCounter("TokenRegistrationSkipped", 0);

        // Skip registration if the user has already been registered this app
        // lifecycle with the same device token.
        if (successfullyRegisteredFirebaseToken && !forceRegistration) {
            LOGGER.debug("Skipping token registration since it is up to date and already has been registered this app lifecycle.");
            metricEvent.addCounter("TokenRegistrationSkipped", 1);
            return;
        }

        final PushDeviceToken pushDeviceToken = new PushDeviceToken(registrationId, "GCM");
        final RegisterDeviceTokenInput input = new RegisterDeviceTokenInput(deviceId,
                pushDeviceToken);
        try {
            fenceClient.newRegisterDeviceTokenCall().call(input);
            LOGGER.debug("Successfully registered Firebase token.");
            // Set only after the call returns without throwing, so an unregistered token is
            // retried on the next trigger.
            successfullyRegisteredFirebaseToken = true;
            metricEvent.addCounter("TokenRegistrationSuccess", 1);
        } catch (Exception e) { // NOPMD
            metricEvent.addCounter("TokenRegistrationSuccess", 0);
            MetricsHelper.annotate(metricEvent, e);
            LOGGER.error("Failed to register Firebase token; will retry periodically", e);
        }
    }

    /**
     * Stores the Firebase token and application version.
     *
     * @param registrationId
     *            registration id (aka Firebase token) to store
     */
    @SuppressLint("ApplySharedPref")
    private void storeFirebaseToken(final String registrationId) {
        LOGGER.debug("Storing Firebase token in shared preferences.");
        final int appVersion = AndroidUtils.getAppVersion(context);
        // Token and app version are written in one edit, so getStoredFirebaseToken sees them as a
        // pair.
        richardPreferences.edit().putString(PREF_FIREBASE_REGISTRATION_ID, registrationId)
                .putInt(PREF_APP_VERSION, appVersion).apply();
    }

    /**
     * Checks if the application can use Google Play Services.
     */
    public void checkPlayServices(final Activity activity, final CancellableCallback<Void> callback) {
        LOGGER.debug("Checking to make sure Google Play is setup.");

        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int resultCode = googleApi.isGooglePlayServicesAvailable(context);
        // Every path tells the callback the outcome, except when the dialog is shown. Then only a
        // cancel of the dialog reaches it.
        if (resultCode == ConnectionResult.SUCCESS) {
            LOGGER.debug("Google play is setup properly.");
            callback.onSuccess(null);
            return;
        }

        boolean dialogShown = false;
        try {
            if (googleApi.isUserResolvableError(resultCode)) {
                if (shouldShowWarning()) {
                    LOGGER.debug("Notifying user of Google Play error (code = {}).", resultCode);
                    Dialog googleCloseDialog = googleApi.getErrorDialog(activity, resultCode, 9000,
                            new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.onCancel();
                        }
                    });
                    // dialogShown is set only after show() returns, so the metric reports 0 if
                    // show() throws.
                    googleCloseDialog.show();
                    dialogShown = true;
                    // Mark warning shown per version of the app.
                    markWarningShown();
                } else {
                    LOGGER.debug("Suppressing warning since already shown for this version (code = {}).", resultCode);
                    // The warning shows once per app version; later checks in the same version
                    // just cancel.
                    callback.onCancel();
                }
            } else {
                LOGGER.debug("Advising user to install or update Google Play; unrecoverable error (code = {}).", resultCode);
                String message = context.getString(R.string.play_services_notice);
                LOGGER.warn(message);
                // Unrecoverable errors are passed to the callback rather than thrown.
                callback.onException(new RuntimeException(message));
            }
        } finally {
            // Not reached on the success path, which returns before the try.
            MetricsHelper.recordCounter(metricsFactory, "GooglePlay", "DialogShown", dialogShown ? 1 : 0);
        }
    }

    /**
     * Returns true if the Google Play dialog hasn't been shown for the current version of the app.
     */
    private boolean shouldShowWarning() {
        return !hasWarningBeenShownForVersion(AndroidUtils.getAppVersion(context));
    }

    /**
     * Marks the Google Play dialog as shown for the current version of the app.
     */
    private void markWarningShown() {
        int version = AndroidUtils.getAppVersion(context);
        // The version in the key gives each app version its own flag. For example, version 42 uses
        // pref_upgrade_google_play_nag_shown_42.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(String.format("pref_upgrade_google_play_nag_shown_%s", String.valueOf(version)), true)
                .apply();
    }

    /**
     * Returns whether the given version of the app has shown the Google Play dialog.
     */
    private boolean hasWarningBeenShownForVersion(int version) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(String.format("pref_upgrade_google_play_nag_shown_%s", String.valueOf(version)), false);
    }


}
