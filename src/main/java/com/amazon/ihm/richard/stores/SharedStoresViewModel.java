package com.amazon.ihm.richard.stores;

import static android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED;
import static android.support.design.widget.BottomSheetBehavior.STATE_DRAGGING;
import static android.support.design.widget.BottomSheetBehavior.STATE_SETTLING;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.CancelledException;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.CollectionUtils;
import com.amazon.ihm.richard.util.ExceptionHandlingLiveData;
import com.amazon.ihm.richard.util.ExceptionHandlingMutableLiveData;
import com.amazon.ihm.richard.util.SingleLiveEvent;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View model providing data and event values needed for listening to changes in list of stores.
 */
public class SharedStoresViewModel extends ViewModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharedStoresViewModel.class);

    // Live data for the list of all stores.
    private ExceptionHandlingMutableLiveData<List<StoreGroup>> allStoresLiveData = new ExceptionHandlingMutableLiveData<>();

    // Live data for the list of stores that are currently in view on the map.
    private ExceptionHandlingMutableLiveData<List<Store>> nearbyStoresLiveData = new ExceptionHandlingMutableLiveData<>();

    // Live data for the current state of the bottom sheet.
    private MutableLiveData<Integer> bottomSheetStateLiveData = new MutableLiveData<>();

    // Live data for the focused store that is highlighted in the list and displayed on the map.
    private MutableLiveData<Store> focusedStoreLiveData = new MutableLiveData<>();

    // Live data for a request to update the map camera position around a center point and map
    // width.
    private SingleLiveEvent<MapCenterWidth> mapCenterWidthRequestLiveData = new SingleLiveEvent<>();

    // Prevents a list of stores from being fetched more than once, if multiple callers
    // request the data at the same time.
    private final AtomicBoolean isAllStoresLoading = new AtomicBoolean(false);

    // Set when a caller asks for filtering while a fetch is already running.
    private boolean pendingFilterNearbyStores;

    // For fetching the list of all stores.
    private final StoresCacheManager storesCacheManager;

    // The boundary that encloses the currently visible map region. Setting an equal boundary
    // again does not trigger a new filtering of nearby stores.
    private MapBoundingBox mapBoundingBox;

    /**
     * The cache manager is fetched once here. Nothing loads until a getter, setMapBoundingBox or
     * retryLoadStores asks for data.
     */
    public SharedStoresViewModel(RichardApplication app) {
        storesCacheManager = app.getStoresCacheManager();
    }

    /**
     * Passing false fetches stores only when none are held yet. It leaves the current nearby list
     * as it is.
     */
    public ExceptionHandlingLiveData<List<StoreGroup>> getAllStoresLiveData() {
        loadAllStoresIfNeeded(false);
        return allStoresLiveData;
    }

    public ExceptionHandlingLiveData<List<Store>> getNearbyStoresLiveData() {
        // Nearby stores are recalculated only while none are held, so later observers reuse the
        // list already filtered.
        loadAllStoresIfNeeded(nearbyStoresLiveData.getData() == null);
        return nearbyStoresLiveData;
    }

    public void setMapBoundingBox(MapBoundingBox mapBoundingBox) {
        // Objects.equal treats two nulls as equal, so clearing an already-null box does nothing.
        // Any unequal box clears and re-filters the nearby list.
        if (Objects.equal(this.mapBoundingBox, mapBoundingBox)) {
            return;
        }
        this.mapBoundingBox = mapBoundingBox;
        loadAllStoresIfNeeded(true);
    }

    public LiveData<Integer> getBottomSheetStateLiveData() {
        // Defaults to collapsed on first access, so observers never receive a null state.
        if (bottomSheetStateLiveData.getValue() == null) {
            bottomSheetStateLiveData.setValue(STATE_COLLAPSED);
        }

        return bottomSheetStateLiveData;
    }

    public void setBottomSheetState(int state) {
        // Do not try to transition the bottom sheet to the DRAGGING or SETTLING states.
        if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            return;
        }
        bottomSheetStateLiveData.setValue(state);
    }

    public LiveData<Store> getFocusedStoreLiveData() {

        // The value may be null if no store has been set yet.
        return focusedStoreLiveData;
    }

    public void setFocusedStore(Store store) {
        // A store with the same ID as the focused one is ignored, so observers are not
        // re-notified. Null always passes and clears the focus.
        if (focusedStoreLiveData.getValue() != null && store != null && focusedStoreLiveData
            .getValue().getId().equals(store.getId())) {
            return;
        }
        focusedStoreLiveData.setValue(store);
    }

    public void setFocusedStoreId(String storeId) {
        Store store = getStoreForId(storeId);

        // Null when all stores are not loaded yet or no store has the ID. The focus is then left
        // unchanged.
        if (store == null) {
            AndroidUtils.dCheck(LOGGER, "setFocusedStoreId: cannot find store for requested store ID {}",
                storeId);
            return;
        }

        setFocusedStore(store);
    }

    private Store getStoreForId(String storeId) {
        if (CollectionUtils.isNullOrEmpty(allStoresLiveData.getData())) {
            return null;
        }
        for (StoreGroup storeGroup : allStoresLiveData.getData()) {
            for (Store store : storeGroup.getStores()) {
                if (store.getId().equals(storeId)) {
                    return store;
                }
            }
        }

        return null;
    }

    public LiveData<MapCenterWidth> getMapCenterWidthRequestLiveData() {
        return mapCenterWidthRequestLiveData;
    }

    public void setMapCenterWidthRequest(MapCenterWidth mapCenterWidth) {
        mapCenterWidthRequestLiveData.setValue(mapCenterWidth);
    }

    /**
     * Always clears and re-filters nearby stores. If no stores are held, for example after a
     * failed load, this starts a new fetch.
     */
    public void retryLoadStores() {
        loadAllStoresIfNeeded(true);
    }

    /**
     * Must run on the main thread, which StricterMode checks. The LiveData writes and the loading
     * flag rely on that.
     */
    @SuppressLint("all")
    private void loadAllStoresIfNeeded(boolean filterNearbyStores) {
        StricterMode.expectMainThread();
        if (filterNearbyStores) {
            // Clearing the nearby stores so they are recalculated later
            nearbyStoresLiveData.setData(null);
        }
        // An empty list counts as not loaded, so a fetch that returned no groups is repeated on
        // the next request.
        if (CollectionUtils.isNullOrEmpty(allStoresLiveData.getData())) {
            // Attempt an atomic swap of the "is loading" variable.  This will only let
            // one caller proceed.
            boolean didStartLoading = isAllStoresLoading.compareAndSet(false, true);
            if (!didStartLoading) {
                // There is already an in-progress request to load stores.  Don't
                // kick off another one in parallel.  Observers will be notified
                // when the existing request is complete.
                pendingFilterNearbyStores |= filterNearbyStores;
                return;
            }
            allStoresLiveData.setData(null);
            // This caller's filter flag reaches the callback. Callers that return early while
            // the fetch runs record a pending filtering step instead.
            new GetAllStoresTask(storesCacheManager, new GetAllStoresCallback(filterNearbyStores))
                .execute();
        } else if (filterNearbyStores) {
            filterNearbyStores();
        }
    }

    /**
     * Publishes an empty list, never null, so an earlier clear always ends in a result for
     * observers.
     */
    private void filterNearbyStores() {
        StricterMode.expectMainThread();
        ImmutableList.Builder<Store> stores = ImmutableList.builder();

        // Without all stores or a bounding box, publish an empty list.
        if (CollectionUtils.isNullOrEmpty(allStoresLiveData.getData())) {
            LOGGER.error("All stores list is empty, unable to calculate nearby stores.");
            nearbyStoresLiveData.setData(stores.build());
            return;
        }
        if (mapBoundingBox == null) {
            LOGGER.error("No bounding box to filter stores with, unable to calculate nearby stores.");
            nearbyStoresLiveData.setData(stores.build());
            return;
        }
        for (StoreGroup storeGroup : allStoresLiveData.getData()) {
            for (Store store : storeGroup.getStores()) {
                // A store listed in several groups is added once for each group.
                if (StoreUtils.isStoreWithinBoundingBox(store, mapBoundingBox)) {
                    stores.add(store);
                }
            }
        }
        nearbyStoresLiveData.setData(stores.build());
    }

    /**
     * Static, so the task holds no reference to the view model. Only the callback does.
     */
    private static final class GetAllStoresTask extends
        ExceptionHandlingAsyncTask<Void, Void, List<StoreGroup>> {

        private final StoresCacheManager storesCacheManager;

        private GetAllStoresTask(StoresCacheManager storesCacheManager,
            CancellableCallback<List<StoreGroup>> callback) {
            super(callback);
            this.storesCacheManager = storesCacheManager;
        }

        @Override
        protected List<StoreGroup> doInBackgroundInternal(Void... params) throws Exception {
            return storesCacheManager.getStoreGroups();
        }
    }

    private class GetAllStoresCallback implements CancellableCallback<List<StoreGroup>> {

        private final boolean shouldFilterNearbyStores;

        public GetAllStoresCallback(boolean shouldFilterNearbyStores) {
            this.shouldFilterNearbyStores = shouldFilterNearbyStores;
        }

        @Override
        public void onCancel() {
            // Each outcome clears the loading flag first, so a later request can start a new
            // fetch. After cancel or error, all stores stay empty, so any filtering publishes an
            // empty list.
            isAllStoresLoading.set(false);
            allStoresLiveData.setError(new CancelledException());
            onComplete();
        }

        @Override
        public void onSuccess(List<StoreGroup> storeGroups) {
            isAllStoresLoading.set(false);
            allStoresLiveData.setData(storeGroups);
            onComplete();
        }

        @Override
        public void onException(Exception ex) {
            isAllStoresLoading.set(false);
            allStoresLiveData.setError(ex);
            onComplete();
        }

        private void onComplete() {
            if (shouldFilterNearbyStores || pendingFilterNearbyStores) {
                pendingFilterNearbyStores = false;
                filterNearbyStores();
            }
        }
    }
}
