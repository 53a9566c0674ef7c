/*
 * Shows and controls one customer service call identified by a callContextId taken from the
 * fragment arguments. On resume it starts a status load. Each successful load updates the screen
 * and, for PENDING or CONNECTED, makes sure a single-thread scheduler posts a reload to the UI
 * thread every three seconds. DISCONNECTED, an unknown code or a pause stops that scheduler. The
 * cancel button runs a separate cancel loader: success shows the ended state and stops polling,
 * and failure offers a retry dialog. Every loader is destroyed after its result, so the next init
 * or restart builds a fresh one.
 */
package com.amazon.ihm.richard.customerservice;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.android.common.concurrency.LoggingNamedThreadFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetCustomerServiceCallStatusOutput;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment allows users to view and control an active customer service call.
 */
public class CallStatusFragment extends RichardFragmentBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallStatusFragment.class);

    /**
     * Equals 3000 ms; used both as the delay before the first scheduled poll and as the gap
     * between later polls.
     */
    private static final long POLL_CALL_STATUS_LOADER_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS);

    /**
     * Loader ids in this fragment's LoaderManager; they must differ so a cancel load and a status
     * load can exist side by side.
     */
    static final int POLL_CALL_STATUS_LOADER = 1;
    static final int CANCEL_CALL_LOADER = 2;

    /**
     * Filled by id by the generated view binder after inflation and cleared in onDestroyView, so
     * these fields are only usable between onCreateView and onDestroyView.
     */
    @Bind(R.id.cs_call_status_action_button)
    Button cancelCallButton;

    @Bind(R.id.cs_call_status_dismiss_page_button)
    Button dismissPageButton;

    @Bind(R.id.cs_call_status_header)
    TextView callStatusHeader;

    @Bind(R.id.cs_call_status_summary)
    TextView callStatusSummary;

    /**
     * Identifies the call on every status and cancel request; set once from the arguments in
     * initialize.
     */
    private String callContextId;
    private FenceClient fenceClient;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    private Dialog errorDialog;

    /**
     * Last status code seen. It starts null, so the first response carrying any non-null code
     * always counts as a change and updates the UI.
     */
    private String statusCode;
    /**
     * Limits the Connected metric to one report per fragment instance, even though CONNECTED comes
     * back on every poll while the call lasts.
     */
    private boolean hasReportedConnected;
    /**
     * True while a polling scheduler is meant to run. schedulePolling sets it and
     * safelyShutdownScheduler clears it, and it is checked on the UI thread before each reload.
     */
    private final AtomicBoolean isPollingScheduled = new AtomicBoolean(false);
    /**
     * Non-null only between schedulePolling and safelyShutdownScheduler.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Creates a builder for a new call status fragment.
     *
     * @return A new Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cs_call_status, container, false);
        ButterKnife.bind(this, view);
        // The client and metrics helper must be set before any loader is created, since the loader
        // callbacks read these fields.
        final RichardApplication application = RichardApplication.fromContext(getActivity());
        this.fenceClient = application.getFenceClient();
        this.clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
        final PageLoadProfiler profiler = new PageLoadProfiler(application.getMetricsFactory(), "CallCustomerServicePageLoad");
        // Fails with a NullPointerException when the arguments carry no callContextId; Builder is
        // the path that stores it.
        initialize(getArguments());
        // The screen starts in the connecting state until the first status result arrives.
        showPendingState();
        profiler.onSuccess();
        return view;
    }

    private void initialize(Bundle arguments) {
        callContextId = Preconditions.checkNotNull(arguments.getString("callContextId"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader already registered under this id. Because every result
        // handler destroys its loader, this normally creates a new one, and forceLoad makes it
        // query at once.
        getLoaderManager().initLoader(POLL_CALL_STATUS_LOADER, null, getCallStatusLoaderCallbacks).forceLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops timed polling while the fragment is off screen; the status load started in
        // onResume restarts the scheduler when it succeeds.
        safelyShutdownScheduler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Disables the cancel button and starts cancelling the call.
     */
    @OnClick(R.id.cs_call_status_action_button)
    void cancelCall() {
        // Disabling first keeps repeated taps from queuing more cancels. The button is enabled
        // again only through the error dialog's cancel action.
        cancelCallButton.setEnabled(false);
        getLoaderManager().initLoader(CANCEL_CALL_LOADER, null, cancelCallLoaderCallbacks).forceLoad();
    }

    @OnClick(R.id.cs_call_status_dismiss_page_button)
    void dismissPage() {
        dismissFragment();
    }

    private void restartPollingLoader() {
        StricterMode.expectMainThread();
        // Runs on the UI thread after the scheduler posted it. If safelyShutdownScheduler ran in
        // between (pause, call ended, cancel succeeded), the flag is false and the queued tick
        // does nothing.
        if (!isPollingScheduled.get()) {
            LOGGER.debug("Polling scheduler was shut down, do not poll");
            return;
        }
        isPollingScheduled.set(true);
        // restartLoader, unlike initLoader, discards any loader still under this id, so each tick
        // issues a fresh request.
        getLoaderManager().restartLoader(POLL_CALL_STATUS_LOADER, null, getCallStatusLoaderCallbacks).forceLoad();
    }

    /**
     * Kicks off the polling and keeps it going at a fixed interval.
     */
    private void schedulePolling() {
        // getAndSet lets only the first call after a shutdown build a scheduler. Later calls, such
        // as one per unchanged poll result, return at once because the executor already repeats on
        // its own.
        if (!isPollingScheduled.getAndSet(true)) {
            // Releases any scheduler still held before the field is replaced by a new one.
            safelyShutdownScheduler();
            final Runnable pollStatusRunnable = new Runnable() {
                @Override
                public void run() {
                    // Activity is not valid, do not poll the endpoint
                    if (!AndroidUtils.isActivityValid(getActivity())) {
                        LOGGER.debug("Activity is no longer valid, do not poll");
                        return;
                    }
                    restartPollingLoader();
                }
            };

            // Post the poll status runnable to the UI thread and do not worry about the return value
            final Runnable postToUiRunnable = new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.runOnUiThread(pollStatusRunnable);
                }
            };

            // One thread is enough because each tick only posts work to the UI thread and returns.
            scheduler = Executors.newScheduledThreadPool(1, new LoggingNamedThreadFactory(CallStatusFragment.class.getSimpleName(), LOGGER));
            // With a fixed delay the 3000 ms count starts after each tick returns. Since a tick
            // only posts, loads begin roughly every three seconds, the first one three seconds
            // after scheduling rather than at once.
            scheduler.scheduleWithFixedDelay(
                    postToUiRunnable,
                    POLL_CALL_STATUS_LOADER_INTERVAL_MS,
                    POLL_CALL_STATUS_LOADER_INTERVAL_MS,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void safelyShutdownScheduler() {
        // Does nothing when no scheduler exists or it is already shut down, so repeated calls from
        // pause, cancel and the status handlers have no further effect.
        if (scheduler != null && !scheduler.isShutdown()) {
            LOGGER.debug("Shutting down polling scheduler");
            // shutdownNow also cancels the repeating tick, so this scheduler posts nothing more to
            // the UI thread.
            scheduler.shutdownNow();
            scheduler = null;
            isPollingScheduled.set(false);
        }
    }

    private void showPendingState() {
        callStatusHeader.setText(getString(R.string.cs_call_status_header_connecting));
        callStatusSummary.setText(getString(R.string.cs_call_status_summary_connecting));
        cancelCallButton.setText(getString(R.string.cs_call_status_action_button_cancel));
        cancelCallButton.setVisibility(View.VISIBLE);
        dismissPageButton.setVisibility(View.GONE);
    }

    private void showConnectedState() {
        callStatusHeader.setText(getString(R.string.cs_call_status_header_call_connected));
        callStatusSummary.setText(getString(R.string.cs_call_status_summary_call_connected));
        // In the connected state the same button, with different text, still runs cancelCall to
        // end the call.
        cancelCallButton.setText(getString(R.string.cs_call_status_action_button_call_connected));
        cancelCallButton.setVisibility(View.VISIBLE);
        dismissPageButton.setVisibility(View.GONE);
    }

    /**
     * The ended state is the only one that hides the cancel button and shows the dismiss button
     * instead.
     */
    private void showCallEndedState() {
        callStatusHeader.setText(getString(R.string.cs_call_status_header_call_ended));
        callStatusSummary.setText(getString(R.string.cs_call_status_summary_call_ended));
        dismissPageButton.setText(getString(R.string.cs_call_status_action_button_call_ended));
        cancelCallButton.setVisibility(View.GONE);
        dismissPageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public int getHeader() {
        return R.string.cs_call_status_title;
    }

    /**
     * Builds a fragment whose argument bundle carries callContextId under the key initialize
     * reads, so the value comes back when the framework recreates the fragment.
     */
    public static final class Builder {

        private String callContextId;

        private Builder() { }

        public Builder withCallContextId(final String callContextId) {
            this.callContextId = callContextId;
            return this;
        }

        public CallStatusFragment build() {
            // Rejects a missing id at build time rather than later, when the view is created.
            Preconditions.checkNotNull(callContextId);
            final CallStatusFragment fragment = new CallStatusFragment();
            final Bundle args = new Bundle();
            args.putString("callContextId", callContextId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Handles results of CANCEL_CALL_LOADER. Both paths destroy the loader, so a retry through
     * cancelCall creates a new one instead of reusing the finished result.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks cancelCallLoaderCallbacks =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<Void>() {
        @Override
        public Loader<AsyncTaskResult<Void>> onCreateLoader(int id, Bundle args) {
            LOGGER.debug("onCreateLoader {}", CancelCustomerServiceCallLoader.class);
            return new CancelCustomerServiceCallLoader(getContext(), fenceClient, callContextId);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<Void>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
        }

        @Override
        protected void onLoadSuccess(Loader<AsyncTaskResult<Void>> loader, Void data) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());

            getLoaderManager().destroyLoader(loader.getId());

            // The call is over, so the screen switches to ended and polling stops.
            showCallEndedState();
            safelyShutdownScheduler();

            clickstreamMetricsHelper.logAppEvent("CallCS", "Cancelled");
        }

        @Override
        protected void onLoadFailure(Loader<AsyncTaskResult<Void>> loader, Exception error) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), error);

            getLoaderManager().destroyLoader(loader.getId());

            // The dialog from an earlier failure goes through dismissIfPresent before the field is
            // replaced.
            errorDialog = UiUtils.dismissIfPresent(errorDialog);
            // Retry runs cancelCall again, which disables the button and starts a fresh cancel
            // load. The onCancel action re-enables the button so the user can try later.
            errorDialog = new ErrorBuilder(getActivity(), error).withFeature("CallCS").onRetry(new Runnable() {
                @Override
                public void run() {
                    cancelCall();
                }
            }).onCancel(new Runnable() {
                @Override
                public void run() {
                    cancelCallButton.setEnabled(true);
                }
            }).build();
            errorDialog.show();
        }
    };

    /**
     * Handles each status result. A success decides from the returned code whether polling goes
     * on; a failure only logs and destroys the loader.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks getCallStatusLoaderCallbacks = new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<GetCustomerServiceCallStatusOutput>() {
        @Override
        public Loader<AsyncTaskResult<GetCustomerServiceCallStatusOutput>> onCreateLoader(int id, Bundle args) {
            LOGGER.debug("onCreateLoader {}", GetCustomerServiceCallStatusLoader.class);
            return new GetCustomerServiceCallStatusLoader(getContext(), fenceClient, callContextId);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<GetCustomerServiceCallStatusOutput>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
        }

        @Override
        protected void onLoadSuccess(Loader<AsyncTaskResult<GetCustomerServiceCallStatusOutput>> loader, GetCustomerServiceCallStatusOutput data) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());
            final String newStatusCode = data.getCallStatusCode();
            // The loader is destroyed before the UI update so the next restartLoader or initLoader
            // starts from a new one.
            getLoaderManager().destroyLoader(loader.getId());

            // If the two status codes are equal then don't bother updating the UI, just reschedule polling
            if (Objects.equal(newStatusCode, statusCode)) {
                // Usually has no effect because the scheduler is already running. If the very
                // first result has a null code, it equals the initial null statusCode, and this
                // call is what starts polling while the screen stays pending.
                schedulePolling();
                return;
            }

            statusCode = newStatusCode;
            // Codes are compared with enum constant names; for example the string CONNECTED shows
            // the connected state and keeps polling.
            if (GetCustomerServiceCallStatusOutput.StatusCode.PENDING.name().equals(statusCode)) {
                showPendingState();
                schedulePolling();
            } else if (GetCustomerServiceCallStatusOutput.StatusCode.CONNECTED.name().equals(statusCode)) {
                showConnectedState();
                schedulePolling();

                if (!hasReportedConnected) {
                    clickstreamMetricsHelper.logAppEvent("CallCS", "Connected");
                    hasReportedConnected = true;
                }
            } else if (GetCustomerServiceCallStatusOutput.StatusCode.DISCONNECTED.name().equals(statusCode)) {
                // A disconnected call is final, so no more polls are made.
                showCallEndedState();
                safelyShutdownScheduler();
            } else { // Unknown
                // Any other code reports through dCheck and stops polling, leaving the last shown
                // state on screen.
                AndroidUtils.dCheck(LOGGER, "Unexpected call status state {}.", statusCode);
                safelyShutdownScheduler();
            }
        }

        @Override
        protected void onLoadFailure(Loader<AsyncTaskResult<GetCustomerServiceCallStatusOutput>> loader, Exception error) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), error);
            // Nothing is rescheduled here. If polling is already running the next tick retries,
            // but if this was the first load after onResume no scheduler exists, so polling waits
            // for the next resume.
            getLoaderManager().destroyLoader(loader.getId());
        }
    };
}
