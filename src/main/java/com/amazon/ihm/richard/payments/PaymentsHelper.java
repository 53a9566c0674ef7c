package com.amazon.ihm.richard.payments;

import com.amazon.ihm.fence.risk.EvaluateCustomerError;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.fence.risk.OrderPaymentFailureErrorMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helps a caller work with payments-related objects.
 */
public final class PaymentsHelper {

  private PaymentsHelper() {
    // Hide the constructor so this can be used as a static library.
  }

  /**
   * Checks whether the error is a payment instrument type error.
   * @param e the error
   * @return true if the error is of the payment instrument type
   */
  public static boolean hasPaymentInstrumentError(EvaluateCustomerError e) {
    // Null-safe: a null error returns false.
    return (e != null) && "PAYMENT_INSTRUMENT".equals(e.getType());
  }

  /**
   * Returns the order errors of a failed payment error.
   *
   * @param evaluateCustomerError the error
   * @return the order errors, or an empty list if there are none
   */
  public static List<OrderError> getOrderErrors(EvaluateCustomerError evaluateCustomerError) {
    // Returns an immutable empty list for null. Other non-matching types get an empty modifiable
    // list.
    if (evaluateCustomerError == null) {
      return Collections.emptyList();
    }

    List<OrderError> orderErrors = new ArrayList<OrderError>();
    // Only FAILED_PAYMENT errors carry order errors. Their metadata is cast directly, so any other
    // metadata class throws ClassCastException.
    if ("FAILED_PAYMENT".equals(evaluateCustomerError.getType())) {
      OrderPaymentFailureErrorMetadata metadata =
          (OrderPaymentFailureErrorMetadata) evaluateCustomerError.getMetadata();
      orderErrors.addAll(metadata.getOrders());
    }

    return orderErrors;
  }

  /**
   * Returns the order ids from a list of errors.
   *
   * @param orderErrors the errors
   * @return the order ids
   */
  public static List<String> getOrderIds(List<OrderError> orderErrors) {
    if (orderErrors == null) {
      return Collections.emptyList();
    }

    // The ids keep the same order as the errors, and duplicates are kept.
    List<String> orderIds = new ArrayList<String>(orderErrors.size());
    for (OrderError orderError : orderErrors) {
      orderIds.add(orderError.getOrderId());
    }

    return orderIds;
  }
}
