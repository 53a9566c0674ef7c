/*
 * Immutable bundle of a store id, a session id, a state string and receipt details. It is filled
 * once in the constructor and only read after that.
 */
package com.amazon.ihm.snoo;

import com.amazon.ihm.fence.ReceiptDetails;
import com.google.common.base.MoreObjects;

/* Wrapper for snoo setSessionCiloState input */
public class SetSessionCiloStateInput {
    private final String storeId;
    private final String sessionId;
    private final String state;
    private final ReceiptDetails receiptDetails;

    /**
     * state is a free string; nothing here restricts it to the CiloState names.
     */
    public SetSessionCiloStateInput(String storeId, String sessionId, String state,
            ReceiptDetails receiptDetails) {
        this.storeId = storeId;
        this.sessionId = sessionId;
        this.state = state;
        this.receiptDetails = receiptDetails;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getState() {
        return state;
    }

    public ReceiptDetails getReceiptDetails() {
        return receiptDetails;
    }

    @Override public String toString() {
        // Logs the store id under the label Id and, in place of the receipt, the count of its
        // receipt items under quantity. receiptDetails and its item list must therefore be
        // non-null when this is called.
        return MoreObjects.toStringHelper("Input")
                          .add("Id", getStoreId())
                          .add("sessionId", getSessionId())
                          .add("state", getState())
                          .add("quantity", getReceiptDetails().getReceiptItems().size())
                          .toString();
    }
}
