/*
 * Runs the menu's discover screen for one chosen store, or shows a store-selection interstitial
 * when no store id is known. The store id comes from the saved state or the arguments, or later
 * from the store map result, and onActivityCreated or onActivityResult then calls reload to create
 * the merch and categories child fragments. Those children report back through the listener
 * callbacks, which set the two loaded flags. toggleContentVisibility reveals the content and hides
 * the spinner only once both are done. Tapping the store summary or the interstitial button opens
 * the store map, whose result restarts this cycle with the new store.
 */
package com.amazon.ihm.richard.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.Widget;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.merch.MerchFragment;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.DiscoverUsageInfo;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.stores.StoreMapFragment;
import com.amazon.ihm.richard.stores.StoreSummaryNetworkHelper;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.CollectionUtils;
import com.amazon.ihm.richard.util.EdgeSpacingItemDecoration;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.views.InterstitialView;
import com.amazon.ihm.richard.views.StoreSummaryView;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main menu fragment.
 */
public class MenuFragment extends RichardFragmentBase
    implements CategoriesFragment.CategoriesFragmentListener,
        MerchFragment.MerchFragmentListener,
        RichardFragmentBase.FragmentErrorListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuFragment.class);
    /**
     * Request code given to the store map fragment; onActivityResult acts only on a result
     * carrying this code together with RESULT_OK.
     */
    static final int SELECT_STORE_REQUEST_CODE = 0;

    /**
     * store ID key.
     */
    public static final String ARG_STORE_ID = "StoreId";
    /**
     * Holds the same string as ARG_STORE_ID, so one key reads the arguments, the saved state and
     * the store map's result intent extra.
     */
    static final String STORE_ID_KEY = "StoreId";

    /**
     * Filled by the generated view binder in onCreateView and set to null again in onDestroyView.
     */
    @Bind(R.id.merch_container) ViewGroup merchContainer;
    @Bind(R.id.content_container) ViewGroup contentContainer;
    @Bind(R.id.categories_tab_bar) RecyclerView categoriesTabBarRecyclerView;
    @Bind(R.id.progress_bar) View progressBar;

    @Bind(R.id.store_hours_view) StoreSummaryView storeSummaryView;
    @Bind(R.id.store_selection_interstitial) InterstitialView storeSelectionInterstitial;
    @Bind(R.id.menu_container) ViewGroup menuContainer;

    private DebugSettingsPreferences debugSettingsPreferences;
    private MetricsFactory metricsFactory;
    private FeatureManager featureManager;
    /**
     * Set true once merch finishes either way, on widgets loaded or on an exception, and reset to
     * false by reload; it is package-private, unlike the categories flag.
     */
    boolean isMerchContentLoaded;
    /**
     * Set true when categories report their subcategories, or at once when reload skips the
     * categories fragment.
     */
    private boolean isCategoriesContentLoaded;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    /**
     * Null means no store is chosen; onActivityCreated then shows only the interstitial and skips
     * reload.
     */
    private String storeId;
    private StoresCacheManager storesCacheManager;

    /**
     * Required empty public constructor.
     */
    public MenuFragment()
    {
        // Required empty public constructor
    }

    /**
     * A new instance of fragment.
     * @param storeId The currently active store ID. If non-null, UI will be
     *                shown, otherwise, the store selection interstitial is shown.
     * @param incomingRefMarker The ref marker when navigating to menu screen.
     *                          Can be null or empty
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance(final String storeId, final String incomingRefMarker)
    {
        // Null or empty values are left out of the bundle, so an empty store id later reads back
        // as null and leads to the interstitial.
        Bundle args = new Bundle();

        if (!Strings.isNullOrEmpty(incomingRefMarker))
        {
            args.putString("IncomingRefMarker", incomingRefMarker);
        }

        if (!Strings.isNullOrEmpty(storeId))
        {
            args.putString(ARG_STORE_ID, storeId);
        }

        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Collaborators are cached from the application object here, before any view or child
        // fragment can use them.
        final RichardApplication application = RichardApplication.fromContext(getContext());
        metricsFactory = application.getMetricsFactory();
        featureManager = application.getFeatureManager();
        debugSettingsPreferences = application.getDebugSettingsPreferences();
        clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
        storesCacheManager = application.getStoresCacheManager();
        // Saved state wins over the arguments, so a store picked after creation survives
        // recreation.
        storeId = getStoreId(getArguments(), savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the current store id, which may have changed since creation through
        // onActivityResult.
        outState.putString(STORE_ID_KEY, storeId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.menu_fragment, container, false);
        // Must run before any bound field is used below.
        ButterKnife.bind(this, view);
        // Adds edge spacing between the tab bar items, using R.dimen.spacing_micro.
        categoriesTabBarRecyclerView.addItemDecoration(new EdgeSpacingItemDecoration(
            getContext(), 0, R.dimen.spacing_micro));

        // Clicking the select store button should prompt the user to choose a new store
        final View.OnClickListener selectStoreButtonClickListener = new OnSelectStoreButtonListener();
        // One listener instance serves both entry points, so both open the same store map flow.
        storeSelectionInterstitial.setOnPrimaryButtonClickListener(selectStoreButtonClickListener);
        // clicking on the store summary view should allow the user to change store
        storeSummaryView.setOnClickListener(selectStoreButtonClickListener);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the store summary on every resume, including when storeId is still null.
        populateStoreSummary();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        ButterKnife.unbind(this);
    }

    @Override public void onStart()
    {
        super.onStart();

        // Logs a ref marker on every start, together with a home-opened usage record for the
        // current store id.
        RichardApplication
            .fromContext(getContext())
            .getClickstreamMetricsHelper()
            .logRefMarker("LinesOfTrade", incomingRefMarker, DiscoverUsageInfo.homeOpened(storeId));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // - if there is no store ID, we can't show anything. Show the interstitial stating
        //   that the customer needs to choose a store
        storeSelectionInterstitial.setVisibility(storeId == null ? View.VISIBLE : View.GONE);
        menuContainer.setVisibility(storeId == null ? View.GONE : View.VISIBLE);
        if (storeId == null)
        {
            return;
        }

        // The content stays hidden and the spinner shows until the child callbacks call
        // toggleContentVisibility.
        contentContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // only reload child fragments if either of them is missing
        final FragmentManager fragManager = getChildFragmentManager();
        // Children restored by the child fragment manager are kept, and only a missing one
        // triggers a full reload; when reload removes or skips the categories fragment, its
        // container stays empty, so this check reloads every time.
        if (fragManager.findFragmentById(R.id.merch_container) == null ||
            fragManager.findFragmentById(R.id.lines_of_trade_container) == null)
        {
            reload();
        }
    }

    /**
     * Starts a fresh load: resets the loaded flags, shows the spinner, replaces or removes the
     * child fragments and records whether merch is enabled. Completion arrives later through the
     * listener callbacks, or at once for a skipped categories fragment.
     */
    private void reload()
    {
        // Both flags are cleared so that callbacks from an earlier load cannot reveal content for
        // this one.
        isMerchContentLoaded = false;
        isCategoriesContentLoaded = false;
        final MetricEvent sharedMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MenuFragment");
        final String preferredStoreBrandId = storesCacheManager.getPreferredStoreBrandId();

        final CategoriesFragment categoriesFragment;
        // Don't load categories fragment for Malone.
        if (preferredStoreBrandId != null && preferredStoreBrandId.equals("MALONE")) {
            categoriesFragment = null;
        } else {
            // Null parent and -1L ask for the top-level categories of the store in grid style.
            categoriesFragment = CategoriesFragment.newInstance(storeId,
                    null,
                    -1L,
                    CategoriesFragment.Style.GRID,
                    RefMarkerConstants.DISCOVER_PREFIX);
        }

        // Reset attribute to hide any old content
        contentContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        merchContainer.setVisibility(View.GONE);
        // When merch is disabled, toggleContentVisibility treats merch as already loaded, so only
        // categories gate the content.
        if (FeatureHelper.isMerchEnabled(featureManager, debugSettingsPreferences))
        {
            sharedMetricEvent.addCounter("MerchEnabled", 1.0);
            metricsFactory.record(sharedMetricEvent);
            final MerchFragment merchFragment = MerchFragment.newInstance(
                    storeId,
                    "A34V4G3MQW03R4",
                    "BROWSE",
                    "app-home",
                    MerchFragment.ALL_SLOTS,
                    R.drawable.home_widgets_divider,
                    6,
                    RefMarkerConstants.DISCOVER_PREFIX);

            // replace swaps out any merch fragment left from an earlier load; its callbacks then
            // set isMerchContentLoaded.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.merch_container, merchFragment)
                    .commit();
        }
        else
        {
            // When merch is disabled, set categories tab bar visibility to GONE and never change
            // its visibility back
            sharedMetricEvent.addCounter("MerchEnabled", 0.0);
            merchContainer.setVisibility(View.GONE);
            metricsFactory.record(sharedMetricEvent);
        }

        if (categoriesFragment != null)
        {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.lines_of_trade_container, categoriesFragment)
                    .commit();
        }
        else
        {
            // A categories fragment from a previous load is removed, so the container does not
            // keep stale content.
            final Fragment categoriesFragmentReplaced = getChildFragmentManager()
                    .findFragmentById(R.id.lines_of_trade_container);
            if (categoriesFragmentReplaced != null)
            {
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(categoriesFragmentReplaced)
                        .commit();
            }
            // No categories callback will come in this branch, so the flag is set here, and
            // toggleContentVisibility can show content as soon as merch is done.
            isCategoriesContentLoaded = true;
            toggleContentVisibility();
        }
        populateStoreSummary();
    }

    @Override
    public void onException(final Fragment childFragment, final Exception e)
    {
        // Child failures arrive here; merch and categories get different handling below, and one
        // metric event is recorded for either.
        LOGGER.error("Child fragment " + childFragment.getClass().getName() + " had an exception", e);
        final MetricEvent sharedMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MenuFragment");
        MetricsHelper.annotate(sharedMetricEvent, e);

        if (childFragment instanceof MerchFragment)
        {
            // A merch failure counts as finished, and its container is hidden, so the categories
            // content can still be shown without merch.
            isMerchContentLoaded = true;
            merchContainer.setVisibility(View.GONE);
            toggleContentVisibility();
            sharedMetricEvent.addCounter("MerchLoadSuccess", 0.0);
            new ErrorReporter(getContext(), e, "Menu.Merch").report();
        }

        if (childFragment instanceof CategoriesFragment)
        {
            // A categories failure shows an error dialog: retry runs reload again, and cancel
            // leaves the screen through the back action.
            new ErrorBuilder(getActivity(), e).withFeature("Menu.Discover")
                .onRetry(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reload();
                    }
                })
                .onCancel(new PressBackRunnable())
                .build()
                .show();
        }

        // Recorded for every exception; only a merch failure adds the MerchLoadSuccess counter of
        // 0.
        metricsFactory.record(sharedMetricEvent);
    }

    @Override
    public void onMerchWidgetsLoaded(Map<String, Widget> widgets)
    {
        LOGGER.debug("Merch loaded with {} widgets", widgets.size());
        final MetricEvent sharedMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MenuFragment");
        // Merch is shown before the toggle runs, so the tab bar, which copies the merch
        // container's visibility, becomes visible too.
        isMerchContentLoaded = true;
        merchContainer.setVisibility(View.VISIBLE);
        toggleContentVisibility();
        sharedMetricEvent.addCounter("MerchLoadSuccess", 1.0);
        metricsFactory.record(sharedMetricEvent);
    }

    @Override
    public void onSubcategoriesLoaded(final List<Category> subcategories)
    {
        LOGGER.debug("Category loaded with {} subcategories", subcategories.size());
        // Once categories are done, the content appears if merch is also done or disabled.
        isCategoriesContentLoaded = true;
        toggleContentVisibility();
        // Gives the tab bar a new adapter with the loaded subcategories after a leading Featured
        // item.
        categoriesTabBarRecyclerView.setAdapter(new CategoriesTabBarAdapter(subcategories));
    }

    @Override
    public void onMerchAboveTheFoldReady(final long time)
    {
        // When merch is shown, its above-the-fold time is the one logged as the screen's load
        // time.
        logLoadSuccess(time);
    }

    @Override
    public void onCategoriesAboveTheFoldReady(final long time)
    {
        // Categories time is logged only when merch is disabled, or has finished and stayed hidden
        // after a failure. When merch is visible, its own callback logs the time, so each load
        // records one timer.
        final boolean isMerchHidden = isMerchContentLoaded && merchContainer.getVisibility() == View.GONE;
        if (!FeatureHelper.isMerchEnabled(featureManager, debugSettingsPreferences) || isMerchHidden)
        {
            logLoadSuccess(time);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Returns before creating any metric event when the fragment is not valid and resumed, so
        // nothing is recorded for that result.
        if (!isFragmentValidAndResumed())
        {
            return;
        }

        final MetricEvent metricsEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "Discover");
        try
        {
            // Any other request code, or a cancelled result, falls through to the dCheck in the
            // else branch.
            if (requestCode == SELECT_STORE_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            {
                metricsEvent.addCounter("MissingResult", 0.0);

                // The early returns still reach the finally block, so the event is recorded with
                // MissingResult set.
                if (intent == null)
                {
                    AndroidUtils.dCheck(LOGGER, "Expecting to retrieve extra metadata but result intent was null");
                    metricsEvent.addCounter("MissingResult", 1.0);
                    return;
                }

                // storeId is overwritten before the null check, so a result without the extra
                // leaves storeId null.
                storeId = intent.getStringExtra(STORE_ID_KEY);

                if (storeId == null)
                {
                    AndroidUtils.dCheck(LOGGER, "Result did not contain store ID!");
                    metricsEvent.addCounter("MissingResult", 1.0);
                    metricsEvent.addString("MissingResult", "storeId");
                    return;
                }

                LOGGER.info("Reloading discover with store {}", storeId);

                // The visibility is switched here because onActivityCreated will not run again for
                // this store change.
                storeSelectionInterstitial.setVisibility(View.GONE);
                menuContainer.setVisibility(View.VISIBLE);
                reload();
            }
            else
            {
                AndroidUtils.dCheck(LOGGER, "Unknown result with requestCode={}, resultCode={}, result={}", requestCode, resultCode, intent);
            }
        }
        finally
        {
            // Runs on every exit from the try, including the early returns.
            metricsFactory.record(metricsEvent);
        }
    }

    @Override public int getHeader()
    {
        // String resource used as this screen's header title.
        return R.string.menu_label_discover;
    }

    /**
     * Cancel action of the categories error dialog; it presses back only while the fragment is
     * still valid, since the dialog can outlive the fragment.
     */
    private class PressBackRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if (isFragmentValid())
            {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * The same measured time is recorded under both the Time and TimeSuccess timers of a Discover
     * event.
     */
    private void logLoadSuccess(final long time)
    {
        final MetricEvent sharedMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "Discover");
        sharedMetricEvent.addTimer("Time", time);
        sharedMetricEvent.addTimer("TimeSuccess", time);
        metricsFactory.record(sharedMetricEvent);
    }

    private void populateStoreSummary()
    {
        // Fills the summary view from the stores cache for the current storeId.
        StoreSummaryNetworkHelper.populateStoreSummaryView(
            getContext(), storeSummaryView, storesCacheManager, storeId);
    }

    private void toggleContentVisibility()
    {
        // For example, with merch enabled, merch loaded but categories still pending,
        // contentHasLoaded is false, so the spinner stays visible; with merch disabled, only the
        // categories flag decides.
        final boolean merchHasLoaded = !FeatureHelper.isMerchEnabled(featureManager, debugSettingsPreferences) || isMerchContentLoaded;
        final boolean contentHasLoaded = merchHasLoaded && isCategoriesContentLoaded;
        contentContainer.setVisibility(contentHasLoaded ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(contentHasLoaded ? View.GONE : View.VISIBLE);

        // The tab bar follows the merch container's visibility.
        // Tab bar should be hidden for Malone.
        final String preferredBrandId = storesCacheManager.getPreferredStoreBrandId();
        // A null brand id is compared as an empty string. For any brand id but that one, the tab
        // bar copies the merch container's visibility; for that one, it stays GONE.
        final int tabBarVisibility = !(preferredBrandId == null ? "" : preferredBrandId).equals("MALONE") ?
            merchContainer.getVisibility() : View.GONE;
        categoriesTabBarRecyclerView.setVisibility(tabBarVisibility);
    }

    private static String getStoreId(final Bundle argsBundle, final Bundle savedInstanceState)
    {
        // For example, arguments holding "42" and saved state holding "7" give "7"; with no saved
        // state, "42" is returned; with neither, null.
        final String storeIdFromArgs = argsBundle == null ? null : argsBundle.getString(ARG_STORE_ID);
        final String storeIdFromSavedState = savedInstanceState == null ? null : savedInstanceState.getString(STORE_ID_KEY);

        return storeIdFromSavedState != null ? storeIdFromSavedState : storeIdFromArgs;
    }

    /**
     * ViewHolder representing a category in the tab bar.
     */
    private final class CategoriesViewHolder extends HeaderRecyclerViewAdapter.ContentViewHolder
    {
        /**
         * Binds one category tab. Its click opens the product list for a leaf category, or a list
         * of subcategories otherwise.
         */
        private final TextView textView;

        private CategoriesViewHolder(final TextView textView)
        {
            super(textView);
            this.textView = textView;
        }

        public void bind(final CharSequence categoryName, final Long categoryId, final String categoryRefId,
                         final String categoryStableId, final boolean isLeafCategory)
        {
            textView.setText(categoryName);

            // Only categories whose stable id is in CATEGORY_STABLE_IDS_TO_HIGHLIGHT get the brand
            // color; all others get the normal tab text color.
            final int textColor = ContextCompat.getColor(
                    getContext(),
                    CATEGORY_STABLE_IDS_TO_HIGHLIGHT.contains(categoryStableId) ?
                            R.color.brand : R.color.categories_tab_bar_item_text);
            textView.setTextColor(textColor);

            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Logs the tap with the store id and the category's ref id before navigating.
                    clickstreamMetricsHelper.logRefMarker("Discover",
                        null, DiscoverUsageInfo.lineOfTradeTabBarItemTapped(storeId, categoryRefId));

                    // categoryId.longValue() is read on every tap, so a category with a null id
                    // makes the click throw.
                    final RichardFragmentBase fragmentToLoad = isLeafCategory ?
                            ProductListFragment.newInstance(
                                    storeId,
                                    null,
                                    categoryId.longValue(), null,
                                    categoryName.toString(),
                                    RefMarkerConstants.DISCOVER_CATEGORY_NAV_BAR)
                            : CategoriesFragment.newInstance(
                                    storeId,
                                    null,
                                    categoryId.longValue(),
                                    CategoriesFragment.Style.LIST, RefMarkerConstants.DISCOVER_CATEGORY_NAV_BAR);
                    final RichardActivity richardActivity = getRichardActivity();
                    // getRichardActivity can return null, for example after detachment; the tap is
                    // then ignored.
                    if (richardActivity != null) {
                        richardActivity.loadFragment(fragmentToLoad);
                    }
                }
            });
        }
    }

    /**
     * ViewHolder representing a "featured" category.
     */
    private final class FeaturedViewHolder extends HeaderRecyclerViewAdapter.HeaderViewHolder
    {

        private FeaturedViewHolder(final TextView textView)
        {
            super(textView);
            // The Featured header is marked activated, so the layout can style it as the current
            // tab.
            textView.setText(R.string.categories_tab_bar_featured_title);
            textView.setActivated(true);
        }
    }

    /**
     * The categories tab bar adapter, with a leading "Featured" item.
     */
    private final class CategoriesTabBarAdapter
        extends HeaderRecyclerViewAdapter<FeaturedViewHolder, CategoriesViewHolder, HeaderRecyclerViewAdapter.FooterViewHolder>
    {
        private final List<Category> categories;

        private CategoriesTabBarAdapter(final List<Category> categories)
        {
            this.categories = categories;
        }

        @Override
        public CategoriesViewHolder onCreateContentViewHolder(final ViewGroup parent, final int viewType)
        {
            final TextView view = (TextView)getActivity().getLayoutInflater().inflate(
                R.layout.categories_tab_bar_item, parent, false);
            return new CategoriesViewHolder(view);
        }

        @Override
        public void onBindContentViewHolder(final CategoriesViewHolder viewHolder, final int position)
        {
            // A category counts as a leaf when its subcategory list is null or empty.
            final Category category = categories.get(position);
            viewHolder.bind(category.getShortTitle(), category.getId(), category.getRefId(), category.getStableId(),
                CollectionUtils.isNullOrEmpty(category.getSubCategories()));
        }

        @Override
        public int getContentItemCount()
        {
            return categories.size();
        }

        @Override
        public FeaturedViewHolder onCreateHeaderViewHolder(final ViewGroup parent, final int viewType)
        {
            // The header uses the same item layout as the category tabs, so it looks like one more
            // tab.
            final TextView view = (TextView)getActivity().getLayoutInflater().inflate(
                R.layout.categories_tab_bar_item, parent, false);
            return new FeaturedViewHolder(view);
        }

        @Override
        public int getHeaderItemCount()
        {
            // always show "Featured" item
            return 1;
        }
    }

    /**
     * Listeners and actions for the "select preferred store" button.
     */
    private final class OnSelectStoreButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            // go to store map fragment for selecting a preferred store
            final StoreMapFragment storeMapFragment = StoreMapFragment.newInstance(
                    RefMarkerConstants.DISCOVER_STORE_SUMMARY,
                    MenuFragment.this,
                    SELECT_STORE_REQUEST_CODE);
            navigateTo(storeMapFragment);
        }
    }

    /**
     * Category stable ids that should appear in highlighted color.
     */
    private static final Set<String> CATEGORY_STABLE_IDS_TO_HIGHLIGHT = ImmutableSet.of("SALE");
}
