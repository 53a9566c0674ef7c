/*
 * Shows a paged list of past trip summaries with a pull-to-refresh spinner, an empty-list message
 * and a failed-payment header. Trips come from the trips cache manager: cached trips are shown at
 * once, and further pages are requested with loadMore and arrive later as EventBus events for
 * loaded data, exhaustion or errors. Each batch goes through handleLoadedTrips, which appends
 * valid trips. After the next layout pass if needed, it asks the loadToFill decider whether the
 * visible list still reaches its end and so needs another page. A shared PageLoadProfiler field
 * times each load round and is closed on success, error or pause, while a separate key-manager
 * request fills the payment header.
 */
package com.amazon.ihm.richard.pasttrips;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.key.KeyManager;
import com.amazon.ihm.richard.key.KeyResult;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the adapter's listener, so a tap on a summary opens the trip detail screen through the
 * fragment delegate.
 */
public final class TripSummariesFragment
    extends RichardFragmentBase
    implements TripListAdapter.TripSummaryListener {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(TripSummariesFragment.class);

  /**
   * One shared delegate instance, used as the default value of fragmentDelegate.
   */
  private static final RichardFragmentBase.FragmentDelegate RICHARD_FRAGMENT_DELEGATE =
      new RichardFragmentBase.FragmentDelegateImpl();

  public static final String INTENT_DATA_TRIPS = "richard://trips";
  /**
   * These views are set by ButterKnife in onViewCreated and nulled in onDestroyView, so they are
   * usable only between those two calls.
   */
  @Bind(R.id.trips_list_recycler)
  RecyclerView recyclerView;
  @Bind(R.id.empty_list_text)
  TextView emptyListText;
  @Bind(R.id.trips_list_swipe_refresh_layout)
  SwipeRefreshLayout swipeRefreshLayout;

  /**
   * The four services are taken from the application in onAttach, which runs before onCreateView
   * registers with the bus.
   */
  private EventBus eventBus;
  private KeyManager keyManager;
  private TripsCacheManager tripsCacheManager;
  private MetricsFactory metricsFactory;
  private RichardFragmentBase.FragmentDelegate fragmentDelegate = RICHARD_FRAGMENT_DELEGATE;
  /**
   * Created in onCreate, so it outlives view recreation; initRecyclerViewLayout attaches it to
   * each new RecyclerView.
   */
  private TripListAdapter adapter;

  /**
   * Keeps at most one payment-error request running; every callback path sets it back to false.
   */
  private boolean isLoadingPaymentErrors;
  /**
   * Set only when a failed-payment result has at least one order error, because PaymentErrorData
   * rejects an empty list.
   */
  private PaymentErrorData paymentErrorData;

  /**
   * Profiles the data loading aspect of this fragment, not the rendering part, for simplicity.
   *
   * It can also be null if the profiler begins and is completed asynchronously from the
   * user-visible loading step, for example for a background refresh.
   */
  private PageLoadProfiler pageLoadProfiler;
  /**
   * While this dialog is showing, scroll events do not request more trips; onResume and
   * onDestroyView dismiss it.
   */
  private Dialog errorDialog;

  /**
   * Marks whether a trip has been shown since the list was last reset.
   */
  private boolean hasLoadedFirstTrip;

  /**
   * Be notified on layout to handle the case where no trips are loaded after the first loading
   * round. If this happens we need to load more data immediately since no more is automatically
   * triggered since we have not received any scroll events (as there's nothing to scroll on)
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  /**
   * Marks whether we've detected that all available data has been consumed.
   */
  private boolean tripDataExhausted;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The services live on the application object, so every fragment instance uses the same bus
    // and cache manager.
    RichardApplication app = RichardApplication.fromContext(context);
    eventBus = app.getEventBus();
    tripsCacheManager = app.getTripsCacheManager();
    metricsFactory = app.getMetricsFactory();
    keyManager = app.getKeyManager();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The adapter calls back into this fragment for taps.
    adapter = new TripListAdapter(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    // Registration is undone in onDestroyView, so the @Subscribe handlers below receive events
    // only while this view exists.
    eventBus.register(this);
    return inflater.inflate(R.layout.fragment_trips_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views must be bound before initRecyclerViewLayout and the refresh listener use them.
    ButterKnife.bind(this, view);

    initRecyclerViewLayout();

    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        LOGGER.debug("Refresh triggered");
        refresh();
      }
    });
  }

  /**
   * A non-background update manually triggered by the user pulling down the trips list
   */
  private void refresh() {
    StricterMode.expectMainThread();
    // A pull while paused or detached is ignored.
    if (!isFragmentValidAndResumed()) {
      return;
    }

    // Clears the list first, so the reloaded data is appended to an empty adapter rather than
    // after old rows.
    resetTripListAdapter("manual refresh");

    // For manually triggered refresh, start a new PageLoadProfiler and a callback to terminate it
    pageLoadProfiler = newPageLoadProfiler("PastTripsManualRefresh");
    // newPageLoadProfiler seeds NumRequests with 0, so this records exactly one request for the
    // reload.
    pageLoadProfiler.getMetricEvent().addCounter("NumRequests", 1);

    // A reload from the TripsCacheManager will put refresh data onto the bus.
    tripsCacheManager.reload();

    // Clear out failed payment data and update it
    adapter.appendFailedPaymentHeader(null);
    // The header is dropped before the new lookup, so a paid error is not shown while the lookup
    // runs.
    refreshPaymentErrorNotification();
  }

  private void resetTripListAdapter(String reason) {
    StricterMode.expectMainThread();
    LOGGER.debug("Clearing trip list adapter and resetting associated state due to {}", reason);
    // Both views are hidden until a first trip or the empty-list decision shows one of them.
    emptyListText.setVisibility(View.GONE);
    recyclerView.setVisibility(View.GONE);
    adapter.clearTrips();
    // Resetting these flags lets the next batch count as the first trip again, and lets paging
    // start again.
    tripDataExhausted = false;
    hasLoadedFirstTrip = false;
  }

  @Override
  public void onResume() {
    super.onResume();

    // A dialog from an earlier error is cleared so it does not sit over the freshly loading list.
    if (errorDialog != null) {
      if (errorDialog.isShowing()) {
        errorDialog.dismiss();
      }
      errorDialog = null;
    }

    // Profile the whole initial load, including the time until the first trip appears.
    pageLoadProfiler = newPageLoadProfiler("PastTripsListLoaded");
    // TimeFirst is stopped in handleLoadedTrips when the first valid trip is appended.
    pageLoadProfiler.getMetricEvent().startTimer("TimeFirst");

    // A non-null profiler makes fetchInitialTripSummaries add its counters to this event instead
    // of recording a standalone one.
    fetchInitialTripSummaries(pageLoadProfiler);

    refreshPaymentErrorNotification();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen mid-load reports the current round as abandoned.
    handleOnPause(true /* with abandonment */);
  }

  /**
   * Drops the current profiler. abandoned selects whether it is reported as abandoned first; with
   * false it is only forgotten.
   */
  private void handleOnPause(boolean abandoned) {
    if (pageLoadProfiler != null) {
      if (abandoned) {
        pageLoadProfiler.onAbandoned();
      }
      pageLoadProfiler = null;
    }
  }

  private void refreshPaymentErrorNotification() {
    // Runs before the in-flight check, so the header is cleared even when a request is already
    // running.
    adapter.clearFailedPaymentData();

    if (isLoadingPaymentErrors) {
      LOGGER.debug("Already refreshing payment errors.");
      return;
    }

    isLoadingPaymentErrors = true;
    // A profiler separate from pageLoadProfiler, so this request does not end or count toward the
    // trip-list load round.
    final PageLoadProfiler errorProfiler = new PageLoadProfiler(metricsFactory,
        "PastTripsPaymentErrorsLoaded");
    keyManager.getFreshKeyOutput(errorProfiler.getMetricEvent(), new CancellableCallback<KeyResult>() {
      @Override
      public void onSuccess(final KeyResult keyResult) {
        // Cleared before the visibility check, so a later refresh can start a new request even if
        // this result is discarded.
        isLoadingPaymentErrors = false;
        // The result arrived after the fragment stopped being resumed, so nothing touches the
        // views and the metric is marked abandoned.
        if (!isFragmentValidAndResumed()) {
          LOGGER.debug("evaluateCustomer returned, but fragment no longer visible");
          errorProfiler.onAbandoned();
        } else {
          errorProfiler.onSuccess();
          // Only failed payments get a payment error header.
          if (keyResult.getErrorType() != null
                && "FAILED_PAYMENT".equals(keyResult.getErrorType())) {
            // An empty order-error list clears the header instead of building PaymentErrorData,
            // whose constructor would reject it.
            if (keyResult.getOrderErrors().isEmpty()) {
              LOGGER.debug("Suppressing Payment Error message. keyResult={}", keyResult);
              adapter.appendFailedPaymentHeader(null);
            } else {
              LOGGER.debug("Updating Payment Error message. keyResult={}", keyResult);
              paymentErrorData = new PaymentErrorData(keyResult.getOrderErrors());
              // Scrolls to the first position only when the adapter reports that the header was
              // added.
              if (adapter.appendFailedPaymentHeader(
                  TripFormatUtils.formatCurrency(paymentErrorData.getTotal()))) {
                recyclerView.smoothScrollToPosition(0);
              }
            }
          } else {
            // Other error types, or none, leave the header as cleared at the start of the refresh.
            LOGGER.debug("Customer has no errors or errors which are higher priority than failed "
                + "payments, not checking for payment error message. keyResult={}", keyResult);
          }
        }
      }

      @Override
      public void onCancel() {
        // Without resetting the flag here, every later refresh would return early.
        isLoadingPaymentErrors = false;
        errorProfiler.onAbandoned();
      }

      @Override
      public void onException(final Exception e) {
        isLoadingPaymentErrors = false;
        LOGGER.error("Error evaluating customer for payment failures", e);
        errorProfiler.onError(e);

        // Reports under the list's failed-payment feature name; the list itself stays usable.
        new ErrorReporter(getContext(), e, "Receipt.List.FailedPaymentSummary").report();
      }
    });
  }

  /**
   * When the detail screen resumes, the current profiler is dropped without being reported as
   * abandoned.
   */
  @Subscribe
  public void onTripDetailFragmentOnResumeEvent(Events.TripDetailFragmentOnResumeEvent event) {
    StricterMode.expectMainThread();
    handleOnPause(false /* not abandoned */);
  }

  /**
   * The TripsCacheManager provides fresh data through to this on the EventBus. No callback is
   * necessary, the immediate load activity is done after the data is appended.
   */
  @Subscribe
  public void onTripListDataLoaded(Events.TripListDataLoaded tripsDataLoaded) {
    StricterMode.expectMainThread();
    // New data means more may follow, so paging is allowed again.
    tripDataExhausted = false;
    PageLoadProfiler profiler = pageLoadProfiler;
    // With no profiler, the data arrived outside a user-visible load, so it is timed as a
    // background refresh.
    if (null == profiler) {
      pageLoadProfiler = profiler = newPageLoadProfiler("PastTripsBackgroundRefresh");
    }

    // The new profiler is also closed as abandoned here, so it is not left open.
    if (!isFragmentValidAndResumed()) {
      profiler.onAbandoned();
      return;
    }

    // A fresh load replaces the list instead of being appended to it.
    if (tripsDataLoaded.isFreshLoad) {
      resetTripListAdapter("fresh data arriving");
    }
    // loadToFill may request further pages until the screen is filled.
    handleLoadedTrips(tripsDataLoaded.newTrips, profiler, loadToFill);
  }

  @Subscribe
  public void onTripListDataLoadError(Events.TripListDataLoadError ex) {
    StricterMode.expectMainThread();

    String metricSource;
    // The profiler is closed with the error before the validity check, so the metric is reported
    // even if the dialog is skipped. Its source name is kept so a retry is reported under the same
    // name.
    if (pageLoadProfiler != null) {
      pageLoadProfiler.onError(ex.exception);
      metricSource = pageLoadProfiler.getMetricEvent().getSource();
      pageLoadProfiler = null;
    } else {
      metricSource = "PastTripsFetch";
    }
    if (!isFragmentValidAndResumed()) {
      LOGGER.debug("Dropping data load error handler due to invalid fragment or activity reference.");
      return;
    }

    // Stops the spinner before the dialog appears.
    setRefreshing(false);
    errorDialog = new ErrorBuilder(getActivity(), ex.exception).withFeature("Receipt.List")
        .onRetry(new Runnable() {
          @Override
          public void run() {
            // A retry starts a new profiler, because the old one was closed and nulled above.
            pageLoadProfiler = newPageLoadProfiler(metricSource);
            loadMoreTripListData();
          }
        })
        .onCancel(new Runnable() {
          @Override
          public void run() {
            // Leaves the screen only when cancelling would leave nothing to show. With trips
            // already listed, the list stays.
            if (adapter.getTripCount() == 0) {
              // Nothing to show, so leave the screen.
              final Activity activity = getActivity();
              if (isFragmentValidAndResumed()) {
                activity.onBackPressed();
              }
            }
          }
        })
        .build();

    errorDialog.show();
  }

  @Subscribe
  public void onTripListDataExhausted(Events.TripListDataExhausted exhausted) {
    StricterMode.expectMainThread();
    // Set even when the fragment is not resumed, so later scrolls and decider checks do not
    // request pages that cannot arrive.
    tripDataExhausted = true;
    if (!isFragmentValidAndResumed()) {
      LOGGER.debug("Dropping data exhausted handler due to invalid fragment or activity reference.");
      return;
    }

    // Runs the completion path with no new trips, so the spinner stops and the empty message
    // appears if no trip was shown.
    handlePossiblyEmptyTripList();
  }

  private void handlePossiblyEmptyTripList() {
    StricterMode.expectMainThread();
    // Like onTripListDataLoaded, it creates a background-refresh profiler when none is open,
    // because handleLoadedTrips needs one.
    PageLoadProfiler profiler = pageLoadProfiler;
    if (null == profiler) {
      pageLoadProfiler = profiler = newPageLoadProfiler("PastTripsBackgroundRefresh");
    }

    handleLoadedTrips(Collections.<DetailedShoppingTrip>emptyList(), profiler, loadToFill);
  }

  @Override
  public void onDestroyView() {
    // The pending layout listener is removed before ButterKnife.unbind nulls recyclerView;
    // otherwise it could fire on a dropped view.
    if (layoutListener != null) {
      LOGGER.debug("Unsubscribing layoutListener in onDestroyView.");
      recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      layoutListener = null;
    }
    errorDialog = UiUtils.dismissIfPresent(errorDialog);
    super.onDestroyView();
    eventBus.unregister(this);
    ButterKnife.unbind(this);
  }

  private void initRecyclerViewLayout() {
    // Starts each new view hidden and empty; the adapter keeps no rows across view recreation.
    resetTripListAdapter("view initialization");
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(getContext()));
    recyclerView.setAdapter(adapter);

    // Scrolling is the normal paging trigger; the decider covers the case where the list is too
    // short to scroll.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Calls with zero deltas are not user scrolls and never request a page.
        if (dx == 0 && dy == 0) {
          LOGGER.debug("ScrollBy(0,0), ignoring...");
          return;
        }

        if (tripsCacheManager.isLoadPending()) {
          // Don't request another page while one is still being loaded.
          LOGGER.debug("Trip list load already in progress, no action taken");
          return;
        }

        // Paging pauses while the user is shown a load error, so retry or cancel decides what
        // happens next.
        if (errorDialog != null && errorDialog.isShowing()) {
          LOGGER.debug("Error dialog being displayed, not loading any more trips");
          return;
        }

        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Requests a page once the last visible row is within three rows of the end.
        if (isNearEnd(llm, 3)) {
          loadMoreTripListData();
        }
      }
    });
  }

  /**
   * True when the last visible position is at least itemCount minus thresh. With 20 items and
   * thresh 3, a last visible row of 17 gives true and 16 gives false. With no items, -1 >= -3
   * gives true, so an empty list always counts as near its end.
   */
  private boolean isNearEnd(LinearLayoutManager llm, int thresh) {
    int totalItemCount = llm.getItemCount();
    int lastVisible = llm.findLastVisibleItemPosition();
    return (lastVisible >= (totalItemCount - thresh));
  }

  /**
   * shouldKeepLoading asks for another page. deferCheck reports that the layout cannot answer yet,
   * so the question must wait for the next layout pass.
   */
  private interface ShouldKeepLoadingDecider {
    boolean shouldKeepLoading();
    boolean deferCheck();
  }

  /**
   * Keeps loading until the visible rows no longer reach the last three items, that is, until the
   * screen is filled.
   */
  private final ShouldKeepLoadingDecider loadToFill = new ShouldKeepLoadingDecider() {
    @Override
    public boolean shouldKeepLoading() {
      // After the view is unbound there is nothing to fill, so loading stops.
      if (recyclerView == null) {
        LOGGER.error("recyclerView null in decider.shouldKeepLoading()");
        return false;
      }
      LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
      boolean shouldKeepLoading = TripSummariesFragment.this.isNearEnd(llm, 3);
      LOGGER.debug("shouldKeepLoading: " + shouldKeepLoading);
      return shouldKeepLoading;
    }

    @Override
    public boolean deferCheck() {
      // Returning true with no view makes handleLoadedTrips defer the check to a layout listener
      // instead of deciding on missing state.
      if (recyclerView == null) {
        AndroidUtils.dCheck(LOGGER, "recyclerView null in decider.deferCheck()");
        return true;
      }
      LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
      // -1 means no row has been laid out yet, so isNearEnd would report near-end from stale
      // positions.
      return llm.findLastVisibleItemPosition() == -1;
    }
  };

  /**
   * Either starts another page and returns, leaving the spinner and profiler open for the next
   * batch, or ends the round. Ending it stops the spinner, shows the empty message if no trip
   * appeared since the last reset, and reports the profiler as successful.
   */
  private void checkForLoadCompletion(ShouldKeepLoadingDecider decider) {
    StricterMode.expectMainThread();
    if (decider != null && decider.shouldKeepLoading()) {
      LOGGER.debug("Decider wants more trips.");
      // A started request means a later loaded or exhausted event re-enters handleLoadedTrips, so
      // finishing here would end the round early.
      if (loadMoreTripListData()) {
        return;
      }

      LOGGER.debug("No more trips available, however; loading done.");
    }

    setRefreshing(false);

    if (!hasLoadedFirstTrip) {
      emptyListText.setVisibility(View.VISIBLE);
    }

    if (pageLoadProfiler != null) {
      pageLoadProfiler.onSuccess();
      pageLoadProfiler = null;
    }
  }

  /**
   * Returns true only when a page request was actually started. A false answer from the cache
   * manager marks the data as exhausted, so later calls return at once until a reset or new data
   * clears the flag.
   */
  private boolean loadMoreTripListData() {
    if (tripDataExhausted) {
      LOGGER.debug("Not loading more data since we're already exhausted.");
      return false;
    }

    boolean isLoading = tripsCacheManager.loadMore();
    // setRefreshing(true) also clears tripDataExhausted.
    setRefreshing(isLoading);
    if (isLoading) {
      // Reuses the profiler of the round in progress, so all pages of one round add up in its
      // NumRequests counter.
      if (null == pageLoadProfiler) {
        pageLoadProfiler = newPageLoadProfiler("PastTripsLoadMore");
      }
      pageLoadProfiler.getMetricEvent().addCounter("NumRequests", 1);
    } else {
      LOGGER.debug("Setting exhausted to true since tripsCacheManager returned false.");
      tripDataExhausted = true;
      return false;
    }

    return true;
  }

  private void setRefreshing(boolean isRefreshing) {
    LOGGER.debug("setRefreshing() called with: isRefreshing = [" + isRefreshing + "]");
    if (isRefreshing) {
      // Cleared even when the fragment is not resumed, because a started load means data may still
      // come.
      tripDataExhausted = false;
    }
    if (!isFragmentValidAndResumed()) {
      LOGGER.debug("Not updating isRefreshing since fragment isn't running.");
      return;
    }
    // Skips the post when the spinner already shows the requested state.
    if (swipeRefreshLayout.isRefreshing() == isRefreshing) {
      return;
    }
    // Apply the spinner state through the view's message queue.
    swipeRefreshLayout.post(new Runnable() {
      @Override
      public void run() {
        // The fragment may stop being resumed between posting and running, so validity is checked
        // again.
        if (!TripSummariesFragment.this.isFragmentValidAndResumed()) {
          LOGGER.debug("Trying to set spinner refreshing when fragment is not valid");
        } else {
          swipeRefreshLayout.setRefreshing(isRefreshing);
        }
      }
    });
  }

  private void fetchInitialTripSummaries(PageLoadProfiler pageLoadProfiler) {
    // Cached trips are appended to an empty adapter, not after the rows of a previous visit.
    resetTripListAdapter("initial data load");

    // Without a profiler, record the metrics as a standalone event.
    boolean recordMetrics = pageLoadProfiler == null;

    // Only the standalone event needs its own source name; a profiler's event already has one.
    MetricEvent m = pageLoadProfiler != null ? pageLoadProfiler.getMetricEvent()
        : metricsFactory.createMetricEvent("IhmRichard-prod",
            "PastTripsListLoaded");

    boolean isFromCache = false;
    boolean isListEmpty = false;
    try {
      List<DetailedShoppingTrip> tripList = tripsCacheManager.getCachedTripList();
      // A null and an empty cache are handled alike: both request the first page.
      if (null != tripList && !tripList.isEmpty()) {
        isFromCache = true;
        handleLoadedTrips(tripList, pageLoadProfiler, loadToFill);
      } else {
        // Nothing cached yet; request the first page.
        LOGGER.debug("No trips available from cache; requesting more.");
        boolean tripLoadPending = loadMoreTripListData();

        // No request was started, so the completion path runs now. Otherwise the spinner and
        // profiler would wait for an event that never comes.
        if (!tripLoadPending) {
          // Edge case, trips might have loaded... all of them.
          isListEmpty = true;
          handlePossiblyEmptyTripList();
        }
      }
    } finally {
      // In a finally block, so the counters are added even if loading throws.
      m.addCounter("InitialLoadFromCache", isFromCache ? 1 : 0);
      m.addCounter("ReceiptListEmpty", isListEmpty ? 1 : 0);
      if (recordMetrics) {
        metricsFactory.record(m);
      }
    }
  }

  /**
   * Seeds both counters at zero, so every event reports them even when no request or result
   * occurs.
   */
  private PageLoadProfiler newPageLoadProfiler(String metricSource) {
    PageLoadProfiler profiler = new PageLoadProfiler(metricsFactory, metricSource);
    MetricEvent m = profiler.getMetricEvent();
    m.addCounter("NumRequests", 0);
    m.addCounter("NumResults", 0);
    return profiler;
  }

  /**
   * The only place trips reach the adapter. It counts and appends valid trips, shows the list on
   * the first valid trip since the last reset, then decides now or after layout whether another
   * page is needed.
   */
  private void handleLoadedTrips(List<DetailedShoppingTrip> trips,
                                 PageLoadProfiler pageLoadProfiler,
                                 final ShouldKeepLoadingDecider decider) {
    StricterMode.expectMainThread();
    // Only trips the adapter counts as valid add to NumResults, so a batch of invalid trips
    // records 0.
    pageLoadProfiler.getMetricEvent().addCounter("NumResults", adapter.countValidTrips(trips));
    if (adapter.hasValidTrip(trips)) {
      LOGGER.debug("handleLoadedTrips() has valid trip(s)");
      adapter.appendTrips(trips);
      recyclerView.setVisibility(View.VISIBLE);
      if (!hasLoadedFirstTrip) {
        LOGGER.debug("handleLoadedTrips() saw its first trip this load");
        hasLoadedFirstTrip = true;
        emptyListText.setVisibility(View.GONE);

        // Posted once per list reset, when the first valid trip appears.
        eventBus.post(new Events.ReceiptsViewedEvent());

        pageLoadProfiler.getMetricEvent().stopTimer("TimeFirst");
      }

      // Force a layout pass (to trigger onGlobalLayout())
      recyclerView.scrollBy(0, 0);
    }

    // When no row is laid out yet, the decision waits for the next global layout.
    if (decider != null && decider.deferCheck()) {
      LOGGER.debug("handleLoadedTrips() scheduling decider check for next layout");
      // Removes itself after its first call, so the check runs once per batch; the field lets
      // onDestroyView remove it if the view goes first.
      layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          checkForLoadCompletion(decider);
          LOGGER.debug("Unsubscribing layoutListener after first layout.");
          recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          layoutListener = null;
        }
      };
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      // Asks for a layout pass, so the listener is called even if nothing else changes the view.
      recyclerView.requestLayout();
    } else {
      LOGGER.debug("Skipped adding layout listener");
      checkForLoadCompletion(decider);
    }
  }

  @Override
  public void onTripSummaryTapped(DetailedShoppingTrip trip) {
      // A tap arriving while the fragment is not resumed opens nothing.
      if (!isFragmentValidAndResumed()) {
        LOGGER.debug("Dropping trip summary tap since fragment isn't valid + resumed.");
        return;
      }

      // load trip detail by tapping on a trip summary in the list
      TripDetailFragment tripDetailFragment =
          TripDetailFragment.newInstance(trip);
      fragmentDelegate.loadFragmentLoaderCallback(getActivity(), tripDetailFragment);
  }

  @Override
  public int getHeader() {
    return R.string.trips_list_title;
  }

  /**
   * Sums the charges of a customer's failed orders into one Currency shown in the payment header.
   */
  public static class PaymentErrorData {
    private final Currency total;
    private final List<String> purchaseIds;

    public PaymentErrorData(final List<OrderError> orderErrors) {
      // An empty list throws IllegalArgumentException; the caller checks for it before
      // constructing.
      Preconditions.checkArgument(!orderErrors.isEmpty());
      // The unit of the first error is used for the total.
      String unit = orderErrors.get(0).getTotalCharges().getUnit();
      BigDecimal total = BigDecimal.ZERO;
      ImmutableList.Builder<String> purchaseIdsBuilder = new ImmutableList.Builder<String>();
      for (OrderError orderError : orderErrors) {
        // A mismatched unit is only reported through dCheck; its value is still added to the
        // total.
        if (!unit.equals(orderError.getTotalCharges().getUnit())) {
          AndroidUtils.dCheck(LOGGER, String.format(
              "Currency units do not match in OrderErrors '%s' != '%s'",
              unit, orderError.getTotalCharges().getUnit()));
        }
        // Two errors of 5.00 and 2.50 in the same unit give a total of 7.50.
        total = total.add(orderError.getTotalCharges().getValue());
        purchaseIdsBuilder.add(orderError.getPurchaseId());
      }
      this.total = new Currency(unit, total);
      // The builder produces an immutable list of the purchase ids in input order.
      this.purchaseIds = purchaseIdsBuilder.build();
    }

    public Currency getTotal() {
      return total;
    }
  }
}
