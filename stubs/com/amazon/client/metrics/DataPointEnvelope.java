// Stand-in for the metrics client's DataPointEnvelope (com.amazon.client.metrics, not served by any registry): a DataPoint as a Parcelable.
package com.amazon.client.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a {@link DataPoint} through a Parcel.
 */
public class DataPointEnvelope implements Parcelable {
    private final DataPoint dataPoint;

    public DataPointEnvelope(final DataPoint dataPoint) {
        this.dataPoint = dataPoint;
    }

    public DataPoint getDataPoint() {
        return dataPoint;
    }

    /**
     * Wraps each data point, in order. A null list gives an empty one.
     */
    public static List<DataPointEnvelope> convertToEnvelopes(final List<DataPoint> dataPoints) {
        final List<DataPointEnvelope> envelopes = new ArrayList<>();
        if (dataPoints != null) {
            for (final DataPoint dataPoint : dataPoints) {
                envelopes.add(new DataPointEnvelope(dataPoint));
            }
        }
        return envelopes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(dataPoint.getName());
        dest.writeString(dataPoint.getValue());
        dest.writeInt(dataPoint.getSamples());
        dest.writeString(dataPoint.getType().name());
    }

    public static final Creator<DataPointEnvelope> CREATOR = new Creator<DataPointEnvelope>() {
        @Override
        public DataPointEnvelope createFromParcel(final Parcel in) {
            final String name = in.readString();
            final String value = in.readString();
            final int samples = in.readInt();
            final DataPointType type = DataPointType.valueOf(in.readString());
            return new DataPointEnvelope(new DataPoint(name, value, samples, type));
        }

        @Override
        public DataPointEnvelope[] newArray(final int size) {
            return new DataPointEnvelope[size];
        }
    };
}
