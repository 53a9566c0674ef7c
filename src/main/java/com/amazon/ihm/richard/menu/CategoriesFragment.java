/*
 * Shows the subcategories of one store category, taken from the arguments written by newInstance,
 * as a grid or a list chosen by Style. On each resume it starts a timed load of the store's
 * category tree from the menu cache. On success it looks the category up and hands the
 * subcategories to the adapter and to the parent listener. On cancellation, failure or a bad
 * category it first offers the exception to notifyListenerException, and only if that declines
 * does it show an error dialog or go back. The page-load profiler is shared state: fetchCategories
 * creates it, onPause abandons and clears it, and results that arrive once the fragment is no
 * longer valid mark it abandoned. Category id -1 is the lines-of-trade page, which changes the
 * metric and feature names and starts with a placeholder image shown.
 */
package com.amazon.ihm.richard.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.metrics.CategoryListUsageInfo;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.GridDividerItemDecoration;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.NonRetryableException;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display the subcategories of a given category
 */
public class CategoriesFragment extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CategoriesFragment.class);
    /**
     * Bundle keys written by newInstance and read in onCreate; the incoming ref marker is stored
     * under its own literal key.
     */
    public static final String ARG_STORE_ID = "StoreId";
    public static final String ARG_CATEGORY_ID = "CategoryId";
    public static final String ARG_VERSION = "Version";
    public static final String ARG_STYLE = "Style";

    private String storeId;
    private String version;
    /**
     * Boxed so that an absent argument stays null for onCreate to detect; the comparisons with -1
     * elsewhere unbox it.
     */
    private Long categoryId;
    private Style style;

    /**
     * Created in onCreateView and cleared in onDestroyView, which is why onCategoryDataReady
     * checks it for null.
     */
    private CategoriesAdapter adapter;
    /**
     * Set only when the arguments are valid; every use checks it for null.
     */
    private CategoriesFragmentListener categoriesFragmentListener;
    private MenuCacheManager menuCacheManager;
    /**
     * The profiler for the load in progress; each fetchCategories call replaces it, and onPause
     * clears it once it is abandoned.
     */
    private PageLoadProfiler pageLoadProfiler;
    private String pageFeature;
    private MetricsFactory metricsFactory;

    @Bind(R.id.recycler_view) RecyclerView recyclerView;
    @Bind(R.id.progress_bar) ProgressBar progressBar;
    @Bind(R.id.line_empty_image) ImageView categoryPlaceholder;


    public static CategoriesFragment newInstance(String storeId, String version,
                                                 long categoryId, Style style, String incomingRefMarker) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_VERSION, version);
        args.putLong(ARG_CATEGORY_ID, categoryId);
        args.putSerializable(ARG_STYLE, style);

        // The ref marker is stored only when it is non-empty, so a fragment opened without one has
        // no such key in its arguments.
        if(!Strings.isNullOrEmpty(incomingRefMarker)){
            args.putString("IncomingRefMarker", incomingRefMarker);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor for the platform to recreate them; all state
     * comes from the arguments bundle instead.
     */
    public CategoriesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        storeId = args.getString(ARG_STORE_ID);
        version = args.getString(ARG_VERSION);
        // getLong returns 0 for a missing key, so containsKey is checked first to keep an absent
        // id as null rather than treating it as category 0.
        categoryId = args.containsKey(ARG_CATEGORY_ID) ? Long.valueOf(args.getLong(ARG_CATEGORY_ID)) : null;
        style = MoreObjects.firstNonNull((Style) args.getSerializable(ARG_STYLE), Style.GRID);

        // Example: categoryId -1 gives the feature Menu.LinesOfTrade for error dialogs, and any
        // other id, such as 42, gives Menu.Categories; the null check comes first so a missing id
        // is not unboxed.
        pageFeature = (categoryId != null && categoryId == -1) ? "Menu.LinesOfTrade"
                : "Menu.Categories";

        RichardApplication app = RichardApplication.fromContext(getContext());
        menuCacheManager = app.getMenuCacheManager();
        metricsFactory = app.getMetricsFactory();

        // Retrying can't supply a missing store or category id, so a non-retryable error is
        // raised; in this case the listener is not looked up.
        if (storeId == null || categoryId == null) {
            String message = String.format(Locale.US,
                    "Cannot display subcategories. Invalid storeId(%s) or categoryId(%d). Showing unrecoverable error dialog.",
                    storeId, categoryId);
            AndroidUtils.dCheck(LOGGER, message);
            NonRetryableException exception = new NonRetryableException(message);
            if (!notifyListenerException(exception)) {
                showNonRetryableErrorDialog(exception);
            }
        } else {
            categoriesFragmentListener = AndroidUtils.safeCast(CategoriesFragmentListener.class, getParentFragment());
            LOGGER.debug("Displaying subcategories of category: {}", categoryId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_categories_fragment, container, false);
        ButterKnife.bind(this, view);

        // Only the lines-of-trade page starts with the placeholder shown; onCategoryDataReady
        // hides it again when there are no subcategories.
        if (categoryId == -1) { //lines of trade
            categoryPlaceholder.setVisibility(View.VISIBLE);
        }

        // The adapter reports when its content has loaded, and only then is the load counted as a
        // success, provided onPause hasn't cleared the profiler; exceptions from the adapter are
        // ignored here.
        adapter = style.getSubcategoriesAdapter(getRichardActivity(), metricsFactory, new Callback() {
            @Override
            public void onSuccess() {
                if (pageLoadProfiler != null) {
                    logPageLoadSuccess(pageLoadProfiler);
                }
            }

            @Override
            public void onException(Exception exception) {}
        });

        // turn off nested scrolling on the list
        AndroidUtils.setNestedScrollingEnabled(recyclerView, false);
        recyclerView.setAdapter(adapter);
        // The layout manager receives the adapter directly, so that the GRID style can ask it for
        // column spans.
        recyclerView.setLayoutManager(style.getLayoutManager(getContext(), adapter));

        for (RecyclerView.ItemDecoration decoration : style.getItemDecorations(getContext())) {
            recyclerView.addItemDecoration(decoration);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter nulled, onCategoryDataReady skips pushing data into a view that no
        // longer exists; unbind then clears the bound views.
        adapter = null;
        ButterKnife.unbind(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back to the fragment refreshes the list and starts a
        // new profiler.
        fetchCategories(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load still running when the fragment pauses is recorded as abandoned; nulling the
        // profiler stops the adapter callback and the abandoned branches below from reporting on
        // it again.
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
            pageLoadProfiler = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismiss the dialog if visible
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    /**
     * Shows the progress bar in place of the list until one of the callbacks below handles the
     * result; firstAttempt is false only for a retry started from the error dialog.
     */
    private void fetchCategories(boolean firstAttempt) {
        // Example: a first load of the lines-of-trade page is profiled as LinesOfTrade, and a
        // retry on any other category as CategoryListingRetry, which keeps retry timings apart
        // from first loads.
        String profileName = "CategoryListing";
        if (categoryId == -1) {
            profileName = "LinesOfTrade";
        }
        if (!firstAttempt) {
            // use a separate observer to monitor behavior of retrying
            profileName += "Retry";
        }
        // track how long it takes to gather all items for the initial request
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, profileName);
        // Show loading indicators
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // record the style that was used for this load
        pageLoadProfiler.getMetricEvent().addCounter("Style." + style.name(), 1);
        // always record as false, but this value will be populated below if subcategories are not found
        pageLoadProfiler.getMetricEvent().addCounter("UnknownCategory", 0);

        // Each callback checks isFragmentValid first; when that fails it touches no views and only
        // marks the current profiler, if any, as abandoned.
        menuCacheManager.getProductCategories(storeId, version,
                new CancellableCallback<MenuCacheManager.StoreCategoryCacheEntry>() {
                    @Override
                    public void onCancel() {
                        LOGGER.debug("Fetch categories cancelled");
                        if (isFragmentValid()) {
                            progressBar.setVisibility(View.GONE);
                            // A cancelled fetch is treated as non-retryable, so no Retry option is
                            // offered.
                            NonRetryableException exception = new NonRetryableException("Fetch categories call canceled.");
                            if (!notifyListenerException(exception)) {
                                // Listener didn't handle the exception so we should go back.
                                new PressBackRunnable().run();
                            }
                        } else if (pageLoadProfiler != null) {
                            pageLoadProfiler.onAbandoned();
                        }
                    }

                    @Override
                    public void onSuccess(MenuCacheManager.StoreCategoryCacheEntry storeCategoryCacheEntry) {
                        if (isFragmentValid()) {
                            // The version returned by the cache is kept, so that later fetches
                            // from this fragment ask for that same tree version.
                            version = storeCategoryCacheEntry.getVersion();
                            onCategoryDataReady(storeCategoryCacheEntry, pageLoadProfiler);
                        } else if (pageLoadProfiler != null) {
                            pageLoadProfiler.onAbandoned();
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        if (isFragmentValid()) {
                            if (!notifyListenerException(e)) {
                                // Any dialog already showing is dismissed first so that retries
                                // don't stack dialogs; Retry refetches with firstAttempt false,
                                // and Cancel backs out.
                                errorDialog = UiUtils.dismissIfPresent(errorDialog);
                                errorDialog = new ErrorBuilder(getActivity(), e).withFeature(pageFeature)
                                        .onRetry(new Runnable() {
                                            @Override
                                            public void run() {
                                                fetchCategories(false);
                                            }
                                        })
                                        .onCancel(new PressBackRunnable())
                                        .build();
                                errorDialog.show();
                            }

                            // Hide progressbar
                            progressBar.setVisibility(View.GONE);
                            if (pageLoadProfiler != null) {
                                // The error is recorded in the profiler even when the listener
                                // handled it.
                                pageLoadProfiler.onError(e);
                            }
                        } else if (pageLoadProfiler != null) {
                            pageLoadProfiler.onAbandoned();
                        }
                    }
                }
        );
    }

    /**
     * Looks up categoryId in the tree's index. An unknown id, or a category whose subcategory list
     * is null, ends in a non-retryable error and returns early, which leaves the adapter's current
     * content unchanged. Otherwise the title, click tracking, adapter and listener are updated.
     */
    private void onCategoryDataReady(MenuCacheManager.StoreCategoryCacheEntry cacheEntry, PageLoadProfiler profiler) {
        // expect profiler to still be available
        if (profiler == null) {
            AndroidUtils.dCheck(LOGGER, "No page load profiler available when data became ready; making a placeholder");
        }
        // If the profiler field was already null, a separately named profiler collects the
        // metrics, so the code below never handles a null profiler.
        if (profiler == null) {
            profiler = new PageLoadProfiler(metricsFactory, "CategoriesMissingProfiler");
        }

        Category category = cacheEntry.getCategoryIndex().get(categoryId);

        // Show recyclerView and hide progressbar
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Each call ends with at most one of the two failure counters set to 1, and with both left
        // at 0 on success.
        MetricEvent metricEvent = profiler.getMetricEvent();
        // reset these in case of retries
        metricEvent.addCounter("UnknownCategory", 0);
        metricEvent.addCounter("InvalidCategory", 0);

        // An id that is not in the tree can't be fixed by retrying, so the error is non-retryable,
        // and the profiler records a failure even when the listener handled the exception.
        if (category == null) {
            metricEvent.addCounter("UnknownCategory", 1);
            errorDialog = UiUtils.dismissIfPresent(errorDialog);
            NonRetryableException exception = new NonRetryableException("Category " + categoryId + " not found.");
            if (!notifyListenerException(exception)) {
                LOGGER.error("Category {} not found. Showing unrecoverable error dialog.", categoryId);
                showNonRetryableErrorDialog(exception);
            }
            profiler.onError(new Exception("Unknown category: " + categoryId));

            // Keep category list as it is
            return;
        }

        final List<Category> subCategories = category.getSubCategories();
        // A null subcategory list is an error, while an empty list is shown as an empty page.
        if (subCategories == null) {
            metricEvent.addCounter("InvalidCategory", 1);
            errorDialog = UiUtils.dismissIfPresent(errorDialog);
            NonRetryableException exception = new NonRetryableException("Category " + categoryId + " has null sub-categories.");
            if (!notifyListenerException(exception)) {
                LOGGER.error("Category {} has null sub-categories. Showing unrecoverable error dialog.", categoryId);
                showNonRetryableErrorDialog(exception);
            }
            profiler.onError(new Exception("Invalid category: " + categoryId));

            // Keep category list as it is
            return;
        }

        // An empty list still goes on to update the title, the click tracking, the adapter and the
        // listener.
        if (subCategories.isEmpty()) {
            categoryPlaceholder.setVisibility(View.GONE); //hide placeholder when there are no subcategories
        }

        LOGGER.debug("Displaying {} categories.", subCategories.size());
        setActionBarTitle(category.getTitle());
        RichardApplication.fromContext(getContext()).getClickstreamMetricsHelper()
                .logRefMarker(
                        "CategoryListing",
                        incomingRefMarker,
                        CategoryListUsageInfo.categoryListingOpened(storeId, category.getRefId()));

        // The adapter is null after onDestroyView; the listener is still told about the
        // subcategories in that case.
        if (adapter != null) {
            adapter.setCategories(incomingRefMarker, category, subCategories, storeId, cacheEntry);
        }
        if (categoriesFragmentListener != null) {
            categoriesFragmentListener.onSubcategoriesLoaded(subCategories);
        }
    }

    /**
     * Runs from the adapter's load callback rather than when the data arrives, then passes the
     * profiler's time on to the listener.
     */
    private void logPageLoadSuccess(PageLoadProfiler profiler) {
        profiler.onSuccess();
        if (categoriesFragmentListener != null) {
            categoriesFragmentListener.onCategoriesAboveTheFoldReady(profiler.getTime());
        }
    }

    /**
     * Unlike the fetch error dialog, this one offers no Retry, only a cancel action that backs
     * out.
     */
    private void showNonRetryableErrorDialog(NonRetryableException exception) {
        // Dismiss the dialog if visible
        errorDialog = UiUtils.dismissIfPresent(errorDialog);

        errorDialog = new ErrorBuilder(getActivity(), exception)
                .withFeature(pageFeature)
                .onCancel(new PressBackRunnable())
                .build();
        errorDialog.show();
    }

    @Override
    public int getHeader() {
        return R.string.menu_label_discover;
    }

    /**
     * Interface implemented by parent fragments to be notified when certain events occur.
     */
    public interface CategoriesFragmentListener {
        /**
         * Called when the categories have finished loading and the page load was recorded as successful.
         *
         * @param profileTime How long it took for the category data to become ready
         */
        void onCategoriesAboveTheFoldReady(long profileTime);

        /**
         * Called when a list of subcategories for the displayed category was loaded.
         *
         * @param subcategories the loaded subcategories
         */
        void onSubcategoriesLoaded(List<Category> subcategories);
    }

    /**
     * Defines a simple "back press" action so the back button can be pressed via a Runnable.
     */
    private class PressBackRunnable implements Runnable {
        @Override
        public void run() {
            Activity activity = getActivity();
            // Validity is checked before the activity is used, since getActivity can return null
            // once the fragment is detached.
            if (isFragmentValid()) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Defines different display styles for a list of subcategories
     */
    public enum Style {
        /**
         * Categories are displayed in a two-column grid
         */
        GRID {
            @Override
            CategoriesAdapter getSubcategoriesAdapter(
                    RichardActivity activity,
                    MetricsFactory metricsFactory,
                    Callback loadCompleteCallback) {
                // GRID always pairs with LinesOfTradeAdapter, and LIST with
                // CategoriesListImageAdapter.
                return new LinesOfTradeAdapter(activity, metricsFactory, loadCompleteCallback);
            }

            @Override
            RecyclerView.LayoutManager getLayoutManager(Context context, final CategoriesAdapter adapter) {
                // Two columns; each position asks the adapter for its span, so CategoriesAdapter's
                // default of 1 gives two items per row.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return adapter.getContentGridColumnSpan(position);
                    }
                });
                return gridLayoutManager;
            }

            @Override
            List<RecyclerView.ItemDecoration> getItemDecorations(Context context) {
                // The spacing decoration is given the same column count of 2 as the layout
                // manager, so its spacing matches the grid.
                return ImmutableList.<RecyclerView.ItemDecoration>of(
                        new GridDividerItemDecoration(context,
                                R.dimen.menu_categories_grid_spacing,
                                2,
                                false));
            }
        },
        /**
         * Categories are displayed in a vertical list
         */
        LIST {
            @Override
            CategoriesAdapter getSubcategoriesAdapter(
                    RichardActivity activity,
                    MetricsFactory metricsFactory,
                    Callback loadCompleteCallback) {
                return new CategoriesListImageAdapter(activity, metricsFactory, loadCompleteCallback);
            }

            @Override
            RecyclerView.LayoutManager getLayoutManager(Context context, CategoriesAdapter adapter) {
                // A plain vertical list; the adapter parameter is not needed here because every
                // item takes a full row.
                return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            }

            @Override
            List<RecyclerView.ItemDecoration> getItemDecorations(Context context) {
                return ImmutableList.<RecyclerView.ItemDecoration>of(
                        new HorizontalDividerItemDecoration(context));
            }
        };

        abstract CategoriesAdapter getSubcategoriesAdapter(RichardActivity activity, MetricsFactory metricsFactory,
                                                           Callback loadCompleteCallback);

        abstract RecyclerView.LayoutManager getLayoutManager(Context context, CategoriesAdapter adapter);

        /**
         * The default is no decorations, and both constants override it with their own dividers.
         */
        List<RecyclerView.ItemDecoration> getItemDecorations(Context context) {
            return Collections.emptyList();
        }
    }
}
