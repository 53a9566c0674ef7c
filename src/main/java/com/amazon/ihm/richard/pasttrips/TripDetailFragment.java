/*
 * Shows one past shopping trip's receipt. Store, session and purchase ids are read from the
 * fragment arguments, the detailed trip is requested from the trips cache on every resume, and the
 * result is handed to a RecyclerView adapter along with callbacks for refund, feedback and
 * receipt-ad actions. Line-item edit eligibility is loaded separately by a loader keyed on the
 * purchase id; a refund tap made before that data arrives is parked in clickedTripLineItemPair and
 * replayed when the loader succeeds. Load-time profilers are created with the view and closed by
 * success, error or abandonment paths, and the event bus registration lasts from onCreateView to
 * onDestroyView.
 */
package com.amazon.ihm.richard.pasttrips;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.FeedbackMessageMetadata;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.ItemQuantity;
import com.amazon.ihm.fence.ReceiptDetails;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.cilo.CiloConfirmationFragment;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.customerservice.SendEmailFeedbackFragment;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.deeplinking.DeepLinkValidationException;
import com.amazon.ihm.richard.merch.MetricDecoratedWidget;
import com.amazon.ihm.richard.merch.ReceiptAdManager;
import com.amazon.ihm.richard.metrics.AmabotMetricsHelper;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.MerchUsageInfo;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.refunds.GetEditEligibilityByPurchaseIdLoader;
import com.amazon.ihm.richard.refunds.RefundsConfirmationFragment;
import com.amazon.ihm.richard.refunds.RemovalConfirmationFragment;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.CollectionUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.NoOpLoader;
import com.amazon.ihm.richard.util.NonRetryableException;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.snoo.CiloState;
import com.amazon.ihm.snoo.GetEditEligibilityByPurchaseIdOutput;
import com.amazon.ihm.snoo.LineItemEditEligibility;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that shows a past trip's detailed information including:
 * trip summary and purchased items.
 */
@SuppressWarnings({"PMD.TooManyFields"})
public class TripDetailFragment extends RichardFragmentBase {

    // Key in the default shared preferences; showPeekTutorialIfNeeded returns early when it is
    // true and sets it to true when the peek animation ends.
    @VisibleForTesting
    static final String PREFERENCE_REMOVAL_PEEK_TUTORIAL_COMPLETE =
            "PeekTutorial.ReceiptDetail.Removal.IsComplete";

    private static final Logger LOGGER = LoggerFactory.getLogger(TripDetailFragment.class);

    // Default delegate shared by all instances for opening follow-up fragments;
    // setFragmentDelegate swaps the per-instance fragmentDelegate field instead.
    private static final FragmentDelegate RICHARD_FRAGMENT_DELEGATE = new FragmentDelegateImpl();

    protected static final String SESSION_ID_KEY = "sessionId";
    protected static final String STORE_ID_KEY = "storeId";

    // Loader id for the edit-eligibility loader; onCreateLoader builds the real loader only for
    // this id.
    private static final int ELIGIBILITY_STATUS_LOADER_KEY = 1;

    // Assigned by ButterKnife in onCreateView and nulled by ButterKnife.unbind in onDestroyView,
    // so these are null outside the view's lifetime, which is why fetchShoppingTrip checks
    // recyclerView first.
    @Bind(R.id.recycler_view) RecyclerView recyclerView;
    @Bind(R.id.progress_bar) ProgressBar progressBar;
    @Bind(R.id.trip_time_container) TripTimeView tripTimeView;

    protected String storeId;
    protected String sessionId;
    // May start null when the fragment is created without it; shoppingTripFetched overwrites it
    // with the fetched trip's purchase id, which lets later eligibility loads run.
    protected String purchaseId;
    // Three states: true for pending, false for charged, and null when the creator did not know,
    // in which case no status-specific profiler is created.
    protected Boolean isPendingTrip;
    // Holds the current ineligibility dialog, while errorDialog holds fetch and deep-link error
    // dialogs; onResume dismisses both.
    private Dialog displayedDialog;
    private Dialog errorDialog;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    private TripsCacheManager tripsCacheManager;
    private EventBus eventBus;
    // Distinct non-null order ids of the last fetched trip; null until the first successful fetch.
    private Set<String> orderIds;

    protected FenceClient fenceClient;

    private MetricsFactory metricsFactory;
    private PageLoadProfiler pageLoadProfiler;
    // Created only in showProgressDialog, that is, for eligibility loads that a user tap is
    // waiting on.
    private PageLoadProfiler eligibilityStatusLoadProfiler;
    private ReceiptDetailClickToAboveTheFoldProfiler clickToAboveTheFoldProfiler;
    // Set only when isPendingTrip was known in onActivityCreated, so every use is null-checked.
    private ReceiptDetailClickToAboveTheFoldProfiler clickToAboveTheFoldProfilerBasedOnTripStatus;
    private ProgressDialog eligibilityStatusProgressDialog;

    private FeatureManager featureManager;
    private ReceiptAdManager receiptAdManager;

    private SharedPreferences sharedPreferences;
    private DeepLinkManager deepLinkManager;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    // A refund tap waiting for eligibility data; while non-null, a successful loader result
    // continues into editLineItem for it. Cleared by editLineItem when it launches a confirmation,
    // by onStop, and by cancelling the load-error dialog.
    private Pair<DetailedShoppingTrip, LineItem> clickedTripLineItemPair;
    // Stops fetchLineItemEditEligibility from starting a second load; reset on loader success,
    // loader failure and onStop, otherwise later loads would be skipped.
    private boolean isLoadingEligibilityStatus;

    // Null means eligibility has not been loaded or was invalidated; set only in onLoadSuccess and
    // cleared on resume and before each new load.
    private Map<String, LineItemEditEligibility> lineItemEditEligibilityMap;
    private Map<String, String> overchargeReasonStringOverrides;

    protected FragmentDelegate fragmentDelegate = RICHARD_FRAGMENT_DELEGATE;

    // Handed to the adapter so a feedback action in the list can reach onSendFeedbackClick.
    public interface SendFeedbackCallback {
        void onSendFeedback();
    }

    // Routes per-item actions from product rows to the refund or feedback flow; an unexpected
    // action is only reported through dCheck.
    private final ReceiptProductViewHolder.LineItemActionCallback lineItemActionCallback =
            new ReceiptProductViewHolder.LineItemActionCallback() {
            @Override
            public void onClick(ReceiptProductViewHolder.LineItemActionCallback.Action action,
                    DetailedShoppingTrip trip, LineItem item) {
                switch (action) {
                    case REQUEST_REFUND:
                        requestRefund(trip, item);
                        break;
                    case SEND_FEEDBACK:
                        sendFeedback(trip, item);
                        break;
                    default:
                        AndroidUtils.dCheck(LOGGER, "Unknown action: {}", action);
                }
            }
        };

    private final SendFeedbackCallback sendFeedbackCallback = new SendFeedbackCallback() {
        @Override
        public void onSendFeedback() {
            TripDetailFragment.this.onSendFeedbackClick();
        }
    };

    // Takes the ids from the trip itself and also passes whether its charge is pending, so the
    // status-specific profiler can be created.
    public static TripDetailFragment newInstance(DetailedShoppingTrip shoppingTrip) {
        return newInstance(shoppingTrip.getStore().getStoreId(), shoppingTrip.getSessionId(),
                shoppingTrip.getPurchaseId(), TripUtils.isTripPendingCharge(shoppingTrip));
    }

    // Used when the charge state is unknown, leaving isPendingTrip null.
    public static TripDetailFragment newInstance(String storeId, String sessionId,
            String purchaseId) {
        return newInstance(storeId, sessionId, purchaseId, null);
    }

    private static TripDetailFragment newInstance(String storeId, String sessionId,
            String purchaseId, Boolean isPendingTrip) {
        TripDetailFragment fragment = new TripDetailFragment();
        Bundle args = new Bundle();
        args.putString(STORE_ID_KEY, storeId);
        args.putString(SESSION_ID_KEY, sessionId);
        args.putString("purchaseId", purchaseId);
        // isPendingTrip may be unknown; the flag is then left out of the arguments
        if (isPendingTrip != null) {
            args.putBoolean("pendingTrip", isPendingTrip);
        }
        fragment.setArguments(args);
        return fragment;
    }

    // Goes straight to editLineItem when the item's own decrement status is anything but
    // "NOT_REQUESTED" or when the purchase-level eligibility map is already loaded. Otherwise the
    // tap is stored, a non-cancelable progress dialog is shown, and the loader is run;
    // onLoadSuccess then calls editLineItem for the stored pair.
    private void requestRefund(DetailedShoppingTrip trip, LineItem lineItem) {
        if (!"NOT_REQUESTED".equals(
                lineItem.getLineItemEditEligibility().getDecrementEligibilityStatus())) {
            editLineItem(trip, lineItem, overchargeReasonStringOverrides);
        } else if (lineItemEditEligibilityMap != null) {
            editLineItem(trip, lineItem, overchargeReasonStringOverrides);
        } else {
            // The eligibility loader is built from purchaseId, so without it the user only gets a
            // generic snackbar for 5000 ms.
            if (purchaseId == null) {
                AndroidUtils.immediatelyShowSnackbar(getActivity(),
                        R.string.refund_default_error_message,
                        5000);
                return;
            }

            clickedTripLineItemPair = new Pair<>(trip, lineItem);
            showProgressDialog();
            fetchLineItemEditEligibility();
        }
    }

    private void sendFeedback(DetailedShoppingTrip trip, LineItem lineItem) {
        // No order ids yields a null order id; otherwise the first element the HashSet iterates is
        // used, which is not tied to the item's position.
        String firstOrderId =
                CollectionUtils.isNullOrEmpty(orderIds) ? null : orderIds.iterator().next();
        SendEmailFeedbackFragment fragment = SendEmailFeedbackFragment.builder()
                .withOrderId(firstOrderId)
                .withFeedbackType(FeedbackMessageMetadata.FeedbackType.WHATS_ON_YOUR_MIND)
                .withStoreId(trip.getStore().getStoreId())
                .withItemAsin(lineItem.getProduct().getAsin())
                .withItemTitle(lineItem.getProduct().getTitle())
                .withItemImageUrl(lineItem.getProduct().getImageUrl())
                .build();

        fragmentDelegate.loadFragmentLoaderCallback(getActivity(), fragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every collaborator comes from the application object; onAttach runs before onCreateView,
        // so eventBus and metricsFactory are set before they are used there.
        RichardApplication app = RichardApplication.fromContext(context);
        eventBus = app.getEventBus();
        featureManager = app.getFeatureManager();
        fenceClient = app.getFenceClient();
        metricsFactory = app.getMetricsFactory();
        tripsCacheManager = app.getTripsCacheManager();
        featureManager = app.getFeatureManager();
        receiptAdManager = app.getReceiptAdManager();
        deepLinkManager = app.getDeepLinkManager();
        clickstreamMetricsHelper = app.getClickstreamMetricsHelper();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // A new profiler per created view; it is closed by the image prefetch task, by
        // metricsProfilerOnSuccess, or by the error and abandonment paths of the fetch.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory,
                "ReceiptDetailPageLoad");

        View view = inflater.inflate(R.layout.receipt_fragment, container, false);
        ButterKnife.bind(this, view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // storeId is mandatory: checkNotNull throws when it is missing, and shouldRefreshTrip
        // later calls storeId.equals without a null check.
        storeId = getArguments().getString(STORE_ID_KEY);
        Preconditions.checkNotNull(storeId);
        sessionId = getArguments().getString(SESSION_ID_KEY);
        purchaseId = getArguments().getString("purchaseId");
        // containsKey separates a missing flag from false, because getBoolean returns false for a
        // missing key.
        isPendingTrip = getArguments().containsKey("pendingTrip")
                ? Boolean.valueOf(getArguments().getBoolean("pendingTrip")) : null;
        // Paired with unregister in onDestroyView, so events are delivered only while the view
        // exists.
        eventBus.register(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The content view height is given to both profilers as their fold height.
        int viewHeight = AndroidUtils.getAndroidContentView(getActivity()).getHeight();

        clickToAboveTheFoldProfiler = new ReceiptDetailClickToAboveTheFoldProfiler(
                metricsFactory, "ReceiptDetailClickToAboveTheFold",
                recyclerView, viewHeight);

        // In case that there is no isPendingTrip present we want to avoid
        // recording the trip status so we don't skew
        // the PendingReceiptDetailClickToAboveTheFold/
        // ChargedReceiptDetailClickToAboveTheFold metric
        if (isPendingTrip == null) {
            LOGGER.debug("Unable to determine if trip is pending/charged."
                    + " Not going to record a trip detail based on trip status metric.");
        } else {
            String metricClass;
            if (isPendingTrip) {
                metricClass = "PendingReceiptDetailClickToAboveTheFold";
            } else {
                metricClass = "ChargedReceiptDetailClickToAboveTheFold";
            }
            clickToAboveTheFoldProfilerBasedOnTripStatus =
                    new ReceiptDetailClickToAboveTheFoldProfiler(
                            metricsFactory, metricClass, recyclerView, viewHeight);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells other event-bus subscribers that this receipt screen resumed.
        eventBus.post(new Events.TripDetailFragmentOnResumeEvent());

        // The value returned by dismissIfPresent replaces each field, so dialogs left from before
        // the pause are dropped.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
        displayedDialog = UiUtils.dismissIfPresent(displayedDialog);

        // The trip is refetched on every resume. The cached eligibility is then cleared and, if
        // the purchase id is already known, reloaded; otherwise it waits until a refund tap or a
        // later event.
        fetchShoppingTrip(storeId, sessionId, purchaseId);
        lineItemEditEligibilityMap = null;
        overchargeReasonStringOverrides = null;

        if (purchaseId != null) {
            fetchLineItemEditEligibility();
        }
    }

    // Clears the cached eligibility so stale data cannot be used while the new load runs, and
    // delivers the result through loaderCallbacks. The loader is created only when absent, and
    // forceLoad makes it run again even if it already holds a result.
    private void fetchLineItemEditEligibility() {
        if (isLoadingEligibilityStatus) {
            LOGGER.debug("Already in the process of loading eligibility");
            return;
        }

        if (purchaseId == null) {
            LOGGER.debug("We don't have the purchaseId yet to determine eligibility");
            return;
        }

        lineItemEditEligibilityMap = null;
        overchargeReasonStringOverrides = null;

        isLoadingEligibilityStatus = true;
        // onStop destroys this loader, so after a stop it is recreated here, and onCreateLoader
        // then reads the current purchaseId.
        if (getLoaderManager().getLoader(ELIGIBILITY_STATUS_LOADER_KEY) == null) {
            getLoaderManager().initLoader(ELIGIBILITY_STATUS_LOADER_KEY, null, loaderCallbacks);
        }

        getLoaderManager().getLoader(ELIGIBILITY_STATUS_LOADER_KEY).forceLoad();
    }

    // Delivered on the main thread. When the fragment is not resumed nothing is refetched, because
    // onResume refetches the trip and eligibility anyway.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiptChangedEvent(Events.ReceiptChangedEvent event) {
        if (shouldRefreshTrip(event)) {
            if (!isResumed()) {
                LOGGER.debug("Receipt not in a resumed state for onReceiptChangedEvent,"
                        + " do not refresh receipt");
            } else {
                fetchShoppingTrip(storeId, sessionId, purchaseId);
                fetchLineItemEditEligibility();
            }
        }
    }

    // Refreshes when the event names no trip or names a trip in this store whose session matches.
    // Example: an event trip in store S2 while this store is S1 returns false; the same store with
    // this sessionId null returns true for any session.
    private boolean shouldRefreshTrip(Events.ReceiptChangedEvent event) {
        DetailedShoppingTrip updatedTrip = event.updatedShoppingTrip;

        if (updatedTrip == null) {
            // if we don't have information about which shopping trip was updated when the cache
            // entries were invalidated, we ought to refresh the trip to make sure we are displaying
            // the latest changes to the user.
            return true;
        }

        // Assumes marketplace and session id can't change for a trip
        if (!storeId.equals(updatedTrip.getStore().getStoreId())) {
            return false;
        }

        if (sessionId != null && !sessionId.equals(updatedTrip.getSessionId())) {
            return false;
        }

        return true;
    }

    // Must run on the main thread. The dialog cannot be cancelled, so the user cannot start
    // another tap while eligibility loads, and a RemovalEligibility profiler tagged with the
    // session and purchase ids starts timing the load.
    private void showProgressDialog() {
        StricterMode.expectMainThread();
        String message = getString(R.string.refund_progress_message);
        Drawable spinner = ContextCompat.getDrawable(getContext(), R.drawable.spinner);
        eligibilityStatusProgressDialog = new ProgressDialog(getContext());
        eligibilityStatusProgressDialog.setMessage(message);
        eligibilityStatusProgressDialog.setCancelable(false);
        eligibilityStatusProgressDialog.setIndeterminate(true);
        eligibilityStatusProgressDialog.setIndeterminateDrawable(spinner);
        eligibilityStatusProgressDialog.show();

        eligibilityStatusLoadProfiler = new PageLoadProfiler(metricsFactory, "RemovalEligibility");
        MetricEvent metricEvent = eligibilityStatusLoadProfiler.getMetricEvent();
        metricEvent.addString("sessionId", sessionId);
        metricEvent.addString("purchaseId", purchaseId);
    }

    // The local storeId and sessionId shadow the fields and come from the trip. Status and maximum
    // quantity come from TripUtils combining the trip with the loaded map. Example: status
    // "ELIGIBLE" with a maximum of 0 is still treated as ineligible. Either way a ReceiptEdit
    // event is recorded, with RemovalIneligible 1 or 0.
    private void editLineItem(DetailedShoppingTrip shoppingTrip, LineItem lineItem,
            Map<String, String> overchargeReasonStringOverrides) {
        String storeId = shoppingTrip.getStore().getStoreId();
        String sessionId = shoppingTrip.getSessionId();
        String itemTitle = lineItem.getProduct().getTitle();
        String itemFcsku = lineItem.getProduct().getFcsku();
        String asin = lineItem.getProduct().getAsin();
        int itemQuantity = lineItem.getQuantity();
        String itemImageUrl = lineItem.getProduct().getImageUrl();
        String orderId = lineItem.getOrderId();
        String lineItemId = lineItem.getLineItemId();
        String decrementEligibilityStatus = TripUtils.getDecrementEligibilityStatus(shoppingTrip,
                lineItem, lineItemEditEligibilityMap);
        int maxDecrementQuantity = TripUtils.getMaxDecrementQuantity(shoppingTrip, lineItem,
                lineItemEditEligibilityMap);

        LOGGER.debug("Attempting to editLineItem - LineItemId: {} on PurchaseId: {} "
                        + "with Eligibility Status: {}",
                lineItemId, purchaseId, decrementEligibilityStatus);

        MetricEvent metricEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "ReceiptEdit");
        metricEvent.addString("decrementEligibilityStatus", decrementEligibilityStatus);
        annotateMetricEvent(metricEvent, lineItem);

        if (!"ELIGIBLE".equals(decrementEligibilityStatus) || maxDecrementQuantity <= 0) {
            metricEvent.addCounter("RemovalIneligible", 1.0);
            metricsFactory.record(metricEvent);
            showRefundIneligibleSnackbar(decrementEligibilityStatus);
            return;
        }

        metricEvent.addCounter("RemovalIneligible", 0.0);
        metricsFactory.record(metricEvent);

        // A trip eligible for refund opens the refund confirmation, which also receives
        // maxDecrementQuantity; any other trip opens the CILO confirmation, which does not. Both
        // are RemovalConfirmationFragment.
        RemovalConfirmationFragment selectedFragment;
        if (TripUtils.isEligibleForRefund(shoppingTrip)) {
            selectedFragment = RefundsConfirmationFragment.newInstance(storeId, sessionId,
                    itemTitle, itemFcsku, asin, itemQuantity, true, itemImageUrl, orderId,
                    lineItemId, maxDecrementQuantity, purchaseId, overchargeReasonStringOverrides);
        } else {
            selectedFragment = CiloConfirmationFragment.newInstance(storeId, sessionId, itemTitle,
                    itemFcsku, asin, itemQuantity, true, itemImageUrl, orderId, lineItemId,
                    purchaseId, overchargeReasonStringOverrides);
        }

        // Clearing the pending tap before navigating stops a later loader success from opening the
        // confirmation a second time.
        clickedTripLineItemPair = null;
        sendRemovalInitiatedMetric(selectedFragment, shoppingTrip, lineItem);
        fragmentDelegate.loadFragmentLoaderCallback(getActivity(), selectedFragment);
    }

    @VisibleForTesting
    void setFragmentDelegate(FragmentDelegate fragmentDelegate) {
        this.fragmentDelegate = fragmentDelegate;
    }

    // "NO_ELIGIBLE_UNITS" shows a dialog with a single dismiss button, "TIME_WINDOW_LAPSED" shows
    // a dialog offering Contact Us, and any other status shows a generic snackbar for 5000 ms.
    // replaceDialog swaps out any dialog already shown.
    private void showRefundIneligibleSnackbar(String decrementEligibilityStatus) {
        switch (decrementEligibilityStatus) {
            case "NO_ELIGIBLE_UNITS":
                ProxyAlertDialogBuilder alertBuilder = new ProxyAlertDialogBuilder(getActivity())
                        .setTitle(R.string.refund_dialog_unable_to_process_title)
                        .setMessage(R.string.refund_dialog_no_eligible_units_error_message)
                        .setPositiveButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // do nothing
                                    }
                                });
                displayedDialog = UiUtils.replaceDialog(displayedDialog, alertBuilder.create());
                RichardApplication.fromContext(getActivity())
                    .getClickstreamMetricsHelper()
                    .logAppEvent("IneligibleUnits", purchaseId);
                break;
            case "TIME_WINDOW_LAPSED":
                ProxyAlertDialogBuilder alertBuilder2 = new ProxyAlertDialogBuilder(getActivity())
                        .setTitle(R.string.refund_dialog_unable_to_process_title)
                        .setMessage(R.string.refund_dialog_time_window_lapsed_error_message)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // do nothing
                                    }
                                })
                        .setPositiveButton(R.string.refund_contact_us,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((RichardActivity) getActivity()).loadFragment(
                                                new ContactUsFragment());
                                    }
                                });
                displayedDialog = UiUtils.replaceDialog(displayedDialog, alertBuilder2.create());
                RichardApplication.fromContext(getActivity())
                    .getClickstreamMetricsHelper()
                    .logAppEvent("IneligibleWindow", purchaseId);
                break;
            default:
                AndroidUtils.immediatelyShowSnackbar(getActivity(),
                        R.string.refund_default_error_message, 5000);
                break;
        }
    }

    // Common tags for ReceiptEdit events; the purchase id comes from the field rather than from
    // the line item.
    private void annotateMetricEvent(MetricEvent metricEvent, LineItem lineItem) {
        metricEvent.addString("sessionId", sessionId);
        metricEvent.addString("orderId", lineItem.getOrderId());
        metricEvent.addString("lineItemId", lineItem.getLineItemId());
        metricEvent.addString("fcsku", lineItem.getProduct().getFcsku());
        metricEvent.addString("purchaseId", purchaseId);
    }

    // Profilers are marked abandoned. The progress dialog is dismissed and the loader destroyed so
    // no eligibility callback arrives after the stop. The loading flag and pending tap are reset,
    // so the next resume can load again and an old tap is not replayed.
    @Override
    public void onStop() {
        errorDialog = UiUtils.dismissIfPresent(errorDialog);

        clickToAboveTheFoldProfiler.onAbandoned();
        if (clickToAboveTheFoldProfilerBasedOnTripStatus != null) {
            clickToAboveTheFoldProfilerBasedOnTripStatus.onAbandoned();
        }

        AndroidUtils.dismissProgressDialogIfShowing(eligibilityStatusProgressDialog);
        getLoaderManager().destroyLoader(ELIGIBILITY_STATUS_LOADER_KEY);
        isLoadingEligibilityStatus = false;
        clickedTripLineItemPair = null;

        if (eligibilityStatusLoadProfiler != null) {
            eligibilityStatusLoadProfiler.onAbandoned();
        }

        super.onStop();
    }

    // The layout listener is removed before unbinding because removal needs recyclerView, which
    // unbind sets to null.
    @Override
    public void onDestroyView() {
        cleanupGlobalLayoutListener();
        super.onDestroyView();
        eventBus.unregister(this);
        ButterKnife.unbind(this);
    }

    // Does nothing but log when there is no listener or the view is gone, so it can be called
    // repeatedly.
    private void cleanupGlobalLayoutListener() {
        StricterMode.expectMainThread();
        if (globalLayoutListener != null && recyclerView != null) {
            LOGGER.debug("Cleaning up global layout listener.");
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        } else {
            LOGGER.debug("No global layout listener to clean up.");
        }
    }

    // The counter is chosen by the concrete confirmation type, and itemCountEligibleForRemoval is
    // recomputed from the current eligibility map.
    private void sendRemovalInitiatedMetric(Fragment selectedFragment, DetailedShoppingTrip trip,
            LineItem lineItem) {
        MetricEvent event = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "ReceiptEdit");
        if (selectedFragment instanceof RefundsConfirmationFragment) {
            event.addCounter("RefundInitiated", 1.0);
        } else if (selectedFragment instanceof CiloConfirmationFragment) {
            event.addCounter("CiloInitiated", 1.0);
        }
        annotateMetricEvent(event, lineItem);
        event.addCounter("itemCountEligibleForRemoval", TripUtils.getMaxDecrementQuantity(trip,
                lineItem, lineItemEditEligibilityMap));
        metricsFactory.record(event);
    }

    // Hides the list and timer, shows the spinner, and asks the cache for the trip. Each callback
    // first checks checkFragmentAbandoned, because the result can arrive after the user has left.
    // A cancel while still resumed just requests again. The parameters are final so the callbacks
    // and the retry can capture them.
    private void fetchShoppingTrip(final String storeId, final String sessionId,
            final String purchaseId) {
        LOGGER.debug("Fetching shopping trip for store {} session {} purchase {}",
                storeId, sessionId, purchaseId);

        // recyclerView is null after onDestroyView, so the fetch is dropped rather than touching
        // unbound views.
        if (recyclerView == null) {
            AndroidUtils.dCheck(LOGGER, "No RecyclerView in fetchShoppingTrip().");
            return;
        }
        recyclerView.setVisibility(View.GONE);
        tripTimeView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        CancellableCallback<DetailedShoppingTrip> callback = new CancellableCallback<DetailedShoppingTrip>() {
            @Override
            public void onCancel() {
                if (checkFragmentAbandoned()) {
                    LOGGER.debug("Shopping trip fetch cancelled, but fragment no longer visible for "
                            + "sessionId/purchaseId {}/{} for storeId {}", storeId, sessionId,
                            purchaseId);
                } else {
                    fetchShoppingTrip(storeId, sessionId, purchaseId);
                }
            }

            @Override
            public void onSuccess(DetailedShoppingTrip trip) {
                if (checkFragmentAbandoned()) {
                    LOGGER.debug("Shopping trip fetch successful, but fragment no longer visible"
                            + " for sessionId/purchaseId {}/{} for storeId {}", storeId, sessionId,
                            purchaseId);
                } else {
                    shoppingTripFetched(trip);
                }
            }

            @Override
            public void onException(Exception e) {
                if (checkFragmentAbandoned()) {
                    LOGGER.debug("Shopping trip fetch onException, but fragment no longer visible"
                            + " for sessionId/purchaseId {}/{} for storeId {}", storeId, sessionId,
                            purchaseId);
                } else {
                    pageLoadProfiler.onError(e);
                    clickToAboveTheFoldProfiler.onError(e);
                    progressBar.setVisibility(View.GONE);
                    LOGGER.error("Could not fetch shopping trip", e);
                    // Retry reruns the whole fetch with the same ids, and cancel goes back if the
                    // activity is still valid. Touches outside the dialog do not cancel it, so one
                    // of the two must be chosen.
                    errorDialog = UiUtils.dismissIfPresent(errorDialog);
                    errorDialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("Receipt.Detail")
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (AndroidUtils.isActivityValid(activity)) {
                                        activity.onBackPressed();
                                    }
                                }
                            })
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    fetchShoppingTrip(storeId, sessionId, purchaseId);
                                }
                            })
                            .build();
                    errorDialog.setCanceledOnTouchOutside(false);
                    errorDialog.show();
                }
            }
        };

        tripsCacheManager.getDetailedShoppingTrip(storeId, sessionId, purchaseId, callback);
    }

    // Returns false only while the fragment is valid and resumed. Otherwise it also marks both
    // page profilers abandoned, so every late callback closes them.
    private boolean checkFragmentAbandoned() {
        if (AndroidUtils.isFragmentValid(this) && isResumed()) {
            return false;
        } else {
            pageLoadProfiler.onAbandoned();
            clickToAboveTheFoldProfiler.onAbandoned();
            return true;
        }
    }

    // Runs only after checkFragmentAbandoned returned false. An unchargeable trip ends in a
    // non-retryable error dialog with the list still hidden. Otherwise the images are prefetched,
    // refund data is checked, the adapter is installed, CILO state is set if needed, and the
    // tutorial is scheduled.
    private void shoppingTripFetched(final DetailedShoppingTrip trip) {
        LOGGER.debug("Shopping trip with purchaseId: {} fetched successfully.",
                trip.getPurchaseId());
        progressBar.setVisibility(View.GONE);

        if ((purchaseId != null) && (!purchaseId.equals(trip.getPurchaseId()))) {
            AndroidUtils.dCheck(LOGGER, "PurchaseId returned from getShoppingTrip call: {} does not"
                    + " match purchaseId from trip summaries list: {}", trip.getPurchaseId(),
                    purchaseId);
        }

        // The fetched id wins even when it differs from the argument; the mismatch is only
        // reported through dCheck. From here on eligibility loads can run even if the fragment was
        // created without a purchase id.
        purchaseId = trip.getPurchaseId();

        if (TripUtils.isTripUnchargeable(trip)) {
            String errorMsg = getString(R.string.trip_details_missing_charges_error_message);
            errorDialog = UiUtils.dismissIfPresent(errorDialog);
            errorDialog = new ErrorBuilder(getActivity(), new NonRetryableException())
                .withFeature("Receipt.Detail")
                .withTitle(R.string.trip_details_missing_charges_error_title)
                .withMessage(errorMsg)
                .onCancel(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (AndroidUtils.isActivityValid(activity)) {
                            activity.onBackPressed();
                        }
                    }
                })
                .build();
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
            // The error dialog counts as a finished page for the profilers.
            metricsProfilerOnSuccess();
            return;
        }

        prefetchReceiptImagesAsync(trip.getLineItems());
        showRefundDataUnavailableSnackbarIfNecessary(trip);

        recyclerView.setVisibility(View.VISIBLE);
        // A new adapter per fetch; ReceiptAdAdapterImpl is an inner class, so ad callbacks read
        // this fragment's storeId and metrics helpers.
        recyclerView.setAdapter(new TripDetailAdapter(getContext(), lineItemActionCallback,
                sendFeedbackCallback, trip, featureManager, metricsFactory,
                new ReceiptAdAdapterImpl(), receiptAdManager.getReceiptAdWidgets()));

        // For a trip whose review state is "CILO", a background task marks the session's CILO
        // state STARTED and sends the item quantities.
        if ("CILO".equals(trip.getReviewState())) {
            new SetSessionCiloStateTask(fenceClient, storeId, sessionId, CiloState.STARTED,
                    convertToReceiptDetails(trip)).execute();
        }
        scheduleRemovalTutorialOnLayout();

        eventBus.post(new Events.ReceiptViewedEvent(new ShoppingTrip(storeId, sessionId)));

        RichardApplication.fromContext(getActivity())
            .getClickstreamMetricsHelper()
            .logAppEvent("ReceiptView", purchaseId);

        onShoppingTripFetched(trip);
    }

    // Lines with negative quantity are skipped and zero is kept. Example: quantities 2, -1 and 0
    // produce two entries, with 2 and 0. Every entry is keyed by fcsku and flagged true.
    private ReceiptDetails convertToReceiptDetails(DetailedShoppingTrip shoppingTrip) {
        List<ItemQuantity> itemQuantityList = new ArrayList<>(shoppingTrip.getLineItems().size());
        for (LineItem lineItem : shoppingTrip.getLineItems()) {
            if (lineItem.getQuantity() < 0) {
                continue;
            }

            ItemQuantity itemQuantity = new ItemQuantity(lineItem.getProduct().getFcsku(),
                    true, lineItem.getQuantity());
            itemQuantityList.add(itemQuantity);
        }

        return new ReceiptDetails(itemQuantityList);
    }

    // Removes any earlier listener first, so at most one is registered. If the observer is no
    // longer alive, no tutorial is scheduled for this fetch.
    private void scheduleRemovalTutorialOnLayout() {
        StricterMode.expectMainThread();
        cleanupGlobalLayoutListener();
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        if (vto.isAlive()) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    showRemovalTutorialIfReady();
                }
            };
            vto.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    // Records one counter in its own event under the given metric class.
    private void recordCounter(String metricClass, String metric, int value) {
        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", metricClass);
        event.addCounter(metric, value);
        metricsFactory.record(event);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void showRemovalTutorialIfReady() {
        StricterMode.expectMainThread();
        if (!AndroidUtils.isFragmentValid(this) || !isResumed()) {
            LOGGER.debug("Attempt to show tutorial but trip detail fragment is not valid"
                    + " and resumed.");
            recordCounter("ReceiptDetailPageLoad", "TutorialOrphaned", 1);
            cleanupGlobalLayoutListener();
            return;
        }

        cleanupGlobalLayoutListener();

        TripDetailAdapter adapter = (TripDetailAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            LOGGER.error("No trip detail adapter in showRemovalTutorialIfReady.");
            return;
        }

        DetailedShoppingTrip shoppingTrip = adapter.getDetailedShoppingTrip();
        if (!TripUtils.isTripEligibleForRemovals(shoppingTrip)) {
            LOGGER.debug("Skipping tutorial due to non-returnable trip");
            return;
        }

        // Finds the first adapter position with view type 2, a product card; -1 means the receipt
        // has none.
        int viewIndex = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // view type 2 is a product card
            if (2 == adapter.getItemViewType(i)) {
                viewIndex = i;
                break;
            }
        }

        if (viewIndex == -1) {
            LOGGER.debug("Skipping tutorial due to no-product receipt.");
            return;
        }

        // getChildAt indexes laid-out child views, not adapter positions; the two match while the
        // list shows from position 0, and a card that is not laid out yields null.
        View firstProductView = recyclerView.getChildAt(viewIndex);

        if (firstProductView == null) {
            LOGGER.error("View at index {} is null.", viewIndex);
            return;
        }

        // The product container is checked only to confirm this is a product card; the animation
        // targets other child views.
        View productContainer = firstProductView.findViewById(R.id.product_container);
        if (productContainer == null) {
            LOGGER.error("View at index {} has no product container child view.", viewIndex);
            return;
        }

        showPeekTutorialIfNeeded(firstProductView);
    }

    private void showPeekTutorialIfNeeded(View productParentView) {
        showPeekTutorialIfNeeded(productParentView, null);
    }

    // PeekTutorialDisplayed is recorded as 0 on every call and as 1 only when the animation ends.
    // The completion flag is likewise written only in onAnimationEnd. The listener parameter lets
    // callers observe the animation as well.
    @VisibleForTesting
    void showPeekTutorialIfNeeded(final View productView, Animator.AnimatorListener listener) {
        MetricsHelper.recordCounter(metricsFactory, "ReceiptDetailPageLoad",
                "PeekTutorialDisplayed", 0.0);

        if (!FeatureHelper.isPeekTutorialEnabled(featureManager)) {
            LOGGER.debug("Not showing peek tutorial because feature flag is disabled");
            return;
        }

        if (sharedPreferences.getBoolean(PREFERENCE_REMOVAL_PEEK_TUTORIAL_COMPLETE, false)) {
            LOGGER.debug("Already displayed tutorial previously so not displaying it again.");
            return;
        }

        final AnimatorSet peekAnimatorSet = new AnimatorSet();

        if (listener != null) {
            peekAnimatorSet.addListener(listener);
        }

        peekAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sharedPreferences.edit().putBoolean(PREFERENCE_REMOVAL_PEEK_TUTORIAL_COMPLETE, true)
                    .apply();
                MetricsHelper.recordCounter(metricsFactory, "ReceiptDetailPageLoad",
                        "PeekTutorialDisplayed", 1.0);
            }
        });

        // Each of the three child views gets its own copy of peek_animator, and all copies start
        // together when the set starts.
        ImmutableList<View> tutorialViews = ImmutableList.of(
                productView.findViewById(R.id.purchase_details_container),
                productView.findViewById(R.id.purchase_product_image),
                productView.findViewById(R.id.hidden_action));

        for (View view : tutorialViews) {
            AnimatorSet animatorSetLoaded = (AnimatorSet) AnimatorInflater.loadAnimator(
                    productView.getContext(), R.animator.peek_animator);
            animatorSetLoaded.setTarget(view);
            peekAnimatorSet.playTogether(animatorSetLoaded);
        }

        // The first touch ends the animation at once, which fires onAnimationEnd and marks the
        // tutorial complete, then removes this listener. It returns false so the touch still gets
        // its normal handling.
        productView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                peekAnimatorSet.end();
                productView.setOnTouchListener(null);
                return false;
            }
        });

        peekAnimatorSet.start();
    }

    // Runs only when TripUtils expects refund data for the trip. A missing refund total records 1
    // and shows a snackbar with a contact action; a present total records 0.
    private void showRefundDataUnavailableSnackbarIfNecessary(final DetailedShoppingTrip trip) {
        if (TripUtils.isRefundDataExpected(trip)) {
            MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                    "ReceiptDetails");
            metricEvent.addString("MarketplaceID", storeId);
            metricEvent.addString("sessionId", sessionId);
            metricEvent.addString("purchaseId", purchaseId);
            if (trip.getRefundTotal() == null) {
                metricEvent.addCounter("RefundDataUnavailable", 1.0);

                InAppNotification.Action action = createContactSupportActionForRefunds();

                AndroidUtils.immediatelyShowSnackbar(getActivity(), R.color.snackbar_default_background,
                        R.color.snackbar_default_text,
                        R.string.refund_in_app_notification_dependency_failure_text,
                        5000, action);
            } else {
                metricEvent.addCounter("RefundDataUnavailable", 0.0);
            }
            metricsFactory.record(metricEvent);
        }
    }

    // The page-load profiler is closed when this prefetch finishes, not when the adapter is set. A
    // trip with no items or no image URIs returns without closing it. Images are fetched at a
    // square size taken from the product image dimension.
    private void prefetchReceiptImagesAsync(List<LineItem> lineItems) {
        int imageSizeInPixels = getContext().getResources()
                .getDimensionPixelSize(R.dimen.trip_detail_product_image_size);
        PrefetchImagesTask.Bounds imageBounds =
                new PrefetchImagesTask.Bounds(imageSizeInPixels, imageSizeInPixels);

        if (lineItems == null || lineItems.isEmpty()) {
            LOGGER.debug("No items in trip, no images to pre-fetch");
            return;
        }

        Set<String> imageUris = TripUtils.getTripDetailImagesFrom(lineItems, imageSizeInPixels);

        if (imageUris.isEmpty()) {
            return;
        }

        // Runs on the application's task scheduler at MEDIUM priority; a null exception in
        // onPostExecute counts as success.
        RichardApplication.fromContext(getContext())
                .getTaskScheduler()
                .schedule(new PrefetchImagesTask(getContext(), imageUris, imageBounds,
                        "ReceiptProductImagePrefetch") {
                    @Override
                    protected void onPostExecute(Exception exception) {
                        if (exception == null) {
                            pageLoadProfiler.onSuccess();
                        } else {
                            pageLoadProfiler.onError(exception);
                        }
                    }
                }, TaskPriority.MEDIUM);
    }

    // Protected hook run at the end of a successful fetch. It collects distinct non-null order
    // ids, so items with order ids A, A and null give {A}, and null ids are only logged. It then
    // shows the trip time, sets the title from the trip start time, and refreshes the options
    // menu.
    protected void onShoppingTripFetched(DetailedShoppingTrip trip) {
        Set<String> orderIds = new HashSet<>();

        for (LineItem lineItem : trip.getLineItems()) {
            String orderId = lineItem.getOrderId();
            if (orderId != null) {
                orderIds.add(orderId);
            } else {
                LOGGER.error("Fetched orderId is null for sessionId " + trip.getSessionId());
            }
        }

        this.orderIds = orderIds;

        showTripTime(trip);
        setActionBarTitle(TripFormatUtils.getLocalLongDayShortDateString(trip.getStartTime()));

        // getActivity() is used without a check; this runs only after checkFragmentAbandoned found
        // the fragment valid and resumed.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public int getHeader() {
        return R.string.trip_details_header;
    }

    // No thread mode is given, so the event arrives on the posting thread; expectMainThread
    // asserts that it is the main thread. Each ready image raises the above-the-fold image counts.
    @Subscribe
    public void onImageResourceReadyEvent(Events.ImageResourceReadyEvent imageResourceReadyEvent) {
        StricterMode.expectMainThread();
        clickToAboveTheFoldProfilerImageCountIncrement();
    }

    // Logs an impression when an ad widget appears, and builds the click listener for each ad.
    private final class ReceiptAdAdapterImpl implements TripDetailAdapter.ReceiptAdAdapter {

        @Override
        public void onWidgetAppeared(final MetricDecoratedWidget widget) {
            String slot = widget.getSlot();

            ClickStreamMetricsEvent clickStreamMetricsEvent = clickstreamMetricsHelper
                    .createClickStreamMetricEvent(
                            "MerchFragment", null,
                            MerchUsageInfo.widgetSeen(storeId, widget.getContentId()));

            AmabotMetricsHelper.addImpression(clickStreamMetricsEvent,
                    "A34V4G3MQW03R4", "BROWSE", "go-receipt-ad",
                    ImmutableMap.of(slot, widget));

            clickstreamMetricsHelper.recordClickstreamMetricEvent(clickStreamMetricsEvent);

            // The impression event's request id is stored on the widget so addAmabotClickMetric
            // can link a later click to this impression.
            widget.setImpressionRequestId(clickStreamMetricsEvent.getRequestId());
        }

        @Override
        public View.OnClickListener createOnReceiptAdClickedListener(
                String destinationUri, MetricDecoratedWidget widget) {
            return new OnReceiptAdClickedListener(destinationUri, widget);
        }
    }

    // Without a fetched trip, orderIds is null; this is reported through dCheck, and the contact
    // page still opens with the store id only.
    private void onSendFeedbackClick() {
        if (orderIds == null) {
            AndroidUtils.dCheck(LOGGER, "orderIds null when sending feedback");
        }

        ContactUsFragment.ContactUsFragmentBuilder builder =
                ContactUsFragment.builder().withStoreId(storeId);
        if (orderIds != null && !orderIds.isEmpty()) {
            // default to the first order ID in the set
            builder.withOrderId(orderIds.iterator().next());
        }

        ContactUsFragment fragment = builder.build();
        fragmentDelegate.loadFragmentLoaderCallback(getActivity(), fragment);
    }

    // Closes every page profiler as successful; the status-specific one may be null.
    private void metricsProfilerOnSuccess() {
        pageLoadProfiler.onSuccess();
        clickToAboveTheFoldProfiler.onSuccess();
        if (clickToAboveTheFoldProfilerBasedOnTripStatus != null) {
            clickToAboveTheFoldProfilerBasedOnTripStatus.onSuccess();
        }
    }

    // Counts one loaded image in every above-the-fold profiler; the status-specific one may be
    // null.
    private void clickToAboveTheFoldProfilerImageCountIncrement() {
        clickToAboveTheFoldProfiler.incrementImageLoadedCount();
        if (clickToAboveTheFoldProfilerBasedOnTripStatus != null) {
            clickToAboveTheFoldProfilerBasedOnTripStatus.incrementImageLoadedCount();
        }
    }

    // Snackbar action that opens customer support, shown with the contact-us label and alt_base
    // color.
    private InAppNotification.Action createContactSupportActionForRefunds() {
        View.OnClickListener listener =
                AndroidUtils.contactCustomerSupportOnClickHandler(getActivity());

        return new InAppNotification.Action(R.string.refund_contact_us, R.color.alt_base, listener);
    }

    // Success stores the map and overrides, clears the loading flag and dismisses the progress
    // dialog, then replays any pending refund tap. Failure shows an error dialog only when a tap
    // is waiting; loads started from onResume or events fail with just a log.
    private final ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<GetEditEligibilityByPurchaseIdOutput>
                                            loaderCallbacks =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<GetEditEligibilityByPurchaseIdOutput>() {
        @Override
        public Loader<AsyncTaskResult<GetEditEligibilityByPurchaseIdOutput>> onCreateLoader(
                int id, Bundle args) {
            switch (id) {
                case ELIGIBILITY_STATUS_LOADER_KEY:
                    if (purchaseId == null) {
                        AndroidUtils.dCheck(LOGGER, "purchaseId is null when attempting to create "
                                + "edit eligibility loader");
                    }
                    // purchaseId is read when the loader is created, and
                    // fetchLineItemEditEligibility creates it only when absent; a new purchase id
                    // is therefore picked up once onStop has destroyed the loader.
                    return new GetEditEligibilityByPurchaseIdLoader(getContext(), purchaseId);
                default:
                    AndroidUtils.dCheck(LOGGER, "Unexpected loaderId {} requested", id);
                    // Any other id gets a loader that does nothing, after a dCheck report.
                    return new NoOpLoader<>(getContext());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<AsyncTaskResult<GetEditEligibilityByPurchaseIdOutput>> loader) {
            LOGGER.debug("Loader {} reset", loader);
        }

        @Override
        protected void onLoadSuccess(
                Loader<AsyncTaskResult<GetEditEligibilityByPurchaseIdOutput>> loader,
                GetEditEligibilityByPurchaseIdOutput getEditEligibilityByPurchaseIdOutput) {
            lineItemEditEligibilityMap =
                    getEditEligibilityByPurchaseIdOutput.getLineItemEditEligibilityMap();
            overchargeReasonStringOverrides =
                    getEditEligibilityByPurchaseIdOutput.getOverchargeReasonStringOverrides();
            isLoadingEligibilityStatus = false;
            AndroidUtils.dismissProgressDialogIfShowing(eligibilityStatusProgressDialog);

            if (clickedTripLineItemPair != null) {
                if (eligibilityStatusLoadProfiler != null) {
                    eligibilityStatusLoadProfiler.onSuccess();
                }

                // Passes the overrides from the result, the same object just stored in the field.
                editLineItem(clickedTripLineItemPair.first, clickedTripLineItemPair.second,
                        getEditEligibilityByPurchaseIdOutput.getOverchargeReasonStringOverrides());
            }
        }

        @Override
        protected void onLoadFailure(
                Loader<AsyncTaskResult<GetEditEligibilityByPurchaseIdOutput>> loader,
                Exception exception) {
            LOGGER.error("Failed to call newGetEditEligibilityByPurchaseIdCall", exception);
            isLoadingEligibilityStatus = false;
            AndroidUtils.dismissProgressDialogIfShowing(eligibilityStatusProgressDialog);

            // A failed load that no tap is waiting on shows nothing.
            if (clickedTripLineItemPair == null) {
                return;
            } else {
                if (eligibilityStatusLoadProfiler != null) {
                    eligibilityStatusLoadProfiler.onError(exception);
                }

                // Cancel drops the pending tap; retry shows the progress dialog again and restarts
                // the load, which succeeds into the same replay path.
                new ErrorBuilder(getActivity(), exception)
                        .withFeature("Receipt.Detail")
                        .onCancel(new Runnable() {
                            @Override
                            public void run() {
                                clickedTripLineItemPair = null;
                            }
                        })
                        .onRetry(new Runnable() {
                            @Override
                            public void run() {
                                showProgressDialog();
                                fetchLineItemEditEligibility();
                            }
                        })
                        .build()
                        .show();
            }
        }
    };

    // Null duration hides the timer; zero or negative also hides it and records InvalidTripTime.
    // Example: 0 s is hidden, while 95 s is shown through setTripTime(95).
    private void showTripTime(final DetailedShoppingTrip shoppingTrip) {
        Integer tripDuration = shoppingTrip.getDurationSeconds();
        if (tripDuration == null) {
            LOGGER.error("Not displaying trip timer because trip duration was not present");
            tripTimeView.setVisibility(View.GONE);
        } else if (tripDuration <= 0) {
            LOGGER.error("Not displaying trip timer because of invalid trip duration ({}s).",
                    tripDuration);
            MetricsHelper.recordCounter(getContext(), "ReceiptTripTime", "InvalidTripTime", 1.0);
            tripTimeView.setVisibility(View.GONE);
        } else {
            tripTimeView.setVisibility(View.VISIBLE);
            tripTimeView.setTripTime(tripDuration);
        }
    }

    /**
     * Listener invoked when a Receipt Ad is clicked.
     */
    private final class OnReceiptAdClickedListener implements View.OnClickListener {

        private final String destinationUri;
        private final MetricDecoratedWidget widget;

        /**
         * The ref marker is appended to the destination once, at construction, so every click
         * reuses the same URI.
         */
        private OnReceiptAdClickedListener(final String destinationUri,
                final MetricDecoratedWidget widget) {
            this.destinationUri = DeepLinkManager.appendRefMarkerToUri(
                    destinationUri, widget.getRefMarker());
            this.widget = widget;
        }

        /**
         * DeepLinkError starts at 0 and becomes 1 only on a validation failure, which also
         * replaces any error dialog with a new one. The finally block records the event on every
         * path, including exceptions that propagate.
         */
        @Override
        public void onClick(View view) {
            ClickStreamMetricsEvent clickStreamMetricsEvent =
                    clickstreamMetricsHelper.createClickStreamMetricEvent(
                            "ReceiptAdClickListener",
                            null, MerchUsageInfo.linkTapped(storeId, widget.getContentId()));

            addAmabotClickMetric(clickStreamMetricsEvent, widget);
            clickStreamMetricsEvent.addString("DestinationUri", destinationUri);
            clickStreamMetricsEvent.addCounter("DeepLinkError", 0);
            LOGGER.debug("Opening destination {}", destinationUri);
            try {
                deepLinkManager.handleProtocol((RichardActivity) getActivity(), destinationUri,
                        storeId);
            } catch (DeepLinkValidationException e) {
                LOGGER.error("Unable to process destination '{}'", destinationUri, e);
                clickStreamMetricsEvent.addCounter("DeepLinkError", 1);

                errorDialog = UiUtils.dismissIfPresent(errorDialog);
                errorDialog = new ErrorBuilder(getActivity(), e)
                        .withFeature("Receipt.Detail")
                        .build();
                errorDialog.show();
            } finally {
                clickstreamMetricsHelper.recordClickstreamMetricEvent(clickStreamMetricsEvent);
            }
        }

        /**
         * The click is linked to its impression only if onWidgetAppeared stored a request id;
         * otherwise MissingImpressionRequestId is recorded as 1.
         */
        private void addAmabotClickMetric(ClickStreamMetricsEvent metricsEvent,
                MetricDecoratedWidget widget) {
            String impressionRequestId = widget.getImpressionRequestId();
            if (impressionRequestId == null) {
                metricsEvent.addCounter("MissingImpressionRequestId", 1);
            } else {
                metricsEvent.addCounter("MissingImpressionRequestId", 0);
                AmabotMetricsHelper.addClick(
                        metricsEvent, widget.getPlacementId(), impressionRequestId);
            }
        }
    }
}
