package com.amazon.ihm.richard.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.SigninOption;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.UserDeregisteredReceiver;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.net.HttpCookie;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationManager.class);
    /**
     * 10 s expressed as 10,000 ms. This is the window in which repeated validation failures are
     * not reported again.
     */
    private static final long FORCE_LOGOUT_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    private static final String METRIC_SOURCE = "AuthManager";

    // Injected fields.
    private final Context context;
    private final EventBus eventBus;
    private final MAPAccountManager mapAccountManager;
    private final TokenManagement tokenManagement;
    private final SharedPreferences sharedPreferences;
    private final MetricsFactory metricsFactory;
    private final MultipleAccountManager.AccountMappingType accountMapping;
    private final CustomerAttributeStore customerAttributeStore;

    // Internal state.
    private volatile boolean isOptingOut;
    private UserDeregisteredReceiver userDeregisteredReceiver;
    /**
     * Null means no forced logout since construction or the last sign-in. elapsedRealtime is used
     * so wall-clock changes do not move the window.
     */
    private Long recentlyForcedLogoutTime;

    public AuthenticationManager(MAPAccountManager mapAccountManager,
                                 EventBus eventBus,
                                 Context context,
                                 MetricsFactory metricsFactory) {
        this(mapAccountManager, eventBus, context, metricsFactory, new TokenManagement(context),
                new MultipleAccountManager.PackageMappingType(context.getPackageName()),
                CustomerAttributeStore.getInstance(context));
    }


    // For testing
    AuthenticationManager(MAPAccountManager mapAccountManager,
                          EventBus eventBus,
                          Context context,
                          MetricsFactory metricsFactory,
                          TokenManagement tokenManagement,
                          MultipleAccountManager.AccountMappingType accountMapping,
                          CustomerAttributeStore customerAttributeStore) {
        // The application context is kept so this long-lived object holds no Activity.
        this.context = context.getApplicationContext();
        this.eventBus = eventBus;
        this.mapAccountManager = mapAccountManager;
        this.tokenManagement = tokenManagement;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.metricsFactory = metricsFactory;
        this.accountMapping = accountMapping;
        this.customerAttributeStore = customerAttributeStore;

        // Registered after all fields are set, so onActivityResumed and onForegroundEvent never
        // see a partly built object.
        eventBus.register(this);
    }

    /**
     * Checks to see if this device has an authenticated customer session.
     *
     * This is a synchronous call; {@link #validateCustomerLogin} additionally forces a token refresh.
     *
     * @return true if there is an active authenticated user on this device.
     */
    public boolean isAuthenticated() {
        StrictMode.noteSlowCall("Checking isAuthenticated which calls getAccount() which can be a slow MAP call.");

        LOGGER.debug("Checking MAP for active customer session.");
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MAP");
        metricEvent.startTimer("MAPGetAccountTime");
        try {
            // Goes through getAccount, so this is false while opting out.
            String accountId = getAccount();
            if (accountId != null) {
                LOGGER.debug("Found account " + accountId);
                // An account without the welcome flag counts as logged out, and the flag is
                // removed whenever prefs are cleared.
                boolean ssoModeSelected = isSsoModeSelected();
                metricEvent.addCounter("IsAuthenticated_SsoSelected", ssoModeSelected ? 1.0 : 0.0);
                if (!ssoModeSelected) {
                    LOGGER.debug("isAuthenticated returning false since the user has not selected their SSO mode.");
                    return false;
                }

                // Handle account mismatches with MAP as logged out.
                String expectedAccountId = getExpectedAccount();
                // An empty expected ID means no account was ever stored, so any MAP account is
                // accepted.
                boolean everValidatedAccount = !Strings.isNullOrEmpty(expectedAccountId);
                boolean expectedAccountMatches = Objects.equal(expectedAccountId, accountId);

                metricEvent.addCounter("IsAuthenticated_ExpectedAccountPresent", everValidatedAccount ? 1.0 : 0.0);
                metricEvent.addCounter("IsAuthenticated_AccountMismatch", expectedAccountMatches ? 0.0 : 1.0);

                if (everValidatedAccount && !expectedAccountMatches) {
                    LOGGER.debug("isAuthenticated detected a directed ID mismatch; {} != {}", accountId, expectedAccountId);
                    return false;
                }

                return true;
            } else {
                LOGGER.debug("No registered account found on this device.");
            }
        } finally {
            // The finally block stops the timer and records the metric on every return path,
            // including the early false returns.
            metricEvent.stopTimer("MAPGetAccountTime");
            metricsFactory.record(metricEvent);
        }
        return false;
    }

    /**
     * Validates our view of the logged in state against MAP.
     *
     * Using this method is potentially very expensive, since it forces a token refresh.
     *
     * Note: This is not idempotent.
     *
     * @return The result of validating the customer's login
     */
    public synchronized TokenRefreshResult validateCustomerLogin() {

        // Synchronized so concurrent calls read and stamp recentlyForcedLogoutTime one at a time.
        // Not idempotent because a failure stamps the marker and changes the next call's result.
        StrictMode.noteSlowCall("Forcing a token refresh to validate a customer login.");

        // Reads MAP directly, so the opt-out flag is ignored here. The post-refresh check goes
        // through getAccount, so an opt-out in progress makes it fail.
        String directedId = mapAccountManager.getAccount();

        // If there currently isn't a directed ID, we may have prematurely logged out; check
        // to see if we ever had a directed ID.
        if (directedId == null) {
            LOGGER.debug("Customer already marked as logged out.");
            boolean signedIn = isSignedIn();
            if (!signedIn) {
                LOGGER.debug("Not triggering reauth experience due to not being signed in");
                return TokenRefreshResult.ALREADY_LOGGED_OUT;
            }
            // The forced-logout marker limits this to one REFRESH_FAILURE per window. Example: a
            // call at t=0 s returns REFRESH_FAILURE and stamps the time. A call at t=4 s returns
            // ALREADY_LOGGED_OUT. A call at t=11 s returns REFRESH_FAILURE again.
            boolean recentlyLoggedOut = recentlyForcedLogout();

            if (recentlyLoggedOut) {
                LOGGER.debug("Not triggering reauth experience due to recentlyLoggedOut = {}", recentlyLoggedOut);
                return TokenRefreshResult.ALREADY_LOGGED_OUT;
            }
            markRecentlyForcedLogout();
            return TokenRefreshResult.REFRESH_FAILURE;
        }

        // Validate MAP's view of the logged in state.
        try {
            // Force a token refresh.
            String key = TokenKeys.getAccessTokenKeyForPackage(context.getPackageName());
            Bundle extras = new Bundle();
            extras.putBoolean("com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken", true);

            LOGGER.debug("Force refreshing OAuth token.");
            MAPFuture<Bundle> fTokenResult = tokenManagement.getToken(directedId, key, extras, null);
            // Blocks until MAP finishes. The bundle is discarded, because only the account check
            // afterwards decides the result.
            fTokenResult.get();
            LOGGER.debug("Token refresh finished without error.");
        } catch (Exception e) {
            // Failures are only logged; the account check below decides the result.
            LOGGER.error("Error force-refreshing OAuth token.", e);
        }

        // Make sure we're in a state on this device that matches the state we expect.
        // Do this by comparing the value MAP get_account returns with the cached
        // directed ID.
        String postRefreshDirectedId = getAccount();
        // An expected ID of null never matches. Example: prefs hold A and MAP returns A after the
        // refresh, giving success. MAP returns B or null, giving failure plus a stamped marker.
        boolean validLogin = postRefreshDirectedId != null && Objects.equal(getExpectedAccount(), postRefreshDirectedId);
        LOGGER.debug("Returning valid login = {}", validLogin);

        if (!validLogin) {
            markRecentlyForcedLogout();
            return TokenRefreshResult.REFRESH_FAILURE;
        }

        return TokenRefreshResult.REFRESH_SUCCESS;
    }

    /**
     * Get all of the cookies from MAP.
     */
    private String[] getRawCookies(String domain) {
        StrictMode.noteSlowCall("Fetching the cookies might make a network call.");
        Preconditions.checkNotNull(domain);
        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", METRIC_SOURCE);
        // Starts at 0 so successful fetches report the counter too. An error sets it to 1.
        event.addCounter("GetCookiesError", 0);

        String directedId = getAccount();

        // directedId may be null while signed out or opting out, and it is passed through
        // unchanged.
        MAPFuture<Bundle> fCookieBundle = tokenManagement.getCookies(directedId, domain, null, null);
        String[] cookies = null;

        try {
            Bundle cookieBundle = fCookieBundle.get();
            // get the cookies
            // result will be Cookie array
            cookies = cookieBundle.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all");
        } catch (MAPCallbackErrorException | ExecutionException | InterruptedException e1) {
            LOGGER.warn("Cookie fetch failed", e1);
            event.addCounter("GetCookiesError", 1);
        }

        metricsFactory.record(event);
        // Null when the fetch failed or the bundle lacked the key.
        return cookies;
    }

    /**
     * Get the Amazon auth cookies by combining MAP's domain-separated ones.
     *
     * See {@link #getRawCookies}
     */
    public String getCookieHeader(String domain) {
        StrictMode.noteSlowCall("Fetching the cookies might make a network call.");
        String[] cookies = getRawCookies(domain);
        if (cookies == null) {
            return null;
        }

        // Example: ["a=1", "b=2"] becomes "a=1; b=2". An empty array gives "" and a failed fetch
        // gives null.
        return Joiner.on("; ").join(cookies);
    }

    /**
     * Get the authentication cookies for a domain.
     *
     * @return Immutable list of the requested cookies; note, this is not necessarily all the cookies currently stored in MAP
     */
    public List<HttpCookie> getCookies(String domain) {
        StrictMode.noteSlowCall("Fetching the cookies might make a network call.");
        String[] cookies = getRawCookies(domain);

        ImmutableList.Builder<HttpCookie> allCookies = ImmutableList.builder();

        if (cookies != null) {
            MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", METRIC_SOURCE);
            event.addCounter("InvalidAuthCookie", 0);
            for (String cookieHeader : cookies) {
                try {
                    // One header can yield several cookies. A bad or null entry is skipped and the
                    // rest are kept.
                    allCookies.addAll(HttpCookie.parse(cookieHeader));
                } catch (IllegalArgumentException | NullPointerException e) {
                    // If we can't parse it, we couldn't do anything with it anyway.
                    LOGGER.error("MAP returned an invalid cookie: " + cookieHeader);
                    event.addCounter("InvalidAuthCookie", 1);
                }
            }

            metricsFactory.record(event);
        }

        // Never null; empty when the fetch failed.
        return allCookies.build();
    }

    /**
     * Return the "session-id" cookie value, or null if the cookie doesn't exist.
     */
    public String getSessionId() {
        // The first cookie with this name wins.
        for (HttpCookie cookie : getCookies(".amazon.com")) {
            if ("session-id".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the directed ID of the account as it was last seen by Richard, regardless of
     * whether it is valid. Use {@link #getAccount} to get the directed ID that MAP last
     * returned instead.
     *
     * @return directed ID, or null if no account has ever been known to belong to this device
     */
    public String getExpectedAccount() {
        // Written only by handleSignIn, and removed by every prefs clear.
        return sharedPreferences.getString("pref_signed_in_directed_id", null);
    }

    public boolean isIsolated() {
        MultipleAccountManager accountManager = new MultipleAccountManager(context);
        // A null account while signed out is passed to MAP as is.
        return accountManager.doesAccountHaveMapping(getAccount(), accountMapping);
    }

    /**
     * Call this when a user is signing in to handle any session setup that needs to be done.
     */
    public void handleSignIn(String directedId, boolean isIsolatedSignIn) {
        MetricEvent metricEvent =
                metricsFactory.createMetricEvent("AuthManager", "SignInHandler");
        metricEvent.startTimer("Time");

        try {
            // Reset first so the getAccount calls in the mapping update see MAP's real account.
            isOptingOut = false;

            updateSingleSignOnIsolationState(directedId, isIsolatedSignIn, metricEvent);

            // Clear out old state and preferences first; store the new sign-in only after that.
            LOGGER.info("Clearing out preferences before adding any new ones on sign in");

            // clear() wipes every preference, not only auth keys. Only the welcome flag and the
            // directed ID survive. apply() updates memory at once and writes to disk later.
            sharedPreferences
                    .edit()
                    .clear()
                    .putBoolean("pref_welcome_screen_completed", true)
                    .putString("pref_signed_in_directed_id", directedId)
                    .apply();

            // We have a sign in of some sort, so record a first sign in (if it's true).
            MetricsHelper.recordOneTimeEvent(context, "FIRST_SIGN_IN");

            // Clear out any lingering data about our previous signed out state.
            recentlyForcedLogoutTime = null;

            // Internal plumbing.
            RichardApplication.fromContext(context).onSignInEvent();
            // Posted last, after prefs hold the new ID, so subscribers see the signed-in state.
            eventBus.post(new Events.SignInEvent());
        } finally {
            metricEvent.stopTimer("Time");
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * hasAccountMapping is read before the removal below and cleared when that removal runs, so the
     * later branches act on the mapping as it is after it. Example: isolated sign-in as A while MAP
     * returns A with a mapping removes that mapping, and the isolated branch then sets it again
     * unless MAP still returns A through SSO.
     */
    private void updateSingleSignOnIsolationState(String directedId,
                                                  boolean isIsolatedSignIn,
                                                  MetricEvent event) {
        StrictMode.noteSlowCall("Updating MAP SSO state.");
        // All three counters are zeroed so each sign-in reports them even when no branch runs.
        event.addCounter("CurrentAccountMappingCleared", 0);
        event.addCounter("SignInSsoMerged", 0);
        event.addCounter("AccountMappingRemoved", 0);

        MultipleAccountManager accountManager = new MultipleAccountManager(context);
        boolean hasAccountMapping =
                accountManager.doesAccountHaveMapping(directedId, accountMapping);

        String currentDirectedId = getAccount();
        if (Objects.equal(directedId, currentDirectedId) &&
                accountManager.doesAccountHaveMapping(currentDirectedId, accountMapping)) {
            LOGGER.debug("Clearing existing package override for directedId {}.", currentDirectedId);
            // If the current directed ID has a package override, remove it.
            event.addCounter("CurrentAccountMappingCleared", 1);
            accountManager.removeAccountMappings(currentDirectedId, accountMapping);
            hasAccountMapping = false;
        }

        // getAccount is read again because the removal above can change which account MAP returns
        // for this package.
        boolean ssoAccountMatchesSignInAccount = Objects.equal(directedId, getAccount());
        if (isIsolatedSignIn && !hasAccountMapping) {
            if (ssoAccountMatchesSignInAccount) {
                LOGGER.debug("Isolated sign-in matches SSO sign-in - just using SSO");
                event.addCounter("SignInSsoMerged", 1);
            } else {
                LOGGER.debug("Setting account for richard package to be {}", directedId);
                accountManager.setAccountMappings(directedId, accountMapping);
            }
        } else if (!isIsolatedSignIn && hasAccountMapping) {
            LOGGER.debug("Removing package override for account {}", directedId);
            // User is signing into and using SSO, remove any previously set package mapping.
            accountManager.removeAccountMappings(directedId, accountMapping);
            event.addCounter("AccountMappingRemoved", 1);
        }
    }

    /**
     * Navigates the correct part of the UI to handle a customer sign-in with MAP Android SDK.
     * Note: accounts will be shared with every other app using MAP on the device!
     * @param activity Used to determine the associated task & callback needed to add an account and log in.
     * @param loginCallback A {@link com.amazon.identity.auth.device.api.Callback} to handle the result of logging the
     *                      customer in.
     */
    public void register(Activity activity, final Callback loginCallback) {
        StrictMode.noteSlowCall("AuthenticationManager.register, RegisterAccountWithUI, user logging in");
        LOGGER.debug("Registering customer on device with MAP");
        Bundle options = getAuthPortalOptions();
        options.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);

        mapAccountManager.registerAccountWithUI(
                activity, SigninOption.WebviewSignin, options, loginCallback);
    }

    /**
     * Navigates the correct part of the UI to re-authenticate a customer on the device with MAP Android SDK.
     * Note: accounts will be shared with every other app using MAP on the device!
     * @param activity Used to determine the associated task & callback needed to add an account and log in.
     * @param reAuthCallback A {@link com.amazon.identity.auth.device.api.Callback} to handle the result of logging the
     *                      customer in.
     */
    public void authenticate(Activity activity, final Callback reAuthCallback) {
        StrictMode.noteSlowCall("AuthenticationManager.authenticate, AuthenticateAccountWithUI, user re-authenticating");
        LOGGER.debug("Authenticating account on device with MAP");
        Bundle options = getAuthPortalOptions();
        // Targets the current account, which is null while signed out or opting out.
        options.putString("com.amazon.dcp.sso.property.account.acctId", getAccount());
        mapAccountManager.authenticateAccountWithUI(
                activity, SigninOption.WebviewConfirmCredentials, options, reAuthCallback);
    }

    /**
     * Kick off an async task that calls {@link #authenticate} to launch the MAP re-authentication flow.
     *
     * @param activity Used to determine the associated task & callback needed to add an account and log in.
     * @param unauthenticatedCallback A {@link com.amazon.identity.auth.device.api.Callback} to handle the result of logging the
     *                      customer in.
     */
    public boolean reauthenticateAsync(final Activity activity, final Callback unauthenticatedCallback) {
        LOGGER.debug("Initiating reauth.");
        // Only reports whether the launch threw. The sign-in result goes to
        // unauthenticatedCallback.
        CancellableCallback<Void> autologoutCallback = new CancellableCallback<Void>() {
            @Override
            public void onCancel() {
                LOGGER.debug("onCancel when re-authenticating");
            }

            @Override
            public void onSuccess(Void value) {
                LOGGER.debug("Successful opening of MAP re-authentication");
            }

            @Override
            public void onException(Exception e) {
                LOGGER.debug("Failure re-authenticating", e);
                new ErrorReporter(context, e, "Auth.Reauth").report();
            }
        };
        // The return value reflects scheduling only and is always true.
        RichardApplication.fromContext(context).getTaskScheduler().schedule(
            new ExceptionHandlingAsyncTask<Void, Void, Void>(autologoutCallback) {
                @Override
                protected Void doInBackgroundInternal(Void... params) throws Exception {
                    LOGGER.debug("Calling authenticate()");
                    authenticate(activity, unauthenticatedCallback);
                    return null;
                }
            }
        );
        // Note: this is only reporting the successful launching of the async task to try to authenticate
        // in the background
        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onActivityResumed(Events.ActivityResumedEvent event) {
        // Do nothing if the activity no longer exists.
        if (!AndroidUtils.isActivityValid(event.activity)) {
            return;
        }

        // Check again if we're signed in - don't handle the event until we're near ready to display the UI
        boolean signedIn = isSignedIn();
        String activityName = event.activity.getClass().getName();
        LOGGER.info("Resuming activity {} with isSignedIn = {}", activityName, signedIn);

        // Signed-out screens and MAP's login UI are exempt, otherwise showing them while signed
        // out would restart the app.
        if (!signedIn &&
                !(event.activity instanceof InsecureActivity) &&
                // MAP's auth portal activity may be shown while signed out.
                !(event.activity instanceof AuthPortalUIActivity)) {
            LOGGER.debug("Handle being signed out while in the background.");

            RichardApplication.fromContext(event.activity)
                    .getTaskScheduler()
                    .schedule(new ExceptionHandlingAsyncTask<Void, Void, String>(
                            new CancellableCallback<String>() {
                    @Override
                    public void onCancel() {
                        LOGGER.debug("Fetching signed-in state called onCancel");
                    }

                    @Override
                    public void onSuccess(String secondCheckDirectedId) {
                        // A non-empty ID here means MAP still reports a usable session although
                        // the app's prefs hold no directed ID. The counter records that
                        // disagreement.
                        boolean secondDirectedIdFound = !Strings.isNullOrEmpty(secondCheckDirectedId);
                        MetricsHelper.recordCounter(
                                metricsFactory, "AuthManager",
                                "ForegroundInvalidSignInState",
                                secondDirectedIdFound ? 1 : 0);
                        if (!secondDirectedIdFound) {
                            // The SDK agrees that we're logged out.
                            LOGGER.debug("Handling 'discovered' sign-out.");
                            AndroidUtils.restartApplication(event.activity);
                        } else {
                            AndroidUtils.dCheck(LOGGER, "Signed-in state out of sync in " +
                                    "AuthenticationManager. Not sure what to do.");
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        // An unknown state is treated like a sign-out, so the app restarts.
                        AndroidUtils.restartApplication(event.activity);
                    }
                }) {
                @Override
                protected String doInBackgroundInternal(Void[] params) throws Exception {
                    // Runs on the task scheduler because it makes blocking MAP calls.
                    return handleRemoteUserDeregistration();
                }
            });
        }
    }

    /**
     * Select an account to use for SSO-capable APIs: the current MAP account if it is valid,
     * otherwise the first valid account registered on the device.
     *
     * @return Account to use for SSO-capable APIs, or null if there are no valid Accounts
     */
    public String selectSsoAccount() {
        StrictMode.noteSlowCall("AuthenticationManager.selectSsoAccount, slow call to getAccount and getAccounts from MAP");
        // Prefer the current MAP account if it exists in our account pool.
        String currentMapAccount = mapAccountManager.getAccount();
        if (isAccountValidForGo(currentMapAccount)) {
            LOGGER.info("Selected the primary MAP account as the SSO candidate: {}", currentMapAccount);
            return currentMapAccount;
        }

        // Otherwise, choose another account from the true pool of MAP accounts if possible.
        final Set<String> registeredAccountsOnDevice = mapAccountManager.getAccounts();
        LOGGER.debug("MAP returned {} registered accounts.", registeredAccountsOnDevice.size());
        // Picks the first valid account in the set's iteration order.
        for (String directedId : registeredAccountsOnDevice) {
            // Only return accounts which are properly provisioned.
            if (isAccountValidForGo(directedId)) {
                LOGGER.info("Selected SSO candidate from secondary pool: {}", directedId);
                return directedId;
            }
        }

        LOGGER.info("No valid SSO accounts found from MAP; returning null.");
        return null;
    }

    /**
     * Determine if an Account (defined via directedId) is valid for app-specific usage.
     * @param directedId directed ID of the Account to check
     * @return true if the provided Account is in the "Amazon" account pool
     */
    public boolean isAccountValidForGo(String directedId) {
        // Null or empty IDs are rejected before any MAP call and without a metric.
        if (Strings.isNullOrEmpty(directedId)) {
            return false;
        }

        StrictMode.noteSlowCall("Reading customer attribute for account pool.");
        // When the attribute is missing on both lookups, the default "Amazon" is returned and the
        // account counts as valid. A MAP error returns null, so the account counts as invalid.
        String accountPool = getCustomerAttribute(directedId, "com.amazon.dcp.sso.token.device.accountpool",
                "AuthPoolLookupSuccess", "Auth.AccountPoolLookup", "Amazon");
        boolean validForGo = "Amazon".equals(accountPool);

        MetricsHelper.recordCounter(metricsFactory, METRIC_SOURCE, "AccountInValidPool", validForGo ? 1 : 0);
        return validForGo;
    }

    /**
     * Get the MAP account ID associated with this customer session.
     *
     * @return customer's directed ID or null if there is no logged in user
     */
    public String getAccount() {
        StrictMode.noteSlowCall("AuthenticationManager.getAccount, slow call to getAccount from MAP");
        if (isOptingOut()) {
            LOGGER.debug("In the process of opting out; returning logged out state.");
            return null;
        }

        String accountId = mapAccountManager.getAccount();

        // An empty string is turned into null so callers only test for null.
        if (Strings.isNullOrEmpty(accountId)) {
            LOGGER.debug("No account found. Not logged in.");
            return null;
        }

        return accountId;
    }

    /**
     * Whether a forced logout was marked within the last {@link #FORCE_LOGOUT_TIMEOUT_MS} milliseconds.
     */
    boolean recentlyForcedLogout() {
        // Example: stamped at 50,000 ms, this is true while elapsedRealtime is below 60,000 and
        // false from 60,000 on, because the comparison is strict. A null stamp is false.
        return recentlyForcedLogoutTime != null
                && recentlyForcedLogoutTime + FORCE_LOGOUT_TIMEOUT_MS > SystemClock.elapsedRealtime();
    }

    /**
     * Mark this customer has having recently been forced to log out.
     * See {@link #recentlyForcedLogout} for more context.
     *
     * Note: This property should only be set after a forced logout.
     */
    private void markRecentlyForcedLogout() {
        recentlyForcedLogoutTime = SystemClock.elapsedRealtime();
    }

    public void registerAccountChangeReceiverIfNeeded() {
        synchronized (this) {
            // Checked under the lock so only one receiver is ever registered.
            if (userDeregisteredReceiver == null) {
                LOGGER.debug("Registering for account change broadcasts from MAP.");
                userDeregisteredReceiver = new UserDeregisteredReceiver();
                // Only senders holding the permission can deliver. A null handler runs onReceive
                // on the main thread.
                context.registerReceiver(
                        userDeregisteredReceiver,
                        new IntentFilter("com.amazon.identity.action.ACCOUNT_FOR_PACKAGE_CHANGED"),
                        "com.amazon.dcp.sso.permission.account.changed",
                        null);
            }
        }
    }

    private Bundle getAuthPortalOptions() {
        // A new Bundle each call, so callers can add keys without affecting each other.
        Bundle options = new Bundle();
        options.putSerializable(
                "progressbar_state",
                MAPAccountManager.AuthPortalActivityUIOptions.ProgressBarState.SPINNER_LARGE);

        options.putSerializable(
                "progressbar_position",
                MAPAccountManager.AuthPortalActivityUIOptions.ScreenPosition.CENTER_CENTER);

        options.putString("com.amazon.identity.ap.domain", ".amazon.com");
        options.putString(
                "com.amazon.identity.ap.assoc_handle", "amzn_ihm_android_us");
        options.putString(
                "com.amazon.identity.ap.pageid", "amzn_ihm_android_us");

        return options;
    }

    public boolean isOptingOut() {
        return isOptingOut;
    }

    public boolean isSsoModeSelected() {
        return sharedPreferences.getBoolean("pref_welcome_screen_completed", false);
    }

    /**
     * While true, every getAccount-based check reports signed out. handleSignIn sets it back to
     * false.
     */
    public void setOptingOut(boolean isOptingOut) {
        this.isOptingOut = isOptingOut;
    }

    /**
     * Look up the first name for a given directed ID.
     *
     * @Warning: Do not use this method with a directed ID owned by your app if your app uses
     * an email/password sign in for itself that may be distinct from the SSO account.
     *
     * @return A customer's first name if one can be found.
     */
    public String getCustomerFirstName(String directedId) {
        StrictMode.noteSlowCall("AuthenticationManager.getCustomerFirstName, slow call retrieving name from CustomerAttributeStore");
        LOGGER.debug("Looking up first name for directed ID {}", directedId);
        // Falls back to the username. FirstNameFound counts only the first name, while
        // CustomerNameFound counts either one. The default is null.
        return getCustomerAttributeWithFallback(directedId,
                "com.amazon.dcp.sso.property.firstname", "com.amazon.dcp.sso.property.username",
                "FirstNameFound", "CustomerNameFound", "CustomerName", null);
    }

    /**
     * Retrieves the first name associated with the currently signed in directed ID, if any.
     *
     * @Warning: Do not use this method to fetch user attributes for your app if your app uses
     * an email/password sign in for itself that may be distinct from the SSO account.
     *
     * @return The directed ID's first name if one can be found.
     */
    public String getCustomerFirstName() {
        String directedId = getAccount();

        if (Strings.isNullOrEmpty(directedId)) {
            LOGGER.debug("Not signed in when requesting customer first name - returning null.");
            return null;
        }

        return getCustomerFirstName(directedId);
    }

    /**
     * Look up the full name for a given directed ID.
     *
     * @Warning: Do not use this method with a directed ID owned by your app if your app uses
     * an email/password sign in for itself that may be distinct from the SSO account.
     *
     * @return A customer's full name if one can be found.
     */
    public String getCustomerFullName(String directedId) {
        StrictMode.noteSlowCall("AuthenticationManager.getCustomerFullName, slow call retrieving name from CustomerAttributeStore");
        LOGGER.debug("Looking up full name for directed ID {}", directedId);
        // Same lookup with the attributes swapped, so FullNameFound counts only the username.
        return getCustomerAttributeWithFallback(directedId,
                "com.amazon.dcp.sso.property.username", "com.amazon.dcp.sso.property.firstname",
                "FullNameFound", "CustomerNameFound", "CustomerName", null);
    }

    /**
     * Retrieves the full name associated with the currently signed in directed ID, if any.
     *
     * @Warning: Do not use this method to fetch user attributes for your app if your app uses
     * an email/password sign in for itself that may be distinct from the SSO account.
     *
     * @return The directed ID's full name if one can be found.
     */
    public String getCustomerFullName() {
        String directedId = getAccount();

        if (Strings.isNullOrEmpty(directedId)) {
            LOGGER.debug("Not signed in when requesting customer full name - returning null.");
            return null;
        }

        return getCustomerFullName(directedId);
    }

    private String getCustomerAttribute(final String directedId,
                                        final String primaryAttributeName,
                                        final String primaryMetricName,
                                        final String exceptionSource,
                                        final String defaultValue) {
        return getCustomerAttributeWithFallback(directedId, primaryAttributeName, null,
                primaryMetricName, null, exceptionSource, defaultValue);
    }

    /**
     * Returns the primary value if non-empty. Otherwise, when a fallback attribute is named, it
     * returns the fallback value as is, even if that is null or empty. Otherwise it returns
     * defaultValue. A MAP error reports and returns null. The finally block records the metrics on
     * every one of these paths, including early returns.
     */
    private String getCustomerAttributeWithFallback(final String primaryDirectedId,
                                                    final String primaryAttribute,
                                                    final String fallbackAttribute,
                                                    final String primaryMetricName,
                                                    final String fallbackMetricName,
                                                    final String exceptionSource,
                                                    final String defaultValue) {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MAP");
        boolean foundAttribute = false;
        boolean foundFallbackAttribute = false;

        try {
            String attributeValue = getCustomerAttributeValue(primaryDirectedId, primaryAttribute);
            foundAttribute = !Strings.isNullOrEmpty(attributeValue);

            if (foundAttribute) {
                LOGGER.debug("Found desired attribute {}", primaryAttribute);
                return attributeValue;
            }

            if (!Strings.isNullOrEmpty(fallbackAttribute)) {
                // Try falling back to the fallback attribute, if appropriate.
                LOGGER.debug("Desired atribute not found; falling back to attribute {}", fallbackAttribute);
                String fallbackValue = getCustomerAttributeValue(primaryDirectedId, fallbackAttribute);
                foundFallbackAttribute = !Strings.isNullOrEmpty(fallbackValue);
                return fallbackValue;
            }
        } catch (MAPCallbackErrorException | ExecutionException | InterruptedException e) {
            LOGGER.error("Exception has occurred getting customer attribute from MAP", e);
            new ErrorReporter(context, e, exceptionSource).report();
            return null;
        }
        finally {
            metricEvent.addCounter(primaryMetricName, foundAttribute ? 1 : 0);
            if (!Strings.isNullOrEmpty(fallbackMetricName)) {
                // Counts a value found under either attribute.
                metricEvent.addCounter(fallbackMetricName, foundAttribute || foundFallbackAttribute ? 1 : 0);
            }
            metricsFactory.record(metricEvent);
        }
        return defaultValue;
    }

    // Visible for testing.
    String getCustomerAttributeValue(String directedId, String attributeName) throws InterruptedException, ExecutionException, MAPCallbackErrorException {
        // Up to two blocking calls: a cached lookup first, then ForceRefresh only when that is
        // empty.
        String attributeValue = getMAPCustomerAttribute(directedId, attributeName, false);

        // If we couldn't find the attribute, try force-refreshing MAP's local database.
        if (Strings.isNullOrEmpty(attributeValue)) {
            LOGGER.debug("{} not found, force refresh MAP's local database", attributeName);
            attributeValue = getMAPCustomerAttribute(directedId, attributeName, true);
        }

        return attributeValue;
    }

    private String getMAPCustomerAttribute(String accountId,
                                           String attributeName,
                                           boolean forceRefresh) throws MAPCallbackErrorException,
            InterruptedException,
            ExecutionException {
        EnumSet<CustomerAttributeStore.GetAttributeOptions> options =
                EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class);

        if (forceRefresh) {
            options.add(CustomerAttributeStore.GetAttributeOptions.ForceRefresh);
        }

        Bundle attributeBundle = customerAttributeStore.getAttribute(accountId, attributeName, null, options).get();

        // Null when the bundle has no value for the key.
        return attributeBundle.getString("value_key");
    }

    /**
     * Log out.
     *
     * Note: This clears the app's preferences and deregisters the MAP account, but it will not
     * restart the app. Callers should restart the app themselves.
     */
    public MAPFuture<Bundle> logout() {
        StrictMode.noteSlowCall("AuthenticationManager.logout, slow call to deregisterAccount from MAP");
        // Prefs are cleared before deregistering. The account is read from MAP directly, so this
        // still works while opting out. The returned future is not awaited here.
        sharedPreferences
                .edit()
                .clear()
                .apply();
        String directedId = mapAccountManager.getAccount();
        return mapAccountManager.deregisterAccount(directedId, null);
    }

    /**
     * Log out of SSO in this app without deregistering the MAP account, then restart the app
     * if an activity is given.
     */
    public void logoutFromSSOToIsolated(Activity activity) {
        LOGGER.debug("Soft logging out of SSO.");

        // Must run on the main thread. SignOutEvent is posted before prefs are cleared.
        StricterMode.expectMainThread();

        // Clear the app's signed-in state.
        handleSignOut();

        if (activity != null) {
            // Cookies are removed only when an activity is given to restart.
            AndroidUtils.removeAllCookies();
            AndroidUtils.restartApplication(activity);
        }
    }

    /**
     * Called when MAP's UserDeregisteredReceiver is notified of a user deregistration. This event could
     * have happened when the application was idle, so we can't be sure of the correct signed in state;
     * thus, we need to query for the customer's directed ID before we destroy the user session.
     */
    public String handleRemoteUserDeregistration() {
        StrictMode.noteSlowCall("Retrieving signed-in state to determine if we need to handle a sign-out.");
        LOGGER.info("handleRemoteUserDeregistration() called with isSignedIn = {}", isSignedIn());
        MetricsFactory metricsFactory =
                RichardApplication.fromContext(context).getMetricsFactory();
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", METRIC_SOURCE);
        metricEvent.addCounter("Error", 0);
        metricEvent.addCounter("ExternalSSOLogOut", 0);
        metricEvent.addCounter("ReceiverAlreadySignedOut", 0);
        metricEvent.addCounter("ReceiverRemoteDeregistrationMismatch", 0);

        String fetchedAccountId = null;
        try {
            // See if the SDK agrees that we're logged out
            fetchedAccountId = getAccount();

            String expectedDirectedId = getExpectedAccount();
            boolean accountIdIsKnown = !Strings.isNullOrEmpty(fetchedAccountId);
            boolean everSawDirectedId = !Strings.isNullOrEmpty(expectedDirectedId);

            // We use this to assess whether we even _should_ be signed in or not.
            boolean ssoModeSelected = isSsoModeSelected();
            metricEvent.addCounter("ReceiverSsoModeSelected", ssoModeSelected ? 1 : 0);
            metricEvent.addCounter("ExpectedDirectedIdAvailable", everSawDirectedId ? 1 : 0);

            // We get signed out if MAP has no account while we expect one, or on account mismatch.
            boolean reportedAlreadySignedOut = !everSawDirectedId && !accountIdIsKnown;
            boolean accountIdMissing = everSawDirectedId && Strings.isNullOrEmpty(fetchedAccountId);
            boolean accountIdMismatch =
                    everSawDirectedId && !Objects.equal(fetchedAccountId, expectedDirectedId);

            if (reportedAlreadySignedOut) {
                metricEvent.addCounter("ReceiverAlreadySignedOut", 1);
                LOGGER.debug("Already signed out; no action needed.");
                // We're already in the correct state; return "now signed out" per the contract.
                return null;
            }

            // Something's wrong, so log out.
            if (accountIdMissing) {
                metricEvent.addCounter("ExternalSSOLogOut", 1);
                // Something outside the app has logged out of SSO.
                LOGGER.debug("Unexpectedly signed out; performing sign out tasks.");
                handleSignOut();
                // Return no accountId to indicate we've handled the deregistration.
                return null;
            }

            // accountIdMissing implies accountIdMismatch, since a null MAP account never equals a
            // non-empty expected ID, so the order of these two checks only decides which counter
            // is set. Outcomes: expected and MAP both empty returns null with no change; expected
            // set and MAP empty clears prefs; expected A and MAP B clears prefs; otherwise prefs
            // are cleared unless SSO mode is selected. Every sign-out path returns null.
            if (accountIdMismatch) {
                metricEvent.addCounter("ReceiverRemoteDeregistrationMismatch", 1);
                LOGGER.debug("Signed in account mismatch; performing sign out tasks.");
                handleSignOut();
                // Return no accountId to indicate we've handled the deregistration.
                return null;
            }

            if (!ssoModeSelected) {
                LOGGER.debug("SSO mode is not selected; returning signed out state.");
                handleSignOut();
                return null;
            } else {
                LOGGER.warn("Decided we were properly signed in - why were we called?");
                // Do nothing - we decided we don't need to forcefully log out and return the value of
                // the accountId from MAP.
            }
        } catch (Exception e) {
            // Only unchecked exceptions can reach here, so the rethrow needs no throws clause. The
            // finally block still records the metric.
            LOGGER.error("Error handling remote signout", e);
            metricEvent.addCounter("Error", 1);
            MetricsHelper.annotate(metricEvent, e);

            // Re-throw to the background thread's AsyncTask
            throw e;
        } finally {
            metricsFactory.record(metricEvent);
        }

        return fetchedAccountId;
    }

    private void handleSignOut() {
        // Every sign-out, including one noticed after a remote deregistration, tells the rest of
        // the app to clear its caches before prefs are cleared.
        eventBus.post(new Events.SignOutEvent());
        // Removes both the directed ID and the welcome flag, so isSignedIn and isSsoModeSelected
        // both become false. The MAP account is left registered.
        sharedPreferences.edit().clear().apply();
    }

    // Indicates whether _the app_ thinks we're signed in or not, regardless of MAP's view of the world.
    boolean isSignedIn() {
        // Only the key's presence matters; the value is not compared with MAP.
        String accountId = sharedPreferences.getString("pref_signed_in_directed_id", null);
        return accountId != null;
    }

    /**
     * The possible outcomes of {@link #validateCustomerLogin}.
     */
    public enum TokenRefreshResult {
        /**
         * Our view of the logged in state matches MAP's.
         */
        ALREADY_LOGGED_OUT,

        /**
         * The login was validated against MAP.
         */
        REFRESH_SUCCESS,

        /**
         * The login could not be validated.
         */
        REFRESH_FAILURE
    }

    /**
     * Subscribes to {@link Events.ForegroundEvent} to detect when we go into the foreground, and posts
     * {@link Events.AuthenticatedForegroundEvent} if a customer is logged in.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onForegroundEvent(Events.ForegroundEvent event) {
        RichardApplication.fromContext(context).getTaskScheduler().schedule(
            new GetLoggedInCustomerDirectedIdTask(context, true, new CancellableCallback<String>() {

                @Override
                public void onCancel() {
                    AndroidUtils.dCheck(LOGGER, "GetLoggedInCustomerDirectedIdTask was cancelled");
                }

                @Override
                public void onSuccess(String value) {
                    // A non-null ID means a customer is logged in, so subscribers are told.
                    if (value != null) {
                        eventBus.post(new Events.AuthenticatedForegroundEvent());
                    } else {
                        LOGGER.debug("Customer was not authenticated during ForegroundEvent");
                    }
                }

                @Override
                public void onException(Exception e) {
                    // We'll just check next time we're invoked
                    LOGGER.error("Could not determine if customer is logged in", e);
                    new ErrorReporter(context, e, "Auth.Check").report();
                }
            }, this)
        );
    }
}
