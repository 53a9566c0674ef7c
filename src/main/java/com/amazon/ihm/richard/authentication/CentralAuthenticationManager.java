/*
 * Decides when the user of this Android app must prove their identity again, and runs that check
 * as one pending workflow. A successful authentication opens a 15-minute window in which prompts
 * are skipped. Outside it, an ordered chain of fingerprint, PIN and password authenticators is
 * built, and a failed step falls through to the next one. The class listens on the app event bus
 * for sign-out, authentication results, backgrounding and activity pause/resume. Resume events
 * drive three things: prompting when the app returns to the foreground, restarting a workflow that
 * paused for lack of a usable activity, and closing reauth screens that have timed out. Ingress
 * and method flags and the PIN failure count live in private shared preferences; the last-auth
 * time, the fingerprint lockout and the pending workflow live only in memory.
 */
package com.amazon.ihm.richard.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.pin.PinActivity;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way of reauthenticating users asynchronously such that UI can be
 * launched and cleared away in a non-deterministic way.
 */
public class CentralAuthenticationManager {

  /**
   * Lifecycle state recorded for reauth screens by the pause and resume handlers; when a workflow
   * resumes, it finishes every tracked screen not marked FINISHED.
   */
  private enum ActivityState {
    RUNNING,
    PAUSED,
    FINISHED
  }

  /**
   * Checked exception passed to a callback's onFailure when a caller tries to change the always-on
   * PAYMENT_PREFERENCE ingress or PASSWORD method; inside this class the name hides
   * java.lang.UnsupportedOperationException.
   */
  public static class UnsupportedOperationException extends Exception {
    public UnsupportedOperationException(String message) {
      super(message);
    }
  }

  /** Duration to allow reauth to be idle before terminating it. */
  private static final long REAUTH_DIALOG_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

  /**
   * 15 minutes, or 900,000 ms: after a success, unforced reauth requests are answered at once for
   * this long. The same value is the PIN lockout length.
   */
  public static final long REAUTHENTICATION_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);

  /** The time of last authentication not set. */
  public static final long NO_RECORDED_REAUTH = -1;

  public static final String AUTHENTICATOR_REQUEST_ID_KEY = "RequestId";

  /** Lockout duration when too many failed PIN codes entered. */
  private static final long PIN_LOCKOUT_DURATION_MS = REAUTHENTICATION_TIMEOUT_MS;

  /**
   * Private preferences file holding the ingress and method flags and the PIN failure counters;
   * sign-out clears all of it.
   */
  static final String SHARED_PREFERENCES_NAME = "CentralAuthenticationManager";

  private static final Logger LOGGER = LoggerFactory.getLogger(CentralAuthenticationManager.class);

  /**
   * Source of the current and expected account, compared on each resume to detect that the
   * signed-in user changed.
   */
  private final AuthenticationManager amazonAuthenticationManager;
  /**
   * Supplies the foreground activity that workflow steps and the error screen are launched from.
   */
  private final VisibleActivityListener visibleActivityListener;
  private final MetricsFactory metricsFactory;
  final SharedPreferences sharedPreferences;

  /**
   * Time of last authentication. Valid values include {@link #NO_RECORDED_REAUTH} and times
   * returned by {@link SystemClock#elapsedRealtime()}.
   */
  private long timeOfLastAuthentication = NO_RECORDED_REAUTH;

  /**
   * The result of the most recent reauth workflow.
   */
  private Events.AuthenticationResult.AuthenticationOutcome lastReauthWorkflowOutcome;

  /**
   * The ID of the reauth corresponding to lastReauthWorkflowOutcome.
   */
  private String lastReauthWorkflowRequestId;

  /**
   * The currently executing authentication workflow, if any.
   */
  private ReauthenticationWorkflow pendingReauthWorkflow;

  /**
   * Set when a foreground reauth is cancelled or fails while no valid visible activity exists; the
   * next resume then only closes the app.
   */
  private boolean needToCloseApp;
  /**
   * Cleared whenever a workflow step is launched or resumed, and set again at the end of every
   * resume event; a pending workflow is resumed from a plain activity only while it is set.
   */
  private boolean needToTriggerWorkflow;

  /**
   * The elapsed time until which fingerprint authentication is locked out (no fingerprint
   * authentication attempts are initiated before then).
   */
  private Long fingerprintLockoutUntil;

  // The elapsed time at which we prompted with reauth. Volatile to handle the cross thread update.
  private volatile Long lastReauthPromptTime;
  /**
   * Weakly keyed states of reauth screens; keys compare by identity, so each activity should have
   * at most one entry, kept that way by setReauthActivityState.
   */
  private final Map<WeakReference<Activity>, ActivityState> reauthActivityState;
  /**
   * True at construction and after each backgrounding while the APP_FOREGROUND ingress is enabled;
   * only a successful foreground reauth clears it.
   */
  private boolean needToCheckForegroundAuth;

  public CentralAuthenticationManager(Context context) {
    RichardApplication app = RichardApplication.fromContext(context);
    sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    amazonAuthenticationManager = app.getAuthenticationManager();
    visibleActivityListener = app.getVisibleActivityListener();
    metricsFactory = app.getMetricsFactory();
    // A concurrent map lets entries be removed while iterating keySet in setReauthActivityState
    // without a ConcurrentModificationException.
    reauthActivityState = Maps.newConcurrentMap();
    app.getEventBus().register(this);

    // Force an auth check on start up when we haven't backgrounded yet
    needToCheckForegroundAuth = isAuthenticationIngressEnabled(AuthenticationIngress.APP_FOREGROUND);
  }

  /**
   * Clearing every preference turns off all ingress paths except PAYMENT_PREFERENCE and all
   * methods except PASSWORD, and forgets PIN failures.
   */
  @Subscribe
  public void onSignOutEvent(Events.SignOutEvent signOutEvent) {
    // Clear anything stored in preferences related to authentication and reset the time of last
    // authentication.
    sharedPreferences.edit().clear().apply();
    // Forces the next unforced reauth request to prompt.
    setTimeOfLastAuthentication(NO_RECORDED_REAUTH);
  }

  @Subscribe
  public void onAuthenticationResult(Events.AuthenticationResult authenticationResult) {
    LOGGER.debug("onAuthenticationResult for request {} method {} reason {} outcome {}",
        authenticationResult.requestId, authenticationResult.authenticationMethod,
        authenticationResult.reason, authenticationResult.outcome);

    // Any successful result on the bus counts, whatever its request id: it restarts the 15-minute
    // window and resets the PIN failure count.
    if (authenticationResult.outcome == Events.AuthenticationResult.AuthenticationOutcome.SUCCESS) {
      setTimeOfLastAuthentication(SystemClock.elapsedRealtime());
      resetSuccessivePinFailures();
    }
  }

  /** Clears the successive PIN failure count. */
  private void resetSuccessivePinFailures() {
    // The last-failure timestamp is left in place; with the count at zero it cannot cause a
    // lockout, and isPinLockedOut removes it once it is 15 minutes old.
    sharedPreferences.edit().putInt("pref_pin_failures", 0).apply();
    LOGGER.debug("Successive PIN failure count was reset.");
  }

  @Subscribe
  public void onBackgroundEvent(Events.BackgroundEvent backgroundEvent) {
    // Re-arms the foreground check on every backgrounding, so each return to the app is checked
    // while the ingress is on.
    needToCheckForegroundAuth = isAuthenticationIngressEnabled(AuthenticationIngress.APP_FOREGROUND);
  }

  /**
   * Handles resume events in priority order: a deferred app close, then an account mismatch, then
   * a foreground reauth. onActivityResumed subscribes to the same event.
   */
  @Subscribe
  public void onActivityResumedEvent(Events.ActivityResumedEvent event) {
    // If we previously determined we need to close the app but the activity reference was released,
    // we'd like to try to catch it again and close the app when we find it.
    Activity activityRef = event.activity;
    // Catch-all metric for CentralAuthManager behavior:
    MetricsFactory metricsFactory = RichardApplication.fromContext(activityRef).getMetricsFactory();
    // One metric event per resume, recorded in the finally block even on the early returns.
    MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "CentralAuthManager");
    try {
      LOGGER.debug("Handling activity resume event for {}", activityRef.getClass().getSimpleName());
      if (needToCloseApp) {
        LOGGER.debug("Still need to close app when activity resumed.");
        // needToCloseApp stays true, so a later resume with a usable activity closes the app.
        if (!AndroidUtils.isActivityValid(activityRef)) {
          LOGGER.debug("Activity reference no longer valid handling ActivityResumedEvent.");
          return;
        }
        needToCloseApp = false;
        LOGGER.debug("Closing app after delay.");
        // Finishes this activity and those below it in the task that share its affinity, closing
        // the visible app.
        activityRef.finishAffinity();
        return;
      }

      // Writes a zero first, so the counter is reported on every resume that gets this far; a
      // mismatch overwrites it with 1.
      metricEvent.addCounter("DirectedIdMismatch", 0);
      String expectedAccountId = amazonAuthenticationManager.getExpectedAccount();
      // Checked only when an expected account is recorded. Objects.equal is null-safe, so a null
      // current account against a non-empty expected one counts as a mismatch.
      if (!Strings.isNullOrEmpty(expectedAccountId)
          && !Objects.equal(amazonAuthenticationManager.getAccount(), expectedAccountId)) {
        LOGGER.debug("Forcing soft sign out since the user changed underneath us.");
        metricEvent.addCounter("DirectedIdMismatch", 1);
        metricEvent.addCounter("SsoOptOut", amazonAuthenticationManager.isIsolated() ? 1 : 0);
        amazonAuthenticationManager.logoutFromSSOToIsolated(null);
        // After starting the sign-out screen, no reauth is attempted on this resume.
        activityRef.startActivity(new Intent(activityRef, SignOutActivity.class));
        return;
      }

      if (!needToCheckForegroundAuth) {
        LOGGER.debug("No need to check for foreground auth.");
        return;
      }

      // setAuthenticationIngressState does not update needToCheckForegroundAuth, so the flag can
      // outlive a disabled ingress; this re-check catches that case.
      if (!isAuthenticationIngressEnabled(AuthenticationIngress.APP_FOREGROUND)) {
        LOGGER.debug("Foreground auth flag was set, but the ingress check is now disabled (out of sync).");
        return;
      }

      // These activities never trigger a foreground prompt. The auth portal screen is itself part
      // of reauth.
      if (activityRef instanceof InsecureActivity || activityRef instanceof AuthPortalUIActivity) {
        LOGGER.debug("Not requiring foreground reauth for activity {}", activityRef.getClass());
        return;
      }

      if (AndroidUtils.isActivityValid(activityRef)) {
        final Activity activity = activityRef;
        LOGGER.debug("Prompting for reauth due to resume of {}.", activity.getClass());
        // A fresh request id for each foreground prompt; the callbacks below tag their metrics
        // with it.
        final String authRequestId = UUID.randomUUID().toString();
        final MetricsFactory mf = metricsFactory;
        // Unforced: within 15 minutes of the last success, onSuccess runs synchronously and no UI
        // appears.
        reauthenticateIfNeeded(authRequestId, activity, false, false,
            new ReauthenticateIfNeededCallback() {
              @Override
              public void onCancel() {
                // Uses the currently visible activity, because the activity that triggered the
                // prompt may be gone by the time reauth is cancelled.
                Activity reauthActivity = visibleActivityListener.getVisibleActivity();
                if (!AndroidUtils.isActivityValid(reauthActivity)) {
                  LOGGER.debug("Activity reference no longer valid when cancelling foreground reauth.");
                  // Defers closing to the next resume, which handles needToCloseApp first.
                  needToCloseApp = true;
                  return;
                }
                MetricEvent metricEvent = mf.createMetricEvent("IhmRichard-prod", "CentralAuthManager");
                metricEvent.addString("ReauthWorkflowRequestId", authRequestId);
                metricEvent.addCounter("ForegroundReauthSuccess", 0.0d);
                metricEvent.addCounter("ForegroundReauthCancelled", 1);
                mf.record(metricEvent);
                LOGGER.debug("Authentication cancelled; closing app.");
                reauthActivity.finishAffinity();
              }
              @Override
              public void onSuccess() {
                LOGGER.debug("Authentication success. Continuing to app.");
                // Only success clears the check. Cancel and failure close the app and leave it
                // set, so the next resume prompts again.
                needToCheckForegroundAuth = false;
                MetricEvent metricEvent = mf.createMetricEvent("IhmRichard-prod", "CentralAuthManager");
                metricEvent.addString("ReauthWorkflowRequestId", authRequestId);
                metricEvent.addCounter("ForegroundReauthSuccess", 1);
                metricEvent.addCounter("ForegroundReauthCancelled", 0.0d);
                mf.record(metricEvent);
              }
              @Override
              public void onFailure(final Exception e) {
                Activity reauthActivity = visibleActivityListener.getVisibleActivity();
                if (!AndroidUtils.isActivityValid(reauthActivity)) {
                  LOGGER.debug("Activity reference no longer valid when failing foreground reauth.");
                  needToCloseApp = true;
                  return;
                }
                LOGGER.debug("Authentication failure; closing app.");
                reauthActivity.finishAffinity();
              }
            },
            AuthenticationIngress.APP_FOREGROUND);
      }
    } catch (Exception e) {
        // Precise rethrow lets this rethrow Exception without a throws clause, because the try
        // body throws no checked exceptions.
        MetricsHelper.annotate(metricEvent, e);
        throw e;
    } finally {
        metricsFactory.record(metricEvent);
    }
  }

  /**
   * Set only when a workflow ends through success or cancel; aborted workflows leave the previous
   * value.
   */
  public String getLastReauthWorkflowRequestId() {
    return lastReauthWorkflowRequestId;
  }

  public Events.AuthenticationResult.AuthenticationOutcome getLastReauthWorkflowOutcome() {
    return lastReauthWorkflowOutcome;
  }

  /**
   * Convenience overload that uses a random request id and a null ingress. A timed-out reauth with
   * a null ingress is cancelled rather than aborted in onActivityResumed.
   */
  public boolean reauthenticateIfNeeded(Activity activity, boolean forceAuthentication, boolean preferFingerFailureMode,
      ReauthenticateIfNeededCallback callback) {
    String requestId = UUID.randomUUID().toString();
    return reauthenticateIfNeeded(requestId, activity, forceAuthentication, preferFingerFailureMode,  callback, null);
  }

  /**
   * Executes the authentication workflow. Each enabled authentication method is tried in order:
   *
   * <ul>
   *   <li>Fingerprint, if enabled and not locked out.</li>
   *   <li>PIN, if enabled and not locked out.</li>
   *   <li>Amazon password.</li>
   * </ul>
   *
   * <p>A failed step falls through to the next one.
   */
  public boolean reauthenticateIfNeeded(
      String requestId,
      Activity activity,
      boolean forceAuthentication,
      boolean preferFingerFailureMode,
      ReauthenticateIfNeededCallback callback,
      AuthenticationIngress authenticationIngress) {

    // List order is the fallback order: a failing authenticator hands over to the next entry.
    ImmutableList.Builder<Authenticator> workflowSteps = new ImmutableList.Builder();

    // Fingerprint is skipped while handleFingerprintLockout's 30-second window is running.
    if (!isFingerprintLockedOut() && isAuthenticationMethodEnabled(AuthenticationMethod.FINGERPRINT))
    {
      workflowSteps.add(new FingerprintAuthenticator(activity));
    }

    // PIN is skipped once three failures have been recorded within 15 minutes.
    if (!isPinLockedOut() && isAuthenticationMethodEnabled(AuthenticationMethod.PIN)) {
      workflowSteps.add(new PinAuthenticator(activity, preferFingerFailureMode));
    }

    // Always true, because PASSWORD is reported as enabled unconditionally, so the chain always
    // ends with the password step and has one to three entries.
    if (isAuthenticationMethodEnabled(AuthenticationMethod.PASSWORD)) {
      workflowSteps.add(new PasswordAuthenticator(activity));
    }

    ImmutableList<Authenticator> ic = workflowSteps.build();

    return reauthenticateIfNeeded(requestId, activity, forceAuthentication, callback, ic,
        authenticationIngress);
  }

  /**
   * If the last success is recent enough, reports success synchronously and returns false.
   * Otherwise it restarts an in-flight workflow or starts a new one, and returns true.
   */
  boolean reauthenticateIfNeeded(String requestId, Activity activity, boolean forceAuthentication,
      ReauthenticateIfNeededCallback callback, List<Authenticator> authenticators, AuthenticationIngress authenticationIngress) {

    long lastAuthTime = getTimeOfLastAuthentication();
    // elapsedRealtime is monotonic and keeps counting during sleep. Example: last auth at
    // 1,000,000 and now 1,600,000 gives 600,000, which is below 900,000, so no prompt.
    long elapsed = SystemClock.elapsedRealtime() - lastAuthTime;
    if (!forceAuthentication && lastAuthTime != NO_RECORDED_REAUTH
        && elapsed < REAUTHENTICATION_TIMEOUT_MS) {
      LOGGER.debug("No need to re-authenticate, time elapsed {}", elapsed);
      // Clearing the prompt time keeps reauthTimedOut false, so the 5-minute dialog timeout cannot
      // fire.
      lastReauthPromptTime = null;
      callback.onSuccess();
      return false;
    }

    LOGGER.debug("Initiating reauthentication workflow for request ID {}.", requestId);
    // Starts the 5-minute clock that onActivityResumed checks to close stale reauth screens.
    lastReauthPromptTime = SystemClock.elapsedRealtime();
    // A started, unfinished workflow is reused: it gets the new callback and the previous callback
    // is dropped without notice. The new request id, authenticators and ingress are discarded.
    if (pendingReauthWorkflow != null && pendingReauthWorkflow.isStarted()) {
      if (!pendingReauthWorkflow.isFinished()) {
        LOGGER.debug("Restarting paused reauth workflow with a new callback.");
        pendingReauthWorkflow.resumeWorkflowIfNeeded(activity, callback);
        return true;
      } else {
        // cleanup nulls pendingReauthWorkflow, so a finished workflow still referenced here is
        // unexpected; it is aborted and replaced.
        AndroidUtils.dCheck(LOGGER, "Orphaned reauth workflow when initiating new reauth workflow.");
        pendingReauthWorkflow.abort();
        pendingReauthWorkflow = null;
      }
    }

    // start may pause at once if no valid visible activity exists; true is still returned, and a
    // later resume continues the workflow.
    pendingReauthWorkflow = new ReauthenticationWorkflow(requestId, callback, authenticators,
        authenticationIngress);
    pendingReauthWorkflow.start();
    return true;
  }

  /**
   * Reruns the current step with the workflow's existing callback.
   */
  void resumeWorkflow(Activity activity) {
    if (pendingReauthWorkflow != null) {
      LOGGER.debug("Resuming pending workflow.");
      pendingReauthWorkflow.resumeWorkflowIfNeeded(activity);
    } else {
      LOGGER.warn("No workflow to resume.");
    }
  }

  /**
   * Reports cancel to the workflow's callback and records a CANCELLED outcome.
   */
  void cancelPendingWorkflow() {
    if (pendingReauthWorkflow != null) {
      LOGGER.debug("Cancelling pending workflow.");
      pendingReauthWorkflow.onCancel();
    } else {
      LOGGER.warn("No workflow to cancel.");
    }
  }

  /**
   * Nulling the reference lets the next request build a new workflow; the id and outcome remain
   * readable through the getters.
   */
  private void onPendingReauthWorkflowComplete(String requestId, Events.AuthenticationResult.AuthenticationOutcome outcome) {
    LOGGER.debug("Marking outcome {} for reauth request {}", outcome, requestId);
    pendingReauthWorkflow = null;
    lastReauthWorkflowRequestId = requestId;
    lastReauthWorkflowOutcome = outcome;
  }

  /** Returns the time of last authentication, or {@link #NO_RECORDED_REAUTH} if none recorded. */
  private long getTimeOfLastAuthentication() {
    return timeOfLastAuthentication;
  }

  /** Set the time of last authentication. Can be set to {@link #NO_RECORDED_REAUTH}. */
  public void setTimeOfLastAuthentication(long timeOfLastAuthentication) {
    LOGGER.debug("Last reauth time updated to {}", timeOfLastAuthentication);
    this.timeOfLastAuthentication = timeOfLastAuthentication;
  }

  /** Enable or disable an authentication ingress path. */
  public void setAuthenticationIngressState(AuthenticationIngress authenticationIngress,
      boolean newState, SetAuthenticationIngressStateCallback callback) {

    // PAYMENT_PREFERENCE is fixed on, both here and in isAuthenticationIngressEnabled.
    if (authenticationIngress == AuthenticationIngress.PAYMENT_PREFERENCE) {
      callback.onFailure(new UnsupportedOperationException(authenticationIngress.name() + " cannot be disabled."));
      return;
    }

    // An unchanged state succeeds without writing preferences or resetting the auth time.
    if (newState == isAuthenticationIngressEnabled(authenticationIngress)) {
      LOGGER.debug("Authentication ingress {} is already in state {}; calling success and returning.", authenticationIngress, newState);
      callback.onSuccess();
      return;
    }

    // Unlike method changes, ingress changes need no reauth before they are written.
    sharedPreferences.edit().putBoolean(getPreferenceName(authenticationIngress), newState).apply();

    LOGGER.debug("Changed state of authentication ingress \"{}\" to {}.",
        authenticationIngress.name(), newState ? "enabled" : "disabled");
    callback.onSuccess();

    // Runs after the callback, so the next unforced reauth after any ingress change prompts.
    setTimeOfLastAuthentication(NO_RECORDED_REAUTH);
  }

  public boolean isAuthenticationIngressEnabled(AuthenticationIngress authenticationIngress) {
    if (authenticationIngress == AuthenticationIngress.PAYMENT_PREFERENCE) {
      return true;
    }
    // Unset keys read as false, so ingress paths are off until explicitly enabled.
    return sharedPreferences.getBoolean(getPreferenceName(authenticationIngress), false);
  }

  /** Calls {@link #setAuthenticationMethodState(Activity, AuthenticationMethod, boolean, boolean, SetAuthenticationMethodStateCallback)} with true for {@code userInitiated}. */
  public void setAuthenticationMethodState(Activity activity, final AuthenticationMethod authenticationMethod,
      final boolean newState, final SetAuthenticationMethodStateCallback callback) {

    setAuthenticationMethodState(activity, authenticationMethod, newState, true, callback);
  }

  /** Enable or disable an authentication method.
   *
   * <p>If <b>userInitiated</b> is true, then enabling or disabling an authentication method will
   * clear the last authentication time so that the next workflow execution requires
   * re-authentication regardless of timeout.
   * */
  public void setAuthenticationMethodState(Activity activity, final AuthenticationMethod authenticationMethod,
      final boolean newState, final boolean userInitiated, final SetAuthenticationMethodStateCallback callback) {

    // PASSWORD is the fallback that always exists in the chain, so it cannot be turned off.
    if (authenticationMethod == AuthenticationMethod.PASSWORD) {
      callback.onFailure(new UnsupportedOperationException(authenticationMethod.name() + " cannot be disabled."));
      return;
    }

    if (newState == isAuthenticationMethodEnabled(authenticationMethod)) {
      LOGGER.debug("Authentication method {} is already in state {}; calling success and returning.", authenticationMethod, newState);
      callback.onSuccess();
      return;
    }

    // The preference write lives in onSuccess, so it happens only after the reauth passes, or
    // immediately for a plain enable.
    ReauthenticateIfNeededCallback reauthCallback = new ReauthenticateIfNeededCallback() {
      @Override
      public void onFailure(Exception e) {
        callback.onFailure(e);
      }
      @Override
      public void onSuccess() {
        sharedPreferences.edit().putBoolean(getPreferenceName(authenticationMethod), newState).apply();
        LOGGER.debug("Changed state of authentication method \"{}\" to {}.",
            authenticationMethod.name(), newState ? "enabled" : "disabled");
        callback.onSuccess();
        if (userInitiated) {
          // Runs after the caller's callback; clearing the time makes the next unforced check
          // prompt again.
          setTimeOfLastAuthentication(NO_RECORDED_REAUTH);
        }
      }
      @Override
      public void onCancel() {
        // Callers of this method see a cancel as a failure carrying a CancellationException.
        callback.onFailure(new CancellationException());
      }
    };

    // Enabling any method other than fingerprint is applied directly; disabling a method or
    // enabling fingerprint requires a forced reauth first.
    if (newState && authenticationMethod != AuthenticationMethod.FINGERPRINT ) {
      reauthCallback.onSuccess();
    } else {
      LOGGER.debug("Performing forced reauth before allowing {} authentication to be {}.", authenticationMethod, newState ? "enabled" : "disabled");
      // Forced, so the 15-minute window is ignored; preferFingerFailureMode is true only when the
      // PIN method is being changed.
      reauthenticateIfNeeded(activity, true, authenticationMethod == AuthenticationMethod.PIN, reauthCallback);
    }
  }

  public boolean isAuthenticationMethodEnabled(AuthenticationMethod authenticationMethod) {
    if (authenticationMethod == AuthenticationMethod.PASSWORD) {
      return true;
    }
    // Unset keys read as false, so only PASSWORD is on by default.
    return sharedPreferences.getBoolean(getPreferenceName(authenticationMethod), false);
  }

  /**
   * Counts one more failure, stamps it with wall-clock time, and returns whether another attempt
   * is allowed. Example: two stored failures become three, isPinLockedOut is true, and false is
   * returned.
   */
  public boolean handlePinEntryFailure() {
    int failures = sharedPreferences.getInt("pref_pin_failures", 0);
    failures++;
    sharedPreferences.edit()
         .putInt("pref_pin_failures", failures)
         .putLong("pref_last_pin_failure_date_ms", new DateTime().getMillis())
         .apply();
    return !isPinLockedOut();
  }

  public boolean isPinLockedOut() {
    // Uses wall-clock milliseconds, unlike the fingerprint lockout, so changing the device clock
    // shifts when the lockout ends.
    long lastFailureDateMs = sharedPreferences.getLong("pref_last_pin_failure_date_ms", -1);
    if (lastFailureDateMs > 0) {
      // Lockout runs 15 minutes from the most recent failure. Example: failure at T and now T plus
      // 16 minutes means the lockout has expired.
      DateTime lockUntil = new DateTime(lastFailureDateMs + PIN_LOCKOUT_DURATION_MS);
      if (new DateTime().isAfter(lockUntil)) {
        LOGGER.debug("Resetting PIN failures from {} since pin lockout is expired; last failure at {} epoch ms.",
            sharedPreferences.getInt("pref_pin_failures", 0),
            lastFailureDateMs);
        // On expiry the count resets even if it was below three, so failures older than 15 minutes
        // are forgotten.
        sharedPreferences.edit()
            .putInt("pref_pin_failures", 0)
            .remove("pref_last_pin_failure_date_ms")
            .apply();
      }
    }

    // Three or more counted failures mean locked out; an expired lockout was reset just above, so
    // it reads zero here.
    boolean lockedOut = sharedPreferences.getInt("pref_pin_failures", 0) >= 3;
    LOGGER.debug("Pin lockout state: {}", lockedOut);
    return lockedOut;
  }

  public void handleFingerprintLockout() {
    // 30 seconds on the elapsed-realtime clock; each call restarts the window from now.
    fingerprintLockoutUntil = SystemClock.elapsedRealtime() + 30 * 1000;
  }

  public boolean isFingerprintLockedOut() {
    return fingerprintLockoutUntil != null && SystemClock.elapsedRealtime() < fingerprintLockoutUntil;
  }

  /**
   * Keys are built from enum constant names, so renaming a constant orphans its stored flag.
   */
  String getPreferenceName(AuthenticationIngress authenticationIngress) {
    return "AuthenticationIngress:" + authenticationIngress.name();
  }

  String getPreferenceName(AuthenticationMethod authenticationMethod) {
    return "AuthenticationMethod:" + authenticationMethod.name();
  }

  /**
   * True only when a prompt began more than 5 minutes ago and was not since cleared by success,
   * cancel or a skipped check.
   */
  private boolean reauthTimedOut() {
    Long promptTime = lastReauthPromptTime;
    return promptTime != null && (promptTime + REAUTH_DIALOG_TIMEOUT_MS) < SystemClock.elapsedRealtime();
  }

  @Subscribe
  public void onActivityPaused(Events.ActivityPausedEvent activityPausedEvent) {
    LOGGER.debug("Handling activity pause event for {}", activityPausedEvent.activity.getClass().getSimpleName());
    // Only reauth screens are tracked. A screen that is finishing is marked FINISHED so that a
    // later workflow resume leaves it alone.
    if (isReauthActivity(activityPausedEvent.activity)) {
      if (activityPausedEvent.activity.isFinishing()) {
        setReauthActivityState(activityPausedEvent.activity, ActivityState.FINISHED);
      } else {
        setReauthActivityState(activityPausedEvent.activity, ActivityState.PAUSED);
      }
    }
  }

  /**
   * Each call wraps the activity in a new WeakReference, and WeakReference compares by identity,
   * so any earlier entry for the same activity is removed before the new state is added.
   */
  private void setReauthActivityState(Activity activity, ActivityState state) {
    // Activities are referenced weakly; the ones that have been collected are removed
    // opportunistically, along with any earlier entry for the same activity.
    for (WeakReference<Activity> ref : reauthActivityState.keySet()) {
      Activity existing = ref.get();
      if (existing == null || existing == activity) {
        LOGGER.debug("Cleaning collected or replaced activity from state map.");
        // Also drops the earlier entry for this same activity, so the put below leaves exactly one
        // entry for it.
        reauthActivityState.remove(ref);
      }
    }
    reauthActivityState.put(new WeakReference<Activity>(activity), state);
  }

  /**
   * The screens that belong to reauth; they are tracked in the state map and are subject to the
   * 5-minute timeout.
   */
  private boolean isReauthActivity(Activity activity) {
    return activity instanceof PinActivity
        || activity instanceof FingerprintActivity
        || activity instanceof AuthPortalUIActivity
        || activity instanceof HandleReauthErrorActivity;
  }

  /** Handles resuming pending reauth workflows and taking back control from reauth activities. */
  @Subscribe
  public void onActivityResumed(Events.ActivityResumedEvent resumedEvent) {

    if (isReauthActivity(resumedEvent.activity)) {
      // RUNNING marks the screen to be finished if the workflow later resumes from another
      // activity.
      setReauthActivityState(resumedEvent.activity, ActivityState.RUNNING);
    }

    // If activity is no longer "valid" we'll revisit it on a later resume.
    if (!AndroidUtils.isActivityValid(resumedEvent.activity)) {
      // An unusable activity cannot host a step; the flag lets the next valid resume restart the
      // pending workflow.
      needToTriggerWorkflow = true;
      return;
    }

    // An auth portal UI activity is left up while we are not signed in.
    if (resumedEvent.activity instanceof AuthPortalUIActivity && !amazonAuthenticationManager.isAuthenticated()) {
      // Keeps the sign-in screen up and arms the trigger for the next resume.
      LOGGER.debug("Leaving auth portal activity up since we are not signed in.");
      needToTriggerWorkflow = true;
      return;
    }

    // A timed out reauth activity is closed; the workflow is cancelled unless it is a foreground reauth.
    if (isReauthActivity(resumedEvent.activity)) {
      LOGGER.debug("Reauth is showing.");
      // A reauth screen that is still within the timeout is left alone, and the workflow is not
      // resumed from it.
      if (reauthTimedOut()) {
        LOGGER.debug("Finishing {}", resumedEvent.activity.getClass().getSimpleName());
        resumedEvent.activity.finish();
        // A null ingress, from the four-argument overload, takes the cancel path and notifies its
        // callback.
        if (pendingReauthWorkflow != null && pendingReauthWorkflow.getIngress() != AuthenticationIngress.APP_FOREGROUND) {
          LOGGER.debug("Cancelling non-foreground reauth workflow.");
          pendingReauthWorkflow.onCancel();
        } else if (pendingReauthWorkflow != null) {
          // A foreground reauth is aborted without notifying its callback.
          pendingReauthWorkflow.abort();
        }
        LOGGER.debug("Clearing pending reauth workflow reference.");
        // Also cleared after an abort, so no outcome is recorded and the next request builds a new
        // workflow.
        pendingReauthWorkflow = null;
      } else {
        LOGGER.debug("Leaving activity up since we don't have a timed out reauth.");
      }
    } else if (pendingReauthWorkflow != null && needToTriggerWorkflow) {
      // Otherwise if there was a pending reauth and it was paused we resume it.
      LOGGER.debug("Resuming pending workflow using {}", resumedEvent.activity.getClass().getSimpleName());
      needToTriggerWorkflow = false;
      // Resumes with the workflow's existing callback, rerunning its current step or showing a
      // deferred failure.
      pendingReauthWorkflow.resumeWorkflowIfNeeded(resumedEvent.activity);
    }

    // Runs whether or not a resume happened above, re-arming the trigger for the next resume.
    needToTriggerWorkflow = true;
  }

  private interface Callback {
    void onSuccess();
    void onFailure(Exception e);
  }

  /**
   * Adds onCancel so a user cancel can be told apart from a failure.
   */
  public interface ReauthenticateIfNeededCallback extends Callback {
      void onCancel();
  }

  public interface SetAuthenticationIngressStateCallback extends Callback {}
  public interface SetAuthenticationMethodStateCallback extends Callback {}

  /**
   * Runs the given authenticators in order, falling through to the next one on failure, to
   * confirm the user's identity before some action is allowed to occur.
   */
  private class ReauthenticationWorkflow implements AuthenticatorCallback {
    private final List<Authenticator> authenticators;
    private final String requestId;
    /**
     * Not final: each resume replaces it, so only the latest caller is notified.
     */
    private ReauthenticateIfNeededCallback callback;
    /**
     * May be null when the workflow came from the four-argument overload.
     */
    private final AuthenticationIngress ingress;

    public ReauthenticationWorkflow(String requestId, ReauthenticateIfNeededCallback callback,
        List<Authenticator> authenticators, AuthenticationIngress authenticationIngress) {
      this.requestId = Preconditions.checkNotNull(requestId);
      this.callback = Preconditions.checkNotNull(callback);
      this.authenticators = Preconditions.checkNotNull(authenticators);
      this.ingress = authenticationIngress;
    }

    /**
     * Set when a step could not run or finish for lack of a valid activity, and while the error
     * screen is showing; read on resume to pick the third authenticate argument.
     */
    private boolean workflowPaused;
    /**
     * A failure of the last step that arrived with no usable activity; the next resume shows it on
     * the error screen.
     */
    private Exception workflowFailureReason;
    /**
     * Index of the current step; it only moves forward, on failure.
     */
    private int authenticatorIndex;
    private boolean isFinished;
    private boolean isStarted;

    /**
     * Runs step zero from the visible activity, or marks the workflow paused so a later resume
     * starts it.
     */
    public void start() {
      LOGGER.debug("Starting reauth workflow with {} authenticators.", authenticators.size());
      isStarted = true;
      authenticatorIndex = 0;
      Activity activity = visibleActivityListener.getVisibleActivity();
      if (!AndroidUtils.isActivityValid(activity)) {
        workflowPaused = true;
        return;
      }

      LOGGER.debug("Running authenticator {}", authenticatorIndex);
      needToTriggerWorkflow = false;
      // A fresh launch passes true as the third argument; a resume passes the inverse of the
      // paused flag.
      authenticators.get(authenticatorIndex).authenticate(activity, this, true);
    }

    /**
     * The parameter carries any outcome, not only success.
     */
    private void cleanup(Events.AuthenticationResult.AuthenticationOutcome success) {
      isFinished = true;
      onPendingReauthWorkflowComplete(requestId, success);
      cleanupAuthenticators();
    }

    public boolean isStarted() {
      return isStarted;
    }

    public boolean isFinished() {
      return isFinished;
    }

    public boolean resumeWorkflowIfNeeded(Activity activity) {
      return resumeWorkflowIfNeeded(activity, callback);
    }

    public boolean resumeWorkflowIfNeeded(Activity activity, ReauthenticateIfNeededCallback newCallback) {
      // Take the resume event and don't process
      needToTriggerWorkflow = false;
      LOGGER.debug("Attempting to resume reauth workflow (paused = {}) with activity {}",
          workflowPaused, activity.getClass().getSimpleName());

      if (!AndroidUtils.isActivityValid(activity)) {
        LOGGER.debug("Not resuming reauth since activity reference is invalid");
        return false;
      }

      // As soon as we resume we overwrite callbacks in the event that calling code has forgotten about us.
      this.callback = newCallback;

      boolean wasPaused = workflowPaused;
      workflowPaused = false;
      // A deferred last-step failure is shown on the error screen rather than rerunning the step.
      if (workflowFailureReason != null) {
        Exception failureReason = workflowFailureReason;
        workflowFailureReason = null;
        LOGGER.debug("Handling reauth failure as part of resume.");
        handleWorkflowFailureError(failureReason, activity);
      } else {
        LOGGER.debug("Running authenticator {} as part of resume", authenticatorIndex);
        MetricsFactory mf = metricsFactory;
        MetricEvent metricEvent = mf.createMetricEvent("IhmRichard-prod", "CentralAuthManager");
        metricEvent.addString("ReauthWorkflowRequestId", requestId);
        metricEvent.addCounter("ReauthResumed", 1);
        try {
          // Reauth activities may have paused, but no longer be in the foreground. So, we clean
          // them up before resuming.
          for (Map.Entry<WeakReference<Activity>, ActivityState> ref : reauthActivityState.entrySet()) {
            if (ref.getValue() == ActivityState.FINISHED) {
              continue;
            }
            Activity reauthActivity = ref.getKey().get();
            if (reauthActivity == null) {
              LOGGER.debug("Activity reference was collected; skipping.");
              continue;
            }

            metricEvent.addCounter(String.format("FinishingReauthActivity_%s", reauthActivity.getClass().getSimpleName()), 0.0d);
            if (!AndroidUtils.isActivityValid(reauthActivity)) {
              LOGGER.warn("We thought reauth activity {} was in state {} but it's not valid.",
                  reauthActivity.getClass().getSimpleName(), ref.getValue());
              continue;
            }

            // The auth portal screen is never finished here.
            if (reauthActivity instanceof AuthPortalUIActivity) {
              LOGGER.debug("Not tearing down AuthPortalUIActivity since it creates bad behavior.");
              continue;
            }

            LOGGER.debug("Finishing running reauth activity to force new instance to the top: {}",
                reauthActivity.getClass().getSimpleName());
            metricEvent.addCounter(String.format("FinishingReauthActivity_%s", reauthActivity.getClass().getSimpleName()), 1);
            reauthActivity.finish();
          }

          needToTriggerWorkflow = false;
          LOGGER.debug("Running authenticator {} with previous paused state = {}", authenticatorIndex, wasPaused);
          Authenticator nextAuthenticator = authenticators.get(authenticatorIndex);
          // 1 means the step was rerun while the workflow was not paused.
          metricEvent.addCounter("AuthenticatorResumed", wasPaused ? 0.0d : 1);
          nextAuthenticator.authenticate(activity, this, !wasPaused);
        } finally {
          mf.record(metricEvent);
        }
      }

      return true;
    }

    public AuthenticationIngress getIngress() {
      return ingress;
    }

    /**
     * The callback runs before cleanup, so during it pendingReauthWorkflow still points to this
     * unfinished workflow.
     */
    @Override
    public void onSuccess() {
      LOGGER.debug("Reauth workflow success callback invoked.");
      lastReauthPromptTime = null;
      callback.onSuccess();
      cleanup(Events.AuthenticationResult.AuthenticationOutcome.SUCCESS);
    }

    @Override
    public void onFailure(Exception e) {
      LOGGER.debug("Reauth workflow failure callback invoked.", e);
      Activity activity = visibleActivityListener.getVisibleActivity();
      // Last step: show the error screen. Example: with three authenticators a failure at index 2
      // shows the error, while a failure at index 0 moves on to index 1.
      if (authenticatorIndex >= authenticators.size() - 1) {
        if (!AndroidUtils.isActivityValid(activity)) {
          LOGGER.debug("Pausing workflow since activity reference is invalid.");
          // Kept for resumeWorkflowIfNeeded, which shows the error when an activity becomes
          // usable.
          workflowFailureReason = e;
          workflowPaused = true;
          return;
        }
        LOGGER.debug("Handling failure of last workflow step.");
        handleWorkflowFailureError(e, activity);
      } else {
        // Advanced before the activity check, so a resume after a pause runs the next step, not
        // the failed one.
        authenticatorIndex++;
        if (!AndroidUtils.isActivityValid(activity)) {
          LOGGER.debug("Pausing workflow since activity reference is invalid.");
          workflowPaused = true;
          return;
        }

        LOGGER.debug("Running authenticator {}", authenticatorIndex);
        needToTriggerWorkflow = false;
        authenticators.get(authenticatorIndex).authenticate(activity, this, true);
      }
    }

    /**
     * Shows the failure on the error screen and pauses, so the next resume reruns the last step
     * with a false third argument.
     */
    private void handleWorkflowFailureError(Exception e, Activity activity) {
      final Intent intent = new Intent(activity, HandleReauthErrorActivity.class);
      // Exception is Serializable, so it travels as a serializable extra.
      intent.putExtra("Reason", e);
      workflowPaused = true;
      activity.startActivity(intent);
    }

    /**
     * The callback runs before cleanup records CANCELLED and drops this workflow.
     */
    @Override
    public void onCancel() {
      LOGGER.debug("Reauth workflow cancel callback invoked.");
      lastReauthPromptTime = null;
      callback.onCancel();
      cleanup(Events.AuthenticationResult.AuthenticationOutcome.CANCELLED);
    }

    /**
     * Releases the authenticators without notifying the callback, recording an outcome or clearing
     * the pending reference; callers null that reference themselves.
     */
    public void abort() {
      cleanupAuthenticators();
    }

    /**
     * Called on success, cancel and abort, so each authenticator's cleanup runs once the workflow
     * ends.
     */
    private void cleanupAuthenticators() {
      LOGGER.debug("Cleaning up {} authenticators.", authenticators.size());
      for (Authenticator authenticator : authenticators) {
        LOGGER.debug("Cleaning up {}", authenticator.getClass().getSimpleName());
        authenticator.cleanup();
      }
    }
  }
}
