package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.animation.Animation;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.ReauthenticationRequiredException;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationIngress;
import com.amazon.ihm.richard.authentication.CentralAuthenticationManager;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for fragments hosted in RichardActivity. It keeps a request ID per instance across
 * recreation, along with the action bar title and the incoming ref marker, and starts
 * re-authentication through the central authentication manager.
 */
public abstract class RichardFragmentBase extends Fragment implements RichardFragment {
    public static final String ARG_INCOMING_REF_MARKER = "IncomingRefMarker";
    private static final Logger LOGGER = LoggerFactory.getLogger(RichardFragmentBase.class);
    /**
     * Static, so the setting applies to every instance at once. It is written only on the main
     * thread.
     */
    private static boolean areAnimationsDisabled;
    protected String incomingRefMarker;
    protected WeblabHelper weblabHelper;
    protected boolean reauthenticationEnforcementEnabled;
    protected Dialog errorDialog;
    private String requestId;
    private String actionBarTitle;
    private FragmentErrorListener fragmentErrorListener;
    /* null when no reauthentication load is being profiled */
    private PageLoadProfiler reauthenticationStartProfiler;
    private boolean webviewVersionHasCertIssue;

    @Override
    public String getHeaderString() {
        // A header of 0 means no title. This is checked before the stored title, so such a
        // fragment never shows one, even after setActionBarTitle.
        if (getHeader() == 0) {
            LOGGER.debug("String resource is 0, not presenting a title");
            return "";
        } else if (actionBarTitle != null) {
            return actionBarTitle;
        }
        try {
            return getContext().getString(getHeader());
        } catch (RuntimeException e) {
            AndroidUtils.dCheck(LOGGER, "Invalid string resource {}", getHeader());
            return "";
        }
    }

    /**
     * The title is stored as well as applied, so onSaveInstanceState can save it. With no action
     * bar, only the stored value changes.
     */
    protected void setActionBarTitle(String newTitle) {
        this.actionBarTitle = newTitle;
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(newTitle);
        }
    }

    /**
     * Set whether animations are disabled for all {@link RichardFragmentBase}s.
     *
     * @param animationsDisabled <tt>true</tt> to disable animations, <tt>false</tt> to enable them.
     */
    public static void setAnimationsDisabled(final boolean animationsDisabled) {
        StricterMode.expectMainThread();

        areAnimationsDisabled = animationsDisabled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed before the host check, so it is set even when the fragment backs out below.
        webviewVersionHasCertIssue = AndroidUtils.doesSystemWebviewHasCertIssue(getActivity());
        // don't start unless running in RichardActivity
        if (getRichardActivity() == null && !ProxyAlertDialogBuilder.isARobolectricUnitTest()) {
            AndroidUtils.dCheck(LOGGER, "Not running in RichardActivity; get me outta here.");
            // Returns without setting requestId, fragmentErrorListener or weblabHelper.
            getActivity().onBackPressed();
            return;
        }

        // On recreation the saved request ID is kept, so a re-auth workflow started before
        // rotation still matches in handleUserCancelingAuthentication.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getString("RequestId");
            actionBarTitle = savedInstanceState.getString("ActionBarTitle");
            incomingRefMarker = savedInstanceState.getString(ARG_INCOMING_REF_MARKER);
            // Reapplies the restored title to the action bar; a null saved title is passed through
            // as is.
            setActionBarTitle(actionBarTitle);
        } else {
            // On first creation the marker comes only from the arguments; on recreation the
            // arguments are not read again.
            final Bundle args = getArguments();
            if (args != null) {
                setIncomingRefMarker(args.getString(ARG_INCOMING_REF_MARKER));
            }
        }

        // generate one if there isn't a saved one
        if (Strings.isNullOrEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        // Null unless the parent fragment implements FragmentErrorListener;
        // notifyListenerException then returns false.
        fragmentErrorListener = AndroidUtils.safeCast(FragmentErrorListener.class, getParentFragment());

        weblabHelper = RichardApplication.fromContext(getContext()).getWeblabHelper();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("RequestId", requestId);
        outState.putString("ActionBarTitle", actionBarTitle);
        // The marker is omitted when null or empty, so onCreate then reads null.
        if (!Strings.isNullOrEmpty(incomingRefMarker)) {
            outState.putString(ARG_INCOMING_REF_MARKER, incomingRefMarker);
        }
    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        if (areAnimationsDisabled) {
            // A zero-length animation makes fragment transitions finish at once rather than
            // running the default transition.
            final Animation animation = new Animation() {
            };
            animation.setDuration(0);
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    protected void dismissFragment() {
        LOGGER.debug("dismissFragment()");
        // Posted to the calling thread's looper, so the back stack is popped after the current
        // call returns rather than during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fm = getFragmentManager();
                // dismiss the fragment
                fm.popBackStack();
            }
        });
    }

    /**
     * Call when the user cancels acquiring authentication. If the request ID matches the last re-auth workflow then we
     * dismiss this fragment immediately. The invoking fragment should return immediately.
     *
     * @return Whether the authentication activity had been cancelled and this fragment was dismissed.
     */
    public boolean handleUserCancelingAuthentication() {
        final CentralAuthenticationManager centralAuthenticationManager = RichardApplication.fromContext(getActivity())
                .getCentralAuthenticationManager();
        LOGGER.debug("handleUserCancelingAuthentication()");

        if (Objects.equal(requestId, centralAuthenticationManager.getLastReauthWorkflowRequestId())
                && centralAuthenticationManager.getLastReauthWorkflowOutcome()
                == Events.AuthenticationResult.AuthenticationOutcome.CANCELLED) {
            // Cleared so the same cancelled workflow cannot match twice; ensureAuthenticated
            // generates a fresh ID when needed.
            this.requestId = null;

            LOGGER.debug("Our request was cancelled, dismissing {}", getClass().getSimpleName());
            onUserCancelled();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Subclasses may override this; the default pops this fragment.
     */
    public void onUserCancelled() {
        dismissFragment();
    }

    /**
     * Call before performing authenticated actions with a {@link CentralAuthenticationManager}, will prompt user to log
     * in if necessary.
     *
     * @param activity       The {@link Activity} to use to display the re-authentication experience.
     * @param metricsFactory The {@link MetricsFactory} to use to record the reauthentication load metric, which is
     *                       finalized when this fragment is paused.
     * @return An indication of whether the user was logged in already (true means user is already signed in, false means
     * we are blocked until a response from the re-authentication is received.)
     */
    @SuppressWarnings("ConstantConditions")
    public boolean ensureAuthenticated(final Activity activity, final MetricsFactory metricsFactory,
                                       final AuthenticationIngress ingress) {
        final CentralAuthenticationManager centralAuthenticationManager = RichardApplication.fromContext(activity)
                .getCentralAuthenticationManager();

        // Each call replaces any profiler not yet finished; onPause reports only the latest one.
        reauthenticationStartProfiler = new PageLoadProfiler(metricsFactory, "MAPReauthenticationLoadCX");

        // ensure there IS a request ID
        if (Strings.isNullOrEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            // Normally set in onCreate, so reaching this is unexpected and dCheck flags it.
            AndroidUtils.dCheck(LOGGER, "No request ID available in ensureAuthenticated. Generating a new one: {}",
                    requestId);
        }

        // handleUserCancelingAuthentication later compares this same requestId with the manager's
        // last workflow ID. The manager's answer is returned as is: true when already signed in.
        return centralAuthenticationManager.reauthenticateIfNeeded(requestId, activity, false,
                false, new CentralAuthenticationManager.ReauthenticateIfNeededCallback() {
                    // TODO what if the fragment is destroyed and recreated while an authentication workflow is in
                    // progress? Or what if the fragment who started the authentication workflow is destroyed upon
                    // entering credentials but before success onSuccess() callback is invoked?
                    @Override
                    public void onSuccess() {
                        LOGGER.debug("Successfully authenticated account.");
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                        // The callback can arrive after the activity is gone; no dialog is shown
                        // in that case.
                        if (!AndroidUtils.isActivityValid(activity)) {
                            LOGGER.error("Could not authenticate account before " +
                                    "entering credentials, but activity no longer visible");
                            return;
                        }

                        if (exception instanceof WebviewSslException) {
                            LOGGER.debug("Showing error dialog for auth portal failure");
                            // Dismisses any earlier error dialog, so only one is on screen at a
                            // time.
                            errorDialog = UiUtils.dismissIfPresent(errorDialog);
                            errorDialog = AndroidUtils.handleWebviewSslError(getActivity(), "Auth.Reauth", webviewVersionHasCertIssue, exception, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    LOGGER.debug("WebView upgrade prompt cancelled.");
                                    // Cancelling the prompt pops the back stack, leaving this
                                    // fragment.
                                    getFragmentManager().popBackStack();
                                }
                            }, null);
                        } else {
                            LOGGER.debug("Showing error dialog for auth portal failure");
                            showAuthenticationErrorDialog(exception);
                        }
                    }

                    @Override
                    public void onCancel() {
                        LOGGER.debug("User canceled authentication before entering credentials");
                    }
                }, ingress);
    }

    /**
     * Show an authentication error dialog. Does nothing by default.
     */
    public void showAuthenticationErrorDialog(final Exception exception) {
    }

    /**
     * Handles an authentication error that might occur from a service call by starting re-authentication when it is
     * enforced and required.
     * <p/>
     * Objects that call this method should stop any work they were performing.
     *
     * @param exception      The exception thrown by the service that indicated authentication failed.
     * @param metricsFactory The metrics factory to use to emit an authentication error metric.
     * @return Whether the exception was an authentication exception and was handled by this method.
     */
    protected boolean handleAuthenticationException(
            final Exception exception,
            final MetricsFactory metricsFactory,
            final AuthenticationIngress ingress) {

        // Created before the check so a metric is recorded on every call through the finally
        // block: 1 when handled, 0 otherwise.
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "ReauthenticationRequired");
        try {
            // only handle when reauthentication is enforced and required
            if (reauthenticationEnforcementEnabled && exception instanceof ReauthenticationRequiredException) {
                LOGGER.debug("Re-authentication required, showing auth portal");
                metricEvent.addCounter("Count", 1.0);

                // The authentication time is reset before ensureAuthenticated, so
                // reauthenticateIfNeeded sees -1 as the last authentication time.
                final FragmentActivity activity = getActivity();

                // reset authentication time
                resetAuthenticationTime(activity);

                // start reauthentication process with the goal of resetting the authentication time
                ensureAuthenticated(activity, metricsFactory, ingress);

                // True is returned whatever ensureAuthenticated reports; callers should stop their
                // work.
                return true;
            }

            metricEvent.addCounter("Count", 0.0);
            return false;
        } finally {
            // record the metrics
            metricsFactory.record(metricEvent);
        }
    }

    private void resetAuthenticationTime(final Activity activity) {
        // reset authentication time
        RichardApplication.fromContext(activity)
                .getCentralAuthenticationManager()
                .setTimeOfLastAuthentication(-1);
    }

    /**
     * Off by default, so handleAuthenticationException returns false for every exception until
     * this is enabled.
     */
    public void setReauthenticationEnforcement(final boolean enabled) {
        this.reauthenticationEnforcementEnabled = enabled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // finish profiling the reauthentication load, if one was started
        if (reauthenticationStartProfiler != null) {
            // Cleared after reporting, so each ensureAuthenticated call is recorded at most once.
            reauthenticationStartProfiler.onSuccess();
            reauthenticationStartProfiler = null;
        }
    }

    public boolean didHandleOnBackPressed() {
        return false;
    }

    public RichardActivity getRichardActivity() {
        final FragmentActivity activity = getActivity();
        // Null when hosted elsewhere; getActionBar, navigateTo and goBackToKey then do nothing.
        return activity instanceof RichardActivity ? (RichardActivity) activity : null;
    }

    /**
     * The Activity Action Bar (think top bar with three dots menu on it)
     */
    public ActionBar getActionBar() {
        final RichardActivity richardActivity = getRichardActivity();
        if (richardActivity == null) {
            return null;
        }
        return richardActivity.getSupportActionBar();
    }


    protected boolean isFragmentValidAndResumed() {
        // Fragment and its activity must be valid, and the fragment must be resumed.
        return AndroidUtils.isActivityValid(getActivity()) && AndroidUtils.isFragmentValid(this) && isResumed();
    }

    protected boolean isFragmentValid() {
        // Fragment and its activity must be valid.
        return AndroidUtils.isActivityValid(getActivity()) && AndroidUtils.isFragmentValid(this);
    }

    protected void setIncomingRefMarker(String marker) {
        this.incomingRefMarker = marker;
    }

    @Override
    public RichardActivity.NavigationMenuIconType getNavigationMenuIconType() {
        return RichardActivity.NavigationMenuIconType.LIGHT;
    }

    @Override
    public void onFragmentResume() {
    }

    /**
     * Returns whether a listener was told. False means the caller must handle the error itself.
     */
    protected boolean notifyListenerException(final Exception exception) {
        if (fragmentErrorListener == null) {
            return false;
        }

        fragmentErrorListener.onException(this, exception);
        return true;
    }

    @Override
    public abstract int getHeader();

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Ignored when not hosted in RichardActivity.
     */
    protected <T extends Fragment & RichardFragment> void navigateTo(final T nextFragment) {
        final RichardActivity richardActivity = getRichardActivity();
        if (richardActivity != null) {
            richardActivity.loadFragment(nextFragment);
        }
    }

    /**
     * Clears the whole back stack immediately; ignored outside RichardActivity.
     */
    protected void goBackToKey() {
        final RichardActivity richardActivity = getRichardActivity();
        if (richardActivity != null) {
            richardActivity.clearFragmentBackStackImmediate();
        }
    }

    /**
     * This {@link FragmentErrorListener} is only applied to fragments contained within subsequent parent fragments.
     */
    public interface FragmentErrorListener {
        /**
         * Notification that the {@code childFragment} encountered an {@code exception} and could not continue.
         *
         * @param childFragment The fragment who encountered the error. This fragment may be popped from the back stack
         *                      object soon after this returns.
         * @param exception     The exception describing the error.
         */
        void onException(Fragment childFragment, Exception exception);
    }

    public interface FragmentDelegate {

        <T extends Fragment & RichardFragment> void loadFragment(Activity activity, T nextFragment);

        <T extends Fragment & RichardFragment> void loadFragmentLoaderCallback(final Activity activity,
                                                                               final T nextFragment);
    }

    public static final class FragmentDelegateImpl implements FragmentDelegate {

        @Override
        public <T extends Fragment & RichardFragment>
        void loadFragment(Activity activity, T nextFragment) {
            // Hosts other than RichardActivity are ignored.
            if (activity instanceof RichardActivity) {
                ((RichardActivity) activity).loadFragment(nextFragment);
            }
        }

        @Override
        public <T extends Fragment & RichardFragment>
        void loadFragmentLoaderCallback(final Activity activity, final T nextFragment) {
            // Deferred, because fragment transactions must not be committed directly inside loader
            // callbacks.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ((RichardActivity) activity).loadFragment(nextFragment);
                }
            });
        }

    }
}
