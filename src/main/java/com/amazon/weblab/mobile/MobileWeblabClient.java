/*
 * Hands out treatments from three sources in order of precedence: a locked treatment held in
 * memory, a validated assignment in the repository, then the registered default. Updates, triggers
 * and expiration refreshes all run on one daemon thread with a bounded queue. mLock guards the
 * repository, session and customer; background tasks copy session and customer under the lock,
 * call the service without it, then take it again to push results and save the backup. The
 * constructor restores the backup before setting version and session, then may queue the first
 * update.
 */
package com.amazon.weblab.mobile;

import android.util.Log;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.IRepository;
import com.amazon.weblab.mobile.repository.RepositoryFactory;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.ITriggerRequestListener;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse;
import com.amazon.weblab.mobile.service.ServiceProxyFactory;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The weblab client. Service calls (updates and triggers) run one at a time on the client's own
 * background thread; treatments are read from the repository, which is saved after each update.
 */
class MobileWeblabClient implements IMobileWeblabClient, ITriggerRequestListener {
    private static final String TAG = MobileWeblabClient.class.getSimpleName();

    /**
     * Versions given only to assignments built by createLocalAssignment: DEFAULT_VERSION for a
     * registered default, LOCKED_VERSION for a locked treatment.
     */
    static final String DEFAULT_VERSION = "com.amazon.weblab.mobile.version.Default";
    static final String LOCKED_VERSION = "com.amazon.weblab.mobile.version.Locked";

    /**
     * Updates and triggers waiting for the background thread; beyond this they are rejected.
     */
    private static final int MAX_QUEUED_TASKS = 100;

    private final IMobileWeblabClientAttributes mAttributes;
    private final String mIdentifier;
    private final IRepository mRepository;
    private final IServiceProxy mServiceProxy;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Locked treatments by weblab name, kept outside the repository; a ConcurrentHashMap, so
     * getWeblab, lockWeblab and unlockWeblab use it without taking mLock.
     */
    private final Map<String, String> mLockedWeblabs = new ConcurrentHashMap<String, String>();
    /**
     * True while an expiration refresh is queued or running, so many expired reads queue at most
     * one refresh at a time.
     */
    private final AtomicBoolean mRefreshQueued = new AtomicBoolean(false);

    /**
     * Guards the repository, which is not thread safe, and the session and customer.
     */
    private final Object mLock = new Object();
    /**
     * Each setter replaces it with a new SessionInfo rather than changing it, so update and
     * recordTrigger can copy the reference under mLock and use it after releasing the lock.
     */
    private SessionInfo mSessionInfo;
    private CustomerInfo mCustomerInfo;

    MobileWeblabClient(final IMobileWeblabClientAttributes attributes,
            final IMobileWeblabRuntimeConfiguration configuration, final String sessionId,
            final String marketplaceId, final String directedId) {
        mAttributes = attributes;
        mIdentifier = attributes.getIdentifier();
        mSessionInfo = new SessionInfo(sessionId, marketplaceId);
        mCustomerInfo = new CustomerInfo(directedId);
        // The policy is an inner instance, so the repository's calls to it reach this client's
        // executor and refresh flag.
        mRepository = RepositoryFactory.createRepository(new ExpirationCachePolicy(), configuration.getDirectory(),
                mIdentifier);
        mServiceProxy = ServiceProxyFactory.createServiceProxy(attributes, configuration, this);
        // One core and one maximum thread, so tasks run one at a time in the order the queue
        // receives them; once MAX_QUEUED_TASKS are waiting, further tasks are rejected.
        mExecutor = new ExceptionLoggingThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(MAX_QUEUED_TASKS), new ThreadFactory() {
                    @Override
                    public Thread newThread(final Runnable runnable) {
                        final Thread thread = new Thread(runnable, "MobileWeblab-" + mIdentifier);
                        // A daemon thread, so a pending update or trigger doesn't keep the process
                        // alive.
                        thread.setDaemon(true);
                        return thread;
                    }
                }, mIdentifier);

        // Restore must come first: restoreBackup compares the backup's application version with
        // the current one, and setting the version before it would make them always match.
        synchronized (mLock) {
            restoreBackup();
            mRepository.setApplicationVersion(attributes.getApplicationVersion());
            mRepository.setSessionInfo(mSessionInfo);
        }
        // Queued last, once the repository holds the restored state and session, since the update
        // may start on the background thread at once.
        if (configuration.isUpdateAtInitEnabled()) {
            updateAsync();
        }
    }

    /**
     * MobileWeblab passes this to its metrics.
     */
    String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Restores the backup; one of another application version is dropped, since the service may
     * assign differently for it.
     */
    private void restoreBackup() {
        if (!mRepository.hasBackup()) {
            return;
        }
        try {
            // A backup that can't be read is cleared, so nothing restore left behind is used and
            // treatments come from defaults until an update.
            mRepository.restore();
        } catch (MobileWeblabException e) {
            Log.w(TAG, "Could not restore the weblab backup", e);
            mRepository.clear();
            return;
        }
        // A backup written by a different application version than the current one is cleared in
        // full, so every weblab starts from its default.
        if (!mAttributes.getApplicationVersion().equals(mRepository.getApplicationVersion())) {
            mRepository.clear();
        }
    }

    private void saveBackup() {
        try {
            mRepository.save();
        } catch (MobileWeblabException | IllegalStateException e) {
            Log.w(TAG, "Could not save the weblab backup: " + e.getMessage());
        }
    }

    @Override
    public IMobileWeblab getWeblab(final String weblabName) {
        if (weblabName == null || weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be null nor empty.");
        }
        // The registered map is both the registry and the source of each default; a null here
        // means the name isn't registered.
        final String defaultTreatment = mAttributes.getWeblabs().get(weblabName);
        if (defaultTreatment == null) {
            MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_GET_WEBLAB_NOT_REGISTERED,
                    weblabName, mIdentifier);
            throw new IllegalArgumentException("Weblab " + weblabName + " is not registered.");
        }

        // A lock wins over both the cache and the default, and is read without mLock since the map
        // is concurrent.
        final String lockedTreatment = mLockedWeblabs.get(weblabName);
        if (lockedTreatment != null) {
            MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_GET_WEBLAB_LOCKED_WEBLAB,
                    mIdentifier);
            return new MobileWeblab(this, createLocalAssignment(weblabName, lockedTreatment, LOCKED_VERSION), true);
        }

        synchronized (mLock) {
            // Only a validated entry is used; any other falls through to the registered default
            // below.
            if (mRepository.containsValidatedWeblab(weblabName)) {
                final TreatmentAssignment assignment = mRepository.getTreatmentAssignment(weblabName);
                // Reading refreshes the entry's keep-in-cache date under the same lock as the
                // read.
                mRepository.updateKeepInCacheDateInMillis(weblabName);
                MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_GET_WEBLAB_SUCCESS
                        + weblabName, mIdentifier);
                return new MobileWeblab(this, assignment, false);
            }
        }

        // Not assigned yet: the registered default, which records no trigger.
        MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET, mIdentifier);
        return new MobileWeblab(this, createLocalAssignment(weblabName, defaultTreatment, DEFAULT_VERSION), false);
    }

    /**
     * Both dates and the last value are the same instant; the false flag is what makes a default
     * record no trigger in MobileWeblab.recordTrigger.
     */
    private static TreatmentAssignment createLocalAssignment(final String weblabName, final String treatment,
            final String version) {
        final Date now = new Date();
        return new TreatmentAssignment(weblabName, treatment, version, now, now, false, now.getTime());
    }

    @Override
    public void setSessionId(final String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IllegalArgumentException("sessionId can't be null nor empty.");
        }
        synchronized (mLock) {
            // Keeps the marketplace and replaces only the session id; the repository gets the same
            // new object.
            mSessionInfo = new SessionInfo(sessionId, mSessionInfo.getMarketplaceId());
            mRepository.setSessionInfo(mSessionInfo);
        }
    }

    @Override
    public void setMarketplaceId(final String marketplaceId) {
        if (marketplaceId == null || marketplaceId.isEmpty()) {
            throw new IllegalArgumentException("marketplaceId can't be null nor empty.");
        }
        synchronized (mLock) {
            mSessionInfo = new SessionInfo(mSessionInfo.getSessionId(), marketplaceId);
            mRepository.setSessionInfo(mSessionInfo);
        }
    }

    @Override
    public void setDirectedId(final String directedId) {
        // Built before taking the lock; null is allowed, and an equal customer leaves the cached
        // treatments in place.
        final CustomerInfo customerInfo = new CustomerInfo(directedId);
        synchronized (mLock) {
            if (!customerInfo.equals(mCustomerInfo)) {
                // The cached treatments were assigned to the previous customer.
                mCustomerInfo = customerInfo;
                mRepository.invalidateAllWeblabs();
            }
        }
    }

    @Override
    public Future<?> updateAsync() {
        // Each call queues its own update even if one is already waiting; only expiration
        // refreshes are deduplicated through mRefreshQueued.
        return mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Fetches the treatments of all registered weblabs and stores them. Runs on the background
     * thread; a failure leaves the cache as it was.
     */
    private void update() {
        final SessionInfo sessionInfo;
        final CustomerInfo customerInfo;
        synchronized (mLock) {
            // Copied under mLock so the service call below runs without holding the lock; the
            // response is then stored for this copied customer even if setDirectedId changed it
            // meanwhile.
            sessionInfo = mSessionInfo;
            customerInfo = new CustomerInfo(mCustomerInfo.getDirectedId());
        }
        // Copied into a new set before it is handed to the service proxy.
        final Set<String> weblabNames = new HashSet<String>(mAttributes.getWeblabs().keySet());
        final MobileWeblabGetTreatmentAssignmentResponse response;
        try {
            response = mServiceProxy.getTreatmentAssignments(sessionInfo, customerInfo, weblabNames);
        } catch (MobileWeblabException e) {
            Log.w(TAG, "Could not update the weblab treatments: " + e.getMessage());
            return;
        }
        synchronized (mLock) {
            // A deactivated weblab falls back to its registered default.
            for (String weblabName : response.getDeactivatedWeblabs().keySet()) {
                mRepository.removeWeblab(weblabName);
            }
            mRepository.pushAll(new HashMap<String, TreatmentAssignment>(response.getTreatmentAssignments()),
                    customerInfo);
            // Saved inside the lock, so the backup is written from the state just pushed.
            saveBackup();
        }
    }

    /**
     * Queues a trigger for the assignment.
     *
     * @throws RejectedExecutionException if the queue is full
     */
    void recordTrigger(final TreatmentAssignment assignment) {
        final SessionInfo sessionInfo;
        final CustomerInfo customerInfo;
        // Session and customer are taken when the trigger is queued, not when it runs, so a later
        // setSessionId or setDirectedId doesn't change what is sent with this trigger.
        synchronized (mLock) {
            sessionInfo = mSessionInfo;
            customerInfo = new CustomerInfo(mCustomerInfo.getDirectedId());
        }
        // Shares the single thread and queue with updates, so a trigger waits behind a running
        // update, and a full queue throws to the MobileWeblab caller.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mServiceProxy.recordTrigger(assignment, sessionInfo, customerInfo);
                    MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_SUCCESS,
                            mIdentifier);
                } catch (MobileWeblabException e) {
                    MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_FAILURE,
                            e.getMessage(), mIdentifier);
                }
            }
        });
    }

    /**
     * The service holds other allocations than the ones triggered: they replace the cached ones.
     */
    @Override
    public void notifyMismatchAllocation(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final Map<String, TreatmentAssignment> treatments) {
        // Pushed with the customer the proxy passes in, under mLock like an update, and saved
        // right away.
        synchronized (mLock) {
            mRepository.pushAll(new HashMap<String, TreatmentAssignment>(treatments), customerInfo);
            saveBackup();
        }
    }

    @Override
    public void lockWeblab(final String weblabName, final String treatment) {
        // A null name fails here too, so both cases report the weblab as not registered.
        if (weblabName == null || !mAttributes.getWeblabs().containsKey(weblabName)) {
            throw new IllegalArgumentException("Weblab " + weblabName + " is not registered.");
        }
        if (treatment == null || treatment.isEmpty()) {
            throw new IllegalArgumentException("treatment can't be null nor empty.");
        }
        // A second lock replaces the earlier treatment; it applies from the next getWeblab, while
        // MobileWeblab objects already handed out keep their assignment.
        mLockedWeblabs.put(weblabName, treatment);
    }

    @Override
    public void unlockWeblab(final String weblabName) {
        if (weblabName != null) {
            // The null check is needed because ConcurrentHashMap rejects null keys; unlocking a
            // weblab that isn't locked does nothing.
            mLockedWeblabs.remove(weblabName);
        }
    }

    @Override
    public boolean isWeblabLocked(final String weblabName) {
        // Null is reported as not locked, since ConcurrentHashMap.containsKey throws on a null
        // key.
        return weblabName != null && mLockedWeblabs.containsKey(weblabName);
    }

    /**
     * Queues one update when an assignment handed out has outlived its time to live; the
     * assignment is still used until the update replaces it.
     */
    private final class ExpirationCachePolicy implements ICachePolicy {
        @Override
        public void applyPolicy(final TreatmentAssignment treatmentAssignment) {
            final Date expiration = treatmentAssignment.getDateExpiration();
            // Example: an expiration one second in the past goes on to queue a refresh; null or a
            // later time returns, and an expiration equal to now also queues.
            if (expiration == null || expiration.getTime() > System.currentTimeMillis()) {
                return;
            }
            // Only the caller that flips the flag from false to true queues the refresh; the
            // others see true and return until it is reset.
            if (!mRefreshQueued.compareAndSet(false, true)) {
                return;
            }
            try {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            update();
                        } finally {
                            // Reset in finally, so an update that fails or throws still lets a
                            // later expired read queue another refresh.
                            mRefreshQueued.set(false);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // Reset here because the rejected task will never run to reset it, and the flag
                // would otherwise stay true and block every later refresh.
                mRefreshQueued.set(false);
                Log.w(TAG, "Could not queue the refresh of expired weblab treatments");
            }
        }
    }
}
