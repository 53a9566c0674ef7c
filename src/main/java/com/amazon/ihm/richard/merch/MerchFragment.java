/*
 * Shows a page of merch widgets: newInstance stores a store, page and list of slots as arguments,
 * onStart runs a loader that fetches the widgets from the merch cache manager off the main thread,
 * and onLoadSuccess orders them by mobile slot into a MerchAdapter on a RecyclerView. The
 * lifecycle order matters: onCreate takes services from the application, onCreateView binds the
 * views, onActivityCreated reads the arguments and attaches dividers and the impression tracker,
 * and onStop destroys the loader. Impressions, product taps and link taps each record clickstream
 * events, and a click reuses the impression request ID stored on its widget.
 */
package com.amazon.ihm.richard.merch;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.TitleWidgetContent;
import com.amazon.ihm.fence.Widget;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.AppConstants;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.deeplinking.CategoryNotFoundException;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.deeplinking.DeepLinkValidationException;
import com.amazon.ihm.richard.menu.ProductDetailFragment;
import com.amazon.ihm.richard.metrics.AmabotMetricsHelper;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.MerchUsageInfo;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ChildViewsVisibilityTracker;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.views.merch.OnProductClickListener;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the merch content and is able to load the content for a
 * particular pageId. The merch content consists of a list of widgets.
 */
public class MerchFragment extends RichardFragmentBase {

    /** The location where the divider should be added. */
    @IntDef({ DIVIDER_LOCATION_NONE, DIVIDER_LOCATION_MIDDLE, DIVIDER_LOCATION_END })
    public @interface DividerLocation {}

    /** No divider is shown. */
    public static final int DIVIDER_LOCATION_NONE = 0;
    /** The divider is placed between widgets. */
    public static final int DIVIDER_LOCATION_MIDDLE = 2;
    /** The divider is placed after the last widget. */
    public static final int DIVIDER_LOCATION_END = 4;

    /** ID of the loader that loads the page content. */
    public static final int SCHEDULED_CONTENT_LOADER = 0;

    /**
     * Twenty slots named with SLOT_MOBILE_FORMAT, so ALL_MOBILE_SLOTS runs from mobile-1 to
     * mobile-20 and ALL_SLOTS, with the title slot added, holds 21 entries.
     */
    public static final int NUMBER_OF_MOBILE_SLOTS = 20;
    public static final String SLOT_MOBILE_FORMAT = "mobile-%d";

    public static final String SLOT_TITLE = "title";

    /** Lists all possible slots. */
    public static final List<String> ALL_SLOTS;

    /** Lists all possible mobile slots. */
    public static final List<String> ALL_MOBILE_SLOTS;

    static {
        // Built once at class load; slot numbers start at 1, not 0.
        final List<String> mobileSlots = new ArrayList<>();
        for (int i = 1; i <= NUMBER_OF_MOBILE_SLOTS; i++) {
            // A fixed locale keeps the slot keys the same on every device, since String.format
            // would otherwise use the default locale's digits.
            mobileSlots.add(String.format(AppConstants.DEFAULT_LOCALE, SLOT_MOBILE_FORMAT, i));
        }

        // Both lists are immutable copies, so callers can share them but not change them.
        ALL_MOBILE_SLOTS = ImmutableList.copyOf(mobileSlots);
        // The title slot comes first, then mobile-1 through mobile-20 in order.
        ALL_SLOTS = ImmutableList.<String>builder().add(SLOT_TITLE).addAll(ALL_MOBILE_SLOTS).build();
    }

    /**
     * Bundle keys read back in onActivityCreated, onStart and showDividersIfPresent; the incoming
     * ref marker is stored under its own literal key in newInstance.
     */
    public static final String ARGS_STORE_ID = "StoreId";
    public static final String ARGS_MERCHANT_ID = "MerchantId";
    public static final String ARGS_PAGE_ID = "PageId";
    public static final String ARGS_PAGE_TYPE = "PageType";
    public static final String ARGS_SLOTS = "Slots";
    public static final String ARGS_DIVIDER_LOCATION = "DividerLocation";
    public static final String ARGS_DIVIDER_DRAWABLE_RES = "Divider";

    /**
     * Creates a new {@link MerchFragment}.
     *
     * @param storeId
     *                 The ID of the store.
     * @param merchantId
     *                 The merchant's ID.
     * @param pageType
     *                 The page type.
     * @param pageId
     *                 The page ID.
     * @param slots
     *                 The slots to load.
     * @return
     *                 The newly created MerchFragment.
     */
    public static MerchFragment newInstance(final String storeId, final String merchantId,
            final String pageType, final String pageId, final Collection<String> slots) {
        // Delegates with no incoming ref marker.
        return newInstance(storeId, merchantId, pageType, pageId, slots,
                null);
    }

    /**
     * Creates a new {@link MerchFragment}.
     *
     * @param storeId
     *                 The ID of the store.
     * @param merchantId
     *                 The merchant's ID.
     * @param pageType
     *                 The page type.
     * @param pageId
     *                 The page ID.
     * @param slots
     *                 The slots to load.
     * @param incomingRefMarker
     *                 The refmarker view from which navigation occurred.
     * @return
     *                 The newly created MerchFragment.
     */
    public static MerchFragment newInstance(final String storeId, final String merchantId,
                                            final String pageType, final String pageId, final Collection<String> slots, final String incomingRefMarker) {
        // Passes a null divider drawable, so the location 0 is never stored and no divider is
        // drawn.
        return newInstance(storeId, merchantId, pageType, pageId, slots, null,
                0, incomingRefMarker);
    }

    /**
     * Creates a new {@link MerchFragment}.
     *
     * @param storeId
     *                 The ID of the store.
     * @param merchantId
     *                 The merchant's ID.
     * @param pageType
     *                 The page type.
     * @param pageId
     *                 The page ID.
     * @param slots
     *                 The slots to load.
     * @param dividerDrawableRes
     *                 The drawable resource reference to draw between the {@code Widget}s.
     * @param dividerLocation
     *                 The location of the divider. Can only have one value in {@code NONE, MIDDLE, END}.
     * @return
     *                 The newly created MerchFragment.
     */
    public static MerchFragment newInstance(final String storeId, final String merchantId,
            final String pageType, final String pageId, final Collection<String> slots,
            @Nullable final Integer dividerDrawableRes,
            @DividerLocation final int dividerLocation) {
        // Same as the full overload, with no incoming ref marker.
        return newInstance(storeId, merchantId, pageType, pageId, slots, dividerDrawableRes,
                dividerLocation, null);

    }

    /**
     * Creates a new {@link MerchFragment}.
     *
     * @param storeId
     *                 The ID of the store.
     * @param merchantId
     *                 The merchant's ID.
     * @param pageType
     *                 The page type.
     * @param pageId
     *                 The page ID.
     * @param slots
     *                 The slots to load.
     * @param dividerDrawableRes
     *                 The drawable resource reference to draw between the {@code Widget}s.
     * @param dividerLocation
     *                 The location of the divider. Can only have one value in {@code NONE, MIDDLE, END}.
     * @param incomingRefMarker
     *                 The RefMarker from which navigation occurred.
     * @return
     *                 The newly created MerchFragment.
     */
    public static MerchFragment newInstance(final String storeId, final String merchantId,
            final String pageType, final String pageId, final Collection<String> slots,
            @Nullable final Integer dividerDrawableRes,
            @DividerLocation final int dividerLocation,
            final String incomingRefMarker) {
        // All inputs go into the arguments Bundle so they survive the fragment being recreated;
        // the fields are filled from it later in onActivityCreated.
        final Bundle arguments = new Bundle();
        arguments.putString(ARGS_STORE_ID, storeId);
        arguments.putString(ARGS_MERCHANT_ID, merchantId);
        arguments.putString(ARGS_PAGE_ID, pageId);
        arguments.putString(ARGS_PAGE_TYPE, pageType);
        arguments.putString("IncomingRefMarker", incomingRefMarker);
        // Copied into an ArrayList because that is the list type Bundle stores; slots must not be
        // null, since the copy constructor rejects null.
        arguments.putStringArrayList(ARGS_SLOTS, new ArrayList<>(slots));
        // The divider keys are written only when a drawable is given; without them
        // showDividersIfPresent reads a drawable of 0 and adds nothing, whatever dividerLocation
        // was passed.
        if (dividerDrawableRes != null) {
            arguments.putInt(ARGS_DIVIDER_DRAWABLE_RES, dividerDrawableRes);
            arguments.putInt(ARGS_DIVIDER_LOCATION, dividerLocation);
        }

        final MerchFragment fragment = new MerchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MerchFragment.class);

    private String storeId;
    private String merchantId;
    private String pageType;
    private String pageId;

    /**
     * Set true once the adapter callback reports success; a later onStartLoading then logs page
     * load success at once, and onLoaderReset clears it.
     */
    private boolean didDisplayAtfImages;
    /**
     * Replaced by the loader on every start and forced load, abandoned on stop or reset, and
     * finished by logPageLoadSuccess or onError.
     */
    private PageLoadProfiler pageLoadProfiler;
    private MerchCacheManager merchCacheManager;
    private MetricsFactory metricsFactory;
    private DeepLinkManager deepLinkManager;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    /**
     * Created in onActivityCreated; detached and cleared in onDestroyView.
     */
    private ChildViewsVisibilityTracker widgetViewsVisibilityTracker;

    /**
     * Set to the parent fragment when it implements the interface; every use is null-checked.
     */
    private MerchFragmentListener merchFragmentListener;

    /**
     * Filled by the generated view binder in onCreateView and cleared on unbind, so both are
     * usable only while the view exists.
     */
    @Bind(R.id.widget_container) RecyclerView widgetContainer;
    @Bind(R.id.progress_bar) ProgressBar progressBar;

    @Override
    public int getHeader() {
        return R.string.menu_label_discover;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Services are taken from the application once per fragment instance, before any view or
        // loader code uses them.
        final RichardApplication app = RichardApplication.fromContext(getContext());
        merchCacheManager = app.getMerchCacheManager();
        metricsFactory = app.getMetricsFactory();
        deepLinkManager = app.getDeepLinkManager();
        clickstreamMetricsHelper = app.getClickstreamMetricsHelper();
        merchFragmentListener = AndroidUtils.safeCast(MerchFragmentListener.class, getParentFragment());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so widgetContainer is already bound when the divider and
        // tracker are attached to it.
        final Bundle arguments = getArguments();
        storeId = arguments.getString(ARGS_STORE_ID);
        merchantId = arguments.getString(ARGS_MERCHANT_ID);
        pageType = arguments.getString(ARGS_PAGE_TYPE);
        pageId = arguments.getString(ARGS_PAGE_ID);

        // Reset so a new view does not count the previous load's images as displayed.
        didDisplayAtfImages = false;

        showDividersIfPresent(arguments);
        attachWidgetImpressionLogger();
    }

    @Override
    public void onStart() {
        super.onStart();

        final Bundle arguments = getArguments();
        // initLoader returns the loader still registered under this ID if there is one, and
        // forceLoad then fetches again; because onStop destroys the loader, each start normally
        // builds a new one whose callbacks capture the fields read in onActivityCreated.
        getLoaderManager().initLoader(SCHEDULED_CONTENT_LOADER, null,
                new ScheduledContentLoaderCallbacks(storeId, pageType, pageId,
                        arguments.getStringArrayList(ARGS_SLOTS)))
                .forceLoad();

        // Logs the page-opened event on every start, including returns to this fragment, not only
        // on first creation.
        clickstreamMetricsHelper.logRefMarker("MerchFragment", incomingRefMarker,
                MerchUsageInfo.merchPageOpened(this.storeId, this.pageId));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes any error dialog left open and drops the loader with its callbacks; the next
        // onStart creates them again.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
        getLoaderManager().destroyLoader(SCHEDULED_CONTENT_LOADER);
    }

    private void attachWidgetImpressionLogger() {
        // The tracker identifies each visible child by its widget's slot; the casts rely on the
        // adapter set in onLoadSuccess, whose holders are MerchAdapter.WidgetViewHolder wrapping a
        // MetricDecoratedWidget.
        final ChildViewsVisibilityTracker.ViewIdProvider viewIdProvider = new ChildViewsVisibilityTracker.ViewIdProvider() {
            @Override
            public Object getId(View child) {
                final MerchAdapter.WidgetViewHolder widgetViewHolder = (MerchAdapter.WidgetViewHolder) widgetContainer.getChildViewHolder(child);
                final MetricDecoratedWidget viewWidget = (MetricDecoratedWidget) widgetViewHolder.getWidget();

                return viewWidget.getSlot();
            }
        };

        final ChildViewsVisibilityTracker.OnChildViewVisibilityChangedListener visibilityListener = new ChildViewsVisibilityTracker.OnChildViewVisibilityChangedListener() {
            @Override
            public void onViewAppeared(View view) {
                final MerchAdapter.WidgetViewHolder widgetViewHolder = (MerchAdapter.WidgetViewHolder) widgetContainer.getChildViewHolder(view);
                final MetricDecoratedWidget widget = (MetricDecoratedWidget) widgetViewHolder.getWidget();
                final String slot = widget.getSlot();

                // Each time a widget view appears, one impression event is built for its slot and
                // recorded.
                final ClickStreamMetricsEvent event = clickstreamMetricsHelper.createClickStreamMetricEvent("MerchFragment",
                                        null, MerchUsageInfo.widgetSeen(storeId, widget.getContentId()));
                AmabotMetricsHelper.addImpression(event, merchantId, pageType, pageId, ImmutableMap.<String, Widget>of(slot, widget));
                clickstreamMetricsHelper.recordClickstreamMetricEvent(event);
                // The impression's request ID is kept on the widget so addAmabotClickMetric can
                // tie a later click to it; a click before any impression finds null there.
                widget.setImpressionRequestId(event.getRequestId());
            }

            // A disappearing view records nothing.
            @Override
            public void onViewDisappeared(View view) {
            }
        };

        widgetViewsVisibilityTracker = ChildViewsVisibilityTracker.track(widgetContainer,
                        viewIdProvider, visibilityListener);
    }

    private void showDividersIfPresent(final Bundle arguments) {
        // Both values have defaults when absent: the location falls back to NONE and the drawable
        // to 0.
        final int dividerLocation = arguments.getInt(ARGS_DIVIDER_LOCATION, DIVIDER_LOCATION_NONE);
        final int dividerRes = arguments.getInt(ARGS_DIVIDER_DRAWABLE_RES, 0);
        // A zero drawable means no divider was requested, whatever the location, and a nonzero
        // drawable with location NONE also adds nothing; for example, a drawable with location
        // MIDDLE (2) adds one decoration that draws between widgets.
        if (dividerRes == 0) {
            return;
        } else if (dividerLocation != DIVIDER_LOCATION_NONE) {
            widgetContainer
                    .addItemDecoration(new HorizontalDividerItemDecoration(getContext(), dividerLocation, dividerRes));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.merch_fragment, container, false);
        // Fills widgetContainer and progressBar through the generated view binder before any later
        // lifecycle step touches them.
        ButterKnife.bind(this, view);

        AndroidUtils.setNestedScrollingEnabled(widgetContainer, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The tracker is detached before unbinding clears widgetContainer; nulling the field makes
        // a repeated call skip this step.
        if (widgetViewsVisibilityTracker != null) {
            widgetViewsVisibilityTracker.detach();
            widgetViewsVisibilityTracker = null;
        }

        ButterKnife.unbind(this);
    }

    /**
     * Notifies the listener, if provided, that the merch widgets have
     * been loaded and rendered on the screen. Also logs the time it
     * took for the above the fold images to finish loading and be
     * displayed.
     *
     * @param timer
     *                 The timer to stop, to compute the page load performance.
     */
    private void logPageLoadSuccess(final PageLoadProfiler timer) {
        // onSuccess is called on the profiler before getTime, so the listener receives the time as
        // of that call.
        timer.onSuccess();
        if (merchFragmentListener != null) {
            merchFragmentListener.onMerchAboveTheFoldReady(timer.getTime());
        }
    }

    /**
     * Adds the Amabot/Clickstream click metric to the given {@link ClickStreamMetricsEvent}.
     *
     * @param event
     *                 The event to modify.
     * @param widget
     *                 The widget responsible for the click. If missing an impression request id,
     *                 an issue will be logged.
     */
    private void addAmabotClickMetric(final ClickStreamMetricsEvent event, final MetricDecoratedWidget widget) {
        final String impressionRequestId = widget.getImpressionRequestId();
        // The counter is 1.0 when no impression has been recorded for the widget yet, and 0.0
        // otherwise.
        event.addCounter("MissingImpressionRequestId", impressionRequestId == null ? 1.0 : 0.0);

        if (impressionRequestId == null) {
            AndroidUtils.dCheck(LOGGER, "Impression request id is missing for widget: {}", widget);
        }

        // The click is still added, with a null impression ID, when the ID is missing.
        AmabotMetricsHelper.addClick(event, widget.getPlacementId(), impressionRequestId);
    }

    /**
     * Listener of the MerchFragment, used to notify the creator that some events took place:
     *
     * <ul>
     * <li>the above the fold images have finished loading</li>
     * <li>the widgets have been loaded</li>
     * </ul>
     */
    public interface MerchFragmentListener {

        /**
         * Notifies the creator that the above the fold images have finished loading.
         *
         * @param loadTime
         *                  The amount of time it took for the images to finish loading.
         */
        void onMerchAboveTheFoldReady(long loadTime);

        /**
         * Notifies the listener that the widgets have been loaded and
         * are ready to be used.
         *
         * @param widgets
         *                 The widgets that have just been loaded.
         */
        void onMerchWidgetsLoaded(Map<String, Widget> widgets);
    }

    /**
     * Retry action for the load error dialog: shows the spinner again and reloads through the
     * loader registered in onStart, so the same callbacks and slots apply.
     */
    private class RetryLoaderRunnable implements Runnable {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
            getLoaderManager().getLoader(SCHEDULED_CONTENT_LOADER).forceLoad();
        }
    }

    /**
     * Cancel action for the load error dialog: leaves this page by popping the fragment back
     * stack.
     */
    private class PopBackstackRunnable implements Runnable {
        @Override
        public void run() {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Creates click listener for a product.
     */
    private final class OpenProductDetailsOnProductClickListenerFactory implements
            MerchAdapter.OnProductClickListenerFactory<MetricDecoratedWidget> {

        @Override
        public OnProductClickListener createOnProductClickListener(final MetricDecoratedWidget widget) {
            // Each widget gets its own listener, which captures the current activity and store ID.
            return new OpenProductDetailsOnProductClickListener(getActivity(), storeId, widget);
        }
    }

    /**
     * OnProductClickListener to show the product details fragment.
     */
    private final class OpenProductDetailsOnProductClickListener implements OnProductClickListener {

        private final FragmentActivity activity;
        private final String storeId;
        private final MetricDecoratedWidget widget;

        private OpenProductDetailsOnProductClickListener(final FragmentActivity activity,
                                                         final String storeId,
                                                         final MetricDecoratedWidget widget) {
            this.activity = activity;
            this.storeId = storeId;
            this.widget = widget;
        }

        @Override
        public void onClick(final View view, final Product product) {
            LOGGER.debug("Clicked product {}. Showing product details!", product.getAsin());

            // Opens the product details with the widget's ref marker and shows them through the
            // activity's support fragment manager with no tag.
            final ProductDetailFragment detailsFragment =
                    ProductDetailFragment.newInstance(storeId,
                            product.getAsin(), product, null, null, widget.getRefMarker());
            detailsFragment.show(activity.getSupportFragmentManager(), null);

            // The tap event names the product ASIN and the widget's content ID, and
            // addAmabotClickMetric links it to the widget's impression.
            final ClickStreamMetricsEvent event = clickstreamMetricsHelper.createClickStreamMetricEvent("MerchFragment",
                                    null, MerchUsageInfo.productTapped(storeId, product.getAsin(), widget.getContentId()));
            addAmabotClickMetric(event, widget);
            clickstreamMetricsHelper.recordClickstreamMetricEvent(event);
        }
    }

    /**
     * Creates clicked links.
     */
    private final class OnMerchLinkClickedListenerFactory implements MerchAdapter.OnMerchLinkClickedListenerFactory<MetricDecoratedWidget> {

        @Override
        public View.OnClickListener createOnMerchLinkClickedListener(final String uri, final MetricDecoratedWidget widget) {
            // A new listener is made for each link, so each holds its own URI and widget.
            return new OnMerchLinkClickedListener(uri, widget);
        }
    }

    /**
     * Attempts to navigate to the provided URI.
     */
    private final class OnMerchLinkClickedListener implements View.OnClickListener {

        private final String destinationUri;
        private final MetricDecoratedWidget widget;

        private OnMerchLinkClickedListener(final String destinationUri, final MetricDecoratedWidget widget) {
            // The widget's ref marker is appended once, at construction, so every click opens the
            // same final URI.
            this.destinationUri = DeepLinkManager.appendRefMarkerToUri(destinationUri, widget.getRefMarker());
            this.widget = widget;
        }

        @Override
        public void onClick(View view) {
            final ClickStreamMetricsEvent event = clickstreamMetricsHelper.createClickStreamMetricEvent("MerchClickListener",
                                    null, MerchUsageInfo.linkTapped(storeId, widget.getContentId()));
            addAmabotClickMetric(event, widget);

            event.addString("DestinationUri", destinationUri);
            // Written as 0.0 up front and again as 1.0 only when validation fails, so every link
            // click reports this counter.
            event.addCounter("DeepLinkError", 0.0);

            LOGGER.debug("Opening destination {}", destinationUri);

            // Only DeepLinkValidationException is handled here; the finally block records the
            // event whether handling succeeds, fails validation or throws anything else.
            try {
                deepLinkManager.handleProtocol((RichardActivity) getActivity(), destinationUri, storeId);
            } catch (final DeepLinkValidationException e) {
                LOGGER.error("Unable to process destination '{}'", destinationUri, e);

                event.addCounter("DeepLinkError", 1.0);
                /**
                 * Dismisses any error dialog already displayed before
                 * showing the new one.
                 */
                UiUtils.dismissIfPresent(errorDialog);

                // A missing category gets its own title and message; any other validation failure
                // uses the builder's defaults.
                if (e.getCause() instanceof CategoryNotFoundException) {
                    errorDialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("Menu.Merch.Navigation")
                            .withTitle(R.string.heading_something_went_wrong)
                            .withMessage(R.string.category_cannot_be_shown)
                            .build();
                } else {
                    errorDialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("Menu.Merch.Navigation")
                            .build();
                }

                // The new dialog is kept in errorDialog so onStop can dismiss it.
                errorDialog.show();
            } finally {
                clickstreamMetricsHelper.recordClickstreamMetricEvent(event);
            }
        }
    }

    /**
     * Loads the scheduled content for the page in question.
     */
    private class ScheduledContentLoaderCallbacks extends ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<Map<String, Widget>> {

        /**
         * These are the values captured at onStart; the loader reads them, not the fragment's
         * fields.
         */
        private final String storeId;
        private final String pageType;
        private final String pageId;
        private final Collection<String> slots;

        public ScheduledContentLoaderCallbacks(final String storeId,
                                               final String pageType,
                                               final String pageId,
                                               final Collection<String> slots) {
            this.storeId = storeId;
            this.pageType = pageType;
            this.pageId = pageId;
            this.slots = slots;
        }

        @Override
        public Loader<AsyncTaskResult<Map<String, Widget>>>
                onCreateLoader(final int id, final Bundle args) {
            // The spinner appears when the loader is created and is hidden again by onLoadFailure
            // or onLoadSuccess.
            progressBar.setVisibility(View.VISIBLE);

            return new ExceptionHandlingAsyncTaskLoader<Map<String, Widget>>(getContext()) {

                @Override
                protected Map<String, Widget> loadInBackgroundInternal() throws Exception {
                    // Runs off the main thread, as AsyncTaskLoader work does.
                    return merchCacheManager.getScheduledContent(storeId, pageType, pageId, slots);
                }

                @Override
                protected void onStartLoading() {
                    // A fresh profiler is made on each start; if the adapter already reported the
                    // images displayed, success is logged at once.
                    pageLoadProfiler =
                            new PageLoadProfiler(metricsFactory, "MerchFragment");
                    super.onStartLoading();

                    if (didDisplayAtfImages) {
                        logPageLoadSuccess(pageLoadProfiler);
                    }
                }

                @Override
                protected void onForceLoad() {
                    // A forceLoad from onStart or a retry replaces the profiler again, so timing
                    // starts with the fetch it measures.
                    pageLoadProfiler =
                            new PageLoadProfiler(metricsFactory, "MerchFragment");
                    super.onForceLoad();
                }

                @Override
                protected void onStopLoading() {
                    super.onStopLoading();
                    // Stopping marks the current measurement as abandoned.
                    pageLoadProfiler.onAbandoned();
                }
            };
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<Map<String, Widget>>> loader) {
            // Cleared so the next loader's onStartLoading does not log success before its own
            // images are shown.
            didDisplayAtfImages = false;
            pageLoadProfiler.onAbandoned();
        }

        @Override
        protected void onLoadFailure(final Loader<AsyncTaskResult<Map<String, Widget>>> loader, final Exception e) {
            progressBar.setVisibility(View.GONE);
            LOGGER.error("Error loading merch content!", e);

            // The retry-or-cancel dialog appears only when notifyListenerException returns false;
            // either way the profiler records the error.
            if (!notifyListenerException(e)) {
                final ErrorBuilder builder = new ErrorBuilder(getActivity(), e)
                        .withFeature("Menu.Merch").onRetry(new RetryLoaderRunnable())
                        .onCancel(new PopBackstackRunnable());

                errorDialog = builder.build();
                errorDialog.show();
            }

            pageLoadProfiler.onError(e);
        }

        @Override
        protected void onLoadSuccess(final Loader<AsyncTaskResult<Map<String, Widget>>> loader,
                                     final Map<String, Widget> data) {
            progressBar.setVisibility(View.GONE);
            LOGGER.debug("Received {} widgets", data.size());

            final MetricEvent event = pageLoadProfiler.getMetricEvent();
            // Written as 0.0 on every success and again as 1.0 for an empty result, which also
            // records the requested store, page type, page and slots.
            event.addCounter("NoScheduledContent", 0.0);

            // An empty map sets no adapter and counts as a finished page load at once, since there
            // are no images to wait for; the listener still receives the empty map.
            if (data.isEmpty()) {
                event.addCounter("NoScheduledContent", 1.0);
                event.addString("StoreId", storeId);
                event.addString("PageType", pageType);
                event.addString("PageId", pageId);
                event.addString("Slots", slots.toString());

                logPageLoadSuccess(pageLoadProfiler);

                if (merchFragmentListener != null) {
                    merchFragmentListener.onMerchWidgetsLoaded(data);
                }
                return;
            }

            // The title slot only sets the action bar title, and only when its type is TITLE; it
            // is never added to the widget list.
            final Widget titleWidget = data.get(SLOT_TITLE);
            if (titleWidget != null && "TITLE".equals(titleWidget.getType())) {
                final TitleWidgetContent content = (TitleWidgetContent) titleWidget.getContent();
                setActionBarTitle(content.getTitle());
            }

            final ImmutableList.Builder<MetricDecoratedWidget> builder = ImmutableList.builder();
            // Widgets are ordered by slot number, not by map order, and missing slots are skipped;
            // for example, data holding title, mobile-3 and mobile-1 gives the list [mobile-1,
            // mobile-3], and keys not in ALL_MOBILE_SLOTS are ignored.
            for (String expectedSlot : ALL_MOBILE_SLOTS) {
                final Widget widget = data.get(expectedSlot);
                if (widget == null) {
                    LOGGER.debug("No widget scheduled for : " + expectedSlot);
                    continue;
                }

                // Wrapping records the slot, which the impression tracker uses as the view ID and
                // which later carries the impression request ID.
                builder.add(new MetricDecoratedWidget(widget, expectedSlot));
            }

            // Passed to the adapter: onSuccess stops the profiler and marks the images as
            // displayed, and onException records the error on the profiler.
            final Callback callback = new Callback() {

                @Override
                public void onSuccess() {
                    logPageLoadSuccess(pageLoadProfiler);
                    didDisplayAtfImages = true;
                }

                @Override
                public void onException(Exception e) {
                    pageLoadProfiler.onError(e);
                }
            };

            // Each successful load replaces the adapter with a new one holding the ordered widgets
            // and both click listener factories.
            widgetContainer.setAdapter(new MerchAdapter<>((RichardActivity) getActivity(),
                    metricsFactory, builder.build(), new OpenProductDetailsOnProductClickListenerFactory(),
                    new OnMerchLinkClickedListenerFactory(), callback));

            // After the adapter is set, the listener receives the full loaded map, title slot
            // included.
            if (merchFragmentListener != null) {
                merchFragmentListener.onMerchWidgetsLoaded(data);
            }
        }
    }
}
