package com.amazon.communication;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointEnvelope;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the parcelable envelope for the ErrorCodeWithDataPoints type.
 */
public class ErrorCodeWithDataPointsEnvelope implements Parcelable {

    private ErrorCodeWithDataPoints mErrorCodeWithDataPoints;

    public ErrorCodeWithDataPointsEnvelope(final ErrorCodeWithDataPoints errorCodeWithDataPoints) {
        mErrorCodeWithDataPoints = errorCodeWithDataPoints;
    }

    /**
     * Primary constructor for an error code with data points for parcelling.
     *
     * @param code
     *            - the error code number
     * @param dataPoints
     *            - the data points to use for the class
     */
    public ErrorCodeWithDataPointsEnvelope(final int code, final List<DataPoint> dataPoints) {
        // The wrapped object holds envelopes rather than raw data points, the same element type
        // createFromParcel rebuilds.
        mErrorCodeWithDataPoints =
                new ErrorCodeWithDataPoints(code, DataPointEnvelope.convertToEnvelopes(dataPoints));
    }

    /**
     * Hands out the wrapped object; the envelope drops its own reference to it.
     *
     * @return the internal ErrorCodeWithDataPoints object wrapped by this envelope.
     */
    public ErrorCodeWithDataPoints toErrorCodeWithDataPoints() {
        ErrorCodeWithDataPoints errorCodeWithDataPoints = mErrorCodeWithDataPoints;
        // Once cleared, a later writeToParcel on this envelope dereferences null and throws, so
        // hand the object off only after any parceling is done.
        mErrorCodeWithDataPoints = null;
        return errorCodeWithDataPoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The code is written before the list, and createFromParcel reads them back in that same
        // order, so both sides must change together.
        dest.writeInt(mErrorCodeWithDataPoints.getCode());
        dest.writeList(mErrorCodeWithDataPoints.getDataPoints());
    }

    public static final Creator<ErrorCodeWithDataPointsEnvelope> CREATOR = new Creator<ErrorCodeWithDataPointsEnvelope>() {
        @Override
        public ErrorCodeWithDataPointsEnvelope createFromParcel(final Parcel in) {
            int code = in.readInt();
            List<DataPointEnvelope> dataPoints = new ArrayList<DataPointEnvelope>();
            // Elements are rebuilt with DataPointEnvelope's class loader, and readList appends
            // them into the fresh empty list.
            in.readList(dataPoints, DataPointEnvelope.class.getClassLoader());
            return new ErrorCodeWithDataPointsEnvelope(new ErrorCodeWithDataPoints(code, dataPoints));
        }

        @Override
        public ErrorCodeWithDataPointsEnvelope[] newArray(final int size) {
            return new ErrorCodeWithDataPointsEnvelope[size];
        }
    };

}
