/*
 * Describes one titled charge amount with a taxable flag, read by Jackson from JSON and printed
 * through Guava's toString helper; it has no equals or hashCode, so two instances compare by
 * identity.
 */
package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class ChargeDetail {
    private final String title;
    private final Currency amount;
    private final boolean isTaxable;

    @JsonCreator
    public ChargeDetail(@JsonProperty("title") String title, @JsonProperty("amount") Currency amount, @JsonProperty("taxable") boolean isTaxable) {
        this.title = title;
        this.amount = amount;
        this.isTaxable = isTaxable;
    }

    public String getTitle() {
        return this.title;
    }

    public Currency getAmount() {
        return this.amount;
    }

    public boolean isTaxable() {
        return this.isTaxable;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("title", getTitle())
                .add("amount", getAmount())
                .add("isTaxable", isTaxable())
                .toString();
    }
}
