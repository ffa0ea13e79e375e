/*
 * Describes the same kind of latitude/longitude rectangle as BoundingBox, but by its upper-left
 * and lower-right corners. Instances are built only through InverseBoundingBoxBuilder. Its build()
 * rejects unset coordinates and a lower-right latitude above the upper-left latitude.
 * getBoundingBox converts back to lower-left and upper-right form, the counterpart of
 * BoundingBox.getInverseBoundingBox. Equality and hashing compare the four coordinates bit for
 * bit.
 */
package com.amazon.geo.platform.msp;

/**
 * Inverse bounding box of the Axis Aligned Bounding box. This can be built
 * using InverseBoundingBoxBuilder
 */
public class InverseBoundingBox {
    /**
     * Set once from the builder; in a built instance the lower-right latitude is never greater
     * than the upper-left latitude.
     */
    private final double mLowerRightLatitude;
    private final double mLowerRightLongitude;
    private final double mUpperLeftLatitude;
    private final double mUpperLeftLongitude;


    /**
     * Private so that build()'s checks always run before an instance exists.
     */
    private InverseBoundingBox(InverseBoundingBoxBuilder builder) {
        this.mLowerRightLatitude = builder.mLowerRightLatitude;
        this.mLowerRightLongitude = builder.mLowerRightLongitude;
        this.mUpperLeftLatitude = builder.mUpperLeftLatitude;
        this.mUpperLeftLongitude = builder.mUpperLeftLongitude;
    }

    /**
     * This method is public, but the builder class it returns is package-private, so code outside
     * the package cannot name that type.
     */
    public static InverseBoundingBoxBuilder builder() {
        return new InverseBoundingBoxBuilder();
    }

    public double getLowerRightLatitude() {
        return mLowerRightLatitude;
    }

    public double getLowerRightLongitude() {
        return mLowerRightLongitude;
    }

    public double getUpperLeftLatitude() {
        return mUpperLeftLatitude;
    }

    public double getUpperLeftLongitude() {
        return mUpperLeftLongitude;
    }

    /**
     * Picks each corner coordinate back out: upper-left (30, 20) with lower-right (10, 40) yields
     * lower-left (10, 20) and upper-right (30, 40). BoundingBoxBuilder.build() then compares the
     * same two latitudes this builder already ordered, so its check passes.
     */
    public BoundingBox getBoundingBox() {
        return BoundingBox.builder()
                .setLowerLeftLatitude(mLowerRightLatitude)
                .setLowerLeftLongitude(mUpperLeftLongitude)
                .setUpperRightLatitude(mUpperLeftLatitude)
                .setUpperRightLongitude(mLowerRightLongitude)
                .build();
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same scheme as BoundingBox.hashCode: each double's high and low 32 bits are
        // XORed, then mixed with the multiplier 31 in the field order that equals uses.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(mLowerRightLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLowerRightLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mUpperLeftLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mUpperLeftLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires the exact same class, so subclasses never compare equal to a plain instance.
        if (getClass() != obj.getClass()) {
            return false;
        }

        InverseBoundingBox other = (InverseBoundingBox) obj;
        // Bit-pattern comparison makes NaN equal NaN and keeps 0.0 and -0.0 apart, consistent with
        // hashCode.
        if (Double.doubleToLongBits(mLowerRightLatitude) != Double
                .doubleToLongBits(other.mLowerRightLatitude)) {
            return false;
        } else if (Double.doubleToLongBits(mLowerRightLongitude) != Double
                .doubleToLongBits(other.mLowerRightLongitude)) {
            return false;
        } else if (Double.doubleToLongBits(mUpperLeftLatitude) != Double
                .doubleToLongBits(other.mUpperLeftLatitude)) {
            return false;
        } else if (Double.doubleToLongBits(mUpperLeftLongitude) != Double
                .doubleToLongBits(other.mUpperLeftLongitude)) {
            return false;
        }
        return true;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Prints upper-left first, then lower-right, each as "(lat, lon)".
        StringBuilder builder = new StringBuilder();
        builder.append("InverseBoundingBox")
                .append(" Upper Left (")
                .append(mUpperLeftLatitude + ", " + mUpperLeftLongitude)
                .append("), Lower Right (")
                .append(mLowerRightLatitude + ", " + mLowerRightLongitude)
                .append(")");
        return builder.toString();
    }

    /*
     * InverseBoundingBox Builder
     */
    static class InverseBoundingBoxBuilder {

        /**
         * Double.MIN_VALUE, the smallest positive double, marks a coordinate that was never set.
         */
        private double mLowerRightLatitude = Double.MIN_VALUE;
        private double mLowerRightLongitude = Double.MIN_VALUE;
        private double mUpperLeftLatitude = Double.MIN_VALUE;
        private double mUpperLeftLongitude = Double.MIN_VALUE;

        public double getLowerRightLatitude() {
            return mLowerRightLatitude;
        }

        public InverseBoundingBoxBuilder setLowerRightLatitude(double mLowerRightLatitude) {
            this.mLowerRightLatitude = mLowerRightLatitude;
            return this;
        }

        public double getLowerRightLongitude() {
            return mLowerRightLongitude;
        }

        public InverseBoundingBoxBuilder setLowerRightLongitude(double mLowerRightLongitude) {
            this.mLowerRightLongitude = mLowerRightLongitude;
            return this;
        }

        public double getUpperLeftLatitude() {
            return mUpperLeftLatitude;
        }

        public InverseBoundingBoxBuilder setUpperLeftLatitude(double mUpperLeftLatitude) {
            this.mUpperLeftLatitude = mUpperLeftLatitude;
            return this;
        }

        public double getUpperLeftLongitude() {
            return mUpperLeftLongitude;
        }

        public InverseBoundingBoxBuilder setUpperLeftLongitude(double mUpperLeftLongitude) {
            this.mUpperLeftLongitude = mUpperLeftLongitude;
            return this;
        }

        public final InverseBoundingBox build() {
            // Any coordinate still equal to Double.MIN_VALUE fails here, including one set to that
            // exact value on purpose.
            if ((Double.compare(mLowerRightLatitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mLowerRightLongitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mUpperLeftLatitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mUpperLeftLongitude, Double.MIN_VALUE) == 0)) {
                throw new IllegalArgumentException("Both pairs of Lat/Long are expected");
            }

            // Only the latitudes are compared, so the two longitudes are kept in whatever order
            // they were given. Equal latitudes are allowed.
            if (mLowerRightLatitude > mUpperLeftLatitude) {
                throw new IllegalArgumentException("Lower Right Latitude " + mLowerRightLatitude
                        + " is greater than Upper Left Latitude " + mUpperLeftLatitude);
            }

            // Each build returns a new instance holding the builder's current values.
            return new InverseBoundingBox(this);
        }
    }
}
