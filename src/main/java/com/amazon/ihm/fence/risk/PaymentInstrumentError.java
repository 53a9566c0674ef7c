/*
 * Payment-instrument error detail that Jackson reads from JSON and Android can also pass between
 * components as a Parcel of two strings, the reason code followed by the instrument ID.
 */
package com.amazon.ihm.fence.risk;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentInstrumentError extends EvaluationErrorDetail implements Parcelable {

    private final String paymentInstrumentId;

    @JsonCreator
    public PaymentInstrumentError(@JsonProperty("reasonCode") String reasonCode,
                                  @JsonProperty("paymentInstrumentId") String paymentInstrumentId) {
        super(reasonCode);
        this.paymentInstrumentId = paymentInstrumentId;
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel; newArray only
     * allocates an empty typed array.
     */
    public static final Parcelable.Creator<PaymentInstrumentError> CREATOR = new Parcelable.Creator<PaymentInstrumentError>() {
        @Override
        public PaymentInstrumentError createFromParcel(Parcel in) {
            return new PaymentInstrumentError(in);
        }

        @Override
        public PaymentInstrumentError[] newArray(int size) {
            return new PaymentInstrumentError[size];
        }
    };

    /**
     * Reads the two strings in the order writeToParcel wrote them; swapping either side would put
     * the instrument ID into the reason code.
     */
    protected PaymentInstrumentError(Parcel in) {
        this(in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getReasonCode());
        dest.writeString(paymentInstrumentId);
    }
}
