package com.amazon.ihm.richard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetFeatureFlagsInput;
import com.amazon.ihm.fence.GetFeatureFlagsOutput;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.ObjectMappers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the server's feature flags as feature name, then key, then value; {@link FeatureHelper}
 * reads them and falls back to its defaults for anything missing.
 *
 * <p>Flags are fetched with getFeatureFlags on sign-in, on an authenticated foreground and when the
 * network comes back while signed in, but no sooner than
 * {@link FeatureHelper#getFeatureFlagMinimumRefreshTimeMs} after the last successful fetch; until
 * then the flags at hand are kept. The last flags are stored in shared preferences, so they apply
 * from start-up until the first fetch. Sign-out drops them, and a change of flags posts
 * {@link Events.FeatureFlagsChanged}.
 */
public class FeatureManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureManager.class);

    private static final String ACTIVE_FEATURES_KEY = "FeatureManager.ActiveFeatures";
    private static final TypeReference<Map<String, Map<String, String>>> FEATURES_TYPE =
            new TypeReference<Map<String, Map<String, String>>>() {
            };

    private final SharedPreferences sharedPreferences;
    private final FenceClient fenceClient;
    private final TaskScheduler taskScheduler;
    private final EventBus eventBus;

    /**
     * Replaced as a whole and never changed in place, so callers on any thread see one complete
     * set of flags.
     */
    private volatile Map<String, Map<String, String>> activeFeatures;

    // The fields below are used on the main thread only.
    /**
     * Set by sign-in and authenticated foreground, cleared by sign-out; the fetch needs a
     * signed-in customer.
     */
    private boolean isSignedIn;
    /**
     * SystemClock.elapsedRealtime() of the last successful fetch; null before the first one and
     * after sign-out.
     */
    private Long lastFetchElapsedRealtimeMs;
    /**
     * The callback of the fetch in flight, or null. Sign-out clears it, so a result that arrives
     * later is dropped.
     */
    private FetchCallback pendingFetch;

    public FeatureManager(final Context context, final FenceClient fenceClient,
                          final TaskScheduler taskScheduler, final EventBus eventBus) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.fenceClient = fenceClient;
        this.taskScheduler = taskScheduler;
        this.eventBus = eventBus;
        this.activeFeatures = readStoredFeatures();
        eventBus.register(this);
    }

    /**
     * @return feature name to key to value; empty when no flags are known
     */
    public Map<String, Map<String, String>> getActiveFeatures() {
        return activeFeatures;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticatedForegroundEvent(final Events.AuthenticatedForegroundEvent event) {
        isSignedIn = true;
        refreshIfDue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInEvent(final Events.SignInEvent event) {
        isSignedIn = true;
        refreshIfDue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutEvent(final Events.SignOutEvent event) {
        StricterMode.expectMainThread();
        isSignedIn = false;
        lastFetchElapsedRealtimeMs = null;
        pendingFetch = null;
        sharedPreferences.edit().remove(ACTIVE_FEATURES_KEY).apply();
        setActiveFeatures(ImmutableMap.<String, Map<String, String>>of());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectedEvent(final Events.NetworkConnectedEvent event) {
        if (isSignedIn) {
            refreshIfDue();
        }
    }

    /**
     * Starts a fetch unless one is in flight or the last successful one is more recent than the
     * minimum refresh time, which the current flags themselves may set.
     */
    private void refreshIfDue() {
        StricterMode.expectMainThread();
        if (pendingFetch != null) {
            LOGGER.debug("Feature flags are being fetched already.");
            return;
        }
        if (lastFetchElapsedRealtimeMs != null) {
            final long sinceLastFetchMs = SystemClock.elapsedRealtime() - lastFetchElapsedRealtimeMs;
            if (sinceLastFetchMs < FeatureHelper.getFeatureFlagMinimumRefreshTimeMs(this)) {
                LOGGER.debug("Keeping feature flags fetched {} ms ago.", sinceLastFetchMs);
                return;
            }
        }
        pendingFetch = new FetchCallback();
        taskScheduler.schedule(new FetchFeatureFlagsTask(pendingFetch));
    }

    /**
     * Stores the flags and tells subscribers, if they differ from the current ones.
     */
    private void setActiveFeatures(final Map<String, Map<String, String>> features) {
        if (features.equals(activeFeatures)) {
            return;
        }
        activeFeatures = features;
        if (!features.isEmpty()) {
            try {
                sharedPreferences.edit()
                        .putString(ACTIVE_FEATURES_KEY, ObjectMappers.LAX_OBJECT_MAPPER.writeValueAsString(features))
                        .apply();
            } catch (final Exception e) {
                LOGGER.error("Could not store feature flags", e);
            }
        } else {
            sharedPreferences.edit().remove(ACTIVE_FEATURES_KEY).apply();
        }
        eventBus.post(new Events.FeatureFlagsChanged());
    }

    private Map<String, Map<String, String>> readStoredFeatures() {
        final String json = sharedPreferences.getString(ACTIVE_FEATURES_KEY, null);
        if (json != null) {
            try {
                return copyOf(ObjectMappers.LAX_OBJECT_MAPPER.<Map<String, Map<String, String>>>readValue(json, FEATURES_TYPE));
            } catch (final Exception e) {
                LOGGER.error("Could not read stored feature flags", e);
            }
        }
        return ImmutableMap.of();
    }

    private static Map<String, Map<String, String>> copyOf(final Map<String, Map<String, String>> features) {
        final ImmutableMap.Builder<String, Map<String, String>> builder = ImmutableMap.builder();
        if (features != null) {
            for (final Map.Entry<String, Map<String, String>> feature : features.entrySet()) {
                if (feature.getValue() != null) {
                    builder.put(feature.getKey(), ImmutableMap.copyOf(feature.getValue()));
                }
            }
        }
        return builder.build();
    }

    private class FetchFeatureFlagsTask extends ExceptionHandlingAsyncTask<Void, Void, Map<String, Map<String, String>>> {

        FetchFeatureFlagsTask(final FetchCallback callback) {
            super(callback);
        }

        @Override
        protected Map<String, Map<String, String>> doInBackgroundInternal(final Void... params) {
            StrictMode.noteSlowCall("Fetching feature flags from Fence");
            final GetFeatureFlagsOutput output = fenceClient.newGetFeatureFlagsCall().call(new GetFeatureFlagsInput());
            return copyOf(output.getFeatures());
        }
    }

    /**
     * Runs on the main thread. Only the callback of the current fetch takes effect.
     */
    private class FetchCallback implements CancellableCallback<Map<String, Map<String, String>>> {

        @Override
        public void onSuccess(final Map<String, Map<String, String>> features) {
            if (pendingFetch != this) {
                return;
            }
            pendingFetch = null;
            lastFetchElapsedRealtimeMs = SystemClock.elapsedRealtime();
            LOGGER.debug("Fetched feature flags: {}", features);
            setActiveFeatures(features);
        }

        @Override
        public void onException(final Exception error) {
            if (pendingFetch == this) {
                pendingFetch = null;
            }
            // The flags at hand stay; the next trigger tries again.
            LOGGER.error("Could not fetch feature flags", error);
        }

        @Override
        public void onCancel() {
            if (pendingFetch == this) {
                pendingFetch = null;
            }
        }
    }
}
