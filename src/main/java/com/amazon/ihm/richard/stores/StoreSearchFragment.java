/*
 * Shows the store search list. On creation it gets a SharedStoresViewModel scoped to the parent
 * fragment and builds a StoreListAdapter whose taps open a store detail screen. Once the view
 * exists, two observers tied to the view lifecycle push the view model's all-stores and
 * nearby-stores data into that adapter, while a page load profiler records success, error or
 * abandonment. setNavigationManager has to be called before any tap or error cancel, because both
 * use navigationManager. An error loading all stores raises a dialog that can either retry through
 * the view model or navigate back.
 */
package com.amazon.ihm.richard.stores;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.metrics.StoresUsageInfo;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ExceptionHandlingObserver;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.NavigationManager;
import com.amazon.ihm.richard.util.Navigator;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Preconditions;

import java.util.List;

public class StoreSearchFragment extends RichardFragmentBase implements Navigator {
    @Bind(R.id.list)
    RecyclerView list;
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    private MetricsFactory metricsFactory;
    private PageLoadProfiler pageLoadProfiler;

    private StoreListAdapter storeListAdapter;
    private SharedStoresViewModel sharedStoresViewModel;

    /**
     * Set by the host through setNavigationManager; used both to open store details and to go back
     * after an error.
     */
    private NavigationManager navigationManager;

    @Override
    public void setNavigationManager(NavigationManager navigationManager) {
        this.navigationManager = Preconditions.checkNotNull(navigationManager);
    }

    @Override
    public int getHeader() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final RichardApplication richardApplication = RichardApplication.fromContext(getContext());

        metricsFactory = richardApplication.getMetricsFactory();
        // Scoping to the parent fragment gives fragments under the same parent one shared view
        // model, so they share store data and the focused store.
        sharedStoresViewModel = ViewModelProviders.of(getParentFragment(),
                                                      richardApplication.getRichardViewModelFactory())
                                    .get(SharedStoresViewModel.class);
        // Created once in onCreate so the adapter survives view recreation; onViewCreated attaches
        // it to each new list.
        storeListAdapter = new StoreListAdapter(new StoreListAdapter.StoreItemClickListener() {
            @Override
            public void onStoreItemClick(Store store) {
                StoreDetailFragment storeDetailFragment = StoreDetailFragment.newInstance(
                        ImmutableStoreDetailFragmentInput.builder().storeId(store.getId()).refMarker(
                                RefMarkerConstants.STORE_LIST_ENTRY_TAP).build());
                // Navigation happens before setFocusedStore, and the click metric records the
                // tapped store id together with the preferred store id.
                navigationManager.navigateTo(storeDetailFragment);
                sharedStoresViewModel.setFocusedStore(store);

                richardApplication.getClickstreamMetricsHelper().logClickstreamMetric("Store.List",
                        StoresUsageInfo.clickedStoreInStoreList(store.getId(),
                                richardApplication.getStoresCacheManager().getPreferredStoreId()));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // A new profiler is created for each view, and onDestroyView abandons it.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "Store.List");

        // Observing with the view lifecycle owner stops delivery once the view is destroyed, so
        // the observers do not write to an old list or progress bar.
        sharedStoresViewModel.getAllStoresLiveData().observe(getViewLifecycleOwner(),
                                                                       new StoreSearchAllStoresObserver());
        sharedStoresViewModel.getNearbyStoresLiveData().observe(getViewLifecycleOwner(),
                                                                          new StoreSearchNearbyStoresObserver());

        list.setAdapter(storeListAdapter);
        list.addItemDecoration(new HorizontalDividerItemDecoration(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The null check covers a destroy that had no matching onViewCreated.
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
            pageLoadProfiler = null;
        }
    }

    private class StoreSearchAllStoresObserver extends ExceptionHandlingObserver<List<StoreGroup>> {
        @Override
        public void onDataChanged(List<StoreGroup> allStoreGroups) {
            // Null means the stores are still loading, so the spinner shows and the list keeps its
            // current rows.
            if (allStoreGroups == null) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // Each non-null list reports success to the profiler before the rows are replaced.
                pageLoadProfiler.onSuccess();
                progressBar.setVisibility(View.GONE);
                storeListAdapter.setAllStores(allStoreGroups);
            }
        }

        @Override
        public void onError(Exception exception) {
            pageLoadProfiler.onError(exception);
            progressBar.setVisibility(View.GONE);

            // The dialog returned by replaceDialog is stored in the inherited errorDialog field
            // for the next replacement.
            errorDialog = UiUtils.replaceDialog(
                    errorDialog,
                    new ErrorBuilder(getActivity(), exception)
                            .withFeature("Store.Main")
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    // Retry asks the view model to reload, and the result comes
                                    // back through this observer.
                                    sharedStoresViewModel.retryLoadStores();
                                }
                            })
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    navigationManager.navigateBack();
                                }
                            })
                            .build());
        }
    }

    private class StoreSearchNearbyStoresObserver extends ExceptionHandlingObserver<List<Store>> {
        @Override
        public void onDataChanged(List<Store> nearbyStores) {
            // Null nearby data is ignored, leaving the nearby section as it was.
            if (nearbyStores != null) {
                storeListAdapter.setNearbyStores(nearbyStores);
            }
        }

        @Override
        public void onError(Exception exception) {
            // A failed nearby lookup removes the nearby section but keeps the all-stores list.
            storeListAdapter.hideNearbyStores();
        }
    }
}
