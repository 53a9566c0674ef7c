/*
 * Runs the sign-in step of the splash sequence. A background lookup of the signed-in customer's
 * directed ID picks the next step: interactive sign-in, welcome screen preparation, an account
 * pool check, or immediate completion. Interactive sign-in first wipes three preference stores. It
 * then runs SignInTask at high priority and turns the result bundle into a metric event, an
 * AuthenticationResult posted on the event bus, and sometimes an error report.
 * PrepareWelcomeScreenTask and ValidateAccountPoolTask fall back to isolated sign-in or to running
 * account selection again when data is missing or a check fails.
 */
package com.amazon.ihm.richard.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.WelcomeActivity;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.authentication.GetLoggedInCustomerDirectedIdTask;
import com.amazon.ihm.richard.authentication.SignInTask;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.NetworkException;
import com.amazon.ihm.richard.util.WebviewSslException;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates user logins. If the user is not currently logged in, it asks
 * the user to sign in. If a sign-in request fails, it presents appropriate
 * error messages.
 */
public class LoginInitializer implements Initializer {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginInitializer.class);

    /**
     * The splash screen that owns this step. It is the context for tasks, error dialogs and
     * reports, and it receives the webview SSL and no-network flags set during a failed sign-in.
     */
    private final SplashActivity activity;
    private final AuthenticationManager authenticationManager;
    private final EventBus eventBus;
    /**
     * Default app preferences, which hold the welcome-screen and account-pool flags read by
     * LoginWorkflowCallback. They are wiped together with the two stores below before every
     * interactive sign-in.
     */
    private final SharedPreferences defaultSharedPreferences;
    /**
     * Store named after RichardActivity's simple name; this class only clears it, at the start of
     * sign-in.
     */
    private final SharedPreferences notificationSharedPreferences;
    /**
     * Promotion viewed-status store; this class only clears it, at the start of sign-in.
     */
    private final SharedPreferences promotionSharedPreferences;
    /**
     * Affects metrics only: when sign-in fails with a webview SSL error, it sets the
     * ChromeWebViewHasCertIssue counter to 1.
     */
    private final boolean webviewVersionHasCertIssue;
    private final MetricsFactory metricsFactory;
    private final TaskScheduler taskScheduler;
    private final ClickstreamMetricsHelper clickstreamMetricsHelper;

    /**
     * Resolves every collaborator once from the application reached through the activity; none is
     * looked up again later.
     */
    public LoginInitializer(SplashActivity activity, boolean webviewVersionHasCertIssue) {
        final RichardApplication app = RichardApplication.fromContext(activity);
        this.activity = activity;
        authenticationManager = app.getAuthenticationManager();
        eventBus = app.getEventBus();
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
        notificationSharedPreferences = app.getSharedPreferences(
                RichardActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
        promotionSharedPreferences = app.getSharedPreferences(
                "pref_promotion_viewed_status", Activity.MODE_PRIVATE);
        this.webviewVersionHasCertIssue = webviewVersionHasCertIssue;
        metricsFactory = app.getMetricsFactory();
        taskScheduler = app.getTaskScheduler();
        clickstreamMetricsHelper = app.getClickstreamMetricsHelper();
    }

    @Override
    public void initialize(final InitializerCallback initializerCallback) {
        startLoginWorkflow(initializerCallback);
    }

    private void startLoginWorkflow(final InitializerCallback initializerCallback) {
        // The directed ID is looked up off the main thread, and the result is delivered to
        // LoginWorkflowCallback.
        taskScheduler.schedule(
                new GetLoggedInCustomerDirectedIdTask(activity, false,
                        new LoginWorkflowCallback(initializerCallback), authenticationManager));
    }

    /**
     * Routes the lookup result. An empty ID means no one is signed in. Otherwise the welcome flag
     * is checked first and the account pool flag second.
     */
    private class LoginWorkflowCallback implements CancellableCallback<String> {
        private final InitializerCallback initializerCallback;

        public LoginWorkflowCallback(InitializerCallback initializerCallback) {
            this.initializerCallback = initializerCallback;
        }

        @Override
        public void onCancel() {
            AndroidUtils.dCheck(LOGGER, "GetLoggedInCustomerDirectedIdTask onCancel");
            // A cancelled lookup leaves no way forward, so the app exits.
            initializerCallback.onApplicationExit();
        }

        @Override
        public void onSuccess(String loggedinCustomerDirectedId) {
            if (Strings.isNullOrEmpty(loggedinCustomerDirectedId)) {
                // Null and empty both count as signed out. The manager's opting-out state becomes
                // the isolated flag for this sign-in.
                startInteractiveSignIn(initializerCallback, authenticationManager.isOptingOut());
            } else {
                LOGGER.debug("Customer already logged in");
                final boolean welcomeAlreadyShown = defaultSharedPreferences.getBoolean(
                        "pref_welcome_screen_completed",
                        false);
                // The welcome screen takes priority: while pref_welcome_screen_completed is false,
                // the account pool check is skipped on this run.
                if (!welcomeAlreadyShown) {
                    taskScheduler.schedule(
                            new PrepareWelcomeScreenTask(initializerCallback));
                } else {
                    final boolean accountPoolValidated = defaultSharedPreferences.getBoolean(
                            "pref_account_pool_validated",
                            false);
                    if (!accountPoolValidated) {
                        // First time app load since upgrading to an account pool
                        // aware version. Need to check that the selected account is valid.
                        LOGGER.debug("Validating account pool since we upgraded from a non account pool aware version.");
                        taskScheduler.schedule(
                                new ValidateAccountPoolTask(initializerCallback, loggedinCustomerDirectedId));
                    } else {
                        LOGGER.debug("No need to show welcome screen");
                        // Both flags are true, so the step completes without further work.
                        initializerCallback.onComplete();
                    }
                }

            }
        }

        @Override
        public void onException(Exception exception) {
            LOGGER.error("Could not verify if user was logged in", exception);

            // Error dialog tagged Auth.Check. Cancel exits the app; retry hands control back
            // through onRetry, so the caller decides how the step runs again.
            new ErrorBuilder(activity, exception)
                    .withFeature("Auth.Check")
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            initializerCallback.onApplicationExit();

                        }
                    })
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            initializerCallback.onRetry();
                        }
                    })
                    .build().show();
        }
    }

    /**
     * Starts a fresh interactive sign-in. The isolated flag goes to handleSignIn and selects the
     * clickstream label. Clearing the default store resets both the welcome and account pool
     * flags, so the next time the workflow finds a signed-in ID it prepares the welcome screen
     * again.
     */
    private void startInteractiveSignIn(final InitializerCallback initializerCallback, final boolean isolated) {
        LOGGER.debug("Prompting customer to sign in - isolated = {}", isolated);
        defaultSharedPreferences.edit().clear().apply();
        notificationSharedPreferences.edit().clear().apply();
        promotionSharedPreferences.edit().clear().apply();
        // The event is seeded with all four counters at zero so that every recorded event carries
        // them. Failure branches set the counters that apply to 1. DwellTime runs from here until
        // the attempt ends.
        final MetricEvent signInMetric = metricsFactory
                .createMetricEvent("IhmRichard-prod",
                        "AuthPortalSignIn");
        signInMetric.startTimer("DwellTime");
        signInMetric.addCounter("Error", 0);
        signInMetric.addCounter("NetworkError", 0);
        signInMetric.addCounter("SslError", 0);
        signInMetric.addCounter("ChromeWebViewHasCertIssue", 0);
        // One ID per attempt, shared by every AuthenticationResult posted for it.
        final String requestId = UUID.randomUUID().toString();
        taskScheduler.schedule(
                new SignInTask(activity, authenticationManager, new Callback() {
                    @Override
                    public void onError(final Bundle bundle) {
                        Exception error = null;
                        boolean handledAsSuccess = false;
                        try {
                            final StrictMode.ThreadPolicy originalThreadPolicy = null;
                            if (originalThreadPolicy != null) {
                                StrictMode.setThreadPolicy(originalThreadPolicy);
                            }
                            // The MAP code chooses the branch. The AccountManager code matters for
                            // branching only together with REGISTER_FAILED. Bundle.getInt yields 0
                            // for a missing key.
                            final int mapAccountManagerErrorCode = bundle
                                    .getInt("com.amazon.dcp.sso.ErrorCode");
                            final int accountManagerErrorCode = bundle
                                    .getInt("errorCode");
                            signInMetric.addString("MAPAccountManagerErrorCode",
                                    Integer.toString(mapAccountManagerErrorCode));
                            signInMetric.addString("AccountManagerErrorCode",
                                    Integer.toString(accountManagerErrorCode));
                            final String errorMessage = bundle
                                    .getString("com.amazon.dcp.sso.ErrorMessage");
                            if (!Strings.isNullOrEmpty(errorMessage)) {
                                signInMetric.addString("ErrorMessage",
                                        errorMessage);
                            }
                            LOGGER.error("Sign in attempt failed; MAPAccountManager error = {}, AccountManager error = {}; {}",
                                    mapAccountManagerErrorCode, accountManagerErrorCode, errorMessage);

                            if (mapAccountManagerErrorCode == MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS.value()) {
                                // Customer is already registered - treat as success
                                LOGGER.debug("Treating ACCOUNT_ALREADY_EXISTS as success.");
                                // Set before calling onSuccess, so the finally block skips timer
                                // removal and recording even if onSuccess throws; onSuccess
                                // records in its own finally block.
                                handledAsSuccess = true;
                                onSuccess(bundle);
                                return;
                            } else if (mapAccountManagerErrorCode == MAPAccountManager.RegistrationError.DEVICE_ALREADY_REGISTERED.value()) {
                                // Device is already registered - treat as success
                                LOGGER.debug("Treating DEVICE_ALREADY_REGISTERED as success.");
                                handledAsSuccess = true;
                                onSuccess(bundle);
                                return;
                            } else if (mapAccountManagerErrorCode == MAPAccountManager.RegistrationError.REGISTER_FAILED.value()
                                    && accountManagerErrorCode == 4) {
                                // REGISTER_FAILED together with AccountManager code 4 is read as
                                // the user backing out of the sign-in screen. This branch leaves
                                // error null, so nothing is reported.
                                LOGGER.debug("Customer hit back from login screen");
                                eventBus.post(new Events.AuthenticationResult(
                                        AuthenticationMethod.PASSWORD, Events.AuthenticationResult.AuthenticationOutcome.CANCELLED,
                                        requestId));
                                // If an opt-out is in progress, only the flag is reset, and no
                                // callback method is called. Otherwise backing out exits the app.
                                if (authenticationManager.isOptingOut()) {
                                    authenticationManager.setOptingOut(false);
                                } else {
                                    initializerCallback.onApplicationExit();
                                }
                            } else if (bundle.getInt("com.amazon.identity.WebViewSSLErrorCode", -1) >= 0) {
                                // SSO failed due to a SSL error in MAP WebView
                                signInMetric.addCounter("Error", 1);
                                // Any SSL code of 0 or more counts, because the -1 default means
                                // the key is absent. The bus event carries a WebviewSslException,
                                // while the error report uses an SSLHandshakeException.
                                signInMetric.addCounter("SslError", 1);
                                error = new SSLHandshakeException("MAP webview SSL error");
                                // Recorded on the splash activity.
                                activity.setEncounteredWebviewSslError(true);
                                if (webviewVersionHasCertIssue) {
                                    signInMetric.addCounter("ChromeWebViewHasCertIssue", 1);
                                }
                                eventBus.post(new Events.AuthenticationResult(
                                        AuthenticationMethod.PASSWORD, Events.AuthenticationResult.AuthenticationOutcome.FAILURE,
                                        requestId, new WebviewSslException()));
                            } else if (mapAccountManagerErrorCode == MAPAccountManager.RegistrationError.NETWORK_FAILURE.value()) {
                                LOGGER.debug("Customer has no network when trying to show login screen with errorCode: {}", mapAccountManagerErrorCode);
                                // Marks the splash activity as offline and not signed in. The
                                // reported exception text includes the AccountManager code, not
                                // the MAP code.
                                activity.setHasNoNetworkButNotLoggedIn(true);
                                signInMetric.addCounter("Error", 1);
                                signInMetric.addCounter("NetworkError", 1);
                                error = new NetworkException("MAP NETWORK_FAILURE code: " + accountManagerErrorCode);
                                eventBus.post(new Events.AuthenticationResult(
                                        AuthenticationMethod.PASSWORD, Events.AuthenticationResult.AuthenticationOutcome.FAILURE,
                                        requestId, new NetworkException()));
                            } else {
                                // Fallback for every other code. Both codes and the message go
                                // into the exception text; Locale.US fixes how the numbers are
                                // formatted.
                                error = new RuntimeException(String.format(Locale.US,
                                        "MAP error codes: %d %d, error message: %s",
                                        mapAccountManagerErrorCode, accountManagerErrorCode, errorMessage));
                                LOGGER.debug("Sign in failed.", error);
                                signInMetric.addCounter("Error", 1);
                                eventBus.post(new Events.AuthenticationResult(
                                        AuthenticationMethod.PASSWORD, Events.AuthenticationResult.AuthenticationOutcome.FAILURE,
                                        requestId, error));
                            }
                        } finally {
                            // Runs on every exit from the branches above. The early returns have
                            // already recorded the metric through onSuccess.
                            if (!handledAsSuccess) {
                                // A failed attempt removes the DwellTime timer before recording,
                                // whereas onSuccess stops it.
                                signInMetric.removeTimer("DwellTime");
                                metricsFactory.record(signInMetric);
                            }
                            if (error != null) {
                                // Reports only the SSL, network and fallback failures, the only
                                // branches that set error; the report is tagged Auth.SignIn.
                                new ErrorReporter(activity, error, "Auth.SignIn", true).report();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(final Bundle bundle) {
                        try {
                            final StrictMode.ThreadPolicy originalThreadPolicy = null;
                            if (originalThreadPolicy != null) {
                                StrictMode.setThreadPolicy(originalThreadPolicy);
                            }
                            // Dwell time covers the span from scheduling the sign-in to this
                            // callback.
                            signInMetric.stopTimer("DwellTime");
                            // SSO authentication success
                            // Get directed ID from MAPAccountManager
                            final String directedId = bundle.getString("com.amazon.dcp.sso.property.account.acctId");

                            LOGGER.debug("Sign in attempt success; directedId = {}", directedId);
                            eventBus.post(new Events.AuthenticationResult(AuthenticationMethod.PASSWORD, Events.AuthenticationResult.AuthenticationOutcome.SUCCESS,
                                    requestId));
                            // No InitializerCallback method is called on this path.
                            authenticationManager.handleSignIn(directedId, isolated);
                            clickstreamMetricsHelper
                                    .logAppEvent("SignIn",
                                            isolated ? "SSOOutOut"
                                                    : "NoSSO");
                        } finally {
                            // Recording in finally keeps the event even when posting, handleSignIn
                            // or logging throws.
                            metricsFactory.record(signInMetric);
                        }
                    }
                }),
                TaskPriority.HIGH);

    }

    /**
     * Hands off to WelcomeActivity with the name and the selected account ID. No callback is
     * called here, so the step stays incomplete.
     */
    private void showWelcomeScreen(final LoginInitializer.CustomerInfo customerInfo) {
        final Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.putExtra("CustomerName", customerInfo.getCustomerName());
        intent.putExtra("SelectedAccountDirectedId", customerInfo.getCustomerAccountDirectedId());
        activity.startActivity(intent);
    }

    @Override
    public boolean isOneTime() {
        // Reports false, so this initializer is not marked one-time.
        return false;
    }

    /**
     * Carries the background result to the callback. The name is null whenever the directed ID is
     * null or empty.
     */
    private static class CustomerInfo {
        private final String customerAccountDirectedId;
        private final String customerName;

        public CustomerInfo(String customerAccountDirectedId, String customerName) {
            this.customerAccountDirectedId = customerAccountDirectedId;
            this.customerName = customerName;
        }

        public String getCustomerAccountDirectedId() {
            return customerAccountDirectedId;
        }

        public String getCustomerName() {
            return customerName;
        }
    }

    /**
     * Picks an SSO account and fetches the customer's first name in the background. It shows the
     * welcome screen only when both are present.
     */
    private class PrepareWelcomeScreenTask extends ExceptionHandlingAsyncTask<Void, Void, CustomerInfo> {
        public PrepareWelcomeScreenTask(final InitializerCallback initializerCallback) {
            super(new CancellableCallback<CustomerInfo>() {
                @Override
                public void onCancel() {
                    AndroidUtils.dCheck(LOGGER, "GetCustomerNameTask onCancel");
                    initializerCallback.onApplicationExit();
                }

                @Override
                public void onSuccess(final CustomerInfo customerInfo) {
                    // A missing ID is checked before a missing name, and either one falls back to
                    // isolated sign-in.
                    final boolean hasDirectedId = !Strings.isNullOrEmpty(customerInfo.getCustomerAccountDirectedId());
                    final boolean hasName = !Strings.isNullOrEmpty(customerInfo.getCustomerName());
                    if (!hasDirectedId) {
                        LOGGER.info("Directed ID not found. Showing sign in screen in isolated mode.");
                        startInteractiveSignIn(initializerCallback, true);
                    } else if (!hasName) {
                        LOGGER.info("Customer name not found. Showing sign in screen in isolated mode.");
                        startInteractiveSignIn(initializerCallback, true);
                    } else {
                        LOGGER.debug("Showing welcome screen");
                        showWelcomeScreen(customerInfo);
                    }
                }

                @Override
                public void onException(final Exception exception) {
                    LOGGER.warn("Error getting customer name, showing sign in screen in isolated mode instead.", exception);
                    startInteractiveSignIn(initializerCallback, true);
                    // Sign-in starts first, then the failure is reported under SSO.CustomerName.
                    new ErrorReporter(activity, exception, "SSO.CustomerName").report();
                }
            });
        }

        @Override
        protected CustomerInfo doInBackgroundInternal(Void... voids) throws Exception {
            // Both lookups run on the background thread. When the selected ID is empty, the name
            // lookup is skipped and the name stays null.
            final String selectedAccountDirectedId = authenticationManager.selectSsoAccount();
            final CustomerInfo info = new CustomerInfo(selectedAccountDirectedId,
                    Strings.isNullOrEmpty(selectedAccountDirectedId)
                            ? null
                            : authenticationManager.getCustomerFirstName(selectedAccountDirectedId));
            return info;
        }
    }

    /**
     * Checks whether the already signed-in account is allowed. An invalid result or a failed check
     * leads to the account selection path instead of completion.
     */
    private class ValidateAccountPoolTask extends ExceptionHandlingAsyncTask<Void, Void, Boolean> {

        private final String directedId;

        public ValidateAccountPoolTask(final InitializerCallback initializerCallback, final String directedId) {
            super(new CancellableCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isValid) {
                    if (isValid) {
                        LOGGER.debug("Selected account {} is valid; proceeding with app load.", directedId);
                        initializerCallback.onComplete();
                    } else {
                        LOGGER.debug("Selected account {} is in a disallowed account pool; re-running account selection workflow.", directedId);
                        // A disallowed pool is not treated as fatal: the account selection
                        // workflow runs again.
                        rerunAccountSelectionWorkflow();
                    }
                }

                @Override
                public void onException(Exception e) {
                    LOGGER.debug("Failed checking account pool for account {}; re-running account selection workflow.", directedId);
                    // A failed check is handled like an invalid account, and the exception is then
                    // reported under SSO.AccountPoolCheck.
                    rerunAccountSelectionWorkflow();
                    new ErrorReporter(activity, e, "SSO.AccountPoolCheck").report();
                }

                @Override
                public void onCancel() {
                    AndroidUtils.dCheck(LOGGER, "ValidateAccountPoolTask onCancel");
                    // A cancelled check exits the app, as the other cancellations in this class
                    // do.
                    initializerCallback.onApplicationExit();
                }

                /**
                 * Helper method to schedule the logout task and the welcome
                 * screen task once logout is complete.
                 */
                private void rerunAccountSelectionWorkflow() {
                    // Calls the logout with null, then schedules a new PrepareWelcomeScreenTask
                    // with the same InitializerCallback.
                    authenticationManager.logoutFromSSOToIsolated(null);
                    taskScheduler.schedule(new PrepareWelcomeScreenTask(initializerCallback));
                }
            });
            // The callback logs the constructor parameter; this field is what the background check
            // uses.
            this.directedId = directedId;
        }

        @Override
        protected Boolean doInBackgroundInternal(Void... params) throws Exception {
            // The check runs on the background thread; its Boolean result is passed to onSuccess.
            return authenticationManager.isAccountValidForGo(directedId);
        }
    }
}
