package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

/**
 * An amount of money: the ISO 4217 code of its currency in unit, and the amount in value. Both are
 * stored as given and are null when their key is absent.
 */
public class Currency {

    private final String unit;
    private final BigDecimal value;

    @JsonCreator
    public Currency(
        @JsonProperty("unit")
        String unit,

        @JsonProperty("value")
        BigDecimal value
    ) {
        this.unit = unit;
        this.value = value;
    }

    public String getUnit() {
        return this.unit;
    }

    public BigDecimal getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("unit", getUnit())
                .add("value", getValue())
                .toString();
    }
}
