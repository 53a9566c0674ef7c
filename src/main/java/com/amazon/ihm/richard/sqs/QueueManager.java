package com.amazon.ihm.richard.sqs;

import android.os.Handler;
import android.os.SystemClock;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.datetime.DeviceClockManager;
import com.amazon.ihm.richard.util.HandlerThreadFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the live-events queue of the signed-in customer: fetches a transient queue from Fence
 * ({@link GetQueueDetailsTask}) and polls it on a background thread ({@link PollForEventsRunnable}),
 * which posts the events it reads on the event bus.
 *
 * <p>Polling runs while the app is in the foreground, the network is up and a customer is signed
 * in. It stops on background, network loss, sign-out and when the poller gives up
 * ({@link Events.SqsFailureEvent}); credentials close to expiry are replaced by a new fetch.
 * Coming back resumes the last queue while its credentials are good, else fetches a new one.
 * State is guarded by this instance's lock, since the network-connected handler runs off the
 * main thread.
 */
public class QueueManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueueManager.class);

    private static final String POLLING_THREAD_NAME = "SqsPolling";

    private final FenceClient fenceClient;
    private final TaskScheduler taskScheduler;
    private final AuthenticationManager authenticationManager;
    private final EventBus eventBus;
    private final MetricsFactory metricsFactory;
    private final HandlerThreadFactory handlerThreadFactory;
    private final DeviceClockManager deviceClockManager;

    /**
     * Shared by every poller, so a message delivered again after a queue refresh is still
     * recognised.
     */
    private final Cache<String, Boolean> messageIdCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();

    /**
     * Created on first use; the poller runs on its thread.
     */
    private Handler pollingHandler;
    /**
     * The callback of the queue fetch in flight, or null. Only the current one takes effect.
     */
    private QueueDetailsCallback pendingFetch;
    private GetQueueDetailsTask.SqsQueueDetails queueDetails;
    private PollForEventsRunnable poller;
    private boolean isPolling;

    public QueueManager(final FenceClient fenceClient, final TaskScheduler taskScheduler,
                        final AuthenticationManager authenticationManager, final EventBus eventBus,
                        final MetricsFactory metricsFactory, final HandlerThreadFactory handlerThreadFactory,
                        final DeviceClockManager deviceClockManager) {
        this.fenceClient = fenceClient;
        this.taskScheduler = taskScheduler;
        this.authenticationManager = authenticationManager;
        this.eventBus = eventBus;
        this.metricsFactory = metricsFactory;
        this.handlerThreadFactory = handlerThreadFactory;
        this.deviceClockManager = deviceClockManager;
        eventBus.register(this);
    }

    /**
     * Starts polling for a signed-in customer unless it runs already or a queue is being fetched.
     * The last queue is polled again while its credentials are good; otherwise a new one is
     * fetched first.
     */
    public synchronized void fetchAndPollQueue() {
        if (isPolling || pendingFetch != null) {
            return;
        }
        if (!authenticationManager.isAuthenticated()) {
            LOGGER.debug("Not polling SQS: no customer is signed in.");
            return;
        }
        if (poller != null && SystemClock.elapsedRealtime() < queueDetails.getElapsedRealtimeRenewalMs()) {
            LOGGER.debug("Resuming SQS polling of {}", queueDetails.getQueueUrl());
            poller.restart();
            getPollingHandler().post(poller);
            isPolling = true;
            return;
        }
        fetchQueue();
    }

    @Subscribe
    public void onForegroundEvent(final Events.ForegroundEvent event) {
        fetchAndPollQueue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInEvent(final Events.SignInEvent event) {
        // A new customer gets a queue of their own.
        forgetQueue();
        fetchAndPollQueue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackground(final Events.BackgroundEvent event) {
        stopPolling();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNetworkConnectedEvent(final Events.NetworkConnectedEvent event) {
        fetchAndPollQueue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkDisconnectedEvent(final Events.NetworkDisconnectedEvent event) {
        stopPolling();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutEvent(final Events.SignOutEvent event) {
        forgetQueue();
        messageIdCache.invalidateAll();
    }

    /**
     * Posted by the poller on every run once its credentials are due for renewal; it keeps
     * polling with them until the new queue replaces it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onSqsCredentialsExpiringEvent(final Events.SqsCredentialsExpiringEvent event) {
        if (isPolling && pendingFetch == null) {
            LOGGER.debug("Refreshing SQS queue credentials.");
            fetchQueue();
        }
    }

    /**
     * The poller has stopped for good; the next trigger starts over with a new queue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onSqsFailureEvent(final Events.SqsFailureEvent event) {
        LOGGER.warn("SQS polling stopped after {} successful polls.", event.successCountBeforeFailure);
        forgetQueue();
    }

    private synchronized void fetchQueue() {
        pendingFetch = new QueueDetailsCallback();
        taskScheduler.schedule(new GetQueueDetailsTask(fenceClient, deviceClockManager, pendingFetch));
    }

    private synchronized void stopPolling() {
        pendingFetch = null;
        if (poller != null) {
            poller.cancel();
        }
        isPolling = false;
    }

    private synchronized void forgetQueue() {
        stopPolling();
        poller = null;
        queueDetails = null;
    }

    private synchronized Handler getPollingHandler() {
        if (pollingHandler == null) {
            pollingHandler = handlerThreadFactory.createHandlerThread(POLLING_THREAD_NAME);
        }
        return pollingHandler;
    }

    /**
     * Runs on the main thread when a queue fetch ends.
     */
    private class QueueDetailsCallback implements CancellableCallback<GetQueueDetailsTask.SqsQueueDetails> {

        @Override
        public void onSuccess(final GetQueueDetailsTask.SqsQueueDetails details) {
            synchronized (QueueManager.this) {
                if (pendingFetch != this) {
                    return;
                }
                pendingFetch = null;
                // The old poller goes first: cancelling clears every pending post on the shared
                // handler, and a poll in progress ends before the new poller runs.
                if (poller != null) {
                    poller.cancel();
                }
                LOGGER.debug("Polling SQS queue {}", details.getQueueUrl());
                queueDetails = details;
                poller = new PollForEventsRunnable(details, getPollingHandler(), eventBus, metricsFactory, messageIdCache);
                getPollingHandler().post(poller);
                isPolling = true;
            }
        }

        @Override
        public void onException(final Exception error) {
            synchronized (QueueManager.this) {
                if (pendingFetch == this) {
                    pendingFetch = null;
                }
            }
            // A poller still running keeps its current credentials; otherwise the next trigger
            // tries again.
            LOGGER.error("Could not get the SQS queue", error);
        }

        @Override
        public void onCancel() {
            synchronized (QueueManager.this) {
                if (pendingFetch == this) {
                    pendingFetch = null;
                }
            }
        }
    }
}
