package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.device.crashmanager.CrashDetectionHelper;
import com.amazon.device.utils.OAuthHelper;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.CrashHandler;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods for initializing DCM metrics and crash handler.
 */
public final class DCMInitializer {

    private static CrashHandler crashHandler;

    /**
     * Initializes DCM.
     *
     * @param app   the application
     * @param debug if true, metrics are only logged locally and crash detection is not set up
     */
    public static MetricsFactory initialize(final RichardApplication app, final EventBus eventBus, final boolean debug,
                                            final String deviceId, final String preferredMarketplaceId) {
        // Must run on the main thread, and before any metrics are recorded through the returned
        // factory.
        StricterMode.expectMainThread();

        final AccessTokenProvider authHelper = new AccessTokenProvider(app);

        // Initialize client basics:
        AndroidMetricsFactoryImpl.setOAuthHelper(app, authHelper);
        AndroidMetricsFactoryImpl.setDeviceType(app, "A3H6NQ0RP20KTF");
        AndroidMetricsFactoryImpl.setDeviceId(app, deviceId);
        AndroidMetricsFactoryImpl.setPreferredMarketplace(app, preferredMarketplaceId);

        // create the default MetricsFactory
        MetricsFactory delegate = AndroidMetricsFactoryImpl.getInstance(app);

        // In debug builds, NullMetricsFactory is wrapped first and logging is layered on top of
        // it.
        if (debug) {
            delegate = new NullMetricsFactory(delegate);

            delegate = new LoggingMetricsFactory(delegate);
        }

        // UpdateChannelAwareMetricsFactory adds the update channel to a metric if the field is not set
        delegate = new UpdateChannelAwareMetricsFactory(delegate, app);

        // This factory ensures that all clickstream metrics contain non-anonymous fields before sending them
        delegate = new ClickstreamHandlingMetricsFactory(app, delegate);
        delegate = new EmptyCheckingMetricsFactory(delegate);

        // DeviceMetadataMetricsFactory attaches device metadata on all clickstream metrics
        delegate = new DeviceMetadataMetricsFactory(delegate, app, deviceId);

        // chain CrashMonitors with any previous handler, also when debugging
        if (crashHandler != null) {
            // Puts back the handler saved by the previous CrashHandler before a new one is
            // installed, so calling initialize again does not stack one CrashHandler on top of
            // another.
            Thread.setDefaultUncaughtExceptionHandler(crashHandler.getPreviousHandler());
        }
        // The crash handler is installed in debug builds as well; only crash detection is skipped
        // there.
        crashHandler = new CrashHandler(eventBus);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        if (!debug) {
            CrashDetectionHelper.setUpCrashDetection(
                    "A3H6NQ0RP20KTF",
                    deviceId,
                    new SafeAccessTokenProvider(authHelper),
                    delegate,
                    app
            );
        }

        return delegate;
    }

    private DCMInitializer() {
    }

    /**
     * Crash detection is given this wrapper, which turns a null token or any exception into an
     * empty string and never throws.
     */
    private static class SafeAccessTokenProvider implements OAuthHelper {
        private static final Logger LOGGER = LoggerFactory.getLogger(SafeAccessTokenProvider.class);
        private final AccessTokenProvider accessTokenProvider;

        public SafeAccessTokenProvider(final AccessTokenProvider accessTokenProvider) {
            this.accessTokenProvider = accessTokenProvider;
        }

        @Override
        public String getAccessToken() throws Exception {
            try {
                final String accessToken = accessTokenProvider.getAccessToken();
                return accessToken == null ? "" : accessToken;
            } catch (Exception e) {
                LOGGER.warn("Error", e);
                return "";
            }
        }
    }
}
