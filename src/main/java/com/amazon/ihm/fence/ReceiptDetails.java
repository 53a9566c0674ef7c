/*
 * Wraps the item quantities on a receipt. The list is stored and returned as passed, without a
 * null check or a copy.
 */
package com.amazon.ihm.fence;

import java.util.List;

public class ReceiptDetails {
    private final List<ItemQuantity> receiptItems;

    public ReceiptDetails(final List<ItemQuantity> receiptItems) {
        this.receiptItems = receiptItems;
    }

    public List<ItemQuantity> getReceiptItems() {
        return receiptItems;
    }
}
