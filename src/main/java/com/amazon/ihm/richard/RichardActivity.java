package com.amazon.ihm.richard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.authentication.SignOutAsyncTask;
import com.amazon.ihm.richard.cilo.CiLoReadyMessageHandler;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.deeplinking.DeepLinkValidationException;
import com.amazon.ihm.richard.help.HelpFragment;
import com.amazon.ihm.richard.key.KeyFragment;
import com.amazon.ihm.richard.key.KeyManager;
import com.amazon.ihm.richard.key.KeyResult;
import com.amazon.ihm.richard.marketing.PromotionsFragment;
import com.amazon.ihm.richard.menu.CategoriesFragment;
import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.menu.ProductListFragment;
import com.amazon.ihm.richard.merch.MerchFragment;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.navigation.NavigationDrawerMenuView;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.notification.InAppNotificationQueue;
import com.amazon.ihm.richard.oobe.OobeActivity;
import com.amazon.ihm.richard.pasttrips.TripDetailFragment;
import com.amazon.ihm.richard.pasttrips.TripSummariesFragment;
import com.amazon.ihm.richard.payments.PayBalanceFragmentV2;
import com.amazon.ihm.richard.payments.PaymentPreferenceFragment;
import com.amazon.ihm.richard.payments.PaymentsFragment;
import com.amazon.ihm.richard.promotions.PromotionsManager;
import com.amazon.ihm.richard.risk.RiskAssessmentNotificationsUtil;
import com.amazon.ihm.richard.settings.NotificationSettingsFragment;
import com.amazon.ihm.richard.settings.SettingsFragment;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.stores.StoreMapFragment;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.ActionBarAwareFragment;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ApplicationBreadcrumbs;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.KeyboardFragment;
import com.amazon.ihm.richard.util.KillSwitchUtil;
import com.amazon.ihm.richard.util.NetworkManager;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.RichardFragment;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.util.WebViewFragment;
import com.amazon.ihm.richard.versionmanager.UpdateActivity;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single activity that hosts every RichardFragment in R.id.fragment_holder. Navigation pushes onto
 * the fragment back stack, and an empty stack is treated as the key screen. The toolbar, drawer
 * lock, screenshot blocking and breadcrumbs all follow whichever fragment is on top.
 */
public class RichardActivity extends AppCompatActivity implements ApplicationBreadcrumbs.BreadcrumbOverrider {
    /**
     * Compared by exact string equality in handleIntent. It is public so other code can build an
     * intent that opens notification settings.
     */
    public static final String INTENT_DATA_NOTIFICATION_SETTINGS = "richard://settings/notification";

    public enum NavigationMenuIconType {
        DARK,
        LIGHT
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RichardActivity.class);

    /**
     * Only these exact classes may be pushed on top of an instance of the same class when
     * duplicates are not allowed. The check uses getClass(), so subclasses of these are not
     * covered.
     */
    private static final Set<Class<? extends RichardFragment>> STACKABLE_FRAGMENT_WHITELIST =
            ImmutableSet.<Class<? extends RichardFragment>>of(MerchFragment.class, CategoriesFragment.class);

    private ActionBarDrawerToggle drawerToggle;

    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @Bind(R.id.left_drawer)
    NavigationDrawerMenuView navigationView;

    private NetworkManager networkManager;

    private InAppNotificationQueue inAppNotificationQueue;

    private MetricsFactory metricsFactory;

    private EventBus eventBus;

    private FenceClient fenceClient;

    private StoresCacheManager storesCacheManager;

    private SharedPreferences sharedPreferences;

    /**
     * The one dialog this activity considers shown. New dialogs go through UiUtils.replaceDialog
     * so that one takes the place of the other.
     */
    private Dialog displayedDialog;

    private DeepLinkManager deepLinkManager;

    private PromotionsManager promotionsManager;

    /**
     * Flag dictating whether we need to skip the customer risk check call we might otherwise initiate in onResume().
     * It is set while handling an intent in onNewIntent().
     */
    private boolean skipEvaluateCustomerCheck;

    /**
     * Flag set during a fragment replacement transaction to indicate that we're in the process of replacing a fragment
     * instead of pushing a new one on top of it.
     */
    private boolean isReplacingFragment;

    /**
     * A fresh random token on every onResume, set to null in onPause. Async callbacks capture it
     * at start and drop their result if it has changed, so a result never lands on a paused
     * activity or on a later resume.
     */
    private String activityLifecycleKey;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.richard);
        // Must follow setContentView: the bound views are looked up in the inflated layout, and a
        // missing one throws.
        ButterKnife.bind(this);
        final RichardApplication richardApplication = RichardApplication.fromContext(this);
        metricsFactory = richardApplication.getMetricsFactory();
        eventBus = richardApplication.getEventBus();
        inAppNotificationQueue = richardApplication.getInAppNotificationQueue();
        fenceClient = richardApplication.getFenceClient();
        networkManager = richardApplication.getNetworkManager();
        storesCacheManager = richardApplication.getStoresCacheManager();
        deepLinkManager = richardApplication.getDeepLinkManager();
        promotionsManager = richardApplication.getPromotionsManager();
        eventBus.register(this);

        // Get a reference to the preferences for the application
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs after every back stack change, pops included, so the title, toolbar, screenshot
        // flag, badges and menu always match the new top fragment.
        final FragmentManager.OnBackStackChangedListener listener =  new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                LOGGER.debug("Fragment stack: {}", getSupportFragmentManager().getFragments());

                final Fragment rawFragment = getVisibleFragment();
                // Assumes everything placed in the holder is a RichardFragment; any other fragment
                // type would throw ClassCastException here.
                final RichardFragment richardFragment = (RichardFragment) rawFragment;

                if (richardFragment != null) {
                    getSupportActionBar().setTitle(richardFragment.getHeaderString());
                    if (!(richardFragment instanceof KeyFragment)) {
                        richardApplication.getAccessibilityHelper().sendAccessibilityAnnouncement(richardFragment.getHeaderString());
                    }
                    updateToolbar(richardFragment);
                }

                // Called even when no fragment is visible, so FLAG_SECURE is cleared once the
                // stack has emptied.
                enforceScreenshotPolicy(rawFragment);
                updateMenuItemBadging();

                // Ensure that the nav drawer is closed
                drawerLayout.closeDrawers();

                // Hide the soft input for every fragment, except for fragments that implement KeyboardFragment
                // and want the keyboard shown in their view.
                if (!(rawFragment instanceof KeyboardFragment)) {
                    AndroidUtils.hideSoftInput(RichardActivity.this);
                }

                /*
                 * Notify the fragment that it is now the top of the stack and record it in the breadcrumbs,
                 * except for a key fragment shown while replacing a fragment.
                 */
                if (richardFragment != null) {
                    richardFragment.onFragmentResume();
                    // The breadcrumb is skipped only when both conditions hold: a replace is in
                    // progress and the new top is a KeyFragment.
                    if (!isReplacingFragment  || !(richardFragment instanceof KeyFragment)) {
                        final ApplicationBreadcrumbs breadcrumbs = richardApplication.getApplicationBreadcrumbs();
                        breadcrumbs.add(ApplicationBreadcrumbs.Breadcrumb.from(rawFragment));
                    }
                    // Reset only when a fragment is visible. If a replace leaves the holder empty,
                    // the flag stays set until the next change that shows a fragment.
                    isReplacingFragment = false;
                }

                // Invalidate the options menu since we're starting a new Fragment and need to regenerate the
                // action bar
                supportInvalidateOptionsMenu();
            }
        };

        // Registered before anything below touches the back stack, so the first change is already
        // observed.
        getSupportFragmentManager().addOnBackStackChangedListener(listener);

        // True on re-creation, so the title is left to the restored fragment instead of being
        // reset.
        initializeNavigation(savedInstanceState != null);

        // With no saved state, a pop of the whole stack is queued, the update screen starts in a
        // new task and this instance finishes. Only a re-created instance continues past this
        // point with content.
        if (savedInstanceState == null) {
            // Clear the fragment back stack, then hand over to the update screen.
            clearFragmentBackStack();
            startActivity(new Intent(this, UpdateActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the title from a fragment that may already be visible before any back stack
        // change fires the listener.
        final Fragment visibleFragment = getVisibleFragment();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && visibleFragment instanceof RichardFragment) {
            actionBar.setTitle(((RichardFragment) visibleFragment).getHeaderString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        displayedDialog = UiUtils.dismissIfPresent(displayedDialog);
    }

    /**
     * FLAG_SECURE blocks screenshots of the window while a KeyFragment is on top. Any other
     * fragment, or null, clears it.
     */
    private void enforceScreenshotPolicy(final Fragment fragment) {
        final Window window = getWindow();
        if (window == null) {
            AndroidUtils.dCheck(LOGGER, "Null window when trying to enforce screenshot policy.");
            return;
        }
        if (fragment != null && fragment instanceof KeyFragment) {
            LOGGER.debug("key is visible, blocking screenshots");
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            LOGGER.debug("key is not visible, unblocking screenshots");
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void initializeNavigation(final boolean skipHomeLogic) {
        // Set up the listener for the drawer
        navigationView.setNavigationItemSelectedListener(new DrawerItemClickListener());
        // configure the action bar
        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.app_bar));
        // set the text title correctly to Key.  On re-creation, avoid doing this work since it
        // will be set from the visible fragment instead.
        if (!skipHomeLogic) {
            getSupportActionBar().setTitle(getString(R.string.action_bar_title));
        }
        // Set the drawer scrim color to transparent
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Enable the home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
        drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerOpened(final View drawerView) {
                        super.onDrawerOpened(drawerView);
                        logNavItemMetricEvent("Drawer", "Open", "DrawerOpened", null);
                        AndroidUtils.hideSoftInput(RichardActivity.this);
                    }
                };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the indicator with the drawer's current state. onPostCreate repeats this after
        // state restore.
        drawerToggle.syncState();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can adjust to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The activity menu is inflated first and the visible fragment's menu is appended. This
        // reruns on every options menu invalidation, so fragment menus follow the stack.
        getMenuInflater().inflate(R.menu.richard_action_bar, menu);
        final MenuItem keyMenuItem = menu.findItem(R.id.key);
        if(keyMenuItem != null) {
            MenuItemCompat.setContentDescription(keyMenuItem, getString(R.string.content_description_key_menu_item));
        }

        // Inflate any fragment-defined menu
        final Fragment fragment = getVisibleFragment();
        if(fragment instanceof ActionBarAwareFragment) {
            final ActionBarAwareFragment barAwareFragment = (ActionBarAwareFragment) fragment;
            final Integer actionBarMenu = barAwareFragment.getActionBarMenu();
            if(actionBarMenu != null) {
                getMenuInflater().inflate(actionBarMenu, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Menu callbacks can arrive after the activity is no longer valid; returning false drops
        // the tap.
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Activity reference invalid; dropping onOptionsItemSelected callback");
            return false;
        }

        // The toggle consumes the home/up tap to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            // The user clicked on the drawer toggle
            return true;
        }
        // Handle action buttons
        switch(item.getItemId()) {
            // The key item has no break, so after the synchronous clear it still falls through to
            // the superclass handler.
            case R.id.key:
                RichardApplication.fromContext(this).getClickstreamMetricsHelper().logAppEvent("ActionBarKeyClicked", null);
                final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "ActionBarKeyClicked");
                metricEvent.addCounter("Count", 1.0);
                metricsFactory.record(metricEvent);

                // immediately clear fragment back stack, since we are coming back to the key screen
                clearFragmentBackStackImmediate();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent makes later getIntent calls return this intent rather than the launch intent.
        super.onNewIntent(intent);
        // Snapshot intent into the Activity
        // This is needed so that multiple calls to getIntent return the latest intent
        setIntent(intent);

        // Handle intent payload
        handleIntent(intent);
    }

    /**
     * Routes by the full data string. A null intent or null data returns before touching
     * skipEvaluateCustomerCheck, leaving the stack and flag as they were.
     */
    private void handleIntent(final Intent intent) {
        if (intent == null || intent.getDataString() == null) {
            LOGGER.info("Intent or intent data is null. Showing key screen.");
            return;
        }

        // Default is true; the cases below that want the check in onResume set it back to false.
        skipEvaluateCustomerCheck = true;

        // Holds the entire data string, so a query, fragment or trailing slash makes it match
        // nothing and fall to default.
        final String scheme =  intent.getDataString();

        switch(scheme) {

            case "richard://exit":
                // clear fragment back stack, since we are coming back to the key screen
                clearFragmentBackStack();
                skipEvaluateCustomerCheck = false;
                loadFragment(new TripSummariesFragment(), true);
                break;

            case "richard://cilo":
                final String marketplace = intent.getStringExtra("storeId");
                final String session = intent.getStringExtra("sessionId");
                final String purchaseId = intent.getStringExtra("purchaseId");
                final String notificationDeliveryMethod = intent.getStringExtra("notificationDeliveryMethod");

                skipEvaluateCustomerCheck = false;

                final MetricEvent cloMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "ReceiptDetails");
                try {
                    // Both counters are put at 0 first so every recorded event carries them. The
                    // failure paths then put 1, so each ends at 0 or 1 whether addCounter sets or
                    // adds.
                    cloMetricEvent.addCounter("FailedToHandleNotification", 0.0);
                    cloMetricEvent.addCounter("CiloNotificationWithoutPurchaseId", 0.0);

                    // Any of these extras may be null and is added as is.
                    cloMetricEvent.addString("ReceiptOpenedFrom", notificationDeliveryMethod);
                    cloMetricEvent.addString("MarketplaceID", marketplace);
                    cloMetricEvent.addString("sessionId", session);
                    cloMetricEvent.addString("purchaseId", purchaseId);
                    cloMetricEvent.addCounter("Count", 1.0);

                    // No purchase id -> no way to correctly display the trip details
                    if (Strings.isNullOrEmpty(purchaseId)) {
                        cloMetricEvent.addCounter("FailedToHandleNotification", 1.0);
                        cloMetricEvent.addCounter("CiloNotificationWithoutPurchaseId", 1.0);
                        AndroidUtils.dCheck(LOGGER, "CiLo intent for session {} / {} has no associated purchase ID; cannot handle.",
                                marketplace, session);
                        return;
                    }

                    // Both store and session are needed to build the trip. Otherwise only the
                    // failure counter is set and nothing is shown.
                    if (!Strings.isNullOrEmpty(marketplace) && !Strings.isNullOrEmpty(session)) {
                        clearFragmentBackStack();

                        // Remove CiLo notification from the queue and mark corresponding ShoppingTrip as "acknowledged"
                        final CiLoReadyMessageHandler ciLoReadyMessageHandler = RichardApplication.fromContext(this)
                                .getCiLoReadyMessageHandler();
                        final ShoppingTrip trip = new ShoppingTrip(marketplace, session, purchaseId, null);
                        ciLoReadyMessageHandler.removeOutstandingNotification(trip);
                        ciLoReadyMessageHandler.markShoppingTripsSystemNotificationAcknowledged(trip);

                        // Show the trip details on top of the trip summaries
                        loadFragment(new TripSummariesFragment(), true);
                        loadFragment(TripDetailFragment.newInstance(marketplace, session, purchaseId), true);
                    } else {
                        cloMetricEvent.addCounter("FailedToHandleNotification", 1.0);
                    }
                } finally {
                    // Records exactly once per cilo intent, including the early return above.
                    metricsFactory.record(cloMetricEvent);
                }
                break;

            case "amazongo://nav/productList":
                // categoryId must be a decimal long string; Long.parseLong throws
                // NumberFormatException otherwise.
                loadFragment(
                        ProductListFragment.newInstance(
                                intent.getExtras().getString("storeId"),
                                null,
                                Long.parseLong(intent.getExtras().getString("categoryId")),
                                null,
                                intent.getExtras().getString("categoryTitle"),
                                RefMarkerConstants.MARKETING_PUSH_NOTIFICATION
                        )
                );
                break;

            case "amazongo://nav/subcategories":
                // Same categoryId rule as the product list route.
                loadFragment(
                        CategoriesFragment.newInstance(
                                intent.getExtras().getString("storeId"),
                                null,
                                Long.parseLong(intent.getExtras().getString("categoryId")),
                                CategoriesFragment.Style.LIST,
                                RefMarkerConstants.MARKETING_PUSH_NOTIFICATION
                        )
                );
                break;

            case "richard://trips":
                skipEvaluateCustomerCheck = false;
                loadFragment(new TripSummariesFragment());
                break;

            case "richard://settings":
                loadFragment(new SettingsFragment());
                break;

            case "richard://key":
                // immediately clear fragment back stack, since we are coming back to the key screen
                skipEvaluateCustomerCheck = false;
                // Synchronous, so the key screen is already showing when handleIntent returns.
                clearFragmentBackStackImmediate();
                break;

            case "richard://settings/payments/preference":
                final PaymentPreferenceFragment preferenceFragment = new PaymentPreferenceFragment();
                // FirstTimeFlow is always put, defaulting to false. The error string is put only
                // when present.
                final boolean firstTimeFlow = intent.getBooleanExtra("FirstTimeFlow", false);
                final String instrumentError = intent.getStringExtra("DefaultPaymentInstrumentError");
                final Bundle preferenceExtras = new Bundle();
                preferenceExtras.putBoolean("FirstTimeFlow", firstTimeFlow);
                if (instrumentError != null) {
                    preferenceExtras.putString("DefaultPaymentInstrumentError", instrumentError);
                }
                preferenceFragment.setArguments(preferenceExtras);

                supportInvalidateOptionsMenu();
                loadFragment(preferenceFragment);
                break;
            case "richard://settings/payments/failures":
                loadFragment(new PayBalanceFragmentV2());
                break;

            case "richard://settings/contactus":
                loadFragment(new ContactUsFragment());
                break;

            case "richard://nav":
                try {
                    // Only DeepLinkValidationException is caught. The stack stays as it was, and
                    // the failure is logged and counted.
                    deepLinkManager.handleProtocol(this, intent.getExtras().getString("uri"));
                } catch (DeepLinkValidationException e) {
                    // Record a metric for an invalid nav URI
                    LOGGER.warn("Error handling Nav Protocol. Falling back to key screen.", e);
                    MetricsHelper.recordCounter(metricsFactory, "SystemNotification", "FailedToHandleNotification", 1.0);
                }
                break;
            case INTENT_DATA_NOTIFICATION_SETTINGS:
                // Open notification settings
                LOGGER.info("Opening App's Notification Settings Fragment from system settings");
                loadFragment(new NotificationSettingsFragment());
                break;
            default:
                // Unknown data strings change no fragments, and the risk check still runs on
                // resume.
                skipEvaluateCustomerCheck = false;
                LOGGER.warn("Unsupported data string in intent. Falling back to key screen.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replacing the key here invalidates callbacks started during any earlier resume.
        activityLifecycleKey = UUID.randomUUID().toString();
        updateToolbar();
        updateMenuItemBadging();
        networkManager.showNoNetworkDialogIfNecessary(this);

        checkAppVersion();

        // Runs when the flag is false. onPause resets the flag, so a skip set by an intent covers
        // only the one resume that follows it.
        if (!skipEvaluateCustomerCheck) {
            // evaluate customer risk unless the intent handling asked to skip it
            showEvaluateCustomerMessaging();
            skipEvaluateCustomerCheck = false;
        }

        // Reapplies the flag that onPause cleared.
        enforceScreenshotPolicy(getVisibleFragment());

        RichardApplication.fromContext(this).getQueueManager().fetchAndPollQueue();
    }

    @Override
    public void onPause() {
        // Clears the skip so the next ordinary resume runs the risk check.
        skipEvaluateCustomerCheck = false;
        activityLifecycleKey = null;
        networkManager.safelyTearDownNoNetworkDialog();
        final Window window = getWindow();
        if (window == null) {
            AndroidUtils.dCheck(LOGGER, "Null window in onPause() - should be impossible.");
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // If the user is hitting back while the nav drawer is open, just close the drawer
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
            return;
        }

        final Fragment fragment = getVisibleFragment();

        // Let a web view navigate back through its own history first
        if (fragment != null && fragment instanceof WebViewFragment) {
            final WebViewFragment webViewFragment = (WebViewFragment) fragment;
            final WebView webView = webViewFragment.getWebView();
            if (webView.canGoBack()) {
                webView.goBack();
                eventBus.post(new Events.WebViewBackNavigationEvent());
                return;
            }
        }

        // Allow RF subclasses to override default behavior
        if (fragment != null && fragment instanceof RichardFragmentBase) {
            if (((RichardFragmentBase) fragment).didHandleOnBackPressed()) {
                return;
            }
        }

        // Pop the top fragment off the stack
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The pop is asynchronous: the event is posted before it runs, and the listener
            // updates the UI once it does.
            getSupportFragmentManager().popBackStack();
            eventBus.post(new Events.FragmentStackPopEvent());
        } else {
            // The back stack is empty, so allow the normal back behavior.
            super.onBackPressed();
        }
    }

    private void checkAppVersion() {
        KillSwitchUtil.checkAppVersion(this, fenceClient, metricsFactory, null);
    }

    /**
     * Fetches the risk result and may queue an in-app notification. It is skipped while payments
     * or the first-time payment preference flow is on top.
     */
    private void showEvaluateCustomerMessaging() {
        // prevent evaluate customer calls when viewing PaymentsFragment or using the payment preference
        // first time flow.
        final Fragment fragment = getVisibleFragment();
        if (fragment instanceof PaymentsFragment
                || (fragment instanceof PaymentPreferenceFragment && ((PaymentPreferenceFragment) fragment).isFirstTimeFlow())) {
            LOGGER.debug("Skipping evaluate customer call for first time flow for setting up payment preference");
            return;
        }

        final PageLoadProfiler customerRiskFetchProfiler = new PageLoadProfiler(metricsFactory, "EvaluateCustomerForeground");
        LOGGER.debug("Fetching KeyManager output to show evaluate customer messaging.");

        final KeyManager keyManager = RichardApplication.fromContext(this).getKeyManager();
        // Captured so onSuccess can tell whether this activity has paused or resumed again since
        // the fetch started.
        final String initialActivityLifecycleKey = activityLifecycleKey;
        keyManager.fetch(customerRiskFetchProfiler.getMetricEvent(), new CancellableCallback<KeyResult>() {
            @Override
            public void onCancel() {
                customerRiskFetchProfiler.onAbandoned();
            }

            @Override
            public void onSuccess(final KeyResult keyResult) {
                customerRiskFetchProfiler.onSuccess();

                // Null means paused; a different value means a later resume has happened. Both
                // drop the result.
                if (activityLifecycleKey == null || !activityLifecycleKey.equals(initialActivityLifecycleKey)) {
                    LOGGER.debug("Ignoring evaluateCustomer success since this activity is no longer active.");
                    return;
                }

                final Fragment fragment = getVisibleFragment();
                final String riskReason = RiskAssessmentNotificationsUtil.getErrorReasonForResult(keyResult);
                // Payment failure reasons never produce a notification here.
                if ("OrderPaymentFailure".equals(riskReason)) {
                    LOGGER.debug("Ignoring failed payment error, not displaying in-app notification");
                    return;
                }

                final InAppNotification.Builder inAppNotification =
                        RiskAssessmentNotificationsUtil.getNotificationForErrorType(RichardActivity.this, riskReason);

                // && binds tighter than ||, so the null check guards only the KeyFragment test. A
                // null fragment matches none of the instanceof tests and reaches the enqueue.
                if (fragment != null && fragment instanceof KeyFragment
                        || fragment instanceof PayBalanceFragmentV2
                        || fragment instanceof PaymentPreferenceFragment
                        || fragment instanceof PaymentsFragment){
                    // Skip the notification on the key page and payment related screens.
                    LOGGER.debug("Not showing evaluate customer notification since the user is on {}",
                            fragment.getClass());
                    return;
                }

                // The builder is null for reasons that have no notification.
                if (inAppNotification != null) {
                    inAppNotification.enqueue();
                }
            }

            @Override
            public void onException(Exception e) {
                customerRiskFetchProfiler.onError(e);
            }
        }, false);
    }

    /**
     * Helper method to replace the entire fragment backstack with a provided fragment. It should be used only in cases where
     * there's intent to restart the entire app back to a general state (e.g. Key, Store Map, etc..).
     * This method will disable fragment push/pop animations while the replace is taking place.
     *
     * @param fragment fragment to be loaded back into the app, new back stack will be created with only this fragment
     */
    public <T extends Fragment & RichardFragment> void replaceFragment(final T fragment) {
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Dropping replaceFragment request since activity reference is invalid.");
            return;
        }

        // Animations stay off through executePendingTransactions so the pop and push run without
        // slides. The finally block turns them back on even if something throws.
        RichardFragmentBase.setAnimationsDisabled(true);
        // Read by the back stack listener to skip the KeyFragment breadcrumb during this replace.
        isReplacingFragment = true;
        try {
            clearFragmentBackStack();
            // Duplicates are allowed because the queued pop has not run yet, so the duplicate
            // check would still see the old top. A fragment of the same class as the old top would
            // otherwise be dropped.
            loadFragment(fragment, true);
            // Runs the queued pop and push synchronously, while animations are still off, and
            // fires the listener before returning.
            getSupportFragmentManager().executePendingTransactions();
            inAppNotificationQueue.dismissNotificationIfDisplayed();
        } finally {
            RichardFragmentBase.setAnimationsDisabled(false);
        }
    }

    /**
     * Asynchronously pops all fragments off the back stack.
     */
    private void clearFragmentBackStack() {
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Dropping clearFragmentBackStack request since activity reference is invalid.");
            return;
        }

        LOGGER.debug("Clearing fragment back stack.");
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, not
        // executed.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Immediately clears the backstack of all containing fragments, with animations disabled. This is used to return
     * the user back to the key screen.
     */
    public void clearFragmentBackStackImmediate() {
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Dropping clearFragmentBackStackImmediate request since activity reference is invalid.");
            return;
        }

        LOGGER.debug("Clearing fragment back stack.");
        RichardFragmentBase.setAnimationsDisabled(true);
        // Synchronous: the stack is empty on return, and the listener has already run with
        // animations off.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        RichardFragmentBase.setAnimationsDisabled(false);
    }

    /**
     * Load fragment convenience method. Basic slide in/out animation is added by default for push/pop actions.
     *
     * @param fragment the fragment to show
     */
    public <T extends Fragment & RichardFragment> void loadFragment(final T fragment) {
        loadFragment(fragment, false);
    }

    /**
     * Load a RichardFragment into the main fragment area, optionally ignoring the cases where we ignore loading
     * an alleged duplicate fragment.  Note that this doesn't actually compare fragment objects to decide if they are
     * the same, but rather if the visible fragment's class matches the new fragment.
     * <p/>
     *
     * @param fragment the fragment to show
     * @param allowDuplicateFragments If true, we are going to add this fragment to the stack regardless of whether there is already another fragment of the same type.
     * Be careful with this option, since this could add a duplicate to the back stack.  This is used when replacing
     * fragments.  Note that we still allow fragments to be duplicated if they are contained in the
     * STACKABLE_FRAGMENT_WHITELIST.
     */
    public <T extends Fragment & RichardFragment> void loadFragment(final T fragment, final boolean allowDuplicateFragments) {
        // Fragment transactions here must run on the main thread.
        StricterMode.expectMainThread();

        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Dropping loadFragment request since activity reference is invalid.");
            return;
        }

        // If we attempt to add the same level fragment, we want to protect against this
        final RichardFragment activeFragment = (RichardFragment) getVisibleFragment();
        // isInstance also rejects a subclass of the top fragment's class, while the whitelist
        // matches exact classes only.
        if (!allowDuplicateFragments && activeFragment != null && activeFragment.getClass().isInstance(fragment)
                && !STACKABLE_FRAGMENT_WHITELIST.contains(fragment.getClass())) {
            // Some fragments are not meant to be stacked, so we cannot allow them to run back to back and generate a new instance on this stack.
            LOGGER.warn("Dropping loadFragment request for class {} since it is not stackable and is already on top of the fragment stack.", fragment.getClass());
            return;
        }

        // Only animate pops when there is already something on the back stack
        final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // For the first entry, the pop animations are 0, so popping back to the empty holder has
        // no slide.
        final boolean isBackStackAlreadyPopulated = backStackEntryCount > 0;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        /*enter*/R.anim.slide_in_left,
                        /*exit*/R.anim.slide_out_left,
                        /*popBackEnter*/isBackStackAlreadyPopulated ? R.anim.slide_out_right : 0,
                        /*popBackExit*/isBackStackAlreadyPopulated ? R.anim.slide_in_right : 0)
                .replace(R.id.fragment_holder, fragment)
                .addToBackStack(null)
                .commit();

        // Any in-app notification is dismissed on every navigation.
        inAppNotificationQueue.dismissNotificationIfDisplayed();
    }

    /**
     * Convenience method to get the visible fragment within the fragment container
     *
     * @param <T> return a value of the same type so that we don't have to
     *            check whether the returned type is congruent to the type specified
     * @return the visible fragment
     */
    public <T extends Fragment & RichardFragment> T getVisibleFragment() {
        // Unchecked cast with T inferred by the caller, so a mismatch throws at the call site.
        // Returns null when the holder is empty.
        return (T) getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Must run on the main thread. The progress dialog becomes displayedDialog so a later error
     * dialog replaces it. Retry calls signOut again, which shows a new progress dialog.
     */
    public void signOut() {
        StricterMode.expectMainThread();

        LOGGER.debug("User has initiated signing out of the app");

        final AuthenticationManager authenticationManager = RichardApplication.fromContext(this).getAuthenticationManager();

        final ProgressDialog signOutProgressDialog = new ProgressDialog(this);
        signOutProgressDialog.setTitle(R.string.sign_out_progress_title);
        signOutProgressDialog.setMessage(getString(R.string.sign_out_progress_message));
        signOutProgressDialog.setIndeterminate(true);
        signOutProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.spinner));
        signOutProgressDialog.show();
        displayedDialog = signOutProgressDialog;

        final RichardActivity activity = this;
        final Callback signOutCallback = new Callback() {
            @Override
            public void onSuccess() {
                signOutProgressDialog.dismiss();
            }

            @Override
            public void onException(final Exception exception) {
                LOGGER.error("Exception has occurred logging out of MAP", exception);
                final Dialog errorDialog = new ErrorBuilder(activity, exception)
                        .withFeature("Auth.SignOut")
                        .onCancel(new Runnable() {
                            @Override
                            public void run() {
                                // No-op
                            }
                        })
                        .onRetry(new Runnable() {
                            @Override
                            public void run() {
                                signOut();
                            }
                        }).build();
                // Replaces the still-showing progress dialog with the error dialog.
                displayedDialog = UiUtils.replaceDialog(displayedDialog, errorDialog);
            }
        };

        RichardApplication.fromContext(this).getTaskScheduler().schedule(new SignOutAsyncTask(this, eventBus, authenticationManager, signOutCallback), TaskPriority.HIGH);
    }

    /**
     * Hooks up the confirmation dialog, used as the primary sign out entry point.
     */
    private void showSignOutConfirmationDialog() {
        StricterMode.expectMainThread();

        final AuthenticationManager authenticationManager = RichardApplication.fromContext(getApplicationContext()).getAuthenticationManager();

        final boolean isolated = authenticationManager.isIsolated();
        final ProxyAlertDialogBuilder alertDialogBuilder = new ProxyAlertDialogBuilder(this)
                .setTitle(R.string.sign_out_confirmation_title)
                .setMessage(isolated ? R.string.sign_out_confirmation_message_isolated : R.string.sign_out_confirmation_message_sso)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // We'll just allow the dialog to dismiss as the user apparently didn't mean
                        // to sign out.
                    }
                })
                .setPositiveButton(isolated ? R.string.sign_out_confirm : R.string.sign_out_of_all_apps, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // If we get here, the user must have confirmed that they'd like to sign out of the app
                        signOut();
                    }
                });

        if(!isolated) {
            alertDialogBuilder.setNeutralButton(R.string.sign_out_of_just_this_app, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    authenticationManager.logoutFromSSOToIsolated(RichardActivity.this);
                }
            });
        }

        // Generate the dialog from the built alert dialog
        displayedDialog = UiUtils.replaceDialog(displayedDialog, alertDialogBuilder.create());
    }

    /**
     * storeId may be null, as when the drawer opens; it is passed to setTabID unchanged.
     */
    private void logNavItemMetricEvent(final String pageType, final String pageAction, final String counterName, final String storeId) {
        final UsageInfo usageInfo = new UsageInfo("Nav", "pageTouch", "IHM-DT", "Android").setPageAction(pageAction).setSubPageType(pageType).setTabID(storeId);
        final MetricEvent navMetricEvent = RichardApplication.fromContext(this).getClickstreamMetricsHelper().createClickStreamMetricEvent("Navigation", null, usageInfo);
        navMetricEvent.addCounter(counterName, 1.0);
        metricsFactory.record(navMetricEvent);
    }

    @Override
    public ApplicationBreadcrumbs.Breadcrumb getBreadcrumbOverride() {
        // May be built from null when no fragment is visible.
        return ApplicationBreadcrumbs.Breadcrumb.from(getVisibleFragment());
    }

    /**
     * These handlers use EventBus's default POSTING mode, so they run on whichever thread posts
     * the event. Each returns early if the activity is no longer valid.
     */
    @Subscribe
    public void onFeatureFlagsChanged(final Events.FeatureFlagsChanged featureFlagsChanged) {
        if (!AndroidUtils.isActivityValid(this)) {
            return;
        }

        navigationView.notifyContentChanged();
    }

    @Subscribe
    public void onUpdateChannelChanged(Events.UpdateChannelChangedEvent event) {
        if (!AndroidUtils.isActivityValid(this)) {
            return;
        }

        navigationView.notifyContentChanged();

        KillSwitchUtil.checkAppVersion(this, fenceClient, metricsFactory, null);
    }

    @Subscribe
    public void onAppUpdateAvailable(Events.AppUpdateAvailableEvent event) {
        if (!AndroidUtils.isActivityValid(this)) {
            return;
        }

        updateToolbar();
    }

    @Subscribe
    public void onForegroundEvent(@SuppressWarnings("unused") Events.ForegroundEvent foregroundEvent) {
        if (!AndroidUtils.isActivityValid(this)) {
            return;
        }

        // Refresh the drawer menu content
        navigationView.notifyContentChanged();
    }

    /**
     * Forced to MAIN because it updates toolbar views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPromotionViewedStatusChangedEvent(Events.PromotionViewedStatusChangedEvent event) {
        if (!AndroidUtils.isActivityValid(this)) {
            return;
        }

        updateToolbar();
        updateMenuItemBadging();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final RichardFragment fragment = (RichardFragment) getVisibleFragment();
        // Returning false hides the menu while a modal fragment is on top. With no fragment, the
        // default applies.
        return fragment != null ? !fragment.isModal() : super.onPrepareOptionsMenu(menu);
    }

    private void updateToolbar() {
        final RichardFragment currentFragment = (RichardFragment) getVisibleFragment();
        if (currentFragment == null) {
            LOGGER.info("Not updating toolbar because there is no visible fragment.");
            return;
        }
        updateToolbar(currentFragment);
    }

    private void updateToolbar(final RichardFragment fragment) {
        final Toolbar toolbar = (Toolbar) ButterKnife.findById(this, R.id.app_bar);
        if (toolbar == null) {
            AndroidUtils.dCheck(LOGGER, "Not updating toolbar content because the toolbar is not in the view hierarchy.");
            return;
        }

        invalidateOptionsMenu();

        // Set the icon of the action bar using the icon type the fragment wants
        if (fragment.isModal()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toolbar.setNavigationIcon(null);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            final NavigationMenuIconType iconType = fragment.getNavigationMenuIconType();
            final boolean showBadge = promotionsManager.getUnviewedPromotionCount() > 0;
            toolbar.setNavigationIcon(iconType == NavigationMenuIconType.DARK ?
                    showBadge ? R.drawable.ic_menu_black_24dp_badged : R.drawable.ic_menu_black_24dp
                    : showBadge? R.drawable.ic_menu_white_24dp_badged : R.drawable.ic_menu_white_24dp);
        }
    }

    private void updateMenuItemBadging() {
        navigationView.setItemBadged(R.id.drawer_special_offers, promotionsManager.getUnviewedPromotionCount());
    }

    /**
     * Most items use replaceFragment, leaving a single-entry stack. The key item clears to the key
     * screen, and intro starts another activity without touching the stack.
     */
    private class DrawerItemClickListener implements NavigationDrawerMenuView.OnNavigationItemSelectedListener {
        @Override
        public void onNavigationItemSelected(final int menuItemId) {
            // Close the drawer
            drawerLayout.closeDrawers();
            final Fragment currentFragment = getVisibleFragment();
            if (currentFragment != null) {
                LOGGER.debug("Visible fragment: " + currentFragment.getClass());
            }

            switch(menuItemId) {
                case R.id.drawer_market_key:
                    clearFragmentBackStackImmediate();
                    break;
                case R.id.drawer_your_trips:
                    replaceFragment(new TripSummariesFragment());
                    break;
                case R.id.drawer_menu:
                    final String storeId = storesCacheManager.getPreferredStoreId();
                    logNavItemMetricEvent("Discover", "Tap", "DrawerDiscoverClicked", storeId);
                    replaceFragment(MenuFragment.newInstance(storeId, RefMarkerConstants.NAV_DISCOVER));
                    break;
                case R.id.drawer_stores:
                    replaceFragment(StoreMapFragment.newInstance(RefMarkerConstants.NAV_STORES, false));
                    break;
                case R.id.drawer_settings:
                    // Open up the settings screen
                    replaceFragment(new SettingsFragment());
                    break;
                case R.id.drawer_help:
                    // Open up the help screen
                    replaceFragment(new HelpFragment());
                    break;
                case R.id.drawer_contact_us:
                    replaceFragment(new ContactUsFragment());
                    break;
                case R.id.drawer_sign_out:
                    showSignOutConfirmationDialog();
                    break;
                case R.id.drawer_special_offers:
                    replaceFragment(PromotionsFragment.newInstance());
                    break;
                case R.id.drawer_intro:
                    // Open up the OOBE again, marked as a replay
                    final Intent intent = new Intent(RichardActivity.this, OobeActivity.class);
                    intent.putExtra("replay_oobe", true);
                    startActivity(intent);
                    break;
                default:
                    // don't know how this landed here, let's DCHECK to spur further investigation, but let's not
                    // make any assumptions about the current fragment.
                    AndroidUtils.dCheck(LOGGER, "Unexpected menu hit: " + getResources().getResourceEntryName(menuItemId));
                    break;
            }

        }
    }

    ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }
}
