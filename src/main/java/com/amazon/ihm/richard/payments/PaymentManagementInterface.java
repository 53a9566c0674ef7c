/*
 * Groups three single-method callbacks: two take no arguments, and one receives a chosen payment
 * preference instrument.
 */
package com.amazon.ihm.richard.payments;

public interface PaymentManagementInterface {

    interface ManageCardCallback {
        void call();
    }

    interface SelectedPaymentInstrumentCallback {
        void call(PaymentPreferenceInstrument paymentPreferenceInstrument);
    }

    interface ConfirmationCallback {
        void call();
    }
}
