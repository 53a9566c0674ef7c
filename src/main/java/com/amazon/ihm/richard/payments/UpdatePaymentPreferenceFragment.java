/*
 * Shows a screen that offers to make one payment instrument the default or to pick another one,
 * and submits the choice in the background. newInstance packs the instrument id and a display
 * label into the arguments, and onCreateView reads them back, binds the views and fills in the
 * texts. A tap on the current-instrument button first checks authentication, then disables the
 * buttons, shows a spinner and starts UpdatePaymentPreferenceLoader through the loader manager.
 * The loader callbacks re-enable the form and record the outcome on pageLoadProfiler. They then
 * either leave the screen with a success notice or show an error dialog whose retry restarts the
 * loader.
 */
package com.amazon.ihm.richard.payments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.fence.VetAndSetPaymentPreferenceOutput;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationIngress;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.risk.RiskAssessmentNotificationsUtil;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Preconditions;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment which enables user to update their payment preference
 */
public class UpdatePaymentPreferenceFragment extends RichardFragmentBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdatePaymentPreferenceFragment.class);

    /** Bundle key for payment instrument id. */
    public static final String PAYMENT_INSTRUMENT_EXTRAS_KEY_ID = "paymentInstrumentId";
    /** Bundle key for payment instrument friendly name. */
    public static final String PAYMENT_INSTRUMENT_EXTRAS_KEY_FRIENDLY_NAME = "paymentInstrumentFriendlyName";

    /**
     * Taken from the application in onCreateView and handed to each loader that onCreateLoader
     * builds.
     */
    private FenceClient fenceClient;

    private MetricsFactory metricsFactory;

    /**
     * Measures one submission attempt; retry replaces it so that the new attempt is measured by a
     * fresh profiler.
     */
    private PageLoadProfiler pageLoadProfiler;

    /**
     * Read from the arguments in onCreateView and passed to every loader created by
     * onCreateLoader.
     */
    private String paymentInstrumentId;

    @Bind(R.id.select_current_instrument_button)
    Button selectCurrentInstrumentButton;

    @Bind(R.id.select_other_instrument_button)
    Button selectOtherInstrumentButton;

    @Bind(R.id.update_message_text)
    TextView updateMessage;

    /**
     * Null until the first call to showProgressDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates an instance
     *
     * @param paymentInstrument
     *            payment instrument to make the default
     * @return an instance of this fragment
     */
    static public UpdatePaymentPreferenceFragment newInstance(PaymentInstrument paymentInstrument) {

        Bundle args = new Bundle();
        args.putString(PAYMENT_INSTRUMENT_EXTRAS_KEY_ID, paymentInstrument.getId());
        // The label is built here so the fragment only needs strings in its arguments; for
        // example, issuer "Bank" with tail "1234" gives "Bank *1234".
        args.putString(PAYMENT_INSTRUMENT_EXTRAS_KEY_FRIENDLY_NAME, getFriendlyDescription(paymentInstrument));

        UpdatePaymentPreferenceFragment fragment = new UpdatePaymentPreferenceFragment();
        // Arguments survive when the system re-creates the fragment, which is why the values
        // travel in the bundle rather than in fields.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RichardApplication richardApplication = RichardApplication.fromContext(getContext());
        fenceClient = richardApplication.getFenceClient();
        metricsFactory = richardApplication.getMetricsFactory();
        // Page name under which the profiler reports; the retry path creates its profiler under
        // the same name.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "SetDefaultPaymentInstrument");

        View view = inflater.inflate(R.layout.payments_set_instrument, container, false);
        // Binding must happen before the setText calls below, because the view fields stay null
        // until then.
        ButterKnife.bind(this, view);

        // checkNotNull throws NullPointerException when the key is missing, for example when the
        // fragment was created without newInstance.
        paymentInstrumentId = Preconditions.checkNotNull(getArguments().getString(PAYMENT_INSTRUMENT_EXTRAS_KEY_ID, null));
        String paymentInstrumentFriendlyName = Preconditions.checkNotNull(getArguments().getString(PAYMENT_INSTRUMENT_EXTRAS_KEY_FRIENDLY_NAME, null));

        selectCurrentInstrumentButton.setText(getString(R.string.payment_instrument_update_default_button, paymentInstrumentFriendlyName));
        updateMessage.setText(getString(R.string.payment_instrument_update_default_message, paymentInstrumentFriendlyName));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order matters: a cancelled re-authentication is handled first, then a visible error
        // dialog blocks another prompt, and only then is authentication enforced.
        if (handleUserCancelingAuthentication()) {
            LOGGER.debug("User has canceled re-authentication flow");
            return;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            LOGGER.debug("Error dialog is showing do not attempt to force authentication or load fragment");
            return;
        }

        // Resume starts no loader on any path; the update only runs from a button tap.
        if (ensureAuthenticated(
                getActivity(),
                metricsFactory,
                AuthenticationIngress.PAYMENT_PREFERENCE)) {
            LOGGER.debug("Requiring re-authentication");
            return;
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Assigning the result back keeps errorDialog in step with the dismissed dialog for the
        // isShowing check in onResume.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views; onCreateView binds them again when the view is re-created.
        ButterKnife.unbind(this);
    }

    @Override
    public int getHeader() {
        return R.string.payment_preference_title;
    }

    @Override
    public void showAuthenticationErrorDialog(Exception exception) {
        // Dialog may already be up if we tried to load again and it failed too. Dismiss it quietly.
        UiUtils.dismissIfPresent(errorDialog);

        // Retry repeats the authentication check and cancel hands off to onUserCancelled; the
        // dialog is kept in errorDialog so that onResume and onStop can see it.
        errorDialog = new ErrorBuilder(getActivity(), exception)
                .withFeature("Payments.UpdatePreference.Auth")
                .onRetry(new Runnable() {
                    @Override
                    public void run() {
                        ensureAuthenticated(
                                getActivity(),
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
     * Held in a field so that the retry runnable can pass the same callbacks object back to
     * initLoader.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<VetAndSetPaymentPreferenceOutput> updatePaymentPreferenceLoader =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<VetAndSetPaymentPreferenceOutput>() {
        @Override
        public Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> onCreateLoader(int id, Bundle args) {
            LOGGER.debug("onCreateLoader: {}", UpdatePaymentPreferenceLoader.class);
            // Each new loader captures the current paymentInstrumentId when it is created.
            return new UpdatePaymentPreferenceLoader(getContext(), fenceClient, paymentInstrumentId);
        }

        @Override
        protected void onLoadSuccess(Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> loader,
                VetAndSetPaymentPreferenceOutput data) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());
            // Re-enables the buttons and asks for the spinner to be hidden before the fragment is
            // dismissed.
            allowFormSubmission(true);
            RiskAssessmentNotificationsUtil.buildSuccessNotification(getActivity(), R.string.payment_instrument_success_message, "DefaultPaymentInstrumentUpdatedNotificationDisplayed").enqueue();
            pageLoadProfiler.onSuccess();
            // Destroying the loader by id means a later initLoader with that id builds a fresh
            // loader instead of handing back this finished one with its cached result.
            getLoaderManager().destroyLoader(loader.getId());
            dismissFragment();
        }

        @Override
        protected void onLoadFailure(Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> loader, Exception e) {
            LOGGER.debug("onLoadFailure: {}", loader.getClass());
            allowFormSubmission(true);
            pageLoadProfiler.onError(e);

            // Authentication failures go to the re-authentication flow instead of the error
            // dialog; the form was already re-enabled above.
            if (handleAuthenticationException(e, metricsFactory, AuthenticationIngress.PAYMENT_PREFERENCE)) {
                LOGGER.debug("Re-authentication required, showing auth portal");
                return;
            }

            errorDialog = new ErrorBuilder(getActivity(), e)
                    .withFeature("Payments.UpdatePreference.Load")
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            // Cancel leaves this screen by popping the back stack.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    })
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            pageLoadProfiler = new PageLoadProfiler(metricsFactory, "SetDefaultPaymentInstrument");
                            // The failed loader is destroyed below, so a new one is started
                            allowFormSubmission(false);
                            // Uses the same id and callbacks as the first attempt, so the new
                            // result arrives in these same success and failure methods.
                            getLoaderManager().initLoader(loader.getId(), null, updatePaymentPreferenceLoader).forceLoad();
                        }
                    })
                    .build();
            errorDialog.show();
            // Runs as soon as the dialog is shown, before the user can choose retry or cancel.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<VetAndSetPaymentPreferenceOutput>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
        }
    };

    /**
     * Event handler for the UI
     */
    @OnClick(R.id.select_current_instrument_button)
    void setCurrentInstrumentAsDefault() {
        // Authentication is checked before any submission; if this returns true, nothing is
        // submitted and the user must tap again afterwards.
        if (ensureAuthenticated(
                getActivity(),
                metricsFactory,
                AuthenticationIngress.PAYMENT_PREFERENCE)) {
            LOGGER.debug("Requiring re-authentication");
            return;
        }

        allowFormSubmission(false);
        // Id 1 is the id that the success and failure callbacks destroy and that retry reuses
        // through loader.getId(); forceLoad starts the work right away.
        getLoaderManager().initLoader(1, null, updatePaymentPreferenceLoader).forceLoad();
    }

    @OnClick(R.id.select_other_instrument_button)
    void selectOtherInstrument() {
        RichardActivity richardActivity = (RichardActivity) getActivity();
        // Swaps this screen for the full preference list without submitting anything.
        richardActivity.replaceFragment(new PaymentPreferenceFragment());
    }

    /**
     * Allows or prevent user from selecting options
     *
     * @param enable
     *            changes enabled state of buttons
     */
    private void allowFormSubmission(boolean enable) {
        // Views may only be touched on the main thread, so both UI helpers assert it before
        // changing anything.
        StricterMode.expectMainThread();
        selectCurrentInstrumentButton.setEnabled(enable);
        selectOtherInstrumentButton.setEnabled(enable);
        // The spinner follows the inverse of enable: false disables the buttons and asks for the
        // spinner, and true enables them and asks for it to be hidden.
        showProgressDialog(!enable);
    }

    /**
     * Displays a progress spinner
     *
     * @param state true if the spinner should be shown
     */
    private void showProgressDialog(boolean state) {
        StricterMode.expectMainThread();
        if (progressDialog != null && !state) {
            progressDialog.dismiss();
        } else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.spinner));
            // Not cancellable, so the back key cannot dismiss the spinner while a request is
            // running.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.payment_instrument_update_progress_message));
            progressDialog.show();
        }
    }

    private static String getFriendlyDescription(PaymentInstrument instrument) {
        final String displayNameFormat = "%s *%s";
        // A fixed locale keeps the label's formatting independent of the device locale.
        Locale locale = new Locale("en", "US");
        return String.format(locale, displayNameFormat, instrument.getIssuerName(), instrument.getTail());
    }
}
