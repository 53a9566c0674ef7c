/*
 * Shows a bottom sheet where the user picks bag quantities for a store session and submits them.
 * newInstance packs the products, store id, session id and an eligibility-check start time into
 * arguments, and onCreate reads them back and takes shared services from the application.
 * onCreateView binds the layout and fills the list adapter, while onViewCreated sets the layout
 * manager and starts the page-load metric. Tapping add sums the chosen quantities, shows a
 * blocking progress dialog and schedules an async task whose callback handles success,
 * cancellation or failure.
 */
package com.amazon.ihm.richard.bags;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.BagQuantity;
import com.amazon.ihm.fence.NonRetryableException;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ButtonWithFont;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.util.ViewRenderedMetricHelper;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class BagSelectionBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; a value written under one key must be read
     * back under the same key.
     */
    public static final String ARG_STORE_ID = "StoreId";
    public static final String ARG_SESSION_ID = "SessionId";
    public static final String ARG_ELIGIBILITY_CHECK_START_TIME = "BagsEligibilityStartTime";
    public static final String ARG_BAG_PRODUCTS = "BAGPRODUCTS";
    ProgressDialog progressDialog;
    @Bind(R.id.bags_recycler_view)
    RecyclerView bagsRecyclerView;
    @Bind(R.id.bags_add_button)
    ButtonWithFont addButton;
    private BagsListAdapter bagsListAdapter;
    private List<Product> bags;
    private String storeId;
    private String sessionId;
    private BagManager bagManager;
    /**
     * Event id sent with every add request, retries included; it is read from the bag manager in
     * onCreate and onViewCreated, and reset in the manager only after a successful add.
     */
    private String addBagsRequestEventId;
    /**
     * Sum of the quantities in the last submitted request, kept so the success message can pick
     * its plural form from it.
     */
    private int submittedBagTotal;
    private TaskScheduler taskScheduler;
    /**
     * Current failure dialog; each new one is passed to UiUtils.replaceDialog together with this
     * value, and the result is stored back here.
     */
    private Dialog errorDialog;
    private MetricsFactory metricsFactory;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    private PageLoadProfiler pageLoadProfiler;
    /**
     * Created for each add attempt, closed by the task callback, and set to null in onPause so a
     * late callback skips reporting on it.
     */
    private PageLoadProfiler addBagsProfiler;
    private AccessibilityHelper accessibilityHelper;

    /**
     * Fails with NullPointerException when bags is null; storeId and sessionId are stored as
     * given. The start time lets the page-load metric count time spent before the sheet existed.
     */
    public static BagSelectionBottomSheetDialogFragment newInstance(final List<Product> bags, final String storeId,
                                                                    final String sessionId,
                                                                    long bagsEligibilityStartTime) {
        Preconditions.checkNotNull(bags);
        final Bundle arguments = new Bundle();
        arguments.putString(ARG_STORE_ID, storeId);
        arguments.putString(ARG_SESSION_ID, sessionId);
        arguments.putLong(ARG_ELIGIBILITY_CHECK_START_TIME, bagsEligibilityStartTime);
        //wrap bags into a collection that can be parcelable
        arguments.putParcelableArrayList(ARG_BAG_PRODUCTS, new ArrayList<>(bags));
        final BagSelectionBottomSheetDialogFragment fragment = new
                BagSelectionBottomSheetDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity's application must be a RichardApplication or this cast throws; the
        // required services are null-checked here so a missing one fails at creation rather than
        // on first use.
        final RichardApplication currentApplication = (RichardApplication) getActivity().getApplication();
        bagManager = Preconditions.checkNotNull(currentApplication.getBagManager());
        taskScheduler = Preconditions.checkNotNull(currentApplication.getTaskScheduler());
        metricsFactory = Preconditions.checkNotNull(currentApplication.getMetricsFactory());
        accessibilityHelper = currentApplication.getAccessibilityHelper();

        // Requires arguments set by newInstance; getLong below yields 0 if the start-time key is
        // absent.
        final Bundle arguments = getArguments();
        storeId = arguments.getString(ARG_STORE_ID);
        sessionId = arguments.getString(ARG_SESSION_ID);
        bags = arguments.getParcelableArrayList(ARG_BAG_PRODUCTS);
        long eligibilityCheckStartTime = arguments.getLong(ARG_ELIGIBILITY_CHECK_START_TIME);
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "GetEligibleBags", eligibilityCheckStartTime);
        addBagsRequestEventId = bagManager.getAddBagsEventId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports the GetEligibleBags load as successful once the view is displayed, measured from
        // the eligibility-check start time.
        ViewRenderedMetricHelper.logSuccessWhenDisplayed(view, pageLoadProfiler);

        bagsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RichardApplication richardApplication = (RichardApplication) getActivity().getApplication();
        bagManager = richardApplication.getBagManager();
        taskScheduler = richardApplication.getTaskScheduler();
        // clickstreamMetricsHelper is assigned only here, so onClickAdd relies on onViewCreated
        // having run.
        clickstreamMetricsHelper = richardApplication.getClickstreamMetricsHelper();
        addBagsRequestEventId = bagManager.getAddBagsEventId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bag_selection_dialog_fragment, container, false);
        // Must run before setBagProducts, because it fills bagsRecyclerView and addButton, which
        // that method uses.
        ButterKnife.bind(this, rootView);

        setBagProducts(bags);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes the sheet rather than keeping it, and marks both profilers abandoned.
        dismiss();
        pageLoadProfiler.onAbandoned();
        if (addBagsProfiler != null) {
            addBagsProfiler.onAbandoned();
            addBagsProfiler = null;
        }
    }

    /**
     * The total listener enables add only while the total is above zero: a total of 0 disables it,
     * and a total of 2 enables it.
     */
    private void setBagProducts(List<Product> bags) {
        bagsListAdapter = new BagsListAdapter(bags, new TotalBagQuantityChangeListener() {
            @Override
            public void onBagTotalQuantityChanged(int bagTotal) {
                addButton.setEnabled(bagTotal > 0);
            }
        }, accessibilityHelper);
        bagsRecyclerView.setAdapter(bagsListAdapter);
        bagsListAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.bags_add_button)
    public void onClickAdd() {
        // The progress dialog goes up first, a fresh AddBags profiler is started for this attempt,
        // and then the request is scheduled.
        setProgressLoadingState(true);
        addBagsProfiler = new PageLoadProfiler(metricsFactory, "AddBags");
        addBags();

        clickstreamMetricsHelper.logClickstreamMetric("BagFees", BagUsageInfo.getTapOnPurchaseBagsUsageInfo(clickstreamMetricsHelper.getAppVersionMetric()));

    }

    /**
     * Reads the adapter's current quantities, stores their sum for the success message and
     * schedules the request. The event id is unchanged until a success, so retries through this
     * method resend the same id.
     */
    private void addBags() {
        final List<BagQuantity> bagQuantities = bagsListAdapter.getBagQuantities();
        submittedBagTotal = sumBagQuantities(bagQuantities);

        CancellableCallback<Void> addBagsTaskCallback = new AddBagsTaskCallback();

        final AddBagsAsyncTask addBagsTask = new AddBagsAsyncTask(bagManager, addBagsRequestEventId, bagQuantities,
                storeId, sessionId, addBagsTaskCallback);
        taskScheduler.schedule(addBagsTask);
    }

    /**
     * For quantities 2 and 3 this returns 5; an empty list returns 0.
     */
    private int sumBagQuantities(List<BagQuantity> bagQuantities) {
        int sum = 0;
        for (BagQuantity bag : bagQuantities) {
            sum += bag.getQuantity();
        }
        return sum;
    }

    @OnClick(R.id.bags_cancel_button)
    public void onClickCancel() {
        dismiss();
    }

    /**
     * Must run on the main thread. false dismisses the existing dialog. true builds and shows a
     * new indeterminate, non-cancelable dialog, so the user cannot close it while the request
     * runs.
     */
    private void setProgressLoadingState(boolean isInProgress) {
        StricterMode.expectMainThread();
        if (progressDialog != null && !isInProgress) {
            progressDialog.dismiss();
        } else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getContext().getString(R.string.refund_progress_message));
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.spinner));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Receives the outcome of the scheduled add task. Every path closes the current profiler if
     * one is set, and hides the progress dialog.
     */
    private final class AddBagsTaskCallback implements CancellableCallback<Void> {

        @Override
        public void onCancel() {
            if (addBagsProfiler != null) {
                addBagsProfiler.onAbandoned();
            }
            // The task can finish after the fragment is gone, so the UI is touched only when
            // AndroidUtils.isFragmentValid accepts this fragment.
            if (AndroidUtils.isFragmentValid(BagSelectionBottomSheetDialogFragment.this)) {
                setProgressLoadingState(false);
                dismiss();
            }
        }

        @Override
        public void onSuccess(Void aVoid) {
            if (addBagsProfiler != null) {
                addBagsProfiler.onSuccess();
            }
            setProgressLoadingState(false);
            // Only with a live, non-finishing activity does it reset the event id and show the
            // confirmation. For example, submittedBagTotal 3 selects the plural form for 3 and
            // passes 3 as its format argument.
            if (getActivity() != null && !getActivity().isFinishing()) {
                bagManager.resetAddBagsEventId(addBagsRequestEventId);
                final String bagsConfirmationMessage = getContext().getResources().getQuantityString(R.plurals.bags_notification_success_message, submittedBagTotal, submittedBagTotal);
                final InAppNotification.Message notificationMessage = new InAppNotification.Message(bagsConfirmationMessage, R.color.alt_base);

                new InAppNotification.Builder(getActivity(), R.color.bags_success_notification_background_color,
                        notificationMessage)
                        .withDuration(getResources().getInteger(R.integer.bag_notification_ms))
                        .showImmediatelyWithNoRegardForOthers();
                dismiss();
            }
        }

        @Override
        public void onException(Exception e) {
            if (addBagsProfiler != null) {
                addBagsProfiler.onError(e);
            }
            setProgressLoadingState(false);

            // Failures are shown only while the sheet is visible. NonRetryableException shows a
            // notification and closes the sheet. Any other exception shows an error dialog whose
            // retry resends the request.
            if (isVisible()) {
                if (e instanceof NonRetryableException) {
                    final InAppNotification.Message failureMessage = new InAppNotification.Message(R.string.bags_error_fallback_message, R.color.alt_base);
                    new InAppNotification.Builder(getActivity(), R.color.inapp_notification_background,
                            failureMessage)
                            .withDuration(getResources().getInteger(R.integer.bag_notification_ms))
                            .showImmediatelyWithNoRegardForOthers();
                    dismiss();
                } else {
                    final Dialog dialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("BagFees")
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    StricterMode.expectMainThread();
                                    // The retry can come after the fragment is gone, so the
                                    // progress dialog is shown only if the fragment is still
                                    // valid; the request is rescheduled either way with a new
                                    // profiler.
                                    if (AndroidUtils.isFragmentValid(BagSelectionBottomSheetDialogFragment.this)) {
                                        setProgressLoadingState(true);
                                    }
                                    addBagsProfiler = new PageLoadProfiler(metricsFactory, "AddBags");
                                    addBags();
                                }
                            })
                            .build();
                    errorDialog = UiUtils.replaceDialog(errorDialog, dialog);
                }
            }
        }
    }

}
