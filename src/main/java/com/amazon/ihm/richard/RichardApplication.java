/*
 * Builds the app-wide service objects for the process and hands them out through getters, reached
 * from any Context via fromContext. onCreate creates one EventBus, a delegating metrics factory,
 * the Fence client, authentication, caches, notification handlers and the other managers, passing
 * each the shared instances it needs. Construction order matters: later managers take earlier ones
 * as constructor arguments, e.g. the Fence client needs the SSL socket factory and the metrics
 * factory, and the device clock and queue managers need the Fence client. The device ID comes from
 * shared preferences, the device data store or a random UUID, and is looked up again on sign-in,
 * with DCM rebuilt when it changed. When the enable_debug knob is set, StrictMode and extra
 * logging are switched on, and named timers record how long startup stages take.
 */
package com.amazon.ihm.richard;

import android.annotation.TargetApi;
import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.FenceEndpointFactory;
import com.amazon.ihm.richard.authentication.AuthenticatedURLConnectionFactory;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.authentication.CentralAuthenticationManager;
import com.amazon.ihm.richard.authentication.FingerprintManager;
import com.amazon.ihm.richard.authentication.FingerprintManagerInterface;
import com.amazon.ihm.richard.authentication.UnsupportedFingerprintManager;
import com.amazon.ihm.richard.bags.BagManager;
import com.amazon.ihm.richard.cilo.CiLoReadyMessageHandler;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.datetime.DeviceClockManager;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.help.HelpContentCacheManager;
import com.amazon.ihm.richard.key.KeyManager;
import com.amazon.ihm.richard.key.NetworkConnectionReceiver;
import com.amazon.ihm.richard.key.SigningKeyStore;
import com.amazon.ihm.richard.logging.LogCleanupManager;
import com.amazon.ihm.richard.marketing.MarketingNavMessageHandler;
import com.amazon.ihm.richard.menu.MenuCacheManager;
import com.amazon.ihm.richard.merch.MerchCacheManager;
import com.amazon.ihm.richard.merch.ReceiptAdManager;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.DCMInitializer;
import com.amazon.ihm.richard.metrics.DelegatingMetricsFactory;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.UserAdoptionMetricsListener;
import com.amazon.ihm.richard.metrics.UserNotificationEnabledMetricsListener;
import com.amazon.ihm.richard.metrics.UserSessionMetricsListener;
import com.amazon.ihm.richard.notification.CustomerExitMessageHandler;
import com.amazon.ihm.richard.notification.FirebaseInstanceIdWrapper;
import com.amazon.ihm.richard.notification.InAppNotificationQueue;
import com.amazon.ihm.richard.notification.NotificationManager;
import com.amazon.ihm.richard.notification.NotificationTopicManager;
import com.amazon.ihm.richard.notification.SystemNotificationDispatcher;
import com.amazon.ihm.richard.notification.SystemNotificationPreparerFactory;
import com.amazon.ihm.richard.notification.UnknownSystemNotificationPreparer;
import com.amazon.ihm.richard.pasttrips.TripsCacheManager;
import com.amazon.ihm.richard.pasttrips.TripsMessageHandler;
import com.amazon.ihm.richard.payments.PaymentFailureMessageHandler;
import com.amazon.ihm.richard.promotions.PromotionsManager;
import com.amazon.ihm.richard.sqs.QueueManager;
import com.amazon.ihm.richard.stores.MapApiManager;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.storesdb.StoreDBHelper;
import com.amazon.ihm.richard.storesdb.StoreDatabase;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidPermissionsWrapper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ApplicationBreadcrumbs;
import com.amazon.ihm.richard.util.ForceOrientationCallbacks;
import com.amazon.ihm.richard.util.ForegroundStatusListener;
import com.amazon.ihm.richard.util.HandlerThreadFactory;
import com.amazon.ihm.richard.util.LocationManager;
import com.amazon.ihm.richard.util.NetworkManager;
import com.amazon.ihm.richard.util.PermissionsManager;
import com.amazon.ihm.richard.util.RichardViewModelFactory;
import com.amazon.ihm.richard.util.UUIDFactory;
import com.amazon.ihm.richard.util.UserPositionApiManager;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.amazon.ihm.richard.util.WeblabHelper;
import com.amazon.ihm.richard.versionmanager.HttpUrlConnectionFactory;
import com.amazon.ihm.richard.weblab.MobileWeblabManager;
import com.amazon.ihm.richard.weblab.RichardMobileWeblabClientFactory;
import com.amazon.ihm.richard.weblab.WeblabManager;
import com.amazon.ihm.tls.TLSSocketFactory;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import net.danlew.android.joda.JodaTimeAndroid;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing access to elements which might outlive a specific Activity,
 * Fragment, or other component.
 */
public class RichardApplication extends Application {
    //defining DATABASE_NAME for our room database
    public static final String DATABASE_NAME = "storedatabase";
    private static final Logger LOGGER = LoggerFactory.getLogger(RichardApplication.class);
    /**
     * Read once at class load from the "enable_debug" knob, defaulting to false; it gates
     * initializeDebugging in onCreate and is also passed to DCMInitializer.
     */
    private static final boolean IS_DEBUG = Knobs.get("enable_debug", false);
    /**
     * Captured when the class is initialized, which happens before onCreate runs, so it marks the
     * start of startup; onCreate subtracts it from the end time to fill initializationTimeNs.
     */
    private static final long INITIALIZATION_START_TIME_NS = System.nanoTime();
    /**
     * One timeline shared across onCreate: each addTimer call marks a stage boundary under the
     * given name, and record at the end of onCreate reports all of them.
     */
    private static final MetricsHelper.TimelinedMetrics TIMELINED_METRICS =
            new MetricsHelper.TimelinedMetrics("ApplicationInit");
    public static final String PAGE_TYPE_APPLICATION = "Application";
    private AccessibilityHelper accessibilityHelper;
    private AndroidPermissionsWrapper androidPermissionsWrapper;
    private ApplicationBreadcrumbs applicationBreadcrumbs;
    private AuthenticationManager authenticationManager;
    private BagManager bagManager;
    private CentralAuthenticationManager centralAuthenticationManager;
    private CiLoReadyMessageHandler ciLoReadyMessageHandler;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    private DebugSettingsPreferences debugSettingsPreferences;
    private DeepLinkManager deepLinkManager;
    /**
     * Wrapper whose inner factory initializeDCM swaps on later calls, so every component handed
     * this object keeps recording to the current DCM factory without being rebuilt.
     */
    private DelegatingMetricsFactory delegatingMetricsFactory;
    private DeviceClockManager deviceClockManager;
    private EventBus eventBus;
    private FeatureManager featureManager;
    private FenceClient fenceClient;
    private HelpContentCacheManager helpContentCacheManager;
    private HttpUrlConnectionFactory httpUrlConnectionFactory;
    private InAppNotificationQueue inAppNotificationQueue;
    /**
     * Nanoseconds from class initialization to the end of onCreate; it stays zero until onCreate
     * finishes.
     */
    private long initializationTimeNs;
    private KeyManager keyManager;
    private LocationManager locationManager;
    private LogCleanupManager logCleanupManager;
    private MenuCacheManager menuCacheManager;
    private MerchCacheManager merchCacheManager;
    private MobileWeblabManager mobileWeblabManager;
    private NotificationManager notificationManager;
    private NotificationTopicManager notificationTopicManager;
    private QueueManager queueManager;
    private ReceiptAdManager receiptAdManager;
    private SigningKeyStore signingKeyStore;
    private StoresCacheManager storesCacheManager;
    private TaskScheduler taskScheduler;
    private TripsCacheManager tripsCacheManager;
    private WeblabManager weblabManager;
    private WeblabHelper weblabHelper;
    private NetworkConnectionReceiver networkConnectionReceiver;
    /**
     * Resolved once in onCreate and replaced in onSignInEvent only when a fresh lookup returns a
     * different value.
     */
    private String deviceId;
    private NetworkManager networkManager;
    private FingerprintManagerInterface fingerprintManager;
    private SharedPreferences defaultSharedPreferences;
    private VisibleActivityListener visibleActivityListener;
    private SSLSocketFactory certificatePinningSslSocketFactory;
    private PromotionsManager promotionsManager;
    private RichardViewModelFactory richardViewModelFactory;
    private UserPositionApiManager userPositionApiManager;
    private PermissionsManager permissionsManager;

    /**
     * Casts the application context, so this throws ClassCastException if the process's
     * Application is not this class.
     */
    public static RichardApplication fromContext(Context context) {
        return (RichardApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // Measures the span from static initialization of this class to the start of onCreate.
        TIMELINED_METRICS.addTimer("StaticInitToAppOnCreateStartTime");
        super.onCreate();

        // Joda-Time is set up before any component below is built, so those components can use its
        // types from their constructors.
        initializeJodaTime();

        // The platform fingerprint API exists only from API 23, so older devices get
        // UnsupportedFingerprintManager behind the same interface.
        if (Build.VERSION.SDK_INT < 23) {
            fingerprintManager = new UnsupportedFingerprintManager();
        } else {
            fingerprintManager = new FingerprintManager(this);
        }

        // Must be loaded before getDeviceSerialNumber, which reads the cached IDs from these
        // preferences.
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceId = getDeviceSerialNumber();
        // addIndex supplies a subscriber index so EventBus can look up subscriber methods from it;
        // this single bus is passed to almost every component below.
        eventBus = EventBus.builder().addIndex(new RichardEventBusIndex()).build();

        debugSettingsPreferences = new DebugSettingsPreferences(this, eventBus);

        taskScheduler = new TaskScheduler();

        // Must run before everything that takes delegatingMetricsFactory, because this first call
        // is what creates it; the SSL socket factory on the next line already needs it.
        initializeDCM(eventBus, deviceId);
        // Built before initializeFenceClient, which hands this socket factory to the FenceClient.
        initializeCertificatePinningSslSocketFactory();

        networkConnectionReceiver = new NetworkConnectionReceiver(this);
        // networkConnectionReceiver is created on the line above because this listener takes it as
        // an argument.
        registerActivityLifecycleCallbacks(new ForegroundStatusListener(eventBus, networkConnectionReceiver, this));
        registerActivityLifecycleCallbacks(new ForceOrientationCallbacks());
        // Kept in a field because the Fence client, the trips cache and the notification handlers
        // all receive this same listener.
        visibleActivityListener = new VisibleActivityListener(eventBus);
        registerActivityLifecycleCallbacks(visibleActivityListener);

        // This timer and the one after AuthenticationManager is built bracket its construction, so
        // its cost is recorded as its own stage.
        TIMELINED_METRICS.addTimer("AppOnCreateStartToMAPInitStartTime");
        authenticationManager = new AuthenticationManager(new MAPAccountManager(this), eventBus, this,
                delegatingMetricsFactory);
        TIMELINED_METRICS.addTimer("MAPInitStartToMAPInitEndTime");

        centralAuthenticationManager = new CentralAuthenticationManager(this);

        // The three metrics listeners are constructed here but not stored in any field.
        new UserSessionMetricsListener(this, eventBus, delegatingMetricsFactory);
        new UserAdoptionMetricsListener(eventBus, delegatingMetricsFactory, this);
        new UserNotificationEnabledMetricsListener(this, eventBus, delegatingMetricsFactory);

        // Needs deviceId, authenticationManager and visibleActivityListener, plus the socket
        // factory and metrics factory set earlier.
        initializeFenceClient(deviceId, authenticationManager, visibleActivityListener);

        // DeviceClockManager takes fenceClient, so this call has to follow initializeFenceClient.
        initializeDeviceClockManager(defaultSharedPreferences);

        // featureManager must exist before KeyManager, MenuCacheManager and MerchCacheManager,
        // which take it as an argument.
        featureManager = new FeatureManager(this, getFenceClient(), getTaskScheduler(), eventBus);

        // Requires FenceClient and DeviceClockManager initialization above
        queueManager = new QueueManager(fenceClient, taskScheduler, authenticationManager, eventBus,
                delegatingMetricsFactory, new HandlerThreadFactory(), deviceClockManager);

        // The debug policies are installed only after the core clients above are built, so those
        // constructors run without them.
        if (IS_DEBUG) {
            initializeDebugging();
        }

        // Firebase is initialized explicitly before NotificationManager, which is given a
        // FirebaseInstanceIdWrapper.
        FirebaseApp.initializeApp(this);

        notificationManager = new NotificationManager(
                this,
                new FirebaseInstanceIdWrapper(),
                eventBus,
                fenceClient,
                authenticationManager,
                delegatingMetricsFactory,
                deviceId,
                taskScheduler);
        inAppNotificationQueue = new InAppNotificationQueue(this, eventBus);

        // The signing key store is obtained through getInstance rather than constructed;
        // KeyManager below receives it.
        signingKeyStore = SigningKeyStore.getInstance(eventBus, this);
        weblabManager = new WeblabManager(defaultSharedPreferences, fenceClient, eventBus);

        RichardMobileWeblabClientFactory mobileWeblabFactory = new RichardMobileWeblabClientFactory();
        mobileWeblabManager = new MobileWeblabManager(this, this.getAuthenticationManager(), this.eventBus, mobileWeblabFactory);
        weblabHelper = new WeblabHelper(this);

        // The trips cache must exist before initializeNotificationHandlers, which passes it to
        // CiLoReadyMessageHandler.
        tripsCacheManager = new TripsCacheManager(fenceClient, delegatingMetricsFactory, eventBus, taskScheduler,
                defaultSharedPreferences, visibleActivityListener, this);
        keyManager = new KeyManager(fenceClient, delegatingMetricsFactory, signingKeyStore,
                defaultSharedPreferences, eventBus, taskScheduler, featureManager);

        logCleanupManager = new LogCleanupManager(this, delegatingMetricsFactory);
        httpUrlConnectionFactory = new HttpUrlConnectionFactory();

        helpContentCacheManager = new HelpContentCacheManager(this);
        networkManager = new NetworkManager(eventBus);

        initializeNotificationHandlers(visibleActivityListener);

        applicationBreadcrumbs = new ApplicationBreadcrumbs(eventBus);


        // Room database named by DATABASE_NAME, wrapped in a StoreDBHelper and used only by the
        // stores cache.
        StoreDatabase db = Room.databaseBuilder(this,StoreDatabase.class,DATABASE_NAME).build();
        // The stores cache is built before the clickstream helper, menu cache, deep link manager
        // and merch cache, which all take it.
        storesCacheManager = new StoresCacheManager(
                new StoreDBHelper(db),getFenceClient(), eventBus, getMetricsFactory(),defaultSharedPreferences);

        clickstreamMetricsHelper = new ClickstreamMetricsHelper(this, getMetricsFactory(), getStoresCacheManager());
        menuCacheManager = new MenuCacheManager(this, fenceClient, eventBus, taskScheduler, delegatingMetricsFactory,
                debugSettingsPreferences, featureManager, storesCacheManager);
        deepLinkManager = new DeepLinkManager(getMenuCacheManager(), getMetricsFactory(),
                getStoresCacheManager());
        // The merch cache has to exist before ReceiptAdManager, which is built from it further
        // down.
        merchCacheManager = new MerchCacheManager(fenceClient, eventBus, featureManager,debugSettingsPreferences, delegatingMetricsFactory,storesCacheManager);
        UUIDFactory uuidFactory = new UUIDFactory();
        bagManager = new BagManager(getFenceClient(), getEventBus(), uuidFactory, getMetricsFactory(), defaultSharedPreferences);
        accessibilityHelper = new AccessibilityHelper(this, delegatingMetricsFactory, clickstreamMetricsHelper, eventBus);
        richardViewModelFactory = new RichardViewModelFactory(this);
        notificationTopicManager = new NotificationTopicManager(
                this.getFenceClient(),
                this.getMetricsFactory(),
                defaultSharedPreferences
        );
        promotionsManager = new PromotionsManager(
                this, getFenceClient(), eventBus, getMetricsFactory()
        );
        // One permissions wrapper is shared by PermissionsManager and UserPositionApiManager, and
        // LocationManager then wraps the position manager.
        androidPermissionsWrapper = new AndroidPermissionsWrapper();
        permissionsManager = new PermissionsManager(this, androidPermissionsWrapper);
        userPositionApiManager = new UserPositionApiManager(this, androidPermissionsWrapper);
        locationManager = new LocationManager(userPositionApiManager);
        receiptAdManager = new ReceiptAdManager(getEventBus(), delegatingMetricsFactory, merchCacheManager);

        // On API 21 and below, CookieSyncManager has to be created once before WebView cookie
        // syncing is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        // For example, a start of 1,000,000,000 ns and a current reading of 1,450,000,000 ns store
        // 450,000,000 ns, or 0.45 s.
        initializationTimeNs = System.nanoTime() - INITIALIZATION_START_TIME_NS;
        TIMELINED_METRICS.addTimer("MAPInitEndToAppOnCreateEndTime");
        // Recorded after the last timer, so every stage from static initialization to the end of
        // onCreate is included.
        TIMELINED_METRICS.record(this);
    }

    private void initializeJodaTime() {
        JodaTimeAndroid.init(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, so it is used as the
        // signal that the app went to the background; every other trim level only gets the default
        // handling.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            eventBus.post(new Events.BackgroundEvent());
        }
    }

    /**
     * attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
     * secondary dex files loadable by the time onCreate builds the components.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Needs to be below attachBaseContext()/initialization of ContextImpl
        MultiDex.install(this);
    }

    /**
     * Lookup order is the cached device data store ID, then the cached app-generated ID, then a
     * fresh lookup; empty strings count as absent, so if the first key holds "" and the second
     * holds "abc", "abc" is returned.
     */
    @NonNull
    protected
    String getDeviceSerialNumber() {
        // First see if we have one in the SharedPreferences to save the MAP call. First look for
        // one from the MAP.
        String deviceSerialNumber = defaultSharedPreferences
                .getString("pref_device_serial_number_from_map", null);

        if (!Strings.isNullOrEmpty(deviceSerialNumber)) {
            LOGGER.debug("Returning DSN from shared preferences");
            return deviceSerialNumber;
        }

        // Next look for a generated one in the SharedPreferences
        deviceSerialNumber = defaultSharedPreferences
                .getString("pref_device_serial_number_from_app", null);
        if (!Strings.isNullOrEmpty(deviceSerialNumber)) {
            LOGGER.debug("Returning DSN generated in app from shared preferences");
            return deviceSerialNumber;
        }

        // If we're here, we never found a DSN in the SharedPreferences, so ask the MAP for one.
        return getDeviceSerialNumberNoCache();
    }


    /**
     * Queries the device data store directly, without checking the cache; a non-empty result is
     * saved under the first preference key so the next getDeviceSerialNumber finds it, while null,
     * empty or a thrown exception falls through to a generated ID, so the result is never null.
     */
    @NonNull
    protected
    String getDeviceSerialNumberNoCache() {
        try {
            DeviceDataStore deviceDataStore = DeviceDataStore.getInstance(this);
            String deviceSerialNumber = deviceDataStore.getValue("Device Serial Number");

            if (!Strings.isNullOrEmpty(deviceSerialNumber)) {
                // apply writes asynchronously, and the value is returned without waiting for the
                // write.
                defaultSharedPreferences.edit()
                        .putString("pref_device_serial_number_from_map",
                                deviceSerialNumber)
                        .apply();
                LOGGER.debug("Returning DSN from MAP");
                return deviceSerialNumber;
            }
            LOGGER.error("Null device serial number returned; generating unique ID.");
        } catch (Exception e) {
            LOGGER.error("Error getting device serial number; generating unique ID.", e);
        }

        return generateDeviceSerialNumber();
    }


    /**
     * Produces a 32-character hex ID by removing the four hyphens from a 36-character random UUID;
     * it is stored under the app-generated key, which getDeviceSerialNumber checks only after the
     * device data store key, and each call overwrites the previous value.
     */
    @NonNull
    protected
    String generateDeviceSerialNumber() {
        String randomUuid = UUID.randomUUID().toString().replace("-", "");
        defaultSharedPreferences.edit()
                .putString("pref_device_serial_number_from_app", randomUuid)
                .apply();
        LOGGER.debug("DSN generated in app and saved in shared preferences");

        // A counter of 1 records that the device data store gave no usable device ID.
        MetricsHelper.recordCounter(getMetricsFactory(), "AuthManager", "MAPDeviceIdNotFound", 1.0);

        return randomUuid;
    }

    protected void initializeCertificatePinningSslSocketFactory() {
        certificatePinningSslSocketFactory =
                new TLSSocketFactory.Builder(delegatingMetricsFactory).build();
    }

    /**
     * Looks up the device ID again, bypassing the cache; if the stored ID is "A" and the lookup
     * returns "B", deviceId becomes "B", DCM is rebuilt and the counter is 1.0, while a matching
     * ID leaves DCM as it is and records 0.0. OldDeviceId is recorded in both cases.
     */
    public void onSignInEvent() {
        String oldDeviceId = deviceId;
        String newDeviceId = getDeviceSerialNumberNoCache();

        // Guava's Objects.equal also handles null on either side without throwing.
        boolean isDeviceIdChanged = !Objects.equal(deviceId, newDeviceId);
        if (isDeviceIdChanged) {
            deviceId = newDeviceId;
            // Must reinitialize DCM, because the Device ID is built into its configs.
            initializeDCM(eventBus, deviceId);
        }

        // Emit a metric recording whether the device ID changed on sign-in.
        MetricsFactory metricsFactory = getMetricsFactory();
        // Sent through getMetricsFactory, so after a rebuild above the event goes to the new DCM
        // factory.
        MetricEvent metricEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod",
                "AuthManager");
        metricEvent.addCounter("DeviceIdChangeOnSignIn",
                isDeviceIdChanged ? 1.0 : 0.0);
        metricEvent.addString("OldDeviceId", oldDeviceId);
        metricsFactory.record(metricEvent);
    }

    /**
     * StricterMode.expectMainThread checks this runs on the main thread; the first call wraps the
     * new factory, and later calls swap it inside the existing wrapper so all holders see the
     * change.
     */
    protected void initializeDCM(@NonNull EventBus eventBus, @NonNull String deviceId) {
        StricterMode.expectMainThread();

        MetricsFactory factory = DCMInitializer.initialize(this, eventBus, IS_DEBUG, deviceId,
                "YOUR_DEVICE_TYPE_ID");

        if (delegatingMetricsFactory == null) {
            delegatingMetricsFactory = new DelegatingMetricsFactory(factory);
        } else {
            delegatingMetricsFactory.setMetricsFactory(factory);
        }
    }

    protected void initializeFenceClient(@NonNull String deviceId,
                                         AuthenticationManager authenticationManager,
                                         @NonNull VisibleActivityListener visibleActivityListener) {
        // Delay in the "fence_delay" knob, where the default 0 means none; a non-zero value is
        // logged and passed through to the FenceClient.
        long artificialDelay = Knobs.get("fence_delay", 0L);
        if (artificialDelay != 0) {
            LOGGER.debug("Introducing artificial delay of {} to all Fence calls", artificialDelay);
        }

        // The percentage has to be between 0 and 100 inclusive; anything else throws and aborts
        // onCreate.
        long fenceFlakinessPercent = Knobs.get("fence_flakiness", 0);
        if (fenceFlakinessPercent > 100 ||
                fenceFlakinessPercent < 0) {
            throw new IllegalArgumentException("fence_flakiness must be between 0 and 100");
        }
        // The cast before dividing keeps the fraction: 25 gives 0.25, whereas integer division
        // would give 0.
        double fenceFlakinessRatio = (double) fenceFlakinessPercent / 100;

        FenceEndpointFactory fenceEndpointFactory = new FenceEndpointFactory();
        AuthenticatedURLConnectionFactory authenticatedURLConnectionFactory =
                new AuthenticatedURLConnectionFactory();
        fenceClient = new FenceClient(this, deviceId, AndroidUtils.getAppVersionMetric(this),
                fenceEndpointFactory, authenticationManager, authenticatedURLConnectionFactory,
                visibleActivityListener, certificatePinningSslSocketFactory,
                delegatingMetricsFactory, artificialDelay, fenceFlakinessRatio);
    }

    protected void initializeDebugging() {
        LOGGER.debug("Enabling debug mode.");

        initializeDebuggingInternal();

        // new Handler() binds to the current thread's looper, the main thread here, so the second
        // application runs as soon as the current message, including the rest of onCreate,
        // completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Apply the debug policies a second time, ahead of anything else queued on the
            // main looper.
            Handler h = new Handler();
            h.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    initializeDebuggingInternal();
                }
            });
        }
    }

    /**
     * AsyncTask.THREAD_POOL_EXECUTOR is the executor the clock manager is given for its background
     * work.
     */
    protected void initializeDeviceClockManager(SharedPreferences sharedPreferences) {
        deviceClockManager = new DeviceClockManager(sharedPreferences, fenceClient,
                delegatingMetricsFactory, authenticationManager, eventBus,
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies to the calling thread, the main thread here: every detectable violation is logged
     * and flashes the screen.
     */
    private void initializeDebuggingInternal() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyFlashScreen()
                .build());

        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedRegistrationObjects()
                .detectLeakedSqlLiteObjects()
                .penaltyLog();

        // File URI exposure detection is enabled only on API 19 and above in this check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            vmPolicyBuilder = vmPolicyBuilder.detectFileUriExposure();
        }

        // From API 23, any cleartext network traffic kills the process, which surfaces unencrypted
        // requests right away while debugging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vmPolicyBuilder = vmPolicyBuilder.penaltyDeathOnCleartextNetwork();
        }

        StrictMode.VmPolicy vmPolicy = vmPolicyBuilder.build();
        StrictMode.setVmPolicy(vmPolicy);

        // StricterMode's own policy logs calls made off the main thread and unexpected intents.
        StricterMode.Policy stricterPolicy = new StricterMode.Policy.Builder()
                .detectNotMainThread()
                .detectUnexpectedIntent()
                .penaltyLog()
                .build();
        StricterMode.setPolicy(stricterPolicy);

        FragmentManager.enableDebugLogging(true);
        LoaderManager.enableDebugLogging(true);

        enableWebViewDebugging();
    }

    /**
     * TargetApi only quiets the API-level lint check; the runtime version check below is what
     * guards the call.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableWebViewDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Temporarily allow disk access; the previous thread policy is restored afterwards.
            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
            StrictMode.allowThreadDiskWrites();
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
        }
    }

    /**
     * Builds the per-message handlers and gives them to the preparer factory, with
     * UnknownSystemNotificationPreparer passed first; only ciLoReadyMessageHandler is kept in a
     * field, for its getter.
     */
    private void initializeNotificationHandlers(@NonNull
                                                        VisibleActivityListener visibleActivityListener) {
        ciLoReadyMessageHandler = new CiLoReadyMessageHandler(this, eventBus, visibleActivityListener,
                delegatingMetricsFactory, tripsCacheManager, taskScheduler);
        CustomerExitMessageHandler csmHandler = new CustomerExitMessageHandler(this, eventBus,
                visibleActivityListener, delegatingMetricsFactory);
        PaymentFailureMessageHandler paymentFailureHandler = new PaymentFailureMessageHandler(
                getApplicationContext(), eventBus, visibleActivityListener, delegatingMetricsFactory);
        TripsMessageHandler tripsMessageHandler = new TripsMessageHandler();
        MarketingNavMessageHandler marketingNavMessageHandler = new MarketingNavMessageHandler(this);

        SystemNotificationPreparerFactory systemNotificationPreparerFactory =
                new SystemNotificationPreparerFactory(
                        new UnknownSystemNotificationPreparer(),
                        ciLoReadyMessageHandler,
                        csmHandler,
                        paymentFailureHandler,
                        tripsMessageHandler,
                        marketingNavMessageHandler);

        // The dispatcher receives the preparer factory and is constructed here without being
        // stored in a field.
        new SystemNotificationDispatcher(this, systemNotificationPreparerFactory, eventBus,
                visibleActivityListener, delegatingMetricsFactory);
    }

    /**
     * Zero until onCreate has finished.
     */
    public long getInitializationTimeNs() {
        return initializationTimeNs;
    }

    /**
     * A System.nanoTime reading, so it only makes sense in differences with other readings from
     * the same process.
     */
    public long getInitializationStartTimeNs() {
        return INITIALIZATION_START_TIME_NS;
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * Returns the delegating wrapper, so callers keep recording correctly after onSignInEvent
     * swaps the inner factory.
     */
    public MetricsFactory getMetricsFactory() {
        return delegatingMetricsFactory;
    }

    public ClickstreamMetricsHelper getClickstreamMetricsHelper() {
        return clickstreamMetricsHelper;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Null until onCreate reaches initializeFenceClient, so components built earlier in onCreate
     * cannot rely on it.
     */
    public FenceClient getFenceClient() {
        return fenceClient;
    }

    public HttpUrlConnectionFactory getHttpUrlConnectionFactory() {
        return httpUrlConnectionFactory;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public InAppNotificationQueue getInAppNotificationQueue() {
        return inAppNotificationQueue;
    }

    public WeblabManager getWeblabManager() {
        return weblabManager;
    }
    public MobileWeblabManager getMobileWeblabManager() {
        return mobileWeblabManager;
    }

    public WeblabHelper getWeblabHelper() {
        return weblabHelper;
    }

    public TripsCacheManager getTripsCacheManager() {
        return tripsCacheManager;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public SSLSocketFactory getCertificatePinningSslSocketFactory() {
        return certificatePinningSslSocketFactory;
    }

    public SigningKeyStore getSigningKeyStore() {
        return signingKeyStore;
    }

    public CiLoReadyMessageHandler getCiLoReadyMessageHandler() {
        return ciLoReadyMessageHandler;
    }

    public QueueManager getQueueManager() {
        return queueManager;
    }

    public LogCleanupManager getLogCleanupManager() {
        return logCleanupManager;
    }

    /**
     * Returns the current ID, which onSignInEvent may have replaced; fenceClient and
     * notificationManager were given the value that was current during onCreate.
     */
    public String getDeviceId_2() {
        return this.deviceId;
    }

    public HelpContentCacheManager getHelpContentCacheManager() {
        return this.helpContentCacheManager;
    }

    public TaskScheduler getTaskScheduler() {
        return this.taskScheduler;
    }

    public NetworkConnectionReceiver getNetworkConnectionReceiver() {
        return this.networkConnectionReceiver;
    }

    public VisibleActivityListener getVisibleActivityListener() {
        return this.visibleActivityListener;
    }

    public NetworkManager getNetworkManager() {
        return this.networkManager;
    }

    public CentralAuthenticationManager getCentralAuthenticationManager() {
        return this.centralAuthenticationManager;
    }

    public FingerprintManagerInterface getFingerprintManager() {
        return fingerprintManager;
    }

    public ApplicationBreadcrumbs getApplicationBreadcrumbs() {
        return applicationBreadcrumbs;
    }

    public DebugSettingsPreferences getDebugSettingsPreferences() {
        return debugSettingsPreferences;
    }

    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    public DeviceClockManager getDeviceClockManager() {
        return deviceClockManager;
    }

    public MenuCacheManager getMenuCacheManager() {
        return menuCacheManager;
    }

    public DeepLinkManager getDeepLinkManager() {
        return deepLinkManager;
    }

    public MerchCacheManager getMerchCacheManager() {
        return merchCacheManager;
    }
    /**
     * Set in onCreate just after the store database is built.
     */
    public StoresCacheManager getStoresCacheManager() {
        return storesCacheManager;
    }

    public BagManager getBagManager() {
        return bagManager;
    }

    public AccessibilityHelper getAccessibilityHelper() {
        return accessibilityHelper;
    }
    /**
     * Builds a new MapApiManager on every call, unlike the getters, which return instances created
     * once in onCreate.
     */
    public MapApiManager createMapApiManager() {
        return new MapApiManager(this);
    }

    public RichardViewModelFactory getRichardViewModelFactory() {
        return richardViewModelFactory;
    }

    public NotificationTopicManager getNotificationTopicManager() {
        return notificationTopicManager;
    }

    public PromotionsManager getPromotionsManager() {
        return promotionsManager;
    }
    public PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }

    public AndroidPermissionsWrapper getAndroidPermissionsWrapper() {
        return androidPermissionsWrapper;
    }
    public UserPositionApiManager getUserPositionApiManager() {
        return userPositionApiManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public ReceiptAdManager getReceiptAdManager() {
        return receiptAdManager;
    }

}
