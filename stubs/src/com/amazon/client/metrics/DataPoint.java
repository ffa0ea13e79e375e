// Stand-in for the device metrics library: one recorded value of an event, a counter (summed
// value) or a timer (summed elapsed milliseconds), with the number of samples summed into it.
package com.amazon.client.metrics;

public class DataPoint {
    enum Type { COUNTER, TIMER }

    private final Type mType;
    private final String mName;
    private final double mValue;
    private final int mSampleCount;

    DataPoint(final Type type, final String name, final double value, final int sampleCount) {
        mType = type;
        mName = name;
        mValue = value;
        mSampleCount = sampleCount;
    }

    Type getType() {
        return mType;
    }

    String getName() {
        return mName;
    }

    double getValue() {
        return mValue;
    }

    int getSampleCount() {
        return mSampleCount;
    }

    /** This point with the value and samples of another point of the same type and name added. */
    DataPoint plus(final DataPoint other) {
        return new DataPoint(mType, mName, mValue + other.mValue, mSampleCount + other.mSampleCount);
    }

    /** For example "counter CacheHit=1.0 samples=1" or "timer TotalTime=12.0 samples=1". */
    @Override
    public String toString() {
        return String.valueOf(mType).toLowerCase() + " " + mName + "=" + mValue
                + " samples=" + mSampleCount;
    }
}
