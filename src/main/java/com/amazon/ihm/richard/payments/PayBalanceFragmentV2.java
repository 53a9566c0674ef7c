/*
 * Lets the user pick a payment instrument and pay an outstanding balance on failed orders,
 * switching to a card challenge when the chosen card is flagged for one. On resume, when no
 * adapter exists yet, an authenticated loader fetches form data and builds a PayBalanceAdapter,
 * whose selection callback enables or disables the confirm button. Confirming either opens a card
 * challenge fragment or restarts a second loader that submits the instrument for the adapter's
 * failed orders. That result navigates onward, posts a notification, or marks the instrument with
 * an error reason. A successful challenge comes back through onActivityResult and resubmits, while
 * the selected id and last instrument error survive recreation through the saved state.
 */
package com.amazon.ihm.richard.payments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.fence.PaymentRemediationSummary;
import com.amazon.ihm.fence.PaymentValidationResult;
import com.amazon.ihm.fence.UpdatePaymentInstrumentForOrdersOutput;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.fence.risk.PaymentInstrumentError;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationIngress;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.debug.DebugUtils;
import com.amazon.ihm.richard.key.KeyManager;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.risk.RiskAssessmentNotificationsUtil;
import com.amazon.ihm.richard.risk.RiskAssessmentUtil;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.RichardDefaultItemAnimator;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayBalanceFragmentV2 extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(PayBalanceFragmentV2.class);

    public static final String INTENT_DATA_PAYMENT_FAILURES = "richard://settings/payments/failures";

    /**
     * Request code given to the challenge fragment as its target request; onActivityResult matches
     * on it, while the manage-cards flow uses the literal 2.
     */
    static final int REQUEST_CODE_CARD_CHALLENGE = 1;

    /**
     * The two loader ids differ so the form load and the payment submission can each be found and
     * destroyed in the LoaderManager on their own.
     */
    private static final int PAYMENT_PREFERENCE_LOADER_ID = 1;
    private static final int REMEDIATE_FAILED_ORDERS_LOADER_ID = 2;

    /**
     * Bundle keys for saved state; the selected-instrument key is also reused as the argument key
     * that carries the chosen id into the remediation loader.
     */
    private static final String STATE_KEY_SELECTED_INSTRUMENT_ID = "SelectedInstrumentId";
    private static final String STATE_KEY_CURRENT_INSTRUMENT_ERROR = "CurrentInstrumentError";

    /**
     * These are bound in onCreateView and nulled by ButterKnife.unbind in onDestroyView, so
     * callbacks that can arrive after the view is gone check them for null before touching them.
     */
    @Bind(R.id.progress_bar) ProgressBar progressBar;
    @Bind(R.id.content_container) View contentContainer;
    @Bind(R.id.recycler_view) RecyclerView recyclerView;
    @Bind(R.id.payment_actions) PaymentActionsView paymentActionsView;

    private FenceClient fenceClient;

    private KeyManager keyManager;

    private MetricsFactory metricsFactory;

    /**
     * Recreated in each onCreateView and on a form-load retry; its metric event is handed to both
     * the loader and the adapter so they all record into one event.
     */
    private PageLoadProfiler pageLoadProfiler;

    /**
     * Created anew for each payment submission in remediateFailedOrders or on retry; the
     * remediation loader callbacks report success, error or abandonment on it.
     */
    private PageLoadProfiler remediateFailedOrderProfiler;

    private DebugSettingsPreferences debugSettingsPreferences;

    private EventBus eventBus;

    private AccessibilityHelper accessibilityHelper;

    /**
     * Null until the first successful form load; onResume loads only while it is null, and
     * onCreateView reattaches an existing one to the new RecyclerView.
     */
    PayBalanceAdapter payBalanceAdapter;

    /**
     * Non-cancelable spinner shown while a payment submission runs; null whenever none is being
     * tracked.
     */
    private ProgressDialog progressDialog;

    // Id of the currently selected payment instrument.
    private String selectedPayBalanceInstrumentId;

    // Error of the instrument that last failed validation, if any (eg, challenged).
    private PaymentInstrumentError retainedPaymentInstrumentError;

    /**
     * Id of the instrument that passed a card challenge. This starts out null and is set only after a
     * successful challenge response.
     */
    private String successfullyChallengedInstrumentId;

    @Override
    public int getHeader() {
        return R.string.payment_preference_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final RichardApplication application = RichardApplication.fromContext(getContext());
        fenceClient = application.getFenceClient();
        metricsFactory = application.getMetricsFactory();
        keyManager = application.getKeyManager();
        eventBus = application.getEventBus();
        debugSettingsPreferences = application.getDebugSettingsPreferences();
        accessibilityHelper = application.getAccessibilityHelper();

        // On recreation, restore the selection and the retained error so the next form load can
        // reselect the card and reapply a challenge flag to it.
        if (savedInstanceState != null) {
            selectedPayBalanceInstrumentId = savedInstanceState.getString(STATE_KEY_SELECTED_INSTRUMENT_ID);
            retainedPaymentInstrumentError =
                    (PaymentInstrumentError) savedInstanceState.getParcelable(STATE_KEY_CURRENT_INSTRUMENT_ERROR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values may be null; Bundle then hands null back to onCreate, which leaves the
        // fields unset just as on a first start.
        outState.putString(STATE_KEY_SELECTED_INSTRUMENT_ID, selectedPayBalanceInstrumentId);
        outState.putParcelable(STATE_KEY_CURRENT_INSTRUMENT_ERROR, retainedPaymentInstrumentError);
    }

    /**
     * Returns the id of the adapter's current selection, or null when there is no adapter yet or
     * nothing is selected.
     */
    private String getSelectedPaymentInstrumentIdFromAdapter() {
        if (payBalanceAdapter != null) {
            final PaymentPreferenceInstrument selection = payBalanceAdapter.getSelectedPaymentPreferenceInstrument();
            if (selection != null) {
                return selection.getPaymentInstrument().getId();
            }
        }
        return null;
    }

    final PaymentManagementInterface.ManageCardCallback manageCardCallback =
            new PaymentManagementInterface.ManageCardCallback() {
                @Override
                public void call() {
                    final PaymentsFragment paymentManageFragment = PaymentsFragment.newManagePaymentOptionsInstance(
                            false);
                    // Request code 2 routes this screen's result to the reload branch of
                    // onActivityResult.
                    paymentManageFragment.setTargetFragment(PayBalanceFragmentV2.this, 2);
                    ((RichardActivity) getActivity()).loadFragment(paymentManageFragment);
                }
            };

    /** Enabled/disable confirm button based on whether the payment option can be used for paying balance. */
    final PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedPaymentInstrumentCallback =
            new PaymentManagementInterface.SelectedPaymentInstrumentCallback() {
                @Override
                public void call(final PaymentPreferenceInstrument paymentPreferenceInstrument) {
                    // The id is recorded before the unbound check so onSaveInstanceState and a
                    // later reload still see the latest choice even when the view is gone.
                    selectedPayBalanceInstrumentId = paymentPreferenceInstrument.getPaymentInstrument().getId();
                    if (paymentActionsView == null) {
                        LOGGER.debug("Unbound paymentActionsView in selectedPaymentInstrumentCallback; "
                                + "ignoring.");
                        return;
                    }
                    paymentActionsView.setIsConfirmButtonEnabled(
                            isConfirmationButtonEnabled(paymentPreferenceInstrument));
                }
            };

    /**
     * Returns false for a null instrument; otherwise the instrument's validity is judged with the
     * challenge reason disregarded, so a card whose only problem is a pending challenge keeps the
     * button enabled.
     */
    private boolean isConfirmationButtonEnabled(PaymentPreferenceInstrument paymentPreferenceInstrument) {
        // A card challenge can be initiated whether or not the instrument is otherwise valid.
        return paymentPreferenceInstrument != null
                && paymentPreferenceInstrument.isValidIgnoringError(
                        "CardNotPresentTransactionChallenge");
    }

    final PaymentManagementInterface.ConfirmationCallback confirmationCallback =
            new PaymentManagementInterface.ConfirmationCallback() {
                @Override
                public void call() {
                    // The adapter is dereferenced directly, which relies on the confirm button
                    // only being wired after an adapter exists.
                    final PaymentPreferenceInstrument paymentPreferenceInstrument =
                            payBalanceAdapter.getSelectedPaymentPreferenceInstrument();

                    if (paymentPreferenceInstrument == null) {
                        AndroidUtils.dCheck(LOGGER,
                                "Confirmation button should be disabled when there is payment "
                                        + "preference selected!");
                        return;
                    }
                    // The branch follows the error reason set by an earlier submission or
                    // reapplied after a reload; for example a card whose reason is the challenge
                    // code goes to initiateCardChallenge, anything else, including no reason,
                    // submits payment.
                    final String selectedId = paymentPreferenceInstrument.getPaymentInstrument().getId();
                    if ("CardNotPresentTransactionChallenge".equals(
                            paymentPreferenceInstrument.getErrorReason())) {
                        initiateCardChallenge(selectedId);
                    } else {
                        remediateFailedOrders(selectedId);
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh profiler per view creation means a recreated view measures its own page load
        // instead of reusing a finished one.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "PayBalance");

        final View rootView = inflater.inflate(R.layout.payment_fragment, container, false);
        // Binding must come before every use of the bound fields below, otherwise recyclerView and
        // paymentActionsView are still null.
        ButterKnife.bind(this, rootView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(getContext()));

        // When the fragment instance outlived its view, the loaded adapter is reused, the spinner
        // hidden, and the selection callback re-run so the confirm button state matches the
        // restored selection.
        if (payBalanceAdapter != null) {
            recyclerView.setAdapter(payBalanceAdapter);
            progressBar.setVisibility(View.GONE);

            final PaymentPreferenceInstrument selectedPaymentInstrument =
                payBalanceAdapter.getSelectedPaymentPreferenceInstrument();
            if (selectedPaymentInstrument != null) {
                selectedPaymentInstrumentCallback.call(selectedPaymentInstrument);
            }
        }

        paymentActionsView.setConfirmButtonText(R.string.payment_confirm);
        // Only a confirm callback is supplied; the cancel button is hidden on the next line, so no
        // cancel handler is needed.
        paymentActionsView.setCallbacks(confirmationCallback, null);
        paymentActionsView.setIsCancelButtonVisible(false);

        RichardDefaultItemAnimator itemAnimator = new RichardDefaultItemAnimator();
        // Change animations are turned off so rows rebound after an error reason changes redraw in
        // place without the change animation.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a missing adapter triggers a load, so returning to this screen with data already
        // loaded does not refetch it.
        if (payBalanceAdapter == null) {
            reloadPaymentInstruments();
        }
    }

    private void reloadPaymentInstruments() {
        LOGGER.debug("Loading payment instruments");

        // This is also reached from onActivityResult, which can arrive after the view was
        // destroyed, so an unbound view drops the request.
        if (contentContainer == null) {
            LOGGER.debug("Dropping reload request since we were unbound.");
            return;
        }
        contentContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Each early return below leaves no loader started; the spinner set just above stays as
        // the visible state.
        if (handleUserCancelingAuthentication()) {
            LOGGER.debug("User has canceled re-authentication flow");
            return;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            LOGGER.debug("Error dialog is showing do not attempt to force authentication or load fragment");
            return;
        }

        // A true return means authentication is required, so no load starts now; with the adapter
        // still null, the next onResume calls this method again.
        if (ensureAuthenticated(getActivity(), metricsFactory, AuthenticationIngress.PAYMENT_PREFERENCE)) {
            LOGGER.debug("Requiring re-authentication");
            return;
        }

        // initLoader reuses an existing loader with this id and forceLoad starts a fetch either
        // way; onCreateLoader runs only when no such loader exists, copying the adapter's
        // selection first.
        getLoaderManager().initLoader(PAYMENT_PREFERENCE_LOADER_ID, null, payBalanceFormLoader).forceLoad();
    }

    @Override
    public void showAuthenticationErrorDialog(Exception e) {
        UiUtils.dismissIfPresent(errorDialog);
        // Any showing dialog is dismissed before the new one is built; retry re-enters the
        // authentication check only while the activity is still valid, and cancel hands off to
        // onUserCancelled.
        errorDialog = new ErrorBuilder(getActivity(), e)
                .withFeature("Payments.PayBalance.Auth")
                .onRetry(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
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
                }).build();
        errorDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs are dismissed when the fragment stops so none outlives its window, and the field
        // takes whatever dismissIfPresent returns.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound fields are null until the next onCreateView, which is why loader,
        // dialog and result callbacks guard for null views.
        ButterKnife.unbind(this);
    }

    private void initiateCardChallenge(final String selectedId) {
        // The challenge fragment reports back through onActivityResult under
        // REQUEST_CODE_CARD_CHALLENGE, passing the instrument id as an extra on success.
        final PaymentsFragment cardChallengeFragment =  PaymentsFragment.newCardChallengeInstance(selectedId, false);
        cardChallengeFragment.setTargetFragment(this, REQUEST_CODE_CARD_CHALLENGE);
        ((RichardActivity) getActivity()).loadFragment(cardChallengeFragment);
    }

    private void remediateFailedOrders(String selectedId) {
        // Authentication is checked before any dialog or loader so nothing is shown when
        // re-authentication takes over.
        if (ensureAuthenticated(getActivity(), metricsFactory, AuthenticationIngress.PAYMENT_PREFERENCE)) {
            LOGGER.debug("Requiring re-authentication");
            return;
        }

        remediateFailedOrderProfiler = new PageLoadProfiler(metricsFactory, "SubmitPayment");
        showPayBalanceProgressDialog();

        final Bundle bundle = new Bundle();
        // The chosen id travels in the loader arguments and is read back in onCreateLoader under
        // the same key.
        bundle.putString(STATE_KEY_SELECTED_INSTRUMENT_ID, selectedId);
        // restartLoader discards any earlier submission loader so each confirm builds a new one
        // with the current id and challenge state; forceLoad then starts it.
        getLoaderManager().restartLoader(REMEDIATE_FAILED_ORDERS_LOADER_ID, bundle, remediateFailedOrdersLoader)
            .forceLoad();
    }

    /**
     * True as soon as any order's remediation status is a payment failure or an invalid
     * instrument; an empty map, as returned by the debug stubs, gives false.
     */
    private static boolean hasFailedResult(final Map<String, PaymentRemediationSummary> results) {
        for (final Map.Entry<String, PaymentRemediationSummary> entry : results.entrySet()) {
            if ("ORDER_PAYMENT_FAILED".equals(entry.getValue().getPaymentRemediationStatus()) ||
                    "INVALID_PAYMENT_INSTRUMENT".equals(entry.getValue().getPaymentRemediationStatus())) {

                return true;
            }
        }
        return false;
    }

    /**
     * True when any order reports a service failure; onLoadSuccess checks this only after
     * hasFailedResult is false, so a payment failure takes precedence.
     */
    private static boolean hasServiceFailureResult(final Map<String, PaymentRemediationSummary> results) {
        for (final Map.Entry<String, PaymentRemediationSummary> entry : results.entrySet()) {
            if ("SERVICE_FAILURE".equals(entry.getValue().getPaymentRemediationStatus())) {
                return true;
            }
        }
        return false;
    }

    private final ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<PayBalanceFormData> payBalanceFormLoader =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<PayBalanceFormData>() {

                @Override
                public Loader<AsyncTaskResult<PayBalanceFormData>> onCreateLoader(final int i, final Bundle bundle) {
                    LOGGER.debug("onCreateLoader {}", PaymentPreferenceLoader.class);

                    // Before a reload replaces the adapter, the live selection overwrites the
                    // saved id so the new adapter reselects it; with no adapter, the restored or
                    // callback-set id stays.
                    final String instrumentId = getSelectedPaymentInstrumentIdFromAdapter();
                    if (instrumentId != null) {
                        selectedPayBalanceInstrumentId = instrumentId;
                    }

                    return new PayBalanceFormLoader(getContext(), fenceClient, keyManager,
                            pageLoadProfiler.getMetricEvent());
                }

                @Override
                protected void onLoadSuccess(
                    final Loader<AsyncTaskResult<PayBalanceFormData>> loader,
                    final PayBalanceFormData data) {

                    LOGGER.debug("onLoadSuccess: {}", loader.getClass());
                    final MetricEvent event = pageLoadProfiler.getMetricEvent();
                    // A 0 is recorded first; a 1 is recorded below only when a retained challenge
                    // error is reapplied to a loaded instrument.
                    event.addCounter("CardChallengePresented", 0.0);

                    payBalanceAdapter = new PayBalanceAdapter(
                            data,
                            manageCardCallback,
                            selectedPaymentInstrumentCallback,
                            pageLoadProfiler.getMetricEvent(), accessibilityHelper);

                    // Pin the default at the top
                    final String defaultPaymentPreferenceInstrumentId = data.getDefaultPamentPreferenceInstrumentId();
                    if (defaultPaymentPreferenceInstrumentId != null) {
                        payBalanceAdapter.pinPaymentPreferenceToTop(defaultPaymentPreferenceInstrumentId);
                    }

                    // Restoring by id after pinning keeps the user's previous card selected even
                    // though the list was rebuilt and reordered.
                    if (selectedPayBalanceInstrumentId != null) {
                        payBalanceAdapter.setSelectedPaymentPreferenceInstrument(selectedPayBalanceInstrumentId);
                    }

                    if (retainedPaymentInstrumentError != null) {
                        // Reapply the retained challenge error to the freshly loaded instrument.
                        final PaymentPreferenceInstrument paymentPreferenceInstrument =
                                payBalanceAdapter.getPaymentPreferenceInstrument(
                                        retainedPaymentInstrumentError.getPaymentInstrumentId());
                        // Only a challenge reason is reapplied to fresh data; any other retained
                        // reason is left off the loaded instrument, though the field itself still
                        // holds it.
                        if (paymentPreferenceInstrument != null
                                && "CardNotPresentTransactionChallenge".equals(
                                retainedPaymentInstrumentError.getReasonCode())) {
                            paymentPreferenceInstrument.setErrorReason(retainedPaymentInstrumentError.getReasonCode());
                            event.addCounter(
                                    "CardChallengePresented",
                                    1.0);
                        }
                    }

                    // The adapter is kept even when the view is gone; onCreateView attaches it to
                    // the next RecyclerView and hides the spinner there.
                    if (recyclerView != null) {
                        recyclerView.setAdapter(payBalanceAdapter);
                        contentContainer.setVisibility(View.VISIBLE);

                        progressBar.setVisibility(View.GONE);

                    }
                    pageLoadProfiler.onSuccess();
                    // Destroying the loader lets a later initLoader with this id create a fresh
                    // loader, so onCreateLoader runs again and copies the current selection.
                    getLoaderManager().destroyLoader(loader.getId());
                }

                @Override
                protected void onLoadFailure(
                    final Loader<AsyncTaskResult<PayBalanceFormData>> loader,
                    final Exception e) {

                    LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);
                    // A failure arriving after the view was destroyed is logged but shows no
                    // dialog.
                    if (contentContainer == null) {
                        LOGGER.debug("Dropping failure callback since we were unbound.");
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.GONE);
                    pageLoadProfiler.onError(e);
                    UiUtils.dismissIfPresent(errorDialog);
                    // Cancel leaves the screen by popping the back stack; retry starts a new
                    // profiler, shows the spinner and forces the same loader to fetch again, but
                    // only while the view and activity are still valid.
                    errorDialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("Payments.PayBalance.Load")
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    getFragmentManager().popBackStack();
                                }
                            }).onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentActivity activity = getActivity();
                                    if (progressBar == null || !AndroidUtils.isActivityValid(activity)) {
                                        LOGGER.debug("Unbound or invalid activity in retry callback; ignoring.");
                                        return;
                                    }

                                    pageLoadProfiler = new PageLoadProfiler(metricsFactory, "PayBalance");
                                    progressBar.setVisibility(View.VISIBLE);
                                    contentContainer.setVisibility(View.GONE);

                                    // The loader is not destroyed on failure, so getLoader still
                                    // finds it by id here.
                                    getLoaderManager().getLoader(loader.getId()).forceLoad();
                                }
                            }).build();
                    errorDialog.show();
                }

                @Override
                public void onLoaderReset(final Loader<AsyncTaskResult<PayBalanceFormData>> loader) {
                    LOGGER.debug("onLoaderReset: {}", loader.getClass());
                }

            };

    private final ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<UpdatePaymentInstrumentForOrdersOutput>
            remediateFailedOrdersLoader =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<UpdatePaymentInstrumentForOrdersOutput>() {

                // Set in onCreateLoader from the arguments and reused in onLoadSuccess and the
                // challenge runnable to find the instrument; it reflects the most recently created
                // loader.
                private String selectedPaymentInstrumentId;

                @Override
                public Loader<AsyncTaskResult<UpdatePaymentInstrumentForOrdersOutput>> onCreateLoader(int id,
                        Bundle args) {

                    LOGGER.debug("onCreateLoader {}", RemediateFailedOrdersLoader.class);
                    selectedPaymentInstrumentId = args.getString(STATE_KEY_SELECTED_INSTRUMENT_ID);
                    // A missing id, or below an id the adapter no longer holds, is reported to the
                    // profiler and thrown instead of creating a loader.
                    if (selectedPaymentInstrumentId == null) {
                        RuntimeException e = new IllegalArgumentException(
                                "Payment instrument is required to remediate order failures.");
                        remediateFailedOrderProfiler.onError(e);
                        throw e;
                    }

                    final PaymentPreferenceInstrument paymentPreferenceInstrument =
                        payBalanceAdapter.getPaymentPreferenceInstrument(selectedPaymentInstrumentId);
                    if (paymentPreferenceInstrument == null) {
                        RuntimeException e = new IllegalArgumentException(
                                "Could not find selected instrument: " + selectedPaymentInstrumentId);
                        remediateFailedOrderProfiler.onError(e);
                        throw e;
                    }
                    // With this debug flag on and the id equal to the card that just passed a
                    // challenge, a stub waits 5 seconds and returns a valid instrument with no
                    // per-order results, so onLoadSuccess takes the plain success branch and looks
                    // the instrument up in the adapter.
                    if (debugSettingsPreferences.isEnabled(
                            "CreditCardChallengeVetSetBypass")
                            && selectedPaymentInstrumentId.equals(successfullyChallengedInstrumentId)) {
                        // Stub an all-success result for the challenged instrument.
                        return new ExceptionHandlingAsyncTaskLoader<UpdatePaymentInstrumentForOrdersOutput>(
                                getContext()) {
                            @Override
                            protected UpdatePaymentInstrumentForOrdersOutput loadInBackgroundInternal()
                                    throws Exception {
                                Thread.sleep(5000);
                                return new UpdatePaymentInstrumentForOrdersOutput(new PaymentValidationResult(
                                        true /* validationPerformed */,
                                        true /* validInstrument */,
                                        null),
                                        Collections.<String, PaymentRemediationSummary>emptyMap());
                            }
                        };
                    }
                    // With this debug flag on, every other payment attempt returns a validated
                    // result with an invalid instrument and a challenge error after 5 seconds. This
                    // drives the card challenge flow.
                    if (debugSettingsPreferences.isEnabled("ForceCreditCardChallenge")) {
                        // Force failure instead.
                        return new ExceptionHandlingAsyncTaskLoader<UpdatePaymentInstrumentForOrdersOutput>(
                                getContext()) {
                            @Override
                            protected UpdatePaymentInstrumentForOrdersOutput loadInBackgroundInternal()
                                    throws Exception {
                                // The stub result is validated but invalid and carries a debug
                                // challenge error, so onLoadSuccess takes the invalid-instrument
                                // branch.
                                Thread.sleep(5000);
                                return new UpdatePaymentInstrumentForOrdersOutput(new PaymentValidationResult(
                                        true /* validationPerformed */,
                                        false /* validInstrument */,
                                        DebugUtils.createCreditCardChallengeError()),
                                        Collections.<String, PaymentRemediationSummary>emptyMap());
                            }
                        };
                    }

                    // The adapter's order error list supplies the ids of the orders this payment
                    // should cover.
                    final List<OrderError> orders = payBalanceAdapter.getOrderErrorList();
                    // The instrument counts as challenged only when no error is retained and its
                    // id equals the one that last passed a challenge; onCardChallengeSuccess
                    // clears the retained error and sets that id, so right after a challenge this
                    // is true for that card.
                    final boolean hasChallengedInstrument =
                            retainedPaymentInstrumentError == null
                            && Objects.equal(
                                paymentPreferenceInstrument.getPaymentInstrument().getId(),
                                successfullyChallengedInstrumentId);
                    return new RemediateFailedOrdersLoader(getContext(), fenceClient, paymentPreferenceInstrument,
                            PaymentsHelper.getOrderIds(orders), hasChallengedInstrument);
                }

                @Override
                protected void onLoadSuccess(
                        final Loader<AsyncTaskResult<UpdatePaymentInstrumentForOrdersOutput>> loader,
                        final UpdatePaymentInstrumentForOrdersOutput result) {
                    LOGGER.debug("onLoadSuccess: {}", loader.getClass());
                    dismissPayBalanceProgressDialog();

                    final MetricEvent event = remediateFailedOrderProfiler.getMetricEvent();
                    // All four counters are recorded as 0 first; each branch below records a 1 for
                    // the outcome it reaches, giving every event the same set of counters.
                    event.addCounter("PayBalanceFailure", 0.0);
                    event.addCounter("PayBalanceSuccessWithIssues", 0.0);
                    event.addCounter("PaymentInstrumentInvalid", 0.0);
                    event.addCounter("MissingSelectedPaymentInstrument", 0.0);

                    final PaymentValidationResult validationResult = result.getValidationResult();
                    if (validationResult.isValidInstrument()) {
                        // Payment failures win over service failures: statuses such as
                        // ORDER_PAYMENT_FAILED plus SERVICE_FAILURE give the failure notification
                        // and a form reload, while SERVICE_FAILURE alone gives the
                        // success-with-issues notification.
                        if (hasFailedResult(result.getResults())) {
                            LOGGER.debug("Updating payment instrument for orders has a failed result.");
                            event.addCounter("PayBalanceFailure", 1.0);
                            RiskAssessmentNotificationsUtil.buildPaidBalanceFailureNotification(getActivity())
                                    .enqueue();
                            // Reload the payment instruments to refresh the adapter.
                            getLoaderManager().initLoader(
                                    PAYMENT_PREFERENCE_LOADER_ID,
                                    null,
                                    payBalanceFormLoader).forceLoad();

                        } else if (hasServiceFailureResult(result.getResults())) {
                            LOGGER.debug("Updating payment instrument for orders has a service failure result.");
                            event.addCounter("PayBalanceSuccessWithIssues", 1.0);
                            RiskAssessmentNotificationsUtil.buildPaidBalanceSuccessWithIssuesNotification(
                                    getActivity())
                                    .enqueue();
                        } else {
                            // There are no order failures, so the preference must have been paid
                            LOGGER.debug("Updating payment instrument for orders was successful.");

                            // The real loader holds the instrument it submitted; a debug stub does
                            // not, so the instrument is then looked up in the adapter by the
                            // remembered id.
                            final PaymentInstrument updatedPaymentInstrument = loader instanceof RemediateFailedOrdersLoader
                                    ? ((RemediateFailedOrdersLoader) loader)
                                    .getPaymentPreferenceInstrument().getPaymentInstrument()
                                    : payBalanceAdapter.getPaymentPreferenceInstrument(selectedPaymentInstrumentId)
                                    .getPaymentInstrument();
                            showUpdatePaymentPreferenceFragment(updatedPaymentInstrument);
                        }

                        // A balance payment was attempted.
                        eventBus.post(new Events.BalancePaymentAttemptedEvent());
                        // Every valid-instrument outcome finishes the profiler, tells subscribers
                        // a payment was attempted and destroys the submission loader before
                        // returning.
                        remediateFailedOrderProfiler.onSuccess();
                        getLoaderManager().destroyLoader(loader.getId());
                        return;
                    } else {
                        event.addCounter("PaymentInstrumentInvalid", 1.0);
                        final PaymentPreferenceInstrument paymentPreferenceInstrument =
                                payBalanceAdapter.getPaymentPreferenceInstrument(selectedPaymentInstrumentId);
                        // A missing instrument ends as abandoned without marking anything; the
                        // progress dialog was already dismissed at the top of this callback.
                        if (paymentPreferenceInstrument == null) {
                            LOGGER.warn("Could not find the instrument {} that had an error. Did "
                                    + "the adapter content change while we were doing the vetSet?",
                                    selectedPaymentInstrumentId);
                            event.addCounter("MissingSelectedPaymentInstrument", 1.0);
                            remediateFailedOrderProfiler.onAbandoned();
                            return;
                        }

                        // The primary reason code from the validation error becomes the
                        // instrument's shown error and decides whether to start a challenge.
                        final String errorString = RiskAssessmentUtil.getPrimaryErrorReasonCode(
                                validationResult.getError());
                        final boolean shouldChallenge =
                            "CardNotPresentTransactionChallenge".equals(errorString);
                        // After a successful challenge, count whether the instrument was challenged again.
                        if (retainedPaymentInstrumentError == null
                                && successfullyChallengedInstrumentId != null) {
                            // Right after a successful challenge (no retained error, a challenged
                            // id set), this records 1 if the result asks for another challenge and
                            // 0 for any other reason.
                            event.addCounter("CardChallengeLoop", shouldChallenge ? 1.0 : 0.0);
                        }
                        if (retainedPaymentInstrumentError != null) {
                            // Clear the previously retained error from its instrument.
                            final PaymentPreferenceInstrument currentInstrument =
                                payBalanceAdapter.getPaymentPreferenceInstrument(
                                    retainedPaymentInstrumentError.getPaymentInstrumentId());
                            // The old error is cleared only if its instrument still shows that
                            // same reason, so a reason set on it some other way is kept.
                            if (currentInstrument != null
                                    && retainedPaymentInstrumentError.getReasonCode().equals(
                                            currentInstrument.getErrorReason())) {
                                currentInstrument.setErrorReason(null);
                            }
                        }

                        // Mark the selected card with its error
                        LOGGER.debug("Updating payment instrument for orders found invalid "
                                + "payment instrument {}.",
                            paymentPreferenceInstrument.getPaymentInstrument().getId());
                        event.addString("PaymentInstrumentInvalidReason", errorString);
                        event.addCounter(
                                "CardChallengePresented",
                                "CardNotPresentTransactionChallenge".equals(errorString)
                                        ? 1.0 : 0.0);
                        // notifyDataSetChanged redraws every row because the cleared old error and
                        // the new one may sit on different instruments.
                        paymentPreferenceInstrument.setErrorReason(errorString);
                        payBalanceAdapter.notifyDataSetChanged();
                        // The button state is recomputed from the current selection, which can
                        // differ from the instrument just marked.
                        paymentActionsView.setIsConfirmButtonEnabled(
                                isConfirmationButtonEnabled(payBalanceAdapter.getSelectedPaymentPreferenceInstrument()));

                        // Save the current instrument error so that we can compare on future queries.
                        retainedPaymentInstrumentError =
                            new PaymentInstrumentError(errorString, paymentPreferenceInstrument.getPaymentInstrument()
                                    .getId());

                        if (shouldChallenge) {
                            // Posted to the UI thread and rechecked for validity, since the
                            // fragment can be detached by the time it runs; the challenge uses the
                            // remembered id.
                            AndroidUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFragmentValid()) {
                                        return;
                                    }
                                    initiateCardChallenge(selectedPaymentInstrumentId);
                                }
                            });
                        } else {
                            final InAppNotification.Builder notification =
                                    RiskAssessmentNotificationsUtil.buildPaymentPreferenceErrorNotification(
                                            getActivity(), errorString, paymentPreferenceInstrument);
                            // A null builder means no notification is enqueued for this reason.
                            if (notification != null) {
                                notification.enqueue();
                            }
                        }
                        remediateFailedOrderProfiler.onSuccess();
                        getLoaderManager().destroyLoader(loader.getId());
                    }
                }

                @Override
                protected void onLoadFailure(
                    final Loader<AsyncTaskResult<UpdatePaymentInstrumentForOrdersOutput>> loader,
                    final Exception e) {

                    LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);
                    // The progress dialog and profiler are closed before deciding between
                    // re-authentication and an error dialog.
                    dismissPayBalanceProgressDialog();
                    remediateFailedOrderProfiler.onError(e);
                    UiUtils.dismissIfPresent(errorDialog);

                    // For authentication errors handleAuthenticationException takes over and no
                    // error dialog is built.
                    if (handleAuthenticationException(
                        e, metricsFactory, AuthenticationIngress.PAYMENT_PREFERENCE)) {
                        LOGGER.debug("Re-authentication required, showing auth portal");
                        return;
                    }

                    // Cancel pops the activity's back stack; retry makes a new profiler, shows the
                    // progress dialog and re-runs the same loader, which keeps the instrument it
                    // was created with.
                    errorDialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("Payments.PayBalance.Pay")
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            })
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressBar == null || !AndroidUtils.isActivityValid(getActivity())) {
                                        LOGGER.debug("Unbound or invalid activity in retry callback; ignoring.");
                                        return;
                                    }

                                    remediateFailedOrderProfiler =
                                            new PageLoadProfiler(metricsFactory, "SubmitPayment");
                                    showPayBalanceProgressDialog();
                                    contentContainer.setVisibility(View.GONE);

                                    getLoaderManager().getLoader(loader.getId()).forceLoad();
                                }
                            }).build();
                    errorDialog.show();
                }

                @Override
                public void onLoaderReset(final Loader<AsyncTaskResult<UpdatePaymentInstrumentForOrdersOutput>> ldr) {
                    LOGGER.debug("onLoaderReset: {}", ldr.getClass());
                }
            };

    private void showUpdatePaymentPreferenceFragment(final PaymentInstrument instrument) {
        // Posted because this is called from inside a loader callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Pull this fragment off the stack first
                getFragmentManager().popBackStack();
                // popBackStack removes this fragment before the preference update screen for the
                // paid instrument is loaded, so back navigation skips the pay-balance screen.
                final UpdatePaymentPreferenceFragment updatePaymentPreferenceFragment =
                        UpdatePaymentPreferenceFragment.newInstance(instrument);
                ((RichardActivity) getActivity()).loadFragment(updatePaymentPreferenceFragment);
            }
        });
    }

    private void showPayBalanceProgressDialog() {
        // Must run on the main thread; an existing dialog is dismissed first so at most one is
        // ever tracked in the field.
        StricterMode.expectMainThread();
        if (progressDialog != null) {
            // Dismiss any previous dialog before replacing it.
            dismissPayBalanceProgressDialog();
        }
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.payment_instrument_paying_balance_progress_message));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.spinner));
        progressDialog.show();
    }

    private void dismissPayBalanceProgressDialog() {
        StricterMode.expectMainThread();
        AndroidUtils.dismissProgressDialogIfShowing(progressDialog);
        // Clearing the field after dismissal lets showPayBalanceProgressDialog see that none is
        // active.
        progressDialog = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CARD_CHALLENGE:
                // A metric event is recorded for every challenge result, counting either success
                // or abandonment.
                final MetricEvent event =
                        metricsFactory.createMetricEvent(
                                "IhmRichard-prod", "CardChallenge");
                // Any result other than cancelled counts as success and reads the instrument id
                // extra; the follow-up only runs while the fragment is still valid.
                if (resultCode != Activity.RESULT_CANCELED) {
                    event.addCounter("CardChallengeSuccess", 1.0);
                    event.addCounter("CardChallengeAbandoned", 0.0);
                    final String instrumentId = data.getStringExtra(
                            "InstrumentId");
                    if (isFragmentValid()) {
                        onCardChallengeSuccess(instrumentId);
                    }
                } else {
                    event.addCounter("CardChallengeSuccess", 0.0);
                    event.addCounter("CardChallengeAbandoned", 1.0);
                }
                metricsFactory.record(event);
                break;

            case 2:
                // Result from the manage-payment-options screen opened by manageCardCallback;
                // reloading picks up added or edited cards.
                if (isFragmentValid()) {
                    reloadPaymentInstruments();
                }
                break;

            default:
                // Unknown request codes only trip the debug check and change nothing.
                AndroidUtils.dCheck(LOGGER, "Received result for unknown request code: {}", requestCode);
        }
    }

    /**
     * For example, after card X passes: the challenged id becomes X and the retained error is
     * cleared, so the resubmission's hasChallengedInstrument is true for X; X's row loses its
     * challenge reason and is redrawn, then payment is resubmitted at once.
     */
    private void onCardChallengeSuccess(String paymentInstrumentId) {
        StricterMode.expectMainThread();
        successfullyChallengedInstrumentId = paymentInstrumentId;
        retainedPaymentInstrumentError = null;
        if (payBalanceAdapter != null) {
            // Remove the error from the proper instrument.
            final PaymentPreferenceInstrument paymentPreferenceInstrument =
                    payBalanceAdapter.getPaymentPreferenceInstrument(paymentInstrumentId);
            if (paymentPreferenceInstrument != null) {
                paymentPreferenceInstrument.setErrorReason(null);
                payBalanceAdapter.notifyPaymentPreferenceInstrumentChanged(paymentPreferenceInstrument);
            }
        }
        // Without a valid fragment the cleared state stays and the user must confirm again to pay.
        if (AndroidUtils.isFragmentValid(this)) {
            remediateFailedOrders(paymentInstrumentId);
        }
    }

}
