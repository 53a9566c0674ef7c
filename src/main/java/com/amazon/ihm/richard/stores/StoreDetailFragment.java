/*
 * Shows one store's details inside a bottom sheet: name, hours, address, a weekly hours table and
 * a select button, loaded from the store cache by id. The id comes from the argument bundle built
 * by newInstance. createContentSupplier gives the base class a supplier that reads the current
 * storeId, and onBindContent caches the result for the click handlers. An observer on the view
 * model shared with the parent fragment switches storeId and restarts loading when another store
 * is focused. setNavigationManager must be called before any navigation or error-dialog cancel,
 * and the handlers that read storeDetails expect content to have been bound.
 */
package com.amazon.ihm.richard.stores;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.fence.GetStoreDetailsOutput;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.fence.StoreBrand;
import com.amazon.ihm.fence.StyledDayHours;
import com.amazon.ihm.fence.StyledString;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.metrics.StoresUsageInfo;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AddressFormatUtils;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ButtonWithFont;
import com.amazon.ihm.richard.util.ContentLoadingRichardFragment;
import com.amazon.ihm.richard.util.NavigationManager;
import com.amazon.ihm.richard.util.Navigator;
import com.amazon.ihm.richard.util.TextUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.immutables.value.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that displays the details for a store.
 */
public class StoreDetailFragment extends
    ContentLoadingRichardFragment<GetStoreDetailsOutput> implements Navigator {

    /**
     * Bundle key for the store id, written by newInstance and required by onCreate.
     */
    public static final String ARG_STORE_ID = "StoreId";

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreDetailFragment.class);

    private SharedStoresViewModel sharedStoresViewModel;

    private String storeId;
    private StoresCacheManager storesCacheManager;
    private MetricsFactory metricsFactory;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    private AccessibilityHelper accessibilityHelper;

    @Bind(R.id.store_name) TextView storeName;
    @Bind(R.id.store_hours) TextView storeHours;
    @Bind(R.id.store_display_message) TextView storeHoursDisplayMessage;
    @Bind(R.id.store_address) TextView storeAddress;
    @Bind(R.id.store_restricted_access_description) TextView storeRestrictedAccess;
    @Bind(R.id.store_hours_table) TableLayout storeHoursTable;
    @Bind(R.id.select_store_button) ButtonWithFont selectStoreButton;
    @Bind(R.id.store_address_group) RelativeLayout storeAddressGroup;
    @Bind(R.id.store_address_directions_icon) ImageView directionsIcon;

    private GetStoreDetailsOutput storeDetails;
    /**
     * Set only through setNavigationManager. Used for back navigation and to decide whether
     * selecting a store leaves this screen.
     */
    private StoreMapBottomSheetNavigationManager navigationManager;

    /**
     * Use {@link #newInstance(StoreDetailFragmentInput)} instead.
     */
    @Deprecated
    public StoreDetailFragment() {
    }

    /**
     * Creates a new StoreDetailFragment with a specific store Id which will display full details of
     * the store.
     *
     * @param clickInput specifies the store Id to display store details for.
     */
    public static StoreDetailFragment newInstance(StoreDetailFragmentInput clickInput) {
        // A null input fails here, before any fragment or bundle is created.
        Preconditions.checkNotNull(clickInput);
        final Bundle arguments = new Bundle();
        arguments.putString(ARG_STORE_ID, clickInput.getStoreId());
        arguments.putString("IncomingRefMarker", clickInput.getRefMarker());
        final StoreDetailFragment fragment = new StoreDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setNavigationManager(NavigationManager navigationManager) {
        Preconditions.checkNotNull(navigationManager);
        // Anything other than a StoreMapBottomSheetNavigationManager is rejected with
        // IllegalArgumentException, because onStoreSelected relies on its shouldExitOnSelectStore.
        if (!(navigationManager instanceof StoreMapBottomSheetNavigationManager)) {
            throw new IllegalArgumentException(
                "Navigation manager must be instance of StoreMapBottomSheetNavigationManager.");
        }
        this.navigationManager = AndroidUtils.safeCast(StoreMapBottomSheetNavigationManager.class, navigationManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RichardApplication app = RichardApplication.fromContext(getContext());
        storesCacheManager = app.getStoresCacheManager();
        metricsFactory = app.getMetricsFactory();
        clickstreamMetricsHelper = app.getClickstreamMetricsHelper();
        // Both the argument bundle and the store id inside it must be non-null, otherwise a
        // NullPointerException is thrown. Creating the fragment through newInstance supplies both.
        storeId = Preconditions.checkNotNull(Preconditions.checkNotNull(getArguments()).getString(ARG_STORE_ID));
        accessibilityHelper = app.getAccessibilityHelper();

        // The view model is shared with the parent fragment.
        this.sharedStoresViewModel =
            ViewModelProviders.of(getParentFragment(), app.getRichardViewModelFactory())
                .get(SharedStoresViewModel.class);
        // Cancelling the load-error dialog leaves the screen, which relies on setNavigationManager
        // having run by then.
        setErrorDialogCancelRunnable(new Runnable() {
            @Override
            public void run() {
                navigationManager.navigateBack();
            }
        });
    }

    @Override
    public View onCreateContentView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come first, because setMapsButtonVisibility and every later bind step use
        // the injected view fields.
        ButterKnife.bind(this, view);

        setMapsButtonVisibility();

        // Observing with the view's lifecycle owner ties the subscription to this view, so a
        // recreated view does not keep older observers. LiveData also delivers the current focused
        // store immediately; the id check below makes that a no-op when it is the store already
        // shown.
        sharedStoresViewModel.getFocusedStoreLiveData().observe(getViewLifecycleOwner(),
            new Observer<Store>() {
                @Override
                public void onChanged(Store store) {
                    // Ignore updates if there are no new results or if store result hasn't
                    // actually changed.
                    if (store == null) return;
                    if (store.getId().equals(storeId)) return;
                    // Example: the screen shows store A and the map focuses store B, so storeId
                    // becomes B and restartLoading fetches B. A repeated B is then stopped by the
                    // check above.
                    storeId = store.getId();
                    restartLoading();
                }
            }
        );
    }

    @Override
    protected SpinnerPosition getSpinnerPosition() {
        return SpinnerPosition.TOP;
    }

    @Override
    public Supplier<GetStoreDetailsOutput> createContentSupplier() {
        return new Supplier<GetStoreDetailsOutput>() {
            @Override
            public GetStoreDetailsOutput get() {
                // storeId is read when the supplier runs, not when it is created, so a reload
                // after the observer changes storeId fetches the new store.
                return storesCacheManager.getStoreDetails(storeId);
            }
        };
    }

    @Override
    public void onBindContent(GetStoreDetailsOutput storeResponse) {
        // Kept so the directions, discover and select handlers can read the store's address, name
        // and brand after binding.
        storeDetails = storeResponse;
        bindStoreDetails(storeResponse);
    }

    @Override
    public PageLoadProfiler onCreatePageLoadProfiler() {
        return new PageLoadProfiler(metricsFactory, "Store.Details");
    }

    @Override
    public UsageInfo getPageOpenedClickstreamUsageInfo() {
        return StoresUsageInfo
            .storeDetailOpened(storeId, storesCacheManager.getPreferredStoreId());
    }

    @OnClick(R.id.button_close)
    public void onCloseClick() {
        navigationManager.navigateBack();
    }

    @OnClick(R.id.store_address_group)
    public void onDirectionsClick() {
        // Reads storeDetails, so content must have been bound. The address group is only clickable
        // when a maps app was found.
        String addressString = AddressFormatUtils
            .toSingleLineAddress(storeDetails.getStore().getAddress());
        AndroidUtils.launchMaps(addressString, getContext(), "Store.Details.DirectionsOpened");
    }

    @OnClick(R.id.store_discover_group)
    public void onDiscoverClick() {
        // Opening the menu also makes this store the preferred one before navigating.
        savePreferredStore();
        MetricsHelper.recordCounter(metricsFactory, "Store.Details",
            "Store.Details.DiscoverOpened", 1.0);
        navigateTo(MenuFragment.newInstance(storeId, RefMarkerConstants.STORE_DETAIL_DISCOVER));
    }

    @OnClick(R.id.select_store_button)
    public void onStoreSelected() {
        // Read before savePreferredStore overwrites it, so the clickstream event records the
        // previously preferred store as the origin.
        String origin = storesCacheManager.getPreferredStoreId();
        savePreferredStore();
        accessibilityHelper.sendAccessibilityAnnouncement(
            getString(R.string.select_store_button_disabled));

        // Metrics
        MetricsHelper.recordCounter(metricsFactory, "Store.Details",
            "Store.Details.SetPreferredStore", 1.0);
        UsageInfo usageInfo = StoresUsageInfo.storeDetailStoreSelected(storeId, origin);
        clickstreamMetricsHelper.logClickstreamMetric("Store.Details", usageInfo);

        // When the navigation manager stays on this screen, the button is refreshed. storeId now
        // equals the preferred id, so the button shows its pressed, disabled state.
        if (!navigationManager.shouldExitOnSelectStore(storeId)) {
            updateSelectStoreButton();
        }
    }

    /**
     * Show the directions button if a maps app can handle it.
     */
    private void setMapsButtonVisibility() {
        boolean canHandleMaps = AndroidUtils.canHandleMapsIntent(getContext());
        // Without a maps app, the address row is not clickable and the icon is INVISIBLE rather
        // than GONE, so it keeps its space in the layout.
        storeAddressGroup.setClickable(canHandleMaps);
        directionsIcon.setVisibility(canHandleMaps ? View.VISIBLE : View.INVISIBLE);
    }

    private void bindStoreDetails(GetStoreDetailsOutput storeResponse) {
        Store store = storeResponse.getStore();
        StyledString storeHoursSummary = storeResponse.getHoursSummary();
        StyledString storeHoursDisplayMessageString = storeResponse.getDisplayMessage();

        // Hide the store hours if they're not available from upstream.
        storeHours.setVisibility(storeHoursSummary != null ? View.VISIBLE : View.GONE);
        storeHoursDisplayMessage.setVisibility(storeHoursDisplayMessageString != null ? View.VISIBLE : View.GONE);

        // Restricted-access stores get a special name spannable from StoreUtils, and the
        // restricted-access description below is also shown.
        storeName.setText(store.isRestrictedAccess() ?
            StoreUtils.createStoreNameRestrictedAccessSpannable(getActivity(), store.getName()) :
            store.getName());
        if (storeHoursSummary != null) {
            TextUtils.setStyledString(storeHours, storeHoursSummary);
        }
        if (storeHoursDisplayMessageString != null) {
            TextUtils.setStyledString(storeHoursDisplayMessage, storeHoursDisplayMessageString);
        }
        storeAddress.setText(AddressFormatUtils.toSingleLineAddress(store.getAddress()));
        storeRestrictedAccess.setVisibility(store.isRestrictedAccess() ? View.VISIBLE
            : View.GONE);
        // Old rows are removed first, so binding again after a reload replaces the table instead
        // of adding a second week of rows.
        storeHoursTable.removeAllViews();
        List<TableRow> dayHoursRows = createStoreHoursViews(getContext(),
            storeResponse.getHoursThisWeek());
        for (TableRow dayHoursRow : dayHoursRows) {
            storeHoursTable.addView(dayHoursRow);
        }
        updateSelectStoreButton();
        accessibilityHelper.sendAccessibilityAnnouncement(store.getName());
    }

    private void updateSelectStoreButton() {
        String preferredStoreId = storesCacheManager.getPreferredStoreId();
        // A null preferred id makes equals false, so the store is selectable. When the preferred
        // id is already this store's id, the button looks pressed, ignores clicks, shows the
        // disabled text and is marked disabled for accessibility.
        boolean storeSelectable = !storeId.equals(preferredStoreId);
        selectStoreButton.setForcePressed(!storeSelectable);
        selectStoreButton.setClickable(storeSelectable);
        selectStoreButton
            .setText(storeSelectable ? R.string.select_store_button_enabled : R.string.select_store_button_disabled);
        accessibilityHelper.setEnabledForAccessibility(selectStoreButton, storeSelectable);
    }

    private void savePreferredStore() {
        // Id, name and brand are written together so all preferred-store values describe the same
        // store. This requires storeDetails to be bound.
        storesCacheManager.setPreferredStoreId(storeId);
        storesCacheManager.setPreferredStoreName(storeDetails.getStore().getName());
        Optional<StoreBrand> storeBrand = storeDetails.getStore().getStoreBrand();
        if (storeBrand.isPresent()) {
            storesCacheManager.setPreferredStoreBrandId(storeBrand.get().getBrandId());
        } else {
            // A store without a brand writes null instead of skipping the call, so the brand id is
            // replaced along with the id and name.
            storesCacheManager.setPreferredStoreBrandId(null);
        }
    }

    private List<TableRow> createStoreHoursViews(Context context,
        List<StyledDayHours> storeHours) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        ImmutableList.Builder<TableRow> tableRowBuilder = ImmutableList.builder();
        // Builds one row per entry, in list order, so an empty list leaves the table empty. Rows
        // are inflated without a parent and added to the table by bindStoreDetails.
        for (StyledDayHours storeHour : storeHours) {
            // Create the hours table row view
            TableRow hoursRowView = (TableRow) layoutInflater
                .inflate(R.layout.store_hours_table_row, null);
            TextView dayOfWeek = ButterKnife.findById(hoursRowView, R.id.store_hours_day);
            TextView hours = ButterKnife.findById(hoursRowView, R.id.store_hours);
            // Update day and hours fields
            dayOfWeek.setText(storeHour.getDayOfWeek());
            TextUtils.setStyledString(hours, storeHour.getHours());
            tableRowBuilder.add(hoursRowView);
        }
        return tableRowBuilder.build();
    }

    @Override
    public String getFeatureName() {
        return "Store.Details";
    }

    @Override
    public int getHeader() {
        return R.string.store_details_title;
    }

    /**
     * Input for newInstance: the store id goes into the bundle under ARG_STORE_ID and the ref
     * marker under its own key.
     */
    @Value.Immutable
    public interface StoreDetailFragmentInput {
        String getStoreId();

        String getRefMarker();
    }
}
