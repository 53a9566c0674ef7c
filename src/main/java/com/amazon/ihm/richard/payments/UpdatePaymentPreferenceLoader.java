package com.amazon.ihm.richard.payments;

import android.content.Context;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.VetAndSetPaymentPreferenceInput;
import com.amazon.ihm.fence.VetAndSetPaymentPreferenceOutput;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the update of payment preference through the fence client
 */
public class UpdatePaymentPreferenceLoader extends ExceptionHandlingAsyncTaskLoader<VetAndSetPaymentPreferenceOutput> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceLoader.class);

    private final FenceClient fenceClient;
    private final String paymentInstrumentId;
    /**
     * Always false through the three-argument constructor, which is the one the fragment uses.
     */
    private final boolean challengePassed;

    /**
     * Constructor
     *
     * @param context
     *            android context
     * @param fenceClient
     *            fence client
     * @param paymentInstrumentId
     *            payment instrument id
     */
    public UpdatePaymentPreferenceLoader(Context context, FenceClient fenceClient, String paymentInstrumentId) {
        // Defaults challengePassed to false.
        this(context, fenceClient, paymentInstrumentId, false);
    }

    /**
     * Constructor
     *
     * @param context
     *            android context
     * @param fenceClient
     *            fence client
     * @param paymentInstrumentId
     *            payment instrument id
     * @param challengePassed
     *            whether the challenge was passed
     */
    public UpdatePaymentPreferenceLoader(Context context, FenceClient fenceClient, String paymentInstrumentId, boolean challengePassed) {
        super(context);

        this.fenceClient = fenceClient;
        this.paymentInstrumentId = paymentInstrumentId;
        this.challengePassed = challengePassed;
    }

    @Override
    protected VetAndSetPaymentPreferenceOutput loadInBackgroundInternal() throws Exception {
        // Runs on a background thread and sends the instrument id, the fixed "CC" value and
        // challengePassed. Any exception thrown here leaves this method and reaches the fragment
        // through onLoadFailure.
        VetAndSetPaymentPreferenceInput input = new VetAndSetPaymentPreferenceInput(paymentInstrumentId, "CC", challengePassed);

        return fenceClient.newVetAndSetPaymentPreferenceCall().call(input);
    }
}
