/*
 * Shows a screen where the user types a feedback or customer-service message and submits it
 * through FenceClient. The static builder packs the feedback type and optional order, store, item,
 * title and image values into the fragment arguments. onCreateView binds the views and calls
 * initialize, which turns those arguments into a FeedbackMessageMetadata and picks one of three
 * layouts; for the EMAIL_CS type it also starts loader 1 to show the customer's name and email.
 * Clicking send starts loader 2, whose callbacks either confirm with a notification and close the
 * screen, or show a retry/cancel error. onDetach logs whether the message was sent or abandoned.
 */
package com.amazon.ihm.richard.customerservice;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FeedbackMessageMetadata;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.authentication.CustomerInformation;
import com.amazon.ihm.richard.authentication.CustomerInformationLoader;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.glide.GlideApp;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.DefaultTextWatcher;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.views.EditTextWithCharacterCount;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendEmailFeedbackFragment extends RichardFragmentBase {

    /**
     * Largest feedback length this class allows; onCreateView passes the smaller of 500 and this
     * value to the editor.
     */
    public static final int MAX_FEEDBACK_LENGTH = 1024;

    private static final Logger LOGGER = LoggerFactory.getLogger(SendEmailFeedbackFragment.class);

    // argument keys
    static final String FEEDBACK_TYPE_ARGUMENT = "feedbackType";
    /**
     * The optional keys below are written by the builder only when their values are non-empty, so
     * initialize reads null for any value that was not supplied.
     */
    static final String ORDER_ID_ARGUMENT = "orderId";
    static final String STORE_ID_ARGUMENT = "storeId";
    static final String ITEM_ASIN_ARGUMENT = "itemAsin";
    static final String ITEM_IMAGE_URL_ARGUMENT = "itemImageUrl";
    static final String ITEM_TITLE_ARGUMENT = "itemTitle";

    /**
     * fenceClient goes to both loaders, and authenticationManager only to the customer-information
     * loader. Both are set in onCreateView before any loader starts.
     */
    private FenceClient fenceClient;
    private AuthenticationManager authenticationManager;

    /**
     * The view fields are filled by the view binder and are valid only between onCreateView and
     * onDestroyView.
     */
    @Bind(R.id.send_feedback_top_gutter)
    View topGutter;

    @Bind(R.id.send_email_feedback_from_name_heading)
    View nameHeading;

    @Bind(R.id.customer_name)
    TextView customerNameTextView;

    @Bind(R.id.send_email_feedback_from_email_heading)
    View emailHeading;

    @Bind(R.id.customer_email_address)
    TextView customerEmailAddressTextView;

    @Bind(R.id.edit_feedback)
    EditTextWithCharacterCount editFeedbackView;

    @Bind(R.id.send_feedback_button)
    Button sendFeedbackButton;

    @Bind(R.id.refund_item_container)
    View itemContainerView;

    @Bind(R.id.refund_item_title)
    TextView itemTitleTextView;

    private MetricsFactory metricsFactory;

    /**
     * Holds the feedback type and metadata map built by initialize. isEmailCs, the submit loader
     * and onDetach all read it, so it must be set before any of them run.
     */
    private FeedbackMessageMetadata feedbackMessageMetadata;

    /**
     * pageLoadProfiler completes either at once or when loader 1 reports back.
     * submitFeedbackProfiler is replaced on every submit attempt, including retries.
     */
    private PageLoadProfiler pageLoadProfiler;
    private PageLoadProfiler submitFeedbackProfiler;

    /**
     * Set only after a successful submit; onDetach reports Sent when it is true and Abandoned
     * otherwise.
     */
    private boolean feedbackSent;

    private AccessibilityHelper accessibilityHelper;

    /**
     * Callbacks for loader 1, used only for the EMAIL_CS type, which fill in the signed-in
     * customer's name and email.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<CustomerInformation> customerInformationLoaderCallbacks
            = new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<CustomerInformation>() {

        @Override
        public Loader<AsyncTaskResult<CustomerInformation>> onCreateLoader(
                int id, Bundle args) {

            LOGGER.debug("onCreateLoader {}", CustomerInformationLoader.class);

            // pageLoadProfiler must already exist here, which is why onCreateView creates it
            // before starting this loader.
            return new CustomerInformationLoader(getContext(), authenticationManager, true, fenceClient,
                    pageLoadProfiler.getMetricEvent());
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<CustomerInformation>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
        }

        @Override
        protected void onLoadSuccess(
                Loader<AsyncTaskResult<CustomerInformation>> loader, CustomerInformation data) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());

            String customerName = data.getName();

            // A null or empty value falls back to the unavailable text. Name and email are checked
            // separately, so one missing value does not hide the other.
            boolean nameAvailable = !Strings.isNullOrEmpty(customerName);
            customerNameTextView.setText(nameAvailable ? customerName : getString(R.string.send_feedback_name_unavailable));
            String customerEmailAddress = data.getEmailAddress();
            boolean emailAddressAvailable = !Strings.isNullOrEmpty(customerEmailAddress);
            customerEmailAddressTextView.setText(emailAddressAvailable ? customerEmailAddress : getString(R.string.send_feedback_email_address_unavailable));
            pageLoadProfiler.onSuccess();
        }

        @Override
        protected void onLoadFailure(
                Loader<AsyncTaskResult<CustomerInformation>> loader, Exception e) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);

            customerNameTextView.setText(R.string.send_feedback_name_unavailable);
            customerEmailAddressTextView.setText(R.string.send_feedback_email_address_unavailable);

            // After a failure the page load is still reported through onSuccess, and the failure
            // is recorded only through these two counters.
            pageLoadProfiler.getMetricEvent().addCounter("CustomerNameLoadFailure", 1.0);
            pageLoadProfiler.getMetricEvent().addCounter("CustomerEmailAddressLoadFailure", 1.0);
            pageLoadProfiler.onSuccess();
        }
    };

    /**
     * Callbacks for loader 2, which sends the typed text together with feedbackMessageMetadata.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks submitFeedbackLoaderCallbacks = new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<Void>() {

        @Override
        public Loader<AsyncTaskResult<Void>> onCreateLoader(
                int id, Bundle args) {

            LOGGER.debug("onCreateLoader {}", SubmitSendEmailFeedbackLoader.class);

            // The text is read when the loader is created, not when it runs. Both result callbacks
            // destroy the loader, so the next submit creates a new one with the current text
            // instead of initLoader reusing this one.
            String userFeedback = editFeedbackView.getText().toString();

            return new SubmitSendEmailFeedbackLoader(getContext(),fenceClient, userFeedback, feedbackMessageMetadata);

        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<Void>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
        }

        @Override
        protected void onLoadSuccess(
                Loader<AsyncTaskResult<Void>> loader, Void data) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());

            // Recorded for onDetach, which then logs Sent instead of Abandoned.
            feedbackSent = true;
            // The confirmation text differs between the customer-service email type and general
            // feedback.
            int resourceId = isEmailCs() ? R.string.email_customer_service_success : R.string.send_feedback_success;
            InAppNotification.Message message = new InAppNotification.Message(resourceId, R.color.snackbar_confirmation_text);
            InAppNotification.Builder builder = new InAppNotification.Builder(getActivity(), R.color.snackbar_confirmation_background, message);
            builder.enqueue();
            // Destroying loader 2 frees its id, which handleFeedbackTextChanged checks, and forces
            // a fresh loader on the next submit.
            getLoaderManager().destroyLoader(loader.getId());
            submitFeedbackProfiler.onSuccess();
            dismissFragment();
        }

        @Override
        protected void onLoadFailure(
                Loader<AsyncTaskResult<Void>> loader, Exception e) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);

            // The button stays disabled after a failure until the user answers the error dialog:
            // retry calls submitFeedback again with the current text, and cancel re-enables the
            // button.
            getLoaderManager().destroyLoader(loader.getId());
            submitFeedbackProfiler.onError(e);
            new ErrorBuilder(getActivity(), e)
                    .withFeature("EmailFeedback")
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            submitFeedback();
                        }
                    })
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            sendFeedbackButton.setEnabled(true);
                        }
                    })
                    .build()
                    .show();
        }
    };

    public static SendEmailFeedbackFragmentBuilder builder() {
        return new SendEmailFeedbackFragmentBuilder();
    }

    @Override
    public int getHeader() {
        // Chooses the title from the feedback type, so it relies on initialize having set
        // feedbackMessageMetadata.
        return isEmailCs() ? R.string.send_feedback_title_email_us : R.string.send_feedback_title_whats_on_your_mind;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.send_email_feedback, container, false);

        // Views must be bound before initialize, which sets their visibility, text and hints.
        ButterKnife.bind(this, view);

        RichardApplication application = RichardApplication.fromContext(getActivity());
        fenceClient = application.getFenceClient();
        authenticationManager = application.getAuthenticationManager();
        metricsFactory = application.getMetricsFactory();

        // Created before loader 1 starts, because onCreateLoader reads its metric event.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "SubmitFeedbackPageLoad");
        accessibilityHelper = application.getAccessibilityHelper();

        initialize(getArguments());

        // With MAX_FEEDBACK_LENGTH at 1024, this yields 500, so the editor allows 500 characters.
        int maxLength = Math.min(500, MAX_FEEDBACK_LENGTH);
        editFeedbackView.setMaxLength(maxLength);

        boolean isEmailCs = isEmailCs();
        int buttonTextRes = isEmailCs ? R.string.email_cs_button : R.string.send_feedback_button;
        sendFeedbackButton.setText(buttonTextRes);
        // Gives screen readers a hint about why the button is disabled, which it is whenever the
        // text box is empty.
        accessibilityHelper.addToAccessibilityAnnouncementOfDisabledView(sendFeedbackButton, getString(R.string.send_feedback_disabled_hint));


        // Runs once before the listener is added, so the button starts disabled for an empty box;
        // the listener then keeps it in step with every edit.
        handleFeedbackTextChanged();

        editFeedbackView.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                handleFeedbackTextChanged();
            }
        });

        // Only EMAIL_CS needs the customer's name and email, so other types count the page as
        // loaded at once. forceLoad starts the fetch right away, even when initLoader hands back
        // an existing loader 1.
        if (isEmailCs) {
            getLoaderManager()
                    .initLoader(1, null, customerInformationLoaderCallbacks)
                    .forceLoad();
        } else {
            pageLoadProfiler.onSuccess();
        }

        return view;
    }

    /**
     * Parses the arguments into feedbackMessageMetadata and sets up the layout for one of three
     * cases. Missing arguments and an unknown type both give EMAIL_CS, and the unknown case also
     * raises a dCheck. Only non-empty order, store, item and title values enter the metadata map.
     * For example, WHATS_ON_YOUR_MIND with a title but no image URL keeps the title in the
     * metadata but takes the last branch, which hides the item container.
     */
    private void initialize(Bundle arguments) {

        FeedbackMessageMetadata.FeedbackType feedbackType;
        ImmutableMap.Builder feedbackMetadataBuilder = ImmutableMap.builder();
        String itemTitle = null;
        String itemImage = null;
        boolean isItemAvailable = false;
        if (arguments == null) {
            feedbackType = FeedbackMessageMetadata.FeedbackType.EMAIL_CS;
        } else {

            // Calling equals on the enum name against the raw argument value turns a missing or
            // non-string entry into a simple mismatch, which falls through to the default.
            if(FeedbackMessageMetadata.FeedbackType.EMAIL_CS.name().equals(arguments.get(FEEDBACK_TYPE_ARGUMENT))) {
                feedbackType = FeedbackMessageMetadata.FeedbackType.EMAIL_CS;
            } else if(FeedbackMessageMetadata.FeedbackType.WHATS_ON_YOUR_MIND.name().equals(arguments.get(FEEDBACK_TYPE_ARGUMENT))) {
                feedbackType = FeedbackMessageMetadata.FeedbackType.WHATS_ON_YOUR_MIND;
            } else {
                AndroidUtils.dCheck(LOGGER, "Feedback type not specified. Defaulting to EMAIL_CS.");
                feedbackType = FeedbackMessageMetadata.FeedbackType.EMAIL_CS;
            }

            String orderId = arguments.getString(ORDER_ID_ARGUMENT);
            if(!Strings.isNullOrEmpty(orderId)) {
                feedbackMetadataBuilder.put(FeedbackMessageMetadata.FeedbackMetadataKeys.OrderId.name(), orderId);
            }

            String storeId = arguments.getString(STORE_ID_ARGUMENT);
            if(!Strings.isNullOrEmpty(storeId)) {
                feedbackMetadataBuilder.put(FeedbackMessageMetadata.FeedbackMetadataKeys.StoreId.name(), storeId);
            }

            String itemAsin = arguments.getString(ITEM_ASIN_ARGUMENT);
            if(!Strings.isNullOrEmpty(itemAsin)) {
                feedbackMetadataBuilder.put(FeedbackMessageMetadata.FeedbackMetadataKeys.Asin.name(), itemAsin);
            }

            itemTitle = arguments.getString(ITEM_TITLE_ARGUMENT);
            if(!Strings.isNullOrEmpty(itemTitle)) {
                feedbackMetadataBuilder.put(FeedbackMessageMetadata.FeedbackMetadataKeys.AsinTitle.name(), itemTitle);
            }

            itemImage = arguments.getString(ITEM_IMAGE_URL_ARGUMENT);
            isItemAvailable= !Strings.isNullOrEmpty(itemTitle) && !Strings.isNullOrEmpty(itemImage);


        }

        // The map may be empty, for example when no arguments were given or every optional value
        // was empty.
        feedbackMessageMetadata = new FeedbackMessageMetadata(feedbackType.name(), feedbackMetadataBuilder.build());

        // feedbackType can only be EMAIL_CS or WHATS_ON_YOUR_MIND here, so the final branch covers
        // WHATS_ON_YOUR_MIND without both a title and an image URL.
        if(feedbackType.equals(FeedbackMessageMetadata.FeedbackType.WHATS_ON_YOUR_MIND) && isItemAvailable) {

            nameHeading.setVisibility(View.GONE);
            emailHeading.setVisibility(View.GONE);

            itemTitleTextView.setText(itemTitle);

            // The image view is looked up inside the item container rather than bound as a field.
            // Glide shows the no_image drawable if the URL fails to load.
            ImageView itemImageView = ButterKnife.findById(itemContainerView, R.id.refund_item_image);

            GlideApp.with(this)
                    .load(itemImage)
                    .error(R.drawable.no_image)
                    .into(itemImageView);

            itemContainerView.setVisibility(View.VISIBLE);

            editFeedbackView.setHint(R.string.send_feedback_whats_on_your_mind_hint);

            topGutter.setVisibility(View.GONE);

        } else if(feedbackType.equals(FeedbackMessageMetadata.FeedbackType.EMAIL_CS)) {
            topGutter.setVisibility(View.VISIBLE);

            // name/email are filled in once the customer information loads

            nameHeading.setVisibility(View.VISIBLE);
            emailHeading.setVisibility(View.VISIBLE);
            itemContainerView.setVisibility(View.GONE);

            editFeedbackView.setHint(R.string.send_feedback_email_us_hint);

        } else {
            topGutter.setVisibility(View.VISIBLE);

            nameHeading.setVisibility(View.GONE);
            emailHeading.setVisibility(View.GONE);
            itemContainerView.setVisibility(View.GONE);

            editFeedbackView.setHint(R.string.send_feedback_whats_on_your_mind_hint);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The event name is the display string of the stored type, parsed back from its name, so
        // onCreateView must have set feedbackMessageMetadata before the fragment detaches.
        RichardApplication.fromContext(getActivity()).getClickstreamMetricsHelper().logAppEvent(FeedbackMessageMetadata.FeedbackType.parse(feedbackMessageMetadata.getType()).getDisplayString(), feedbackSent ? "Sent" : "Abandoned");
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields so nothing refers to the discarded views.
        ButterKnife.unbind(this);
    }

    private boolean isEmailCs() {
        return FeedbackMessageMetadata.FeedbackType.EMAIL_CS.name().equals(feedbackMessageMetadata.getType());
    }

    /**
     * Bound to the send button and also called from the error dialog's retry action. Disabling the
     * button first, together with loader 2 now existing, keeps handleFeedbackTextChanged from
     * re-enabling it while the request runs.
     */
    @OnClick(R.id.send_feedback_button) void submitFeedback() {
        submitFeedbackProfiler = new PageLoadProfiler(metricsFactory, "SubmitFeedback");
        sendFeedbackButton.setEnabled(false);
        getLoaderManager()
                .initLoader(2, null, submitFeedbackLoaderCallbacks)
                .forceLoad();
    }

    private void handleFeedbackTextChanged() {
        boolean hasUserInput = editFeedbackView.getText().length() > 0;
        // The button is enabled only when there is text and no submit loader exists. For example,
        // typing during a running submit leaves it disabled, because getLoader(2) is non-null.
        sendFeedbackButton.setEnabled(hasUserInput && getLoaderManager().getLoader(2) == null);
    }

    /**
     * Collects the arguments for a new fragment. The feedback type is required, and build fails
     * through checkNotNull if withFeedbackType was never called. The other values are optional and
     * are skipped when null or empty, which matches how initialize treats absent keys.
     */
    static public final class SendEmailFeedbackFragmentBuilder {

        private FeedbackMessageMetadata.FeedbackType feedbackType;
        private String orderId;
        private String storeId;
        private String itemAsin;
        private String itemImageUrl;
        private String itemTitle;

        private SendEmailFeedbackFragmentBuilder() {
        }

        public SendEmailFeedbackFragmentBuilder withFeedbackType(FeedbackMessageMetadata.FeedbackType val) {
            feedbackType = val;
            return this;
        }

        public SendEmailFeedbackFragmentBuilder withOrderId(String val) {
            orderId = val;
            return this;
        }

        public SendEmailFeedbackFragmentBuilder withStoreId(String val) {
            storeId = val;
            return this;
        }

        public SendEmailFeedbackFragmentBuilder withItemAsin(String val) {
            itemAsin = val;
            return this;
        }

        public SendEmailFeedbackFragmentBuilder withItemImageUrl(String val) {
            itemImageUrl = val;
            return this;
        }

        public SendEmailFeedbackFragmentBuilder withItemTitle(String val) {
            itemTitle = val;
            return this;
        }

        public SendEmailFeedbackFragment build() {

            Bundle bundle = new Bundle();

            bundle.putString(FEEDBACK_TYPE_ARGUMENT, Preconditions.checkNotNull(feedbackType).name());

            if(!Strings.isNullOrEmpty(orderId)) {
                bundle.putString(ORDER_ID_ARGUMENT, orderId);
            }

            if(!Strings.isNullOrEmpty(storeId)) {
                bundle.putString(STORE_ID_ARGUMENT, storeId);
            }

            if(!Strings.isNullOrEmpty(itemAsin)) {
                bundle.putString(ITEM_ASIN_ARGUMENT, itemAsin);
            }

            // The item preview needs both the image URL and the title. A title alone still reaches
            // the metadata, while an image URL alone changes nothing on screen.
            if(!Strings.isNullOrEmpty(itemImageUrl)) {
                bundle.putString(ITEM_IMAGE_URL_ARGUMENT, itemImageUrl);
            }

            if(!Strings.isNullOrEmpty(itemTitle)) {
                bundle.putString(ITEM_TITLE_ARGUMENT, itemTitle);
            }

            SendEmailFeedbackFragment fragment = new SendEmailFeedbackFragment();
            // The values travel as fragment arguments, so initialize reads them back when
            // onCreateView runs.
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
