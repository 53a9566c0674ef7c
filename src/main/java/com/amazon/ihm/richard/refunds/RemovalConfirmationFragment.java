/*
 * Shows a confirmation screen for removing or refunding one line item, with a reason, optional or
 * required feedback and a quantity. onAttach fetches app-wide services first, then onCreateView
 * reads the arguments, binds views and registers on the event bus. Submitting shows a confirmation
 * dialog, then a progress dialog, then starts a loader that sends the quantity reduction. The
 * loader callbacks either post receipt events and close the fragment, or choose an error dialog by
 * exception type. The shared dialog field holds the dialog on screen, and every path swaps it
 * through the UiUtils helpers. Subclasses supply the edit context and metric source.
 */
package com.amazon.ihm.richard.refunds;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.AdjustQuantitiesOutput;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.InvalidReceiptEditException;
import com.amazon.ihm.fence.OverchargeReason;
import com.amazon.ihm.fence.RiskAssessmentFailedException;
import com.amazon.ihm.richard.AppConstants;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.cilo.AdjustQuantitiesLoader;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.glide.GlideApp;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.payments.UpdatePaymentPreferenceLoader;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.DefaultTextWatcher;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.RadioButtonWithFont;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.SpanUtils;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.views.EditTextWithCharacterCount;
import com.amazon.ihm.snoo.QuantityReduction;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the removal submission fragment.
 */
public abstract class RemovalConfirmationFragment extends RichardFragmentBase {

    protected static final Logger LOGGER = LoggerFactory.getLogger(RemovalConfirmationFragment.class);

    /**
     * 12 seconds converted to milliseconds gives 12000, used as the duration of the success
     * notifications.
     */
    private static final int OVERCHARGE_CONFIRMATION_SNACKBAR_DURATION = (int) TimeUnit.MILLISECONDS.convert(12,
            TimeUnit.SECONDS);
    private static final int REFUND_ERROR_SNACKBAR_DURATION = (int) TimeUnit.MILLISECONDS.convert(
            5, TimeUnit.SECONDS);

    /**
     * Maps each reason radio button id to whether feedback is required and to the reason code sent
     * to the service. Only these two ids are known; any other checked id makes the lookups below
     * report through dCheck. The codes here must match the literals compared in
     * onAdjustQuantitiesSuccessEvent and putOverchargeReasonStringOverrides.
     */
    private static final Map<Integer, RefundReasonMetadata> REFUND_REASONS_METADATA_MAP = ImmutableMap.of(
            R.id.refund_reason_did_not_take, new RefundReasonMetadata(false,
                    "REASON_DID_NOT_TAKE"),
            R.id.refund_reason_item_quality, new RefundReasonMetadata(true,
                    "REASON_ITEM_QUALITY"));


    /**
     * Keys into the fragment's arguments bundle. PURCHASE_ID_KEY and PURCHASE_ID below both name
     * the same "purchaseId" entry.
     */
    protected static final String ASIN_KEY = "asin";
    protected static final String FCSKU_KEY = "fcsku";
    protected static final String TITLE_KEY = "title";
    protected static final String IMAGE_URL_KEY = "imageUrl";
    protected static final String PURCHASE_ID_KEY = "purchaseId";
    protected static final String QUANTITY_KEY = "quantity";
    protected static final String MAX_DECREMENT_QUANTITY_KEY = "maxDecrementQuantity";
    /**
     * Used only inside the loader's own args bundle, not in the fragment arguments.
     */
    protected static final String REASON_CODE_KEY = "reasonCodeId";
    protected static final String SOLD_BY_UNIT_KEY = "soldByUnit";
    /**
     * These two argument entries carry replacement label text for the reason radio buttons. They
     * are written by putOverchargeReasonStringOverrides and read in onCreateView.
     */
    protected static final String OVERRIDE_OVERCHARGE_REASON_ITEM_QUALITY =
            "overrideOverchargeReasonItemQuality";
    protected static final String OVERRIDE_OVERCHARGE_REASON_DID_NOT_TAKE =
            "overrideOverchargeReasonDidNotTake";


    /**
     * Store, session, purchase and order ids build the ShoppingTrip. EVENT_ID_KEY travels in the
     * loader args, and LINE_ITEM_ID keys the reductions map.
     */
    protected static final String STORE_ID_KEY = "storeId";
    protected static final String SESSION_ID_KEY = "sessionId";
    protected static final String PURCHASE_ID = "purchaseId";
    protected static final String ORDER_ID = "orderId";
    protected static final String EVENT_ID_KEY = "eventId";
    protected static final String LINE_ITEM_ID = "lineItemId";

    @Bind(R.id.refund_reasons)
    protected RadioGroup refundReasons;

    @Bind(R.id.refund_feedback)
    EditTextWithCharacterCount feedbackBox;

    /**
     * Built from the arguments in onCreateView, then read by the loader, metrics and contact-us
     * navigation.
     */
    protected ShoppingTrip shoppingTrip;
    /**
     * Assigned in onAttach. Android calls onAttach before onCreateView, so eventBus is set by the
     * time it is registered.
     */
    private FenceClient fenceClient;
    private EventBus eventBus;

    @Bind(R.id.refund_submit_button)
    Button removalSubmit;

    @Bind(R.id.removal_how_many_title)
    TextView removalTitle;

    @Bind(R.id.refund_item_title)
    TextView productName;

    @Bind(R.id.refund_item_image)
    ImageView productImage;

    @Bind(R.id.cilo_quantity_picker_holder)
    LinearLayout  removalQuantityPickerHolder;

    @Bind(R.id.refund_reason_item_quality)
    RadioButtonWithFont refundReasonItemQuality;

    @Bind(R.id.refund_reason_did_not_take)
    RadioButtonWithFont refundReasonDidNotTake;

    @Bind(R.id.refund_reason_header)
    TextView reasonHeader;

    @Bind((R.id.cilo_current_quantity_to_remove))
    protected TextView currentQuantityButton;

    protected MetricsFactory metricsFactory;
    protected ClickstreamMetricsHelper clickstreamMetricsHelper;

    /**
     * The dialog currently tracked by this fragment. Each helper call returns the value to store
     * back here, so later calls can dismiss or replace it.
     */
    protected Dialog dialog;

    private String asin;
    private String itemTitle;
    /**
     * Read from MAX_DECREMENT_QUANTITY_KEY. It is the picker's upper bound and the starting
     * quantity in the reduction. Above 1 the picker is shown; otherwise the quantity is fixed at
     * 1.
     */
    private int maxRemovalQuantity;

    /**
     * Recreated on each adjustQuantities call and finished by onLoadSuccess or onLoadFailure.
     */
    private PageLoadProfiler submissionProfiler;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.cilo_confirmation, container, false);
        // Binding must come before any use of the bound fields below. The registration pairs with
        // the unregister in onDestroyView.
        ButterKnife.bind(this, view);
        eventBus.register(this);

        refundReasons.setOnCheckedChangeListener(new OnRemovalReasonChangedListener());
        removalTitle.setText(R.string.refund_how_many);

        // getArguments() must be non-null, since every value this screen shows or submits comes
        // from it.
        asin = getArguments().getString(ASIN_KEY);
        itemTitle = getArguments().getString(TITLE_KEY);
        productName.setText(itemTitle);
        maxRemovalQuantity = getArguments().getInt(MAX_DECREMENT_QUANTITY_KEY);

        feedbackBox.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                // Recomputed on every edit. For example, with item quality selected and an empty
                // box the button is disabled; typing "x" enables it. With did-not-take selected,
                // text has no effect on the result.
                boolean hasValidSelection = isValidReasonSelected() && isFeedbackValid();
                removalSubmit.setEnabled(hasValidSelection);
            }
        });

        // If the image URL fails to load, the no_image drawable is shown instead.
        GlideApp.with(this)
                .load(getArguments().getString(IMAGE_URL_KEY))
                .error(R.drawable.no_image)
                .into(productImage);

        // Must run after maxRemovalQuantity is read above, because the picker's visibility and
        // bounds depend on it.
        initializeCiloQuantityPicker(savedInstanceState);

        shoppingTrip = new ShoppingTrip(
                getArguments().getString(STORE_ID_KEY),
                getArguments().getString(SESSION_ID_KEY),
                getArguments().getString(PURCHASE_ID),
                getArguments().getString(ORDER_ID));

        String itemQualityString = getArguments().getString(OVERRIDE_OVERCHARGE_REASON_ITEM_QUALITY);
        // An override is applied only when the argument is present and non-empty; otherwise the
        // layout's label stays.
        if (!Strings.isNullOrEmpty(itemQualityString)) {
            LOGGER.info("Overriding reason '{}' with string '{}'",
                        REFUND_REASONS_METADATA_MAP.get(R.id.refund_reason_item_quality).reasonCode,
                        itemQualityString);

            refundReasonItemQuality.setText(itemQualityString);
        }

        String didNotTakeString = getArguments().getString(OVERRIDE_OVERCHARGE_REASON_DID_NOT_TAKE);
        if (!Strings.isNullOrEmpty(didNotTakeString)) {
            LOGGER.info("Overriding reason '{}' with string '{}'",
                        REFUND_REASONS_METADATA_MAP.get(R.id.refund_reason_did_not_take).reasonCode,
                        didNotTakeString);

            refundReasonDidNotTake.setText(didNotTakeString);
        }

        // The contact text is coloured as a link and substituted into the heading template with
        // TextUtils.expandTemplate. The whole header view is clickable, not just the coloured
        // part.
        Spanned contactCs = SpanUtils.createSpannedFrom(
                getString(R.string.cilo_reason_heading_contact_cs),
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link)));
        CharSequence text = TextUtils.expandTemplate(getString(R.string.cilo_reason_heading), contactCs);
        reasonHeader.setText(text);
        reasonHeader.setOnClickListener(new ContactCsClickListener(this.shoppingTrip, this.asin));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops event delivery once the views are gone. ButterKnife.unbind then
        // nulls the bound fields, which is why the checks below guard against a null refundReasons
        // or feedbackBox.
        eventBus.unregister(this);
        ButterKnife.unbind(this);
    }

    /**
     * True when the selected reason needs no feedback, or when feedback has been entered.
     */
    private boolean isFeedbackValid() {
        StricterMode.expectMainThread();
        return !isFeedbackRequired() || isFeedbackPopulated();
    }

    /**
     * Returns false once the view is unbound. Otherwise the text is passed through the project's
     * sanitize helper first, so the result is true only if something remains afterwards.
     */
    boolean isFeedbackPopulated() {
        StricterMode.expectMainThread();
        if (null == feedbackBox) {
            return false;
        }
        String text = com.amazon.ihm.richard.util.TextUtils.sanitize(feedbackBox.getText().toString());
        boolean hasFeedback = text.length() > 0;
        return hasFeedback;
    }

    /**
     * @return Whether the selected refund reason requires feedback from the user.
     */
    boolean isFeedbackRequired() {
        // Returns false when views are unbound, when nothing is selected, or when the selected id
        // has no metadata.
        StricterMode.expectMainThread();
        if (null == refundReasons) {
            return false;
        }
        RefundReasonMetadata metadata = getSelectedRefundReasonMetadata();
        if (metadata == null) {
            return false;
        }
        return metadata.isFeedbackRequired;
    }

    /**
     * True for any checked button, including one without a metadata mapping.
     */
    boolean isValidReasonSelected() {
        StricterMode.expectMainThread();
        if (null == refundReasons) {
            return false;
        }
        return refundReasons.getCheckedRadioButtonId() != RadioGroup.NO_ID;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Caches app-wide singletons used later by the loader, event posting and metrics.
        RichardApplication richardApplication
                = RichardApplication.fromContext(getActivity());
        fenceClient = richardApplication.getFenceClient();
        eventBus = richardApplication.getEventBus();

        metricsFactory = richardApplication.getMetricsFactory();
        clickstreamMetricsHelper = richardApplication.getClickstreamMetricsHelper();
    }

    /**
     * Copies only the two known reason codes from the map into the arguments; other keys are
     * ignored. A null or empty map leaves args untouched. For example, {"REASON_ITEM_QUALITY":
     * "Damaged"} stores "Damaged" under overrideOverchargeReasonItemQuality.
     */
    protected static void putOverchargeReasonStringOverrides(Bundle args, Map<String, String> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return;
        }
        if (overrides.containsKey("REASON_ITEM_QUALITY")) {
            args.putString(
                    OVERRIDE_OVERCHARGE_REASON_ITEM_QUALITY,
                    overrides.get("REASON_ITEM_QUALITY"));
        }
        if (overrides.containsKey("REASON_DID_NOT_TAKE")) {
            args.putString(
                    OVERRIDE_OVERCHARGE_REASON_DID_NOT_TAKE,
                    overrides.get("REASON_DID_NOT_TAKE"));
        }
    }

    /**
     * Tags the profiler's metric event with the store id, recorded as MarketplaceID, plus the
     * session and purchase ids taken from the arguments.
     */
    private PageLoadProfiler createSubmissionProfiler() {
        PageLoadProfiler submissionProfiler = new PageLoadProfiler(
                metricsFactory,
                getSubmissionMetricSource());

        MetricEvent metricEvent = submissionProfiler.getMetricEvent();
        metricEvent.addString("MarketplaceID", getArguments().getString(STORE_ID_KEY));
        metricEvent.addString("sessionId", getArguments().getString(SESSION_ID_KEY));
        metricEvent.addString("purchaseId", getArguments().getString(PURCHASE_ID_KEY));
        return submissionProfiler;
    }

    /**
     * Reached both through this annotation and through the debounced listener set by the view
     * binder. Only OK goes on to submit; Cancel just closes the dialog. Any earlier tracked dialog
     * is replaced.
     */
    @OnClick(R.id.refund_submit_button)
    public void onRemovalClick() {
        Dialog alertDialog = new ProxyAlertDialogBuilder(getContext())
                .setTitle(R.string.refund_confirmation_title)
                .setMessage(R.string.refund_confirmation_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        performRefundRequest();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog = UiUtils.replaceDialog(dialog, alertDialog);
    }

    private void performRefundRequest() {
        // The progress dialog is shown first so the screen is blocked before the keyboard is
        // hidden and the request is queued.
        showProgressDialog();
        AndroidUtils.hideSoftInput(getActivity());
        // A fresh random event id is made for each confirmed submission. A retry from the error
        // dialog reuses the existing loader, so it keeps the id that loader was built with.
        adjustQuantities(shoppingTrip.getPurchaseId(), UUID.randomUUID().toString());
    }

    @SuppressLint("InflateParams")
    private void initializeCiloQuantityPicker(final Bundle savedInstanceState) {
        if (maxRemovalQuantity > 1) {
            setQuantityPickerVisibility(View.VISIBLE);

            // A fixed locale keeps the digits in a form that Integer.parseInt can read back.
            currentQuantityButton.setText(String.format(AppConstants.DEFAULT_LOCALE, "%d", 1));
            currentQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final View dialogView = getActivity().getLayoutInflater()
                            .inflate(R.layout.cilo_number_picker_dialog, null);
                    final NumberPicker numberPicker =
                            ButterKnife.findById(dialogView, R.id.cilo_quantity_picker);
                    numberPicker.setMinValue(1);
                    numberPicker.setMaxValue(maxRemovalQuantity);
                    // The picker opens at the value last confirmed, within the range 1 to
                    // maxRemovalQuantity.
                    int currentNumber = Integer.parseInt(currentQuantityButton.getText().toString());
                    numberPicker.setValue(currentNumber);

                    new ProxyAlertDialogBuilder(v.getContext())
                            .setView(dialogView)
                            .setTitle(R.string.refund_how_many)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // Only OK writes the picked value back. Cancel leaves the previous
                                // number in place.
                                public void onClick(final DialogInterface dialog, final int which) {
                                    currentQuantityButton.setText(
                                            String.format(AppConstants.DEFAULT_LOCALE, "%d",
                                                    numberPicker.getValue()));
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // User cancelled the dialog
                                }
                            }).create().show();
                }
            });
        } else {
            setQuantityPickerVisibility(View.GONE);
        }
    }

    private void setQuantityPickerVisibility(final int visibility) {
        removalQuantityPickerHolder.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses whatever dialog the field still holds when the fragment resumes, then stores
        // back the helper's return value.
        dialog = UiUtils.dismissIfPresent(dialog);
    }

    private void showProgressDialog() {
        // Any tracked dialog is dismissed before the progress dialog takes over the field.
        dialog = UiUtils.dismissIfPresent(dialog);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The dialog cannot be cancelled, so the user cannot leave while the request runs. It is
        // dismissed on success, in displayErrorDialog, or when adjustQuantities does not submit.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.spinner));
        progressDialog.setMessage(getString(R.string.refund_progress_message));
        dialog = progressDialog;
        dialog.show();
    }

    /**
     * Returns 1 when the picker is hidden. Otherwise it returns the number shown on the quantity
     * button, for example 3 after the user picks 3.
     */
    private int getQuantityToRemove() {
        int quantity = 1;
        if (maxRemovalQuantity > 1) {
            quantity = Integer.parseInt(currentQuantityButton.getText().toString());
        }
        return quantity;
    }

    private class OnRemovalReasonChangedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(final RadioGroup radioGroup, final int i) {
            StricterMode.expectMainThread();
            // An id with no metadata is reported through dCheck and leaves the button and feedback
            // box unchanged.
            if (!REFUND_REASONS_METADATA_MAP.containsKey(i)) {
                AndroidUtils.dCheck(LOGGER, "Could not find a mapping for refund reason id {}."
                        + " Did you add a new reason and forgot to add metadata mapping?", i);
                return;
            }
            RefundReasonMetadata metadataForSelection = REFUND_REASONS_METADATA_MAP.get(i);
            // update the enablement rules
            removalSubmit.setEnabled(
                    !(metadataForSelection.isFeedbackRequired && !isFeedbackPopulated()));
            feedbackBox.setHint(metadataForSelection.isFeedbackRequired ?
                    R.string.cilo_freeform_hint_required : R.string.cilo_freeform_hint_optional);
            // The feedback box is made visible once any mapped reason is chosen, and its hint
            // shows whether feedback is required.
            feedbackBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a single-entry map keyed by the line item id from the arguments. The reduction gets
     * maxRemovalQuantity and maxRemovalQuantity minus the chosen quantity: a maximum of 5 with 2
     * removed gives 5 and 3. The feedback is sent as raw text, not the sanitized form used for
     * validation.
     */
    private Map<String, QuantityReduction> getReductions(String reasonCode) {
        OverchargeReason overchargeReason = new OverchargeReason(reasonCode,
                feedbackBox.getText().toString());

        return ImmutableMap.of(getArguments().getString(LINE_ITEM_ID),
                new QuantityReduction(maxRemovalQuantity,
                        maxRemovalQuantity - getQuantityToRemove(), overchargeReason, asin, itemTitle));
    }

    /**
     * Returns null when nothing is checked or the checked id has no mapping. Callers treat null as
     * no valid reason.
     */
    private RefundReasonMetadata getSelectedRefundReasonMetadata() {
        int checkedId = refundReasons.getCheckedRadioButtonId();
        if (checkedId == View.NO_ID) {
            LOGGER.debug("No reason currently selected.");
            return null;
        }
        if (!REFUND_REASONS_METADATA_MAP.containsKey(checkedId)) {
            AndroidUtils.dCheck(LOGGER, "Could not find a mapping for refund reason id {}."
                    + " Did you add a new reason and forgot to add metadata mapping?", checkedId);
            return null;
        }
        return REFUND_REASONS_METADATA_MAP.get(checkedId);
    }

    private void adjustQuantities(final String purchaseId, final String eventId) {
        // The profiler is created before the guards, so it exists even when the request is
        // abandoned below.
        submissionProfiler = createSubmissionProfiler();
        if (null == purchaseId) {
            LOGGER.error("Did not find purchaseId for session {}/{}, not performing removal",
                    shoppingTrip.getStoreId(), shoppingTrip.getSessionId());
            MetricsHelper.recordCounter(getContext(), "RemovalEligibility",
                    "metadataMissingForRemoval", 1.0);
            // Both early returns dismiss the progress dialog that performRefundRequest showed;
            // otherwise it would stay up, since it cannot be cancelled.
            dialog = UiUtils.dismissIfPresent(dialog);
            return;
        }
        RefundReasonMetadata metadata = getSelectedRefundReasonMetadata();
        if (null == metadata) {
            AndroidUtils.dCheck(LOGGER, "Could not get reason code, not performing removal");
            dialog = UiUtils.dismissIfPresent(dialog);
            return;
        }

        final Bundle args = new Bundle();
        args.putString(EVENT_ID_KEY, eventId);
        args.putString(REASON_CODE_KEY, metadata.reasonCode);
        // LoaderManager.initLoader returns an existing loader with id 1 and ignores the new args.
        // That is why the success, risk, non-retryable and cancel paths destroy the loader, so the
        // next submission builds a new one with the current event id and reason. forceLoad starts
        // the work right away.
        getLoaderManager().initLoader(1, args,
                adjustQuantitiesLoaderCallbacks).forceLoad();
    }

    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<AdjustQuantitiesOutput>
            adjustQuantitiesLoaderCallbacks =
            new ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<AdjustQuantitiesOutput>() {

                // Holds the reason code from the args bundle, so onLoadSuccess can put it in the
                // success event.
                private String overchargeReasonCode;

                @Override
                public Loader<AsyncTaskResult<AdjustQuantitiesOutput>> onCreateLoader(
                        final int id,
                        final Bundle args) {
                    LOGGER.debug("onCreateLoader: {}", UpdatePaymentPreferenceLoader.class);

                    // getReductions reads the feedback text and quantity from the views at the
                    // moment the loader is created.
                    overchargeReasonCode = args.getString(REASON_CODE_KEY);
                    return new AdjustQuantitiesLoader(getContext(), fenceClient,
                            shoppingTrip.getPurchaseId(),
                            shoppingTrip.getOrderId(),
                            args.getString(EVENT_ID_KEY),
                            getReductions(overchargeReasonCode));
                }

                @Override
                protected void onLoadSuccess(
                        final Loader<AsyncTaskResult<AdjustQuantitiesOutput>> loader,
                        final AdjustQuantitiesOutput data) {
                    LOGGER.debug("onLoadSuccess: {}", loader.getClass());
                    // Closes the progress dialog before the profiler, events and navigation run.
                    dialog = UiUtils.dismissIfPresent(dialog);
                    submissionProfiler.onSuccess();

                    // Both events are posted before dismissFragment, while this fragment is still
                    // registered, so its own onAdjustQuantitiesSuccessEvent can show the
                    // confirmation notification.
                    eventBus.post(new Events.ReceiptChangedEvent(data.getUpdatedShoppingTrip()));

                    String context = getCartEditContext();
                    eventBus.post(new Events.AdjustQuantitiesSuccessEvent(context, overchargeReasonCode));
                    clickstreamMetricsHelper.logAppEvent("ReceiptEdit", shoppingTrip.getPurchaseId());
                    getLoaderManager().destroyLoader(loader.getId());
                    dismissFragment();
                }

                @Override
                protected void onLoadFailure(
                        final Loader<AsyncTaskResult<AdjustQuantitiesOutput>> loader,
                        final Exception exception) {
                    LOGGER.error("Could not adjustQuantities", exception);
                    // The error is recorded on the profiler before the validity check, so it is
                    // counted even if the fragment is already gone.
                    submissionProfiler.onError(exception);

                    // Just in case the fragment was destroyed (ex. user leaves
                    // the page) prior to this callback firing
                    if (!AndroidUtils.isFragmentValid(RemovalConfirmationFragment.this)) {
                        return;
                    }
                    displayErrorDialog(exception, loader);
                }

                @Override
                public void onLoaderReset(final Loader<AsyncTaskResult<AdjustQuantitiesOutput>> loader) {
                    LOGGER.debug("onLoaderReset: {}", loader.getClass());
                }

            };

    /**
     * Handles three cases. A risk-assessment failure offers contact with customer service. An
     * invalid receipt edit refreshes the receipt and then closes the screen. Any other error gets
     * a retry-or-cancel dialog.
     */
    private void displayErrorDialog(final Exception exception,
                                    final Loader<AsyncTaskResult<AdjustQuantitiesOutput>> loader) {
        FragmentActivity activity = getActivity();
        dialog = UiUtils.dismissIfPresent(dialog);
        // Both counters are first recorded with 0.0 for every failure. The risk branch below then
        // records 1.0 for its counter.
        MetricsHelper.recordCounter(getContext(), "RemovalEligibility",
                "RiskAssessmentFailureNotificationDisplayed", 0.0);
        MetricsHelper.recordCounter(getContext(), "RemovalEligibility",
                "InvalidEditExceptionDialogDisplayed", 0.0);

        if (exception instanceof RiskAssessmentFailedException) {
            // The loader is destroyed here because this error offers no retry.
            getLoaderManager().destroyLoader(loader.getId());
            displayEmailSupportDialog();
            MetricsHelper.recordCounter(getContext(), "RemovalEligibility",
                    "RiskAssessmentFailureNotificationDisplayed", 1.0);
            clickstreamMetricsHelper.logAppEvent("RemovalBlocked", shoppingTrip.getPurchaseId());
            return;
        }
        // An invalid edit refreshes the receipt and shows a non-retryable error
        if (exception instanceof InvalidReceiptEditException) {
            // Posted without an updated trip, unlike the success path.
            eventBus.post(new Events.ReceiptChangedEvent());


            new ErrorReporter(activity, exception, "Receipt.Edit")
                    .withCounter("InvalidEditExceptionDialogDisplayed", 1.0)
                    .report();


            // The dialog cannot be cancelled, so OK is the only way out; it destroys the loader
            // and closes the fragment.
            new ProxyAlertDialogBuilder(activity)
                    .setTitle(R.string.error_dialog_general_header)
                    .setMessage(R.string.error_dialog_general_body_nonretryable)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            getLoaderManager().destroyLoader(loader.getId());
                            dismissFragment();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return;
        }

        // Retry shows the progress dialog again and reruns the same loader, with the same event id
        // and reductions. Cancel destroys the loader so the next submission builds a new one.
        dialog = new ErrorBuilder(activity, exception)
                .withFeature("Receipt.Edit")
                .onRetry(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog();
                        getLoaderManager().getLoader(loader.getId()).forceLoad();
                    }
                })
                .onCancel(new Runnable() {
                    @Override
                    public void run() {
                        getLoaderManager().destroyLoader(loader.getId());
                    }
                })
                .build();
        dialog.show();

    }

    /**
     * Replaces the tracked dialog. Contact us opens the contact-us screen with the store id, order
     * id and this item's asin, but only when a hosting RichardActivity is available.
     */
    private void displayEmailSupportDialog() {
        dialog = UiUtils.replaceDialog(dialog, new ProxyAlertDialogBuilder(getContext())
                .setTitle(R.string.refund_contact_customer_service)
                .setMessage(R.string.refund_default_error_message)
                .setPositiveButton(R.string.refund_contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        RichardActivity richardActivity = getRichardActivity();
                        if (richardActivity != null) {
                            richardActivity.loadFragment(ContactUsFragment.builder()
                                    .withStoreId(shoppingTrip.getStoreId())
                                    .withOrderId(shoppingTrip.getOrderId())
                                    .withItemAsin(asin)
                                    .build());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create());
    }

    @Subscribe
    public void onAdjustQuantitiesSuccessEvent(Events.AdjustQuantitiesSuccessEvent event) {
        FragmentActivity activity = getActivity();
        // Events can arrive after the activity is gone, so in that case nothing is shown.
        if (!AndroidUtils.isActivityValid(activity)) {
            return;
        }

        // Only the two known reason codes produce a notification. For each, the context string
        // picks the message: "CILO" or "COMPLETED". Any other context shows nothing. For example,
        // REASON_DID_NOT_TAKE with COMPLETED enqueues the refund success message for 12000 ms.
        if (!"REASON_DID_NOT_TAKE".equals(event.reasonCode) &&
                !"REASON_ITEM_QUALITY".equals(event.reasonCode)) {
            return;
        }

        if ("REASON_DID_NOT_TAKE".equals(event.reasonCode)) {
            if ("CILO".equals(event.context)) {
                new InAppNotification.Builder(activity, R.color.snackbar_confirmation_background,
                        new InAppNotification.Message(R.string.cilo_success_in_app_notification,
                                R.color.snackbar_confirmation_text))
                        .withDuration(OVERCHARGE_CONFIRMATION_SNACKBAR_DURATION)
                        .enqueue();
            } else if ("COMPLETED".equals(event.context)) {
                new InAppNotification.Builder(activity, R.color.snackbar_confirmation_background,
                        new InAppNotification.Message(R.string.refund_success_in_app_notification,
                                R.color.snackbar_confirmation_text))
                        .withDuration(OVERCHARGE_CONFIRMATION_SNACKBAR_DURATION)
                        .enqueue();
            }
        } else if ("REASON_ITEM_QUALITY".equals(event.reasonCode)) {
            if ("CILO".equals(event.context)) {
                new InAppNotification.Builder(activity, R.color.snackbar_confirmation_background,
                        new InAppNotification.Message(R.string.cilo_item_quality_success_in_app_notification,
                                R.color.snackbar_confirmation_text))
                        .withDuration(OVERCHARGE_CONFIRMATION_SNACKBAR_DURATION)
                        .enqueue();
            } else if ("COMPLETED".equals(event.context)) {
                new InAppNotification.Builder(activity, R.color.snackbar_confirmation_background,
                        new InAppNotification.Message(R.string.refund_item_quality_success_in_app_notification,
                                R.color.snackbar_confirmation_text))
                        .withDuration(OVERCHARGE_CONFIRMATION_SNACKBAR_DURATION)
                        .enqueue();
            }
        }
    }

    /**
     * Subclasses return the context put in the success event; onAdjustQuantitiesSuccessEvent
     * compares it with "CILO" and "COMPLETED".
     */
    protected abstract String getCartEditContext();

    /**
     * Names the source passed to the submission PageLoadProfiler.
     */
    protected abstract String getSubmissionMetricSource();

    @Override
    public int getHeader() {
        return R.string.refund_header;
    }

    /**
     * Immutable pair of whether a reason needs feedback and the code sent to the service for it.
     */
    private static final class RefundReasonMetadata {
        private final boolean isFeedbackRequired;
        private final String reasonCode;

        private RefundReasonMetadata(
                final boolean isFeedbackRequired, final String reasonCode) {
            this.isFeedbackRequired = isFeedbackRequired;
            this.reasonCode = reasonCode;
        }
    }

    /**
     * Captures the trip and asin given to its constructor. onCreateView creates it only after both
     * fields are set. A click opens the contact-us screen when a hosting RichardActivity is
     * available.
     */
    private final class ContactCsClickListener implements View.OnClickListener {
        private final ShoppingTrip shoppingTrip;
        private final String asin;

        private ContactCsClickListener(final ShoppingTrip shoppingTrip, final String asin) {
            this.shoppingTrip = shoppingTrip;
            this.asin = asin;
        }

        @Override
        public void onClick(final View v) {
            RichardActivity richardActivity = getRichardActivity();
            if (richardActivity != null) {
                richardActivity.loadFragment(ContactUsFragment.builder()
                        .withStoreId(shoppingTrip.getStoreId())
                        .withOrderId(shoppingTrip.getOrderId())
                        .withItemAsin(asin)
                        .build());
            }
        }
    }
}
