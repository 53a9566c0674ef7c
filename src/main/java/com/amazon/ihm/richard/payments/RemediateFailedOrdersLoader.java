package com.amazon.ihm.richard.payments;

import android.content.Context;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.fence.UpdatePaymentInstrumentForOrdersInput;
import com.amazon.ihm.fence.UpdatePaymentInstrumentForOrdersOutput;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the result from a call to
 * {@link FenceClient#newUpdatePaymentInstrumentForOrdersCall()} in the background.
 */
public class RemediateFailedOrdersLoader
    extends ExceptionHandlingAsyncTaskLoader<UpdatePaymentInstrumentForOrdersOutput> {
  private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceLoader.class);

  private final FenceClient fenceClient;
  private final PaymentPreferenceInstrument paymentPreferenceInstrument;
  private final List<String> orderIds;
  private final boolean challengePassed;

  /**
   * Constructs a new loader.
   * @param context the context
   * @param fenceClient the client that calls Fence services
   * @param existingInstrument the existing payment instrument to update
   * @param orderIds the order ids that should be updated with the new payment instrument
   * @param challengePassed whether the challenge was already made for this instrument
   */
  public RemediateFailedOrdersLoader(Context context, FenceClient fenceClient,
      PaymentPreferenceInstrument existingInstrument, List<String> orderIds,
      boolean challengePassed) {
    super(context);
    this.fenceClient = fenceClient;
    this.paymentPreferenceInstrument = existingInstrument;
    this.orderIds = orderIds;
    this.challengePassed = challengePassed;
  }

  @Override
  protected UpdatePaymentInstrumentForOrdersOutput loadInBackgroundInternal() throws Exception {
    // Only the instrument's id and method are sent, together with the order ids and the challenge
    // flag.
    PaymentInstrument paymentInstrument = paymentPreferenceInstrument.getPaymentInstrument();

    UpdatePaymentInstrumentForOrdersInput updatePaymentInstrumentForOrdersInput =
        new UpdatePaymentInstrumentForOrdersInput(
            paymentInstrument.getId(),
            paymentInstrument.getMethod(),
            orderIds,
            challengePassed);

    return fenceClient
        .newUpdatePaymentInstrumentForOrdersCall().call(updatePaymentInstrumentForOrdersInput);
  }

  /**
   * Lets the caller tie a finished result to the instrument that was sent.
   */
  public PaymentPreferenceInstrument getPaymentPreferenceInstrument() {
    return paymentPreferenceInstrument;
  }
}
