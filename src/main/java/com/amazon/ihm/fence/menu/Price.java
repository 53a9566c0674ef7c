/*
 * Pair of current and strikethrough prices, each a Currency made of a unit plus a BigDecimal
 * value, read from JSON by Jackson and carried through Android Parcels. Each price is parcelled as
 * its unit string, followed by the serialized value only when a price exists. A null unit marks an
 * absent price. writeToParcel and the Parcel constructor must agree on this layout and on writing
 * the current price before the strikethrough price.
 */
package com.amazon.ihm.fence.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.ihm.fence.purchase.Currency;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class Price implements Parcelable {

    private final Currency currentPrice;
    private final Currency strikethroughPrice;

    @JsonCreator
    public Price(@JsonProperty("currentPrice") final Currency currentPrice,
                 @JsonProperty("strikethroughPrice") final Currency strikethroughPrice) {
        this.currentPrice = currentPrice;
        this.strikethroughPrice = strikethroughPrice;
    }

    private Price(final Parcel in) {
        String currentPriceUnit = in.readString();
        // A null unit means the writer found no price and wrote no value, so skipping the value
        // read here keeps the next read on the strikethrough unit.
        if (currentPriceUnit != null) {
            // The value arrives as a Serializable and is cast back to BigDecimal.
            BigDecimal currentPriceValue = (BigDecimal) in.readSerializable();
            currentPrice = new Currency(currentPriceUnit, currentPriceValue);
        } else {
            currentPrice = null;
        }

        // Read only after the current price's unit and optional value, matching the write order.
        String strikethroughPriceUnit = in.readString();
        if (strikethroughPriceUnit != null) {
            BigDecimal strikethroughPriceValue = (BigDecimal) in.readSerializable();
            strikethroughPrice = new Currency(strikethroughPriceUnit, strikethroughPriceValue);
        } else {
            strikethroughPrice = null;
        }
    }

    /**
     * Parcelable creator of {@link com.amazon.ihm.fence.menu.Price}.
     */
    public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {

        @Override
        public Price createFromParcel(final Parcel in) {
            return new Price(in);
        }

        @Override
        public Price[] newArray(final int size) {
            return new Price[size];
        }
    };

    public Currency getCurrentPrice() {
        return currentPrice;
    }

    public Currency getStrikethroughPrice() {
        return strikethroughPrice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a null string as the absent-price marker the reader checks, with no value after
        // it.
        if (currentPrice == null) {
            dest.writeString(null);
        } else {
            dest.writeString(currentPrice.getUnit());
            // BigDecimal goes through Java serialization because Parcel has no dedicated
            // BigDecimal writer.
            dest.writeSerializable(currentPrice.getValue());
        }

        if (strikethroughPrice == null) {
            dest.writeString(null);
        } else {
            dest.writeString(strikethroughPrice.getUnit());
            dest.writeSerializable(strikethroughPrice.getValue());
        }
    }

    /**
     * Overrides {@link android.os.Parcelable#describeContents()}.
     *
     * @return Always return 0.
     */
    @Override
    public int describeContents() {
        // Only strings and serialized values are written, never file descriptors.
        return 0;
    }
}
