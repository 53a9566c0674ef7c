/*
 * Shows one category's products as a vertical list that loads from the menu cache manager one page
 * at a time. onCreate reads the arguments written by newInstance and builds the adapter, or shows
 * a back-only error dialog when the store or category id is missing. onResume starts the first
 * load while no total is known, and the scroll listener loads further pages as the user nears the
 * end. The fields productListingLoadInProgress, pageNumber and totalProductCount are shared by
 * these paths, so one request runs at a time and loading stops once every product has been
 * appended. A new PageLoadProfiler is made for each request and is told whether that load
 * succeeded, failed or was abandoned.
 */
package com.amazon.ihm.richard.menu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.GetProductListingOutput;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.ProductListUsageInfo;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.NonRetryableException;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.views.merch.OnProductClickListener;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductListFragment extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProductListFragment.class);

    // The number of items before the bottom of the list at which a new page
    // will be loaded if possible
    private static final int NUM_TO_PRELOAD = 5;

    /**
     * Keys of the argument Bundle that newInstance writes and onCreate reads back; the incoming
     * ref marker is stored under its own literal key.
     */
    public static final String ARG_STORE_ID = "StoreId";
    public static final String ARG_VERSION = "Version";
    public static final String ARG_CATEGORY_ID = "CategoryId";
    public static final String ARG_CATEGORY_REF_ID = "CategoryRefId";
    public static final String ARG_CATEGORY_TITLE = "CategoryTitle";

    private MenuCacheManager menuCacheManager;
    private MetricsFactory metricsFactory;

    private String storeId;
    private Long categoryId;
    private String categoryRefId;
    private String version;

    /**
     * Index of the next page to request. It starts at 0 and advances only after a successful load,
     * so a failed or cancelled page is requested again.
     */
    private int pageNumber;
    /**
     * Total product count reported by the most recent page. It stays null until a page loads, and
     * onResume reads null as "nothing loaded yet".
     */
    private Integer totalProductCount;
    private String categoryTitle;
    private ProductListAdapter adapter;

    private PageLoadProfiler pageLoadProfiler;
    /**
     * Set when a request is sent and cleared by whichever of its three callbacks runs first;
     * loadNextPage and the scroll listener check it so that only one page request is outstanding.
     */
    private boolean productListingLoadInProgress;

    /**
     * Filled by the view binder in onCreateView and set to null again in onDestroyView.
     */
    @Bind(R.id.progress_bar)
    ProgressBar initialLoadProgressIndicator;
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * @param incomingRefMarker The refMarker triggering navigation to this page
     */
    public static ProductListFragment newInstance(String storeId, String version, long categoryId, String categoryRefId, String categoryTitle,
            String incomingRefMarker) {
        // categoryId is written as a primitive long, so the key is always present; the ref marker
        // is stored only when it is non-empty.
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_VERSION, version);
        args.putLong(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_CATEGORY_REF_ID, categoryRefId);
        args.putString(ARG_CATEGORY_TITLE, categoryTitle);
        if (!Strings.isNullOrEmpty(incomingRefMarker)) {
            args.putString("IncomingRefMarker", incomingRefMarker);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        storeId = arguments.getString(ARG_STORE_ID);
        version = arguments.getString(ARG_VERSION);
        // containsKey keeps a missing id as null instead of getLong's default of 0, which lets the
        // check below catch it.
        categoryId = arguments.containsKey(ARG_CATEGORY_ID) ? arguments.getLong(ARG_CATEGORY_ID) : null;
        categoryRefId = arguments.getString(ARG_CATEGORY_REF_ID);
        categoryTitle = arguments.getString(ARG_CATEGORY_TITLE);

        RichardApplication app = RichardApplication.fromContext(getContext());
        menuCacheManager = app.getMenuCacheManager();
        metricsFactory = app.getMetricsFactory();

        // storeId and categoryId are required
        if (storeId == null || categoryId == null) {
            AndroidUtils.dCheck(LOGGER,
                    "Cannot display product listing. Invalid storeId({}) or categoryId({}). Showing unrecoverable error dialog.",
                    storeId, categoryId);
            // Returns before the adapter is built, leaving the error dialog as the only way out,
            // through back.
            showNonRetryableErrorDialog();
            return;
        }

        final RichardActivity richardActivity = getRichardActivity();
        // With no activity the method returns early and no adapter is built.
        if (richardActivity == null) {
            return;
        }

        // The adapter gets a tap handler that opens product details and a callback that reports to
        // the current page's profiler.
        adapter = new ProductListAdapter(
                richardActivity,
                metricsFactory,
                new OnProductClickListener() {
                    @Override
                    public void onClick(View v, Product product) {
                        if (!isFragmentValid()) {
                            // Ignore clicks that arrive after the fragment is
                            // no longer valid
                            return;
                        }

                        // Record a tap on the product
                        RichardApplication
                                .fromContext(richardActivity)
                                .getClickstreamMetricsHelper()
                                .logRefMarker(
                                        "ProductListing",
                                        null,
                                        ProductListUsageInfo.productTapped(storeId, product.getAsin()));

                        // Combines the category's ref marker with the one that led here, and
                        // passes the result to the detail page.
                        String productRefMarker = ProductListUsageInfo.productListItemRefMarker(categoryRefId, incomingRefMarker);

                        ProductDetailFragment fragment = ProductDetailFragment.newInstance(storeId, product.getAsin(), product, version,
                                categoryId, productRefMarker);
                        // The tap is always logged, but the detail dialog opens only while the
                        // fragment is still valid and resumed.
                        if (isFragmentValidAndResumed()) {
                            fragment.show(richardActivity.getSupportFragmentManager(), null);
                        }
                    }
                },
                new Callback() {
                    @Override
                    public void onException(Exception ex) {
                        // Intentionally left blank.
                    }

                    @Override
                    public void onSuccess() {
                        // pageLoadProfiler is replaced on each load, so this marks whichever load
                        // is current as abandoned if the fragment is gone and as successful
                        // otherwise.
                        if (!isFragmentValid()) {
                            if (pageLoadProfiler != null) {
                                pageLoadProfiler.onAbandoned();
                            }
                            return;
                        }

                        // If our associated view finishes loading, we should
                        // notify the page load profiler.
                        if (pageLoadProfiler != null) {
                            pageLoadProfiler.onSuccess();
                        }
                    }

                });

        LOGGER.debug("Displaying product listing for category: {}", categoryId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, and the binder then fills
        // the two view fields.
        View v = inflater.inflate(R.layout.menu_product_list_fragment, container, false);
        ButterKnife.bind(this, v);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(getContext()));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx == 0 && dy == 0) {
                    /**
                     * We made it here because we need to call scrollBy(0,0),
                     * so that the other callbacks are called. Ignore it.
                     */
                    LOGGER.debug("ScrollBy(0,0), ignoring...");
                    return;
                }

                // Load a new page if needed
                if (productListingLoadInProgress) {
                    LOGGER.debug("Product listing load already in progress, no action taken");
                    return;
                }

                // While an error dialog is showing, scrolling does not retry; the dialog's own
                // retry and cancel actions decide what happens next.
                if (errorDialog != null && errorDialog.isShowing()) {
                    LOGGER.debug("Error dialog being displayed, not loading any more products");
                    return;
                }

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // loadNextPage ignores the request when every product is already loaded.
                if (isNearEnd(llm, NUM_TO_PRELOAD)) {
                    loadNextPage("ProductListingScroll");
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Returns true when the last visible row is within numToPreload of the end. For example, with
     * 30 items and 5 to preload, it returns true once position 25 or later is visible. With no
     * items, NO_POSITION (-1) is at least -5, so it also returns true.
     */
    private boolean isNearEnd(LinearLayoutManager llm, int numToPreload) {
        int itemCount = llm.getItemCount();
        int lastVis = llm.findLastVisibleItemPosition();
        return (lastVis >= (itemCount - numToPreload));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title comes from the arguments, and it is set again on each resume.
        if (categoryTitle != null) {
            setActionBarTitle(categoryTitle);
        }

        // A null total means no page has loaded yet, including when the first load failed, so each
        // resume starts that load again, unless it is still running.
        if (totalProductCount == null) {
            // The list stays hidden behind the full-screen progress bar until the first page
            // arrives.
            initialLoadProgressIndicator.setVisibility(View.VISIBLE);
            adapter.showLoadingIndicator(true);
            recyclerView.setVisibility(View.GONE);

            loadNextPage("ProductListing");
        } else {
            // A page has already loaded, so the list shows right away without another request.
            initialLoadProgressIndicator.setVisibility(View.GONE);
            adapter.showLoadingIndicator(false);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The running request is not cancelled. Setting the field to null means its later
        // callbacks skip the profiler, and the next load creates a new one.
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
            pageLoadProfiler = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hide any error dialog once the fragment is no longer visible.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    /**
     * Returns true when a load is already running or was just started, and false once all products
     * are loaded. The callers shown ignore the result.
     */
    private boolean loadNextPage(String callerId) {
        if (productListingLoadInProgress) {
            return true;
        }
        // For example, with a total of 42 and 42 products in the adapter, nothing is requested.
        // While the total is still unknown, a request is always made.
        if (totalProductCount != null && adapter.getProductCount() >= totalProductCount) {
            return false;
        }

        // The profiler is named after the caller, so first loads, scroll loads and retries are
        // reported apart.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, callerId);
        adapter.showLoadingIndicator(true);
        productListingLoadInProgress = true;
        // The request carries the current pageNumber; the callbacks below decide whether it moves
        // forward.
        menuCacheManager.getProductListing(storeId, version, categoryId, pageNumber,
                new CancellableCallback<GetProductListingOutput>() {
                    @Override
                    public void onSuccess(GetProductListingOutput result) {
                        // The flag is cleared before the validity check, so a result that is
                        // dropped still lets a later load start.
                        productListingLoadInProgress = false;

                        if (!isFragmentValid()) {
                            if (pageLoadProfiler != null) {
                                pageLoadProfiler.onAbandoned();
                            }

                            LOGGER.debug("Dropping product listing call result since our fragmen reference is invalid.");
                            return;
                        }
                        // The page number moves forward only for a result that is used, so a
                        // result dropped above will be requested again.
                        pageNumber++;

                        // The "opened" event is logged for the first page, while the total is
                        // still null, or when the previous total was 0.
                        if (totalProductCount == null || totalProductCount == 0) {
                            RichardApplication
                                    .fromContext(getContext())
                                    .getClickstreamMetricsHelper()
                                    .logRefMarker("ProductListing",
                                            incomingRefMarker,
                                            ProductListUsageInfo.productListingOpened(storeId, categoryRefId));
                        }

                        // Each page replaces the total. The adapter gets 0 when the result reports
                        // none, while the field keeps null.
                        totalProductCount = result.getTotalResultCount();
                        adapter.setTotalProductCount((totalProductCount == null) ? 0 : totalProductCount);
                        adapter.appendProducts(result.getProductList(), storeId, categoryRefId);
                        // The list is shown, and both loading indicators are hidden, whether this
                        // was the first page or a later one.
                        recyclerView.setVisibility(View.VISIBLE);

                        initialLoadProgressIndicator.setVisibility(View.GONE);
                        adapter.showLoadingIndicator(false);

                        // Ping the scroll position so the RecyclerView lays out
                        // the newly appended items.
                        recyclerView.scrollBy(0, 0);
                    }

                    @Override
                    public void onException(Exception ex) {
                        // The flag is cleared at once so that the retry action below can start a
                        // new request.
                        productListingLoadInProgress = false;

                        if (!isFragmentValid()) {
                            if (pageLoadProfiler != null) {
                                pageLoadProfiler.onAbandoned();
                            }

                            LOGGER.debug("Dropping product listing call error since our fragmen reference is invalid.");
                            return;
                        }

                        initialLoadProgressIndicator.setVisibility(View.GONE);
                        adapter.showLoadingIndicator(false);

                        // Any earlier dialog is closed first, so at most one error dialog is held
                        // in errorDialog.
                        errorDialog = UiUtils.dismissIfPresent(errorDialog);

                        errorDialog = new ErrorBuilder(getActivity(), ex)
                                .withFeature("Menu.ProductList")
                                .onRetry(new Runnable() {
                                    @Override
                                    public void run() {
                                        // pageNumber did not advance on failure, so the retry
                                        // requests the same page.
                                        loadNextPage("ProductListingRetry");
                                    }

                                })
                                .onCancel(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With no products loaded there is
                                        // nothing to show, so press the back
                                        // button instead
                                        if (adapter != null && adapter.getProductCount() == 0) {
                                            // Back is pressed only when nothing was loaded. With
                                            // products on screen, cancel just closes the dialog,
                                            // and a later scroll can try the page again.
                                            if (isFragmentValid()) {
                                                Activity a = getActivity();
                                                a.onBackPressed();
                                            }
                                        }
                                    }

                                })
                                .build();
                        errorDialog.show();

                        if (pageLoadProfiler != null) {
                            // The profiler is told of the error only after the dialog is shown,
                            // and only if onPause has not already cleared it.
                            pageLoadProfiler.onError(ex);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Unlike success and error, the profiler is marked abandoned before the
                        // validity check, even when the fragment is gone.
                        productListingLoadInProgress = false;

                        if (pageLoadProfiler != null) {
                            pageLoadProfiler.onAbandoned();
                        }

                        if (!isFragmentValid()) {
                            LOGGER.debug("Dropping product listing call cancellation since our fragment reference is invalid.");
                            return;
                        }

                        // A cancelled page shows no dialog and leaves pageNumber unchanged, so the
                        // next scroll or resume asks for the same page again.
                        initialLoadProgressIndicator.setVisibility(View.GONE);
                        adapter.showLoadingIndicator(false);
                    }
                });

        return true;
    }

    /**
     * Used only for missing ids. The dialog offers no retry, and cancelling it presses back.
     */
    private void showNonRetryableErrorDialog() {
        errorDialog = UiUtils.dismissIfPresent(errorDialog);

        errorDialog =
                new ErrorBuilder(getActivity(), new NonRetryableException())
                        .withFeature("Menu.ProductList")
                        .onCancel(new PressBackRunnable())
                        .build();
        errorDialog.show();
    }

    @Override
    public int getHeader() {
        // The string resource the base class uses as this page's header.
        return R.string.menu_label_discover;
    }

    /**
     * Presses back on the host activity when the dialog is cancelled, but only if the fragment is
     * still valid at that moment.
     */
    private class PressBackRunnable implements Runnable {

        @Override
        public void run() {
            Activity a = getActivity();
            if (isFragmentValid()) {
                a.onBackPressed();
            }
        }

    }

}
