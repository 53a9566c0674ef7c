/*
 * Screen where a customer enters a phone number to request a customer service call. On success it
 * moves to a call-status screen; on failure it shows an inline validation or service error. The
 * builder packs an order id, store id, hours and alternate support number into the arguments
 * bundle. onCreateView binds the views, turns those arguments into feedback metadata and header
 * text, then renders the international-callers line. A tap validates the number's 10-character
 * length locally, disables the button and starts loader id 1, whose callbacks re-enable the
 * button, finish the profiler, destroy the loader and then either navigate or show errors.
 */
package com.amazon.ihm.richard.customerservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.communication.utils.StringUtils;
import com.amazon.ihm.fence.BlockedForAbuseException;
import com.amazon.ihm.fence.FeedbackMessageMetadata;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.InitiateCustomerServiceCallOutput;
import com.amazon.ihm.fence.PhoneNumberValidationException;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.SpanUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupCallFragment extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SetupCallFragment.class);

    /**
     * These argument keys are shared by the builder, which writes them, and by initialize, which
     * reads them; a key is only written when its value is non-empty.
     */
    static final String ORDER_ID_ARGUMENT = "orderId";
    static final String STORE_ID_ARGUMENT = "storeId";
    public static final String HOURS_OF_OPERATION_ARGUMENT = "hoursOfOperation";
    static final String ALTERNATE_PHONE_ARGUMENT = "alternateSupportPhoneNumber";

    /**
     * Read from the arguments in initialize and used by setupInternationalCallersInfo; a null or
     * empty value hides the info line.
     */
    private String alternateSupportPhoneNumber;

    @Bind(R.id.call_cs_setup_call_button)
    Button callCustomerServiceButton;

    @Bind(R.id.call_cs_page_subheader)
    TextView callCustomerServiceInformationTextView;

    @Bind(R.id.call_cs_setup_call_service_error_body)
    TextView callCustomerServiceServiceErrorText;

    @Bind(R.id.call_cs_setup_call_number)
    EditText customerPhoneNumber;

    @Bind(R.id.call_cs_page_call_prompt_warning)
    TextView customerPhoneNumberPromptWarning;

    @Bind(R.id.call_cs_page_service_error_holder)
    View serviceErrorMessageHolder;

    /**
     * Built once per view in initialize from the order and store ids, and handed to every call
     * loader the callbacks create.
     */
    private FeedbackMessageMetadata feedbackMessageMetadata;

    /**
     * Receives the call-status fragment on success. onCreateView assigns the default
     * implementation, so setFragmentDelegate only takes effect when it is called after
     * onCreateView.
     */
    private FragmentDelegate fragmentDelegate;

    private FenceClient fenceClient;

    private MetricsFactory metricsFactory;

    private ClickstreamMetricsHelper clickstreamMetricsHelper;

    private PageLoadProfiler pageLoadProfiler;

    /**
     * Recreated on every tap in startCall and finished either there, when local validation fails,
     * or in one of the loader result callbacks.
     */
    private PageLoadProfiler initiateCallProfiler;

    /**
     * Assigned at the end of onCreateView and used only when validation fails, to announce the
     * error to screen readers.
     */
    private AccessibilityHelper accessibilityHelper;

    @Bind(R.id.call_cs_setup_call_international_callers)
    TextView internationalCallersInfo;

    /**
     * Both result paths re-enable the button and destroy the loader. That is what lets
     * handlePhoneNumberEntry see getLoader(1) return null again, and what lets the next tap create
     * a fresh loader with the current number.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<InitiateCustomerServiceCallOutput> initiateCallLoaderCallbacks =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<InitiateCustomerServiceCallOutput>() {
                @Override
                @SuppressWarnings("unchecked")
                public Loader<AsyncTaskResult<InitiateCustomerServiceCallOutput>> onCreateLoader(int id, Bundle args) {
                    // initLoader calls this only when no loader with id 1 exists. Because the
                    // result callbacks destroy the loader, it runs on every tap that passes
                    // validation and captures the field text as it is at that moment.
                    LOGGER.debug("onCreateLoader {}", InitiateCallLoader.class);

                    // Create the loader using the entered phone number and the feedback metadata
                    return new InitiateCallLoader(
                            getContext(),
                            fenceClient,
                            customerPhoneNumber.getText().toString(),
                            feedbackMessageMetadata);
                }

                @Override
                public void onLoaderReset(Loader<AsyncTaskResult<InitiateCustomerServiceCallOutput>> loader) {
                    LOGGER.debug("onLoaderReset: {}", loader.getClass());
                    // Do nothing. The return type can be null and there is no cleanup needed.
                }

                @Override
                protected void onLoadSuccess(
                        Loader<AsyncTaskResult<InitiateCustomerServiceCallOutput>> loader,
                        InitiateCustomerServiceCallOutput data) {
                    LOGGER.debug("onLoadSuccess: {}", loader.getClass());

                    callCustomerServiceButton.setEnabled(true);

                    // Finish profiling the initiate call request as a successful operation.
                    initiateCallProfiler.onSuccess();

                    // Clean up loader to avoid memory leaks
                    getLoaderManager().destroyLoader(loader.getId());

                    // The call context id from the response is the only data handed to the status
                    // screen.
                    String callContextId = data.getCallContextId();
                    CallStatusFragment callStatusFragment = CallStatusFragment.builder().withCallContextId(callContextId).build();

                    // Transition to page to check on call status
                    fragmentDelegate.loadFragmentLoaderCallback(getActivity(), callStatusFragment);

                    // Log clickstream event
                    clickstreamMetricsHelper.logAppEvent("CallCS", "Dialed");
                }

                @Override
                protected void onLoadFailure(Loader<AsyncTaskResult<InitiateCustomerServiceCallOutput>> loader, Exception e) {
                    LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);

                    // Starts true and is cleared for the two expected failures: a rejected number
                    // and a caller blocked for abuse. Example: a PhoneNumberValidationException
                    // shows the invalid-number warning, logs Error and is not reported, while any
                    // other failure that is not abuse blocking shows the service error, logs Error
                    // and is reported.
                    boolean reportErrorToDashboard = true;

                    // A rejection from the service reuses the same warning view and error
                    // background as local validation, but shows the invalid-number text instead of
                    // the 10-digit text.
                    if (e instanceof PhoneNumberValidationException) {
                        customerPhoneNumberPromptWarning.setText(R.string.call_cs_setup_call_prompt_error_invalid_number);
                        customerPhoneNumberPromptWarning.setVisibility(View.VISIBLE);
                        customerPhoneNumber.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_input_error));
                        reportErrorToDashboard = false;
                    } else {
                        // Any other exception type shows the service error box with the support
                        // email and hides any stale number warning.
                        initializeServiceErrorText();
                        serviceErrorMessageHolder.setVisibility(View.VISIBLE);
                        customerPhoneNumberPromptWarning.setText("");
                        customerPhoneNumberPromptWarning.setVisibility(View.GONE);
                    }

                    callCustomerServiceButton.setEnabled(true);

                    // Finish profiling the initiate call request as a failed operation.
                    initiateCallProfiler.onError(e);

                    // Clean up loader to avoid memory leaks
                    getLoaderManager().destroyLoader(loader.getId());

                    //Log clickstream event
                    if (e instanceof BlockedForAbuseException) {
                        reportErrorToDashboard = false;
                        clickstreamMetricsHelper.logAppEvent("CallCS", "Abuse");
                    } else {
                        clickstreamMetricsHelper.logAppEvent("CallCS", "Error");
                    }

                    // Report the error to the dashboard, if needed.
                    if (reportErrorToDashboard) {
                        new ErrorReporter(getActivity(), e, "CallCS", true).report();
                    }
                }
            };

    /**
     * initialize reads getArguments() without a null check, so a fragment needs the bundle this
     * builder sets.
     */
    public static SetupCallFragmentBuilder builder() {
        return new SetupCallFragmentBuilder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_cs_setup_call, container, false);
        // Binding must come before initialize and setupInternationalCallersInfo, because both
        // write to the bound text views.
        ButterKnife.bind(this, view);

        // Get the shared application context
        RichardApplication applicationContext = RichardApplication.fromContext(getActivity());

        // Get FENCE client for API calls
        fenceClient = applicationContext.getFenceClient();

        // Set this to a default fragment delegate
        // This can and should be overwritten and set by tests with a mock
        fragmentDelegate = new FragmentDelegateImpl();

        // Get the shared metrics factory.
        metricsFactory = applicationContext.getMetricsFactory();

        // Get the shared clickstream metrics helper.
        clickstreamMetricsHelper = applicationContext.getClickstreamMetricsHelper();

        // The page-load profiler spans only the argument parsing and is finished with onSuccess
        // once initialize returns.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "CallCustomerServicePageLoad" );
        initialize(getArguments());
        pageLoadProfiler.onSuccess();

        // Must follow initialize, which sets alternateSupportPhoneNumber.
        setupInternationalCallersInfo();

        accessibilityHelper = applicationContext.getAccessibilityHelper();

        return view;
    }

    /**
     * Shows the alternate support number for international callers, linked for dialing when the
     * device can handle a dial intent.
     */
    private void setupInternationalCallersInfo() {
        if (Strings.isNullOrEmpty(alternateSupportPhoneNumber)) {
            // If there is no alternate then we do not need an info box for rendering.
            // Note that we set it to invisible to make sure the position does not move.
            internationalCallersInfo.setVisibility(View.INVISIBLE);
            return;
        }

        // Example: the number 18005550100 becomes tel:18005550100. ACTION_DIAL opens the dialer
        // with the number filled in and does not place the call itself.
        Intent callPhoneNumberIntent = new Intent(Intent.ACTION_DIAL,
                Uri.parse(new StringBuilder().append("tel:").append(alternateSupportPhoneNumber).toString()));
        // Stays null when nothing on the device can dial, in which case no click handler or
        // movement method is installed.
        ClickableSpan clickableSpan = null;
        if (AndroidUtils.canHandleIntent(getContext().getPackageManager(), callPhoneNumberIntent)) {
            // A zero-valued counter is recorded when the link is shown and a one-valued counter on
            // each tap, so the counter's samples show how often a displayed link gets used.
            MetricsHelper.recordCounter(metricsFactory,
                    "CallCustomerServicePageLoad",
                    "ClickedInternationalNumber", 0.0);
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Log the click on this number.
                    MetricsHelper.recordCounter(metricsFactory,
                            "CallCustomerServicePageLoad",
                            "ClickedInternationalNumber", 1.0);
                    startActivity(callPhoneNumberIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws the link in the app's link color without the default underline.
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.link));
                }

            };
            // Without LinkMovementMethod the TextView would not route touches to the
            // ClickableSpan.
            internationalCallersInfo.setMovementMethod(LinkMovementMethod.getInstance());
        }
        Spanned alternate = SpanUtils.createSpannedFrom(alternateSupportPhoneNumber, clickableSpan);

        // expandTemplate puts the spanned number in place of the ^1 placeholder in the string
        // resource and keeps its span in the result.
        CharSequence fullString = TextUtils.expandTemplate(getString(R.string.call_cs_setup_call_international_callers_info), alternate);
        internationalCallersInfo.setText(fullString);
    }

    /**
     * Fills the service error body with the support email address. When an email app exists, it
     * also makes the address inside the text tappable, opening a compose screen addressed to it.
     */
    private void initializeServiceErrorText() {
        final String supportEmailAddress = getString(R.string.support_email_address);
        String htmlFormatted = getString(R.string.call_cs_setup_call_service_error_body, supportEmailAddress);
        SpannableString latestNewsText = new SpannableString(htmlFormatted);
        if (AndroidUtils.canHandleEmailIntent(getContext())) {
            // Finds the address inside the formatted string. For example, in "Write to X for help"
            // the span runs from the index of X to that index plus X's length. If the address is
            // not found, the text is shown with no link.
            int startIndex = htmlFormatted.indexOf(supportEmailAddress);
            if (startIndex != -1) {
                int endIndex = startIndex + supportEmailAddress.length();
                latestNewsText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent emailIntent = AndroidUtils.getEmailIntent(new String[]{supportEmailAddress}, "", "");
                        startActivity(emailIntent);
                    }
                }, startIndex, endIndex, 0);
                callCustomerServiceServiceErrorText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            LOGGER.warn("Device does not support email intent.");
        }
        callCustomerServiceServiceErrorText.setText(latestNewsText);
    }

    /**
     * Turns the arguments bundle into feedback metadata and header text. Missing or empty order
     * and store ids are left out of the map, so the metadata carries zero, one or two entries,
     * always under the CALL_CS feedback type.
     */
    private void initialize(Bundle queryParameters) {
        FeedbackMessageMetadata.FeedbackType feedbackType = FeedbackMessageMetadata.FeedbackType.CALL_CS;
        ImmutableMap.Builder<String, String> feedbackMetadata = ImmutableMap.builder();

        alternateSupportPhoneNumber = queryParameters.getString(ALTERNATE_PHONE_ARGUMENT);

        String orderId = queryParameters.getString(ORDER_ID_ARGUMENT);
        if (!Strings.isNullOrEmpty(orderId)) {
            feedbackMetadata.put(FeedbackMessageMetadata.FeedbackMetadataKeys.OrderId.name(), orderId);
        }

        String storeId = queryParameters.getString(STORE_ID_ARGUMENT);
        if (!Strings.isNullOrEmpty(storeId)) {
            feedbackMetadata.put(FeedbackMessageMetadata.FeedbackMetadataKeys.StoreId.name(), storeId);
        }

        feedbackMessageMetadata = new FeedbackMessageMetadata(feedbackType.name(), feedbackMetadata.build());

        String hoursOfOperation = queryParameters.getString(HOURS_OF_OPERATION_ARGUMENT);

        // When the hours are missing, the subheader keeps the text from the layout.
        if (!Strings.isNullOrEmpty(hoursOfOperation)) {
            callCustomerServiceInformationTextView.setText(getString(R.string.call_cs_setup_call_subheader, hoursOfOperation));
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields once the view hierarchy is gone.
        ButterKnife.unbind(this);
    }

    /**
     * Clears the previous service error and validates locally. Only when that passes does it hide
     * the keyboard, disable the button and start the request.
     */
    @OnClick(R.id.call_cs_setup_call_button)
    void startCall() {
        //initialize the page load profiler.
        initiateCallProfiler = new PageLoadProfiler(metricsFactory, "InitiateCustomerServiceCall" );
        // Clear the previous error
        serviceErrorMessageHolder.setVisibility(View.GONE);

        if (!validateCustomerNumberInput()) {
            // A local validation failure is recorded as an error with no exception.
            initiateCallProfiler.onError(null);
            // The entered number is invalid, so no call is started
            return;
        }
        AndroidUtils.hideSoftInput(getActivity());
        // Stays disabled while the request runs. handlePhoneNumberEntry also keeps it disabled
        // while loader 1 exists, so typing cannot re-enable it in the middle of a request.
        callCustomerServiceButton.setEnabled(false);

        // initLoader would reuse an existing loader with id 1, and forceLoad starts its background
        // work. Because the result callbacks destroy the loader, each tap gets a new one.
        getLoaderManager().initLoader(1,
                null,
                initiateCallLoaderCallbacks).forceLoad();
    }

    /**
     * Checks only the length. Example: 2065550100 passes, while +12065550100 and 206-555-0100,
     * each 12 characters, fail. The characters themselves are not checked, so any 10 pass.
     */
    private boolean isValidPhoneNumber() {
        // The number is expected to have 10 characters, without an international "+1" code prepended
        String phoneNumber = customerPhoneNumber.getText().toString();
        return !StringUtils.isNullOrEmpty(phoneNumber) && phoneNumber.length() == 10;
    }


    /**
     * Resets the field background first so an earlier error highlight clears on valid input. On
     * failure it shows the 10-digit warning, sets the error background and makes the screen reader
     * announcement; on success the warning is hidden.
     */
    private boolean validateCustomerNumberInput() {
        customerPhoneNumber.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_input));
        boolean validPhoneNumber = isValidPhoneNumber();
        if (!validPhoneNumber) {
            customerPhoneNumberPromptWarning.setText(R.string.call_cs_setup_call_prompt_error_10_digit_required);
            customerPhoneNumber.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_input_error));
            // Send a11y announcement for screen reader
            accessibilityHelper.sendAccessibilityAnnouncement(getString(R.string.call_cs_setup_call_prompt_error_10_digit_required));
        }
        customerPhoneNumberPromptWarning.setVisibility(validPhoneNumber ? View.GONE : View.VISIBLE);
        return validPhoneNumber;
    }

    /**
     * Runs after every edit of the number field, including text set by code, so the button state
     * always follows the field.
     */
    @OnTextChanged(value = R.id.call_cs_setup_call_number, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void handlePhoneNumberEntry() {
        // Enabled whenever there is any text and no call request is running. The 10-character
        // rule is only applied on tap, so a short number gets the warning message instead of a
        // disabled button.
        callCustomerServiceButton.setEnabled(customerPhoneNumber.getText().length() > 0
                && getLoaderManager().getLoader(1) == null);
    }

    void setFragmentDelegate(FragmentDelegate fragmentDelegate) {
        this.fragmentDelegate = fragmentDelegate;
    }

    @Override
    public int getHeader() {
        return R.string.call_cs_setup_call_title;
    }

    /**
     * Collects optional arguments and writes only non-empty ones to the bundle, so the
     * null-or-empty checks in initialize treat a blank value the same as an unset one.
     */
    public static final class SetupCallFragmentBuilder {
        private String orderId;
        private String storeId;
        private String hoursOfOperation;
        private String alternateSupportPhoneNumber;

        private SetupCallFragmentBuilder() {
        }

        public SetupCallFragmentBuilder withHoursOfOperation(String hoursOfOperation) {
            this.hoursOfOperation = hoursOfOperation;
            return this;
        }

        public SetupCallFragmentBuilder withOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public SetupCallFragmentBuilder withStoreId(String storeId) {
            this.storeId = storeId;
            return this;
        }

        public SetupCallFragmentBuilder withAlternateSupportPhoneNumber(String alternateSupportPhoneNumber) {
            this.alternateSupportPhoneNumber = alternateSupportPhoneNumber;
            return this;
        }

        public SetupCallFragment build() {
            Bundle queryParameters = new Bundle();

            if (!Strings.isNullOrEmpty(orderId)) {
                queryParameters.putString(ORDER_ID_ARGUMENT, orderId);
            }

            if (!Strings.isNullOrEmpty(storeId)) {
                queryParameters.putString(STORE_ID_ARGUMENT, storeId);
            }

            if (!Strings.isNullOrEmpty(hoursOfOperation)) {
                queryParameters.putString(HOURS_OF_OPERATION_ARGUMENT, hoursOfOperation);
            }

            if (!Strings.isNullOrEmpty(alternateSupportPhoneNumber)) {
                queryParameters.putString( ALTERNATE_PHONE_ARGUMENT, alternateSupportPhoneNumber);
            }

            SetupCallFragment setupCallFragment = new SetupCallFragment();
            setupCallFragment.setArguments(queryParameters);
            return setupCallFragment;
        }
    }
}
