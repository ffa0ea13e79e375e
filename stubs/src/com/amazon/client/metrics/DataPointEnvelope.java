// Stand-in for the device metrics library: a Parcelable wrapper that carries one DataPoint
// between processes (the AIDL recordMetric call), and the conversions between the two lists.
package com.amazon.client.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DataPointEnvelope implements Parcelable {
    private final DataPoint mDataPoint;

    DataPointEnvelope(final DataPoint dataPoint) {
        mDataPoint = dataPoint;
    }

    /** A null list gives an empty list; a null point gives a null envelope. */
    public static List<DataPointEnvelope> convertToEnvelopes(final List<DataPoint> dataPoints) {
        final List<DataPointEnvelope> envelopes = new ArrayList<>();
        if (dataPoints != null) {
            for (final DataPoint point : dataPoints) {
                envelopes.add(point == null ? null : new DataPointEnvelope(point));
            }
        }
        return envelopes;
    }

    /** A null list gives an empty list; a null envelope gives a null point. */
    public static List<DataPoint> convertFromEnvelopes(final List<DataPointEnvelope> envelopes) {
        final List<DataPoint> dataPoints = new ArrayList<>();
        if (envelopes != null) {
            for (final DataPointEnvelope envelope : envelopes) {
                dataPoints.add(envelope == null ? null : envelope.mDataPoint);
            }
        }
        return dataPoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final DataPoint.Type type = mDataPoint.getType();
        dest.writeString(type == null ? null : type.name());
        dest.writeString(mDataPoint.getName());
        dest.writeDouble(mDataPoint.getValue());
        dest.writeInt(mDataPoint.getSampleCount());
    }

    /** An unknown type name is read as a null type, which addDataPoints rejects. */
    public static final Parcelable.Creator<DataPointEnvelope> CREATOR =
            new Parcelable.Creator<DataPointEnvelope>() {
                @Override
                public DataPointEnvelope createFromParcel(final Parcel in) {
                    final String typeName = in.readString();
                    DataPoint.Type type = null;
                    for (final DataPoint.Type t : DataPoint.Type.values()) {
                        if (t.name().equals(typeName)) {
                            type = t;
                        }
                    }
                    final String name = in.readString();
                    final double value = in.readDouble();
                    final int sampleCount = in.readInt();
                    return new DataPointEnvelope(new DataPoint(type, name, value, sampleCount));
                }

                @Override
                public DataPointEnvelope[] newArray(final int size) {
                    return new DataPointEnvelope[size];
                }
            };
}
