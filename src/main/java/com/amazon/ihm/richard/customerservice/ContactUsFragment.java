/*
 * Shows the customer service contact options and sends taps to the email, feedback and call-setup
 * screens, carrying an optional order id, store id and ASIN from the fragment's arguments. When
 * the view is created, it fetches phone support availability in the background. The result decides
 * whether the call button is enabled and fills in the hours text, and it is kept so that a later
 * call tap can pass the hours and alternate number on. Until that load finishes, or if it fails,
 * the call button stays enabled with the hours hidden. Instances are made through the builder, and
 * onCreateView reads back the bundle keys the builder writes.
 */
package com.amazon.ihm.richard.customerservice;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FeedbackMessageMetadata;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetCustomerServicePhoneSupportAvailabilityV2Output;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactUsFragment extends RichardFragmentBase {
    /**
     * Sample uri: richard://settings/contactus
     */
    public static final String INTENT_DATA_CONTACT_US = "richard://settings/contactus";
    private static final Logger LOGGER = LoggerFactory.getLogger(ContactUsFragment.class);
    /**
     * These bundle keys are written by ContactUsFragmentBuilder.build and read in onCreateView, so
     * both sides must use the same constants.
     */
    static final String ORDER_ID_ARGUMENT = "orderId";
    static final String STORE_ID_ARGUMENT = "storeId";
    static final String ASIN_ARGUMENT = "asin";

    /**
     * The bound fields are package-visible so the view binder can assign them; they are null
     * except between onCreateView and onDestroyView.
     */
    @Bind(R.id.contact_us_email_cs_button)
    View emailCustomerServiceButton;
    @Bind(R.id.contact_us_call_cs_label)
    TextView callCustomerServiceLabel;
    @Bind(R.id.contact_us_call_cs_button)
    View callCustomerServiceButton;
    @Bind(R.id.contact_us_call_cs_hours)
    TextView callCustomerServiceHours;
    @Bind(R.id.contact_us_whats_on_your_mind_button)
    View whatsOnYourMindButton;

    private String orderId;
    private String asin;
    private String storeId;
    /**
     * Both stay null until the availability load succeeds, and are then forwarded to
     * SetupCallFragment when the call button is tapped.
     */
    private String hoursOfOperation;
    private String alternateSupportPhoneNumber;

    //Android/Amazon service dependencies
    private FenceClient fenceClient;
    private MetricsFactory metricsFactory;
    private PageLoadProfiler pageLoadProfiler;

    //Used to load fragments on button clicks. This can be overridden in tests
    private RichardFragmentBase.FragmentDelegate fragmentDelegate = new FragmentDelegateImpl();

    /**
     * Callbacks for the availability loader. Both outcomes report through pageLoadProfiler, with a
     * HoursOfOperationLoadFailure counter of 0 on success and 1 on failure.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks callCSHoursOfOperationLoaderCallbacks = new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<GetCustomerServicePhoneSupportAvailabilityV2Output>() {
        @Override
        public Loader<AsyncTaskResult<GetCustomerServicePhoneSupportAvailabilityV2Output>> onCreateLoader(int id, Bundle args) {
            LOGGER.debug("onCreateLoader {}", ContactUsHoursOfOperationLoader.class);
            // Reads fenceClient when the loader is created, so onCreateView must assign it before
            // the loader is started.
            return new ContactUsHoursOfOperationLoader(getContext(), fenceClient);
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<GetCustomerServicePhoneSupportAvailabilityV2Output>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader.getClass());
        }

        @Override
        protected void onLoadSuccess(Loader<AsyncTaskResult<GetCustomerServicePhoneSupportAvailabilityV2Output>> loader, GetCustomerServicePhoneSupportAvailabilityV2Output output) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());
            hoursOfOperation = output.getHourOfOperationSummary();
            alternateSupportPhoneNumber = output.getAlternateSupportPhoneNumber();
            // isCurrentlyAvailable alone decides the button state; an empty summary hides the
            // hours text even when the load succeeds.
            updateHoursOfOperationButton(output.isCurrentlyAvailable(), hoursOfOperation);
            pageLoadProfiler.getMetricEvent().addCounter("HoursOfOperationLoadFailure", 0.0);
            pageLoadProfiler.onSuccess();
        }

        @Override
        protected void onLoadFailure(Loader<AsyncTaskResult<GetCustomerServicePhoneSupportAvailabilityV2Output>> loader, Exception e) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);

            // On failure the screen falls back to its pre-load state: enabled button and no hours.
            // The stored hours and number keep whatever they held, which is null on a fresh
            // fragment.
            updateHoursOfOperationButton(true, null);
            pageLoadProfiler.getMetricEvent().addCounter("HoursOfOperationLoadFailure", 1.0);
            pageLoadProfiler.onSuccess(); //call onSuccess so the metric event is still written
        }
    };

    public static ContactUsFragmentBuilder builder() {
        return new ContactUsFragmentBuilder();
    }

    /**
     * Constructor is used by android to replace saved fragments that are lost due to configuration changes on Activities
     * (like rotating the device between portrait and landscape). Do not use it directly, use the builder instead.
     * @see ContactUsFragment.ContactUsFragmentBuilder
     */
    public ContactUsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact_us,  container, false);
        // Binding must happen before updateHoursOfOperationButton further down, because that
        // method writes to the bound views.
        ButterKnife.bind(this, view);

        // The services are fetched before the loader is started, because onCreateLoader and the
        // load callbacks use fenceClient and pageLoadProfiler. The later forceLoad runs a fetch
        // each time the view is created, even when initLoader hands back an existing loader with
        // id 1.
        RichardApplication application = RichardApplication.fromContext(getActivity());
        fenceClient = application.getFenceClient();
        metricsFactory = application.getMetricsFactory();
        pageLoadProfiler = new PageLoadProfiler(this.metricsFactory, "ContactUsPage");

        // Arguments are absent when the fragment is created without the builder, and the builder
        // leaves out empty values; in either case the matching id stays null and is passed on as
        // null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            orderId = arguments.getString(ORDER_ID_ARGUMENT);
            storeId = arguments.getString(STORE_ID_ARGUMENT);
            asin = arguments.getString(ASIN_ARGUMENT);
        }

        //show the call button enabled without hours until data comes back
        updateHoursOfOperationButton(true, null);
        //load call cs button(s)
        getLoaderManager().initLoader(1, null, callCSHoursOfOperationLoaderCallbacks).forceLoad();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the bound view fields so the fragment keeps no references into the destroyed view
        // hierarchy.
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.contact_us_email_cs_button)
    void onEmailCustomerServiceButton()
    {
        // The email and feedback handlers build the same screen and differ only in feedback type;
        // the ids are passed as read from the arguments, null when absent.
        SendEmailFeedbackFragment fragment = SendEmailFeedbackFragment.builder()
                .withFeedbackType(FeedbackMessageMetadata.FeedbackType.EMAIL_CS)
                .withOrderId(orderId)
                .withStoreId(storeId)
                .withItemAsin(asin)
                .build();

        fragmentDelegate.loadFragment(getActivity(), fragment);
    }

    @OnClick(R.id.contact_us_whats_on_your_mind_button)
    void onSendFeedbackButton()
    {
        SendEmailFeedbackFragment fragment = SendEmailFeedbackFragment.builder()
                .withFeedbackType(FeedbackMessageMetadata.FeedbackType.WHATS_ON_YOUR_MIND)
                .withOrderId(orderId)
                .withStoreId(storeId)
                .withItemAsin(asin)
                .build();

        fragmentDelegate.loadFragment(getActivity(), fragment);
    }

    @OnClick(R.id.contact_us_call_cs_button)
    void onCallCustomerServiceButton() {
        // hoursOfOperation and alternateSupportPhoneNumber are still null if this is tapped before
        // the availability load succeeds.
        SetupCallFragment fragment = SetupCallFragment.builder()
                                        .withHoursOfOperation(hoursOfOperation)
                                        .withOrderId(orderId)
                                        .withStoreId(storeId)
                                        .withAlternateSupportPhoneNumber(alternateSupportPhoneNumber)
                                        .build();
        fragmentDelegate.loadFragment(getActivity(), fragment);
    }

    /**
     * The parameter shadows the field; callers pass either the loaded summary or null. For
     * example, (true, null) hides the hours with INVISIBLE, which keeps their layout space, and
     * enables the button.
     */
    private void updateHoursOfOperationButton(boolean isCurrentlyAvailable, String hoursOfOperation) {
        if (Strings.isNullOrEmpty(hoursOfOperation)) {
            callCustomerServiceHours.setVisibility(View.INVISIBLE);
        } else {
            callCustomerServiceHours.setText(hoursOfOperation);
            callCustomerServiceHours.setVisibility(View.VISIBLE);
        }

        setButtonEnabled(isCurrentlyAvailable, callCustomerServiceButton, callCustomerServiceLabel);
    }

    private void setButtonEnabled(boolean enabled, View button, TextView label) {
        button.setEnabled(enabled);
        // Disabling swaps the selectable background for a flat disabled colour and changes the
        // label from the base colour to the tertiary colour.
        button.setBackgroundResource(enabled ? R.drawable.selectable_item_background : R.color.list_item_disabled_background);
        label.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.base : R.color.tertiary));
    }

    // For test only
    void setFragmentDelegate(RichardFragmentBase.FragmentDelegate fragmentDelegate) {
        this.fragmentDelegate = fragmentDelegate;
    }

    @Override
    public int getHeader() {
        // Title string resource for this screen.
        return R.string.contact_us_title;
    }

    /**
     * Builder used to create instances of ContactUsFragment
     */
    public static final class ContactUsFragmentBuilder {
        private String orderId;
        private String storeId;
        private String asin;

        private ContactUsFragmentBuilder() {
        }

        public ContactUsFragmentBuilder withOrderId(final String orderId) {
            this.orderId = orderId;
            return this;
        }

        public ContactUsFragmentBuilder withStoreId(final String storeId) {
            this.storeId = storeId;
            return this;
        }

        public ContactUsFragmentBuilder withItemAsin(final String asin) {
            this.asin = asin;
            return this;
        }

        /**
         * Creates an instance of ContactUsFragment with the values set to the builder
         *
         * @return ContactUsFragment
         */
        public ContactUsFragment build() {
            Bundle bundle = new Bundle();

            // Null or empty values are left out of the bundle, so onCreateView reads them back as
            // null. For example, withOrderId("") writes no orderId key, and the fragment ends up
            // with a null orderId.
            if (!Strings.isNullOrEmpty(orderId)) {
                bundle.putString(ORDER_ID_ARGUMENT, orderId);
            }

            if (!Strings.isNullOrEmpty(storeId)) {
                bundle.putString(STORE_ID_ARGUMENT, storeId);
            }

            if (!Strings.isNullOrEmpty(asin)) {
                bundle.putString(ASIN_ARGUMENT, asin);
            }

            // Uses the no-argument constructor plus setArguments so the values survive when
            // Android recreates the fragment.
            ContactUsFragment fragment = new ContactUsFragment();
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
