/*
 * Shows the account's payment instruments in a list, lets the user pick one as the default, and
 * submits the pick for vetting. When no adapter exists, onResume checks authentication and runs
 * loader 1; its result builds the adapter, pins the current default to the top and marks any
 * retained error on its row. Confirming either opens the card challenge screen, whose result comes
 * back through onActivityResult, or restarts loader 2 to vet and set the instrument. A valid
 * result posts an event, queues a notification and dismisses the screen. An invalid one stores the
 * reason on the row and in retainedPaymentInstrumentError, then opens the challenge or shows a
 * notification. The selected id, the retained error and the pending default error are saved across
 * recreation, while the adapter object survives view recreation.
 */
package com.amazon.ihm.richard.payments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetPaymentInstrumentsV2Output;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.fence.PaymentValidationResult;
import com.amazon.ihm.fence.VetAndSetPaymentPreferenceOutput;
import com.amazon.ihm.fence.risk.PaymentInstrumentError;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationIngress;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader.LoaderCallbacks;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.debug.DebugUtils;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.risk.RiskAssessmentNotificationsUtil;
import com.amazon.ihm.richard.risk.RiskAssessmentUtil;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.RichardDefaultItemAnimator;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for selecting which payment instrument should be the preferred (default) one.
 */
public class PaymentPreferenceFragment extends RichardFragmentBase {
    /**
     * Intent data URI for navigating to this screen.
     */
    public static final String INTENT_DATA_PAYMENT_PREFERENCE = "richard://settings/payments/preference";
    /**
     * Argument key for a boolean flag. When it is true the screen is modal and shows the cancel
     * setup button. The list load also skips the authentication check, and hardware back calls
     * finishAffinity.
     */
    public static final String FIRST_TIME_FLOW_KEY = "FirstTimeFlow";
    /**
     * Argument key for a reason code to show on the current default instrument. It is read from
     * the arguments only when there is no saved state, is consumed by the first successful list
     * load, and is written to saved state until then.
     */
    public static final String DEFAULT_PAYMENT_INSTRUMENT_ERROR_KEY = "DefaultPaymentInstrumentError";
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceFragment.class);
    /**
     * Request code for the card challenge screen; onActivityResult treats any result other than
     * RESULT_CANCELED as a completed challenge. The manage cards screen uses request code 2
     * instead.
     */
    static final int REQUEST_CODE_CARD_CHALLENGE = 1;

    /**
     * The four bound views are set in onCreateView and nulled in onDestroyView, so asynchronous
     * callbacks test them for null before touching the UI.
     */
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    @Bind(R.id.content_container)
    View contentContainer;

    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    @Bind(R.id.payment_actions)
    PaymentActionsView paymentActionsView;

    /**
     * Profiler for the list load. It is replaced before each load or retry and reports success or
     * error from the loader 1 callbacks.
     */
    private PageLoadProfiler pageLoadProfiler;
    /**
     * Profiler for one vet-and-set request, created in vetAndSetPaymentInstrument or in the
     * failure retry before loader 2 runs. The update callbacks call it without a null check.
     */
    private PageLoadProfiler updatePaymentPreferenceProfiler;
    /**
     * Replaced through UiUtils.dismissIfPresent each time the cancel setup button is pressed, and
     * dismissed in onStop.
     */
    private Dialog cancelSetupDialog;
    /**
     * Set by showProgressDialog while loader 2 runs, and dismissed by its success, failure and
     * reset callbacks and in onPause.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept across view recreation so that already loaded instruments are shown again without reloading.
     */
    private PaymentPreferenceAdapter paymentPreferencesAdapter;

    private EventBus eventBus;
    private FenceClient fenceClient;
    private MetricsFactory metricsFactory;
    private DebugSettingsPreferences debugSettingsPreferences;
    private AccessibilityHelper accessibilityHelper;
    private FeatureManager featureManager;
    private boolean isFirstTimeFlow;

    /**
     * Default instrument id reported by the server, refreshed on every successful list load and
     * used to pin that row to the top.
     */
    private String existingDefaultPaymentInstrumentId;
    /**
     * Last failure from vet-and-set or from the carried-in default error, with the instrument it
     * belongs to. It is saved across recreation, re-applied to the matching row on each list load,
     * and cleared after a successful card challenge.
     */
    private PaymentInstrumentError retainedPaymentInstrumentError;
    /**
     * Id of the instrument whose challenge last returned a non-cancelled result. Together with a
     * null retained error, it tells the update loader that the challenge is finished.
     */
    private String successfullyChallengedInstrumentId;
    /**
     * The selected row's id, kept outside the adapter so that a selection survives a reload or
     * recreation. It is set by the selection callback or by saved state, and defaults to the
     * current default instrument when empty.
     */
    private String selectedPaymentPreferenceInstrumentId;
    private String defaultPaymentInstrumentError;

    /**
     * Loader that fetches the list of the payment instruments on an account. The default payment instrument is
     * indicated by the {@code defaultPaymentInstrumentId} field of the output, rather than an attribute on the
     * instrument. This loader pins the default instrument to the top and marks the retained error on the matching
     * instrument.
     */
    private LoaderCallbacks paymentPreferenceLoaderCallbacks = new LoaderCallbacks<GetPaymentInstrumentsV2Output>() {

        // Before the new result replaces the adapter, this copies the adapter's current selection
        // into selectedPaymentPreferenceInstrumentId so that onLoadSuccess reselects the same row.
        // With no adapter or no selection, the stored id is kept as it is.
        @Override
        public Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> onCreateLoader(final int id, final Bundle args) {
            LOGGER.debug("onCreateLoader {}", PaymentPreferenceLoader.class);
            final String paymentInstrumentIdFromAdapter = getSelectedPaymentInstrumentIdFromAdapter();
            if (paymentInstrumentIdFromAdapter != null) {
                selectedPaymentPreferenceInstrumentId = paymentInstrumentIdFromAdapter;
            }
            return new PaymentPreferenceLoader(getContext(), fenceClient);
        }

        @Override
        protected void onLoadSuccess(final Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> loader,
                                     final GetPaymentInstrumentsV2Output body) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());
            final MetricEvent metricEvent = pageLoadProfiler.getMetricEvent();
            // Records the counter as 0 first so it is present on every load; the loop below calls
            // addCounter with 1 when a row carries a card challenge.
            metricEvent.addCounter("CardChallengePresented", 0);

            final List<PaymentPreferenceInstrument> paymentPreferenceInstruments = new ArrayList<>();
            existingDefaultPaymentInstrumentId = body.getDefaultPaymentInstrumentId();

            for (final PaymentInstrument paymentInstrument : body.getPaymentInstruments()) {
                final PaymentPreferenceInstrument paymentPreferenceInstrument =
                        new PaymentPreferenceInstrument(paymentInstrument);
                // True only when the carried-in default error becomes the retained error in this
                // pass. That lets its reason show on the row even when it is not a card challenge.
                boolean isNewDefaultInstrumentError = false;
                if (paymentInstrument.getId().equals(existingDefaultPaymentInstrumentId)) {
                    // Keep track of the selected payment preference instrument for retaining screen across rotation.
                    if (selectedPaymentPreferenceInstrumentId == null) {
                        selectedPaymentPreferenceInstrumentId =
                                paymentPreferenceInstrument.getPaymentInstrument().getId();
                    }
                    // The carried-in error is used once. It becomes the retained error only if
                    // none is retained yet, and the field is cleared so later reloads and saved
                    // state no longer carry it. Example: argument reason X with default id A gives
                    // a retained error (X, A), and row A shows X.
                    if (defaultPaymentInstrumentError != null && retainedPaymentInstrumentError == null) {
                        retainedPaymentInstrumentError = new PaymentInstrumentError(defaultPaymentInstrumentError,
                                existingDefaultPaymentInstrumentId);
                        defaultPaymentInstrumentError = null;
                        isNewDefaultInstrumentError = true;
                    }
                }
                // On later reloads, a retained reason other than a card challenge is not put back
                // on its row. A card challenge reason is re-shown and counted every time its row
                // is found.
                if (retainedPaymentInstrumentError != null &&
                        paymentInstrument.getId().equals(retainedPaymentInstrumentError.getPaymentInstrumentId())) {
                    if (isNewDefaultInstrumentError || "CardNotPresentTransactionChallenge".equals(
                            retainedPaymentInstrumentError.getReasonCode())) {
                        paymentPreferenceInstrument.setErrorReason(retainedPaymentInstrumentError.getReasonCode());
                    }
                    if ("CardNotPresentTransactionChallenge".equals(
                            retainedPaymentInstrumentError.getReasonCode())) {
                        metricEvent.addCounter("CardChallengePresented", 1);
                    }
                }
                paymentPreferenceInstruments.add(paymentPreferenceInstrument);
            }

            // Setup everything related to the adapter and recyclerview
            paymentPreferencesAdapter = new PaymentPreferenceAdapter(paymentPreferenceInstruments,
                    manageCardCallback, selectedPaymentInstrumentCallback, isFirstTimeFlow, accessibilityHelper,
                    featureManager);

            if (existingDefaultPaymentInstrumentId != null) {
                paymentPreferencesAdapter.pinPaymentPreferenceToTop(existingDefaultPaymentInstrumentId);
            }
            if (selectedPaymentPreferenceInstrumentId != null) {
                paymentPreferencesAdapter.setSelectedPaymentPreferenceInstrument(selectedPaymentPreferenceInstrumentId);
            }

            // With no bound view the adapter is still kept, and onCreateView attaches it later
            // without loading again.
            if (recyclerView != null) {
                recyclerView.setAdapter(paymentPreferencesAdapter);
                contentContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            pageLoadProfiler.onSuccess();
            // Destroying loader 1 after delivery means the next reloadPaymentInstruments call
            // creates a new loader through initLoader.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        protected void onLoadFailure(final Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> loader,
                final Exception error) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), error);
            // A null container means the view was unbound, so the failure is only logged and no
            // dialog is shown.
            if (contentContainer == null) {
                LOGGER.debug("Dropping failure callback since we were unbound.");
                return;
            }
            progressBar.setVisibility(View.GONE);
            contentContainer.setVisibility(View.GONE);
            pageLoadProfiler.onError(error);
            errorDialog = UiUtils.dismissIfPresent(errorDialog);
            errorDialog = new ErrorBuilder(getActivity(), error)
                    .withFeature("Payments.Preference.Load")
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            final FragmentActivity activity = getActivity();
                            if (AndroidUtils.isActivityValid(activity)) {
                                activity.getSupportFragmentManager().popBackStack();
                            }
                        }
                    })
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            final FragmentActivity activity = getActivity();
                            // Retry does nothing once the view is unbound or the activity is gone.
                            // Otherwise it starts a new profiler, reuses loader 1 or re-creates it
                            // with initLoader, and forces a fresh fetch.
                            if (progressBar == null || !AndroidUtils.isActivityValid(activity)) {
                                LOGGER.debug("Unbound or invalid activity in retry callback; ignoring.");
                                return;
                            }
                            pageLoadProfiler = new PageLoadProfiler(metricsFactory, "PaymentPreference");
                            progressBar.setVisibility(View.VISIBLE);
                            Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> newLoader =
                                    getLoaderManager().getLoader(loader.getId());
                            if (newLoader == null) {
                                newLoader = getLoaderManager().initLoader(1,
                                        null, paymentPreferenceLoaderCallbacks);
                            }
                            newLoader.forceLoad();
                        }
                    }).build();
            errorDialog.show();
        }

        @Override
        public void onLoaderReset(final Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader);
        }
    };

    /**
     * Callbacks for loader 2, which vets the chosen instrument and sets it as the default. The
     * instrument id and the success message are copied from the args into fields so that a retry
     * can rebuild the bundle.
     */
    private LoaderCallbacks updatePaymentPreferenceLoaderCallbacks =
            new LoaderCallbacks<VetAndSetPaymentPreferenceOutput>() {

        private String selectedPaymentInstrumentId;
        private int notificationMessageId;

        @Override
        public Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> onCreateLoader(final int id,
                                                                                        final Bundle args) {
            LOGGER.debug("onCreateLoader: {}", UpdatePaymentPreferenceLoader.class);

            // The blocking progress dialog appears when the loader is created. It goes away in
            // onLoadSuccess, onLoadFailure, onLoaderReset or onPause.
            showProgressDialog(R.string.payment_preference_confirmation_message);
            selectedPaymentInstrumentId = args.getString("SelectedInstrumentId");
            // Without a message id in the args, the general payment instrument success string is
            // used.
            notificationMessageId = args.getInt("SuccessNotificationMessageId",
                    R.string.payment_instrument_success_message);

            // Two debug settings replace the network call with a loader that sleeps five seconds.
            // The bypass, used only for the instrument that just passed a challenge, returns a
            // fixed result with no error. The forced challenge setting returns a result carrying
            // an error from DebugUtils.
            if (debugSettingsPreferences.isEnabled("CreditCardChallengeVetSetBypass")
                    && selectedPaymentInstrumentId.equals(successfullyChallengedInstrumentId)) {

                return new ExceptionHandlingAsyncTaskLoader<VetAndSetPaymentPreferenceOutput>(getContext()) {
                    @Override
                    protected VetAndSetPaymentPreferenceOutput loadInBackgroundInternal() throws Exception {
                        Thread.sleep(5000L);
                        return new VetAndSetPaymentPreferenceOutput(new PaymentValidationResult(true, true, null));
                    }
                };
            } else if (debugSettingsPreferences.isEnabled("ForceCreditCardChallenge")) {
                return new ExceptionHandlingAsyncTaskLoader<VetAndSetPaymentPreferenceOutput>(getContext()) {
                    @Override
                    protected VetAndSetPaymentPreferenceOutput loadInBackgroundInternal() throws Exception {
                        Thread.sleep(5000L);
                        return new VetAndSetPaymentPreferenceOutput(
                                new PaymentValidationResult(true, false, DebugUtils.createCreditCardChallengeError()));
                    }
                };
            }

            if (selectedPaymentInstrumentId == null) {
                throw new IllegalArgumentException("Default payment preference is required.");
            }

            // The challenge counts as finished only when no error is retained and the selection is
            // the instrument that last passed a challenge. Objects.equal compares safely when
            // successfullyChallengedInstrumentId is null. Example: after
            // onCardChallengeSuccess("A"), confirming A passes true and confirming B passes false.
            final boolean isCardChallengeFinished = retainedPaymentInstrumentError == null
                    && Objects.equal(selectedPaymentInstrumentId, successfullyChallengedInstrumentId);

            return new UpdatePaymentPreferenceLoader(getContext(), fenceClient, selectedPaymentInstrumentId,
                    isCardChallengeFinished);
        }

        @Override
        protected void onLoadSuccess(final Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> loader,
                                     final VetAndSetPaymentPreferenceOutput body) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());
            progressDialog = UiUtils.dismissIfPresent(progressDialog);
            final MetricEvent metricEvent = updatePaymentPreferenceProfiler.getMetricEvent();
            // Both counters start at 0 so every request records them; the failure branches below
            // call addCounter with 1.
            metricEvent.addCounter("PaymentInstrumentInvalid", 0);
            metricEvent.addCounter("MissingSelectedPaymentInstrument", 0);

            final PaymentValidationResult result = body.getResult();
            // A valid instrument ends the flow: other screens hear of it through the event bus,
            // the success notification uses the message id from the args, and the fragment is
            // dismissed.
            if (result.isValidInstrument()) {
                eventBus.post(new Events.PaymentConfigurationUpdateEvent());
                RiskAssessmentNotificationsUtil.buildSuccessNotification(getActivity(),
                        notificationMessageId, "PaymentInstrumentSuccessNotification")
                        .enqueue();
                updatePaymentPreferenceProfiler.onSuccess();
                dismissFragment();
                return;
            }

            // Only the primary reason code of the error is used, for the row, for the metrics and
            // for choosing between a challenge and a notification.
            final String primaryReasonCode = RiskAssessmentUtil.getPrimaryErrorReasonCode(result.getError());
            final boolean isCardChallengeError = "CardNotPresentTransactionChallenge".equals(
                    primaryReasonCode);

            //Remember if the user has attempted a card challenge before
            final boolean hasUserAttemptedCardChallenge = retainedPaymentInstrumentError == null
                    && successfullyChallengedInstrumentId != null;
            // Records whether a request sent right after a completed challenge asked for yet
            // another challenge.
            if (hasUserAttemptedCardChallenge) {
                metricEvent.addCounter("CardChallengeLoop",
                        isCardChallengeError ? 1 : 0);
            }

            // Clear the previously retained error from the instrument it was shown on
            if (retainedPaymentInstrumentError != null) {
                final PaymentPreferenceInstrument currentPaymentPreferenceInstrument =
                        paymentPreferencesAdapter.getPaymentPreferenceInstrument(
                        retainedPaymentInstrumentError.getPaymentInstrumentId());
                // The old reason is cleared only if the row still shows that same code, so a
                // different reason on that row is left in place.
                if (currentPaymentPreferenceInstrument != null
                        && retainedPaymentInstrumentError.getReasonCode().equals(
                        currentPaymentPreferenceInstrument.getErrorReason())) {
                    currentPaymentPreferenceInstrument.setErrorReason(null);
                }
            }

            metricEvent.addCounter("PaymentInstrumentInvalid", 1);
            metricEvent.addCounter(
                    "CardChallengePresented",
                    "CardNotPresentTransactionChallenge".equals(primaryReasonCode) ? 1 : 0);
            metricEvent.addString("PaymentInstrumentInvalidReason", primaryReasonCode);

            // Looked up by the id taken from the loader args, not by the adapter's current
            // selection.
            final PaymentPreferenceInstrument paymentPreferenceInstrument =
                    paymentPreferencesAdapter.getPaymentPreferenceInstrument(selectedPaymentInstrumentId);
            if (paymentPreferenceInstrument == null) {
                // The adapter content may have changed while the request was running.
                LOGGER.warn("Could not find the instrument {} that had an error. " +
                        "Did the adapter content change while we were doing the vetSet?", selectedPaymentInstrumentId);
                metricEvent.addCounter("MissingSelectedPaymentInstrument", 1);
                // This path records the request as abandoned rather than successful, and neither
                // the row nor the retained error changes.
                updatePaymentPreferenceProfiler.onAbandoned();
                return;
            }

            // The new reason replaces the retained error, so the next list load shows it again
            // only if it is a card challenge.
            paymentPreferenceInstrument.setErrorReason(primaryReasonCode);
            retainedPaymentInstrumentError = new PaymentInstrumentError(primaryReasonCode,
                    paymentPreferenceInstrument.getPaymentInstrument().getId());

            // A full refresh redraws both the row whose old reason was cleared and the row that
            // now carries the new one.
            paymentPreferencesAdapter.notifyDataSetChanged();

            // isConfirmationButtonEnabled ignores the card challenge reason, so a challenged row
            // keeps confirm enabled; other reasons depend on the instrument's validity check.
            if (paymentActionsView != null) {
                paymentActionsView.setIsConfirmButtonEnabled(
                    isConfirmationButtonEnabled(paymentPreferencesAdapter.getSelectedPaymentPreferenceInstrument()));
            }

            updatePaymentPreferenceProfiler.onSuccess();

            // The challenge screen is opened from a runnable posted to the UI thread, not from
            // inside the loader callback, and the fragment is checked again when the runnable
            // runs.
            if ("CardNotPresentTransactionChallenge".equals(primaryReasonCode)) {
                AndroidUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFragmentValid()) {
                            initiateCardChallenge(selectedPaymentInstrumentId);
                        }
                    }
                });
            } else {
                final InAppNotification.Builder notification = RiskAssessmentNotificationsUtil
                        .buildPaymentPreferenceErrorNotification(getActivity(), primaryReasonCode,
                                paymentPreferenceInstrument);
                // A null builder means no notification is shown for this reason code.
                if (notification != null) {
                    notification.enqueue();
                }
            }

            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        protected void onLoadFailure(final Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> loader,
                                     final Exception error) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), error);
            progressDialog = UiUtils.dismissIfPresent(progressDialog);
            updatePaymentPreferenceProfiler.onError(error);
            // An authentication failure hands over to the base class's re-authentication flow and
            // shows no error dialog.
            if (handleAuthenticationException(error, metricsFactory, AuthenticationIngress.PAYMENT_PREFERENCE)) {
                LOGGER.debug("Re-authentication required, showing auth portal");
                return;
            }
            errorDialog = new ErrorBuilder(getActivity(), error)
                    .withFeature("Payments.Preference.Set")
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            final FragmentActivity activity = getActivity();
                            if (AndroidUtils.isActivityValid(activity)) {
                                activity.getSupportFragmentManager().popBackStack();
                            }
                        }
                    })
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            // Retry needs a new profiler because the old one has already reported
                            // the error. A missing loader 2 is rebuilt from the kept id and
                            // message, and its onCreateLoader shows the progress dialog. Otherwise
                            // the dialog is shown here before forceLoad.
                            if (!AndroidUtils.isActivityValid(getActivity())) {
                                return;
                            }
                            updatePaymentPreferenceProfiler = new PageLoadProfiler(metricsFactory,
                                    "SetDefaultPaymentInstrument");
                            Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> newLoader =
                                    getLoaderManager().getLoader(loader.getId());
                            if (newLoader == null) {
                                final Bundle args = new Bundle();
                                args.putString("SelectedInstrumentId", selectedPaymentInstrumentId);
                                args.putInt("SuccessNotificationMessageId",
                                        notificationMessageId);
                                newLoader = getLoaderManager().initLoader(
                                        2,
                                        args, updatePaymentPreferenceLoaderCallbacks);
                            } else {
                                showProgressDialog(R.string.payment_preference_confirmation_message);
                            }
                            newLoader.forceLoad();
                        }
                    }).build();
            errorDialog.show();
        }

        @Override
        public void onLoaderReset(final Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
            progressDialog = UiUtils.dismissIfPresent(progressDialog);
        }
    };

    /**
     * Listens for when the user presses the send confirmation button. Either triggers the flow to challenge a payment
     * instrument (if it is a credit card that needs to be challenged for credentials), or attempts to set the selected
     * payment instrument as the user's preference.
     */
    final PaymentManagementInterface.ConfirmationCallback confirmationCallback = new
            PaymentManagementInterface.ConfirmationCallback() {
        @Override
        public void call() {
            final PaymentPreferenceInstrument selectedPaymentPreferenceInstrument =
                    paymentPreferencesAdapter.getSelectedPaymentPreferenceInstrument();
            // Confirm is meant to be disabled when nothing is selected, so this case is reported
            // through dCheck and nothing is sent.
            if (selectedPaymentPreferenceInstrument == null) {
                AndroidUtils.dCheck(LOGGER, "Confirmation button should be disabled when there is no payment preference"
                        + " selected!");
                return;
            }
            final String selectedPaymentInstrumentId =
                    selectedPaymentPreferenceInstrument.getPaymentInstrument().getId();
            // A row already marked with a card challenge goes straight to the challenge screen
            // instead of sending another vet-and-set request.
            if ("CardNotPresentTransactionChallenge".equals(
                    selectedPaymentPreferenceInstrument.getErrorReason())) {
                initiateCardChallenge(selectedPaymentInstrumentId);
            } else {
                vetAndSetPaymentInstrument(selectedPaymentInstrumentId, R.string.payment_instrument_success_message);
            }
        }
    };

    /**
     * Asks for confirmation before leaving first-time setup. Continue only closes the dialog,
     * while cancel records a CancelSetupSignOut metric and signs out the way the authentication
     * manager's state requires.
     */
    final OnCancelSetupCallback onCancelSetupCallback = new OnCancelSetupCallback() {
        @Override
        public void call(final View view) {
            UiUtils.dismissIfPresent(cancelSetupDialog);
            cancelSetupDialog = new ProxyAlertDialogBuilder(view.getContext())
                    .setMessage(R.string.payment_preference_skip_setup_warning)
                    .setNegativeButton(R.string.payment_preference_button_continue_setup,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // No action
                        }
                    })
                    .setPositiveButton(R.string.payment_preference_button_cancel_setup,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final MetricEvent metricEvent = metricsFactory.createMetricEvent(
                                    "IhmRichard-prod", "PaymentPreference");
                            metricEvent.addCounter("CancelSetupSignOut", 1);
                            metricsFactory.record(metricEvent);
                            final AuthenticationManager authenticationManager =
                                    RichardApplication.fromContext(getContext()).getAuthenticationManager();
                            if (authenticationManager.isIsolated()) {
                                // If we are in an Isolated state, we should just logout
                                ((RichardActivity) getActivity()).signOut();
                            } else {
                                // Otherwise log out of SSO back to the isolated state
                                authenticationManager.logoutFromSSOToIsolated(getActivity());
                            }
                        }
                    })
                    .create();
            cancelSetupDialog.show();
        }
    };

    /**
     * Opens the payment options screen with request code 2. onActivityResult reloads the list for
     * that code whatever the result, so card changes made there show up here.
     */
    final PaymentManagementInterface.ManageCardCallback manageCardCallback = new
            PaymentManagementInterface.ManageCardCallback() {
        @Override
        public void call() {
            final PaymentsFragment paymentsFragment = PaymentsFragment.newManagePaymentOptionsInstance(isFirstTimeFlow);
            paymentsFragment.setTargetFragment(PaymentPreferenceFragment.this,
                    2);
            final RichardActivity activity = (RichardActivity) getActivity();
            activity.loadFragment(paymentsFragment);
        }
    };

    /**
     * Stores the tapped row's id even while the view is unbound, so the choice is saved and
     * re-applied later. Only the confirm button update needs the bound view.
     */
    final PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedPaymentInstrumentCallback =
        new PaymentManagementInterface.SelectedPaymentInstrumentCallback() {
        @Override
        public void call(final PaymentPreferenceInstrument selectedPaymentPreferenceInstrument) {
            selectedPaymentPreferenceInstrumentId =
                    selectedPaymentPreferenceInstrument.getPaymentInstrument().getId();
            if (paymentActionsView == null) {
                LOGGER.debug("Unbound paymentActionsView in selectedPaymentInstrumentCallback; ignoring.");
                return;
            }
            paymentActionsView.setIsConfirmButtonEnabled(isConfirmationButtonEnabled(selectedPaymentPreferenceInstrument));
        }
    };

    /**
     * Replaces any open progress dialog with a non-cancelable indeterminate spinner showing the
     * given string resource. It stays up until a loader 2 callback or onPause dismisses it.
     */
    private void showProgressDialog(final int messageId) {
        progressDialog = UiUtils.dismissIfPresent(progressDialog);
        final Drawable spinner = ContextCompat.getDrawable(getContext(), R.drawable.spinner);
        final String message = getString(messageId);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(spinner);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The first-time flag comes from the arguments. The carried-in default error comes from the
     * arguments on first creation and from saved state afterwards, so an error that was already
     * consumed is not applied again after recreation. Without arguments the flag stays false and
     * no error is carried.
     */
    @Override
    @SuppressWarnings("checkstyle:hiddenfield")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isFirstTimeFlow = getArguments().getBoolean(FIRST_TIME_FLOW_KEY, false);
            if (savedInstanceState == null) {
                defaultPaymentInstrumentError = getArguments().getString(DEFAULT_PAYMENT_INSTRUMENT_ERROR_KEY);
            } else {
                defaultPaymentInstrumentError = savedInstanceState.getString(DEFAULT_PAYMENT_INSTRUMENT_ERROR_KEY);
            }
        }
        if (savedInstanceState != null) {
            selectedPaymentPreferenceInstrumentId = savedInstanceState.getString("SelectedInstrumentId");
            retainedPaymentInstrumentError = savedInstanceState.getParcelable(
                    "CurrentInstrumentError");
        }
        // The services used later by the loaders and callbacks come from the application object
        // each time the fragment is created.
        final RichardApplication application = RichardApplication.fromContext(getContext());
        eventBus = application.getEventBus();
        fenceClient = application.getFenceClient();
        metricsFactory = application.getMetricsFactory();
        debugSettingsPreferences = application.getDebugSettingsPreferences();
        accessibilityHelper = application.getAccessibilityHelper();
        featureManager = application.getFeatureManager();
    }

    /**
     * Saves the three values that onCreate reads back. The adapter is not saved, so a recreated
     * fragment reloads the list and re-applies the saved selection and error to it.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SelectedInstrumentId", selectedPaymentPreferenceInstrumentId);
        outState.putParcelable("CurrentInstrumentError", retainedPaymentInstrumentError);
        outState.putString(DEFAULT_PAYMENT_INSTRUMENT_ERROR_KEY, defaultPaymentInstrumentError);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.payment_fragment, container, false);
        ButterKnife.bind(this, view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(getContext()));
        final RichardDefaultItemAnimator defaultItemAnimator = new RichardDefaultItemAnimator();
        // Change animations are turned off, so rows updated through notify calls redraw without
        // the item animator's change animation.
        defaultItemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(defaultItemAnimator);

        // A kept adapter means data outlived the old view. It is re-attached, the spinner is
        // hidden, and the selection callback runs again so the confirm button matches the
        // selection.
        if (paymentPreferencesAdapter != null) {
            recyclerView.setAdapter(paymentPreferencesAdapter);
            // Successfully loaded data previously, no need to show loading information
            progressBar.setVisibility(View.GONE);
            final PaymentPreferenceInstrument selectedPaymentPreferenceInstrument =
                    paymentPreferencesAdapter.getSelectedPaymentPreferenceInstrument();
            if (selectedPaymentPreferenceInstrument != null) {
                selectedPaymentInstrumentCallback.call(selectedPaymentPreferenceInstrument);
            }
        }

        paymentActionsView.setCallbacks(confirmationCallback, onCancelSetupCallback);
        paymentActionsView.setIsCancelButtonVisible(isFirstTimeFlow);

        // Prevent the hardware back button from navigating back to the preference setup flow.
        if (isFirstTimeFlow) {
            // This means other UI elements won't get access to the hardware back button events.
            // If we need them to get access, consider implementing an interface instead of directly overriding onKey.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        final Activity activity = getActivity();
                        // finishAffinity closes this activity and those below it in the task with
                        // the same affinity, and returning true consumes the back key.
                        activity.finishAffinity();
                        return true;
                    }
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when no adapter exists, so coming back to the screen after a successful load
        // keeps the list shown. The manage cards result reloads it explicitly.
        if (paymentPreferencesAdapter == null) {
            reloadPaymentInstruments();
        }
    }

    /**
     * Shows the spinner first, then stops early when the user cancelled re-authentication, when an
     * error dialog is already showing, or when the base class starts re-authentication. Only after
     * these checks does it create a profiler and start loader 1. First-time flow skips the
     * authentication check.
     */
    private void reloadPaymentInstruments() {
        LOGGER.debug("Loading payment instruments");
        if (contentContainer == null) {
            LOGGER.debug("Dropping reload request since we were unbound.");
            return;
        }
        contentContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (handleUserCancelingAuthentication()) {
            LOGGER.debug("User has canceled re-authentication flow");
            return;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            LOGGER.debug("Error dialog is showing do not attempt to force "
                    + "authentication or load fragment");
            return;
        }

        if (!isFirstTimeFlow() && ensureAuthenticated(getActivity(), metricsFactory,
                AuthenticationIngress.PAYMENT_PREFERENCE)) {
            LOGGER.debug("Requiring re-authentication, do not start loading payment cards");
            return;
        }

        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "PaymentPreference");
        // initLoader reuses loader 1 if one exists, and forceLoad starts a new fetch either way.
        getLoaderManager().initLoader(1,
                null, paymentPreferenceLoaderCallbacks).forceLoad();
    }

    /**
     * Any earlier error dialog is dismissed first. Retry calls ensureAuthenticated again while the
     * activity is valid, and cancel goes to onUserCancelled.
     */
    @Override
    public void showAuthenticationErrorDialog(final Exception reason) {
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
        errorDialog = new ErrorBuilder(getActivity(), reason)
                .withFeature("Payments.Preference.Auth")
                .onRetry(new Runnable() {
                    @Override
                    public void run() {
                        final FragmentActivity activity = getActivity();
                        if (!AndroidUtils.isActivityValid(activity)) {
                            LOGGER.debug("Invalid activity in authentication retry callback; ignoring.");
                            return;
                        }
                        ensureAuthenticated(activity,
                                metricsFactory,
                                AuthenticationIngress.PAYMENT_PREFERENCE);
                    }
                })
                .onCancel(new Runnable() {
                    @Override
                    public void run() {
                        onUserCancelled();
                    }
                })
                .build();
        errorDialog.show();
    }

    /**
     * Sends the chosen id and message to loader 2 unless re-authentication starts first.
     * restartLoader drops any existing loader 2, so onCreateLoader runs again with the new args.
     * Example: confirm passes the success message, and a finished challenge passes the updated
     * message.
     */
    private void vetAndSetPaymentInstrument(final String instrumentId, final int message) {
        if (ensureAuthenticated(getActivity(), metricsFactory,
                AuthenticationIngress.PAYMENT_PREFERENCE)) {
            LOGGER.debug("Requiring re-authentication");
            return;
        }

        updatePaymentPreferenceProfiler = new PageLoadProfiler(metricsFactory,
                "SetDefaultPaymentInstrument");
        final Bundle args = new Bundle();
        args.putString("SelectedInstrumentId", instrumentId);
        args.putInt("SuccessNotificationMessageId", message);
        getLoaderManager().restartLoader(2,
                args, updatePaymentPreferenceLoaderCallbacks).forceLoad();
    }

    /**
     * This method transitions to the next UI to initiate the challenge flow. When coming back
     * after the challenge was completed, {@link #onActivityResult(int, int, Intent)} will be called, from within which,
     * we realize the challenge (at the back-end) has been completed. Therefore, we may now re-attempt setting the
     * payment preference
     *
     * @param instrumentId is id of the payment instrument being challenged
     */
    private void initiateCardChallenge(final String instrumentId) {
        final PaymentsFragment paymentsFragment =
                PaymentsFragment.newCardChallengeInstance(instrumentId, isFirstTimeFlow);
        paymentsFragment.setTargetFragment(PaymentPreferenceFragment.this,
                REQUEST_CODE_CARD_CHALLENGE);
        final RichardActivity activity = (RichardActivity) getActivity();
        activity.loadFragment(paymentsFragment);

    }

    /**
     * Enabled for a selected instrument that is valid once a card challenge reason is ignored, so
     * confirming a challenged card still opens the challenge.
     */
    private boolean isConfirmationButtonEnabled(final PaymentPreferenceInstrument selectedInstrument) {
        return selectedInstrument != null
                && selectedInstrument.isValidIgnoringError("CardNotPresentTransactionChallenge");
    }

    @Override
    public void onStop() {
        LOGGER.debug("onStop()");
        super.onStop();
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
        cancelSetupDialog = UiUtils.dismissIfPresent(cancelSetupDialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing drops the progress dialog and cancels any running vet-and-set on loader 2; the
        // list loader is not cancelled.
        progressDialog = UiUtils.dismissIfPresent(progressDialog);
        final Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> updatePaymentPreferenceLoader =
                getLoaderManager().getLoader(2);
        if (updatePaymentPreferenceLoader != null) {
            updatePaymentPreferenceLoader.cancelLoad();
        }
    }

    @Override
    public void onDestroyView() {
        LOGGER.debug("onDestroyView()");
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Runs on the main thread once a challenge returns. Recording the id and clearing the retained
     * error makes the next onCreateLoader pass isCardChallengeFinished as true for this
     * instrument. The row's reason is cleared and redrawn before the request is sent again with
     * the updated message.
     */
    private void onCardChallengeSuccess(final String instrumentId) {
        StricterMode.expectMainThread();

        successfullyChallengedInstrumentId = instrumentId;
        retainedPaymentInstrumentError = null;
        if (paymentPreferencesAdapter != null) {
            final PaymentPreferenceInstrument paymentPreferenceInstrument =
                    paymentPreferencesAdapter.getPaymentPreferenceInstrument(instrumentId);
            if (paymentPreferenceInstrument != null) {
                paymentPreferenceInstrument.setErrorReason(null);
                paymentPreferencesAdapter.notifyPaymentPreferenceInstrumentChanged(paymentPreferenceInstrument);
            }
        }
        if (AndroidUtils.isFragmentValid(this)) {
            vetAndSetPaymentInstrument(instrumentId, R.string.payment_instrument_updated_message);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The challenge request code records success or abandonment and, on success, sends the
        // challenged instrument again. Request code 2 from the manage cards screen reloads the
        // list whatever the result.
        switch (requestCode) {
            case REQUEST_CODE_CARD_CHALLENGE:
                final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                        "CardChallenge");
                if (resultCode == Activity.RESULT_CANCELED) {
                    metricEvent.addCounter("CardChallengeSuccess", 0);
                    metricEvent.addCounter("CardChallengeAbandoned", 1);
                } else {
                    metricEvent.addCounter("CardChallengeSuccess", 1);
                    metricEvent.addCounter("CardChallengeAbandoned", 0);
                    if (isFragmentValid()) {
                        // The challenged id is read from the result's InstrumentId extra, so a
                        // non-cancelled result must carry data.
                        onCardChallengeSuccess(data.getStringExtra("InstrumentId"));
                    }
                }
                metricsFactory.record(metricEvent);
                break;
            case 2:
                if (isFragmentValid()) {
                    reloadPaymentInstruments();
                }
                break;
            default: AndroidUtils.dCheck(LOGGER, "Received result for unknown request code: {}", requestCode);
        }
    }

    public boolean isFirstTimeFlow() {
        return isFirstTimeFlow;
    }

    public PaymentPreferenceAdapter getPaymentPreferencesAdapter() {
        return paymentPreferencesAdapter;
    }

    @Override
    public int getHeader() {
        return R.string.payment_preference_title;
    }

    @Override
    public boolean isModal() {
        return isFirstTimeFlow;
    }

    /**
     * Returns the adapter's selected instrument id, or null when there is no adapter or nothing is
     * selected. onCreateLoader uses it to carry the selection into the next adapter.
     */
    private String getSelectedPaymentInstrumentIdFromAdapter() {
        if (paymentPreferencesAdapter != null) {
            final PaymentPreferenceInstrument selectedPaymentPreferenceInstrument =
                    paymentPreferencesAdapter.getSelectedPaymentPreferenceInstrument();
            if (selectedPaymentPreferenceInstrument != null) {
                return selectedPaymentPreferenceInstrument.getPaymentInstrument().getId();
            }
        }
        return null;
    }


    /**
     * The interface used for listening for when the user presses the cancel setup button. This can happen from
     * the {@link PaymentActionsView}.
     */
    public interface OnCancelSetupCallback {
        /**
         * The callback that is called when the user presses the cancel setup button.
         */
        void call(View view);
    }
}
