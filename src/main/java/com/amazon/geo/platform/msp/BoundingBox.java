/*
 * Holds an immutable rectangle of latitude and longitude, given by its lower-left and upper-right
 * corners. Instances come only from BoundingBoxBuilder: callers set all four coordinates, then
 * build() checks them and passes the builder to the private constructor, which copies the values
 * once. getInverseBoundingBox describes the same area by its upper-left and lower-right corners.
 * equals and hashCode treat two boxes as equal when all four coordinates match bit for bit.
 */
package com.amazon.geo.platform.msp;

/**
 * The axis aligned bounding box for the lookups.
 */
public class BoundingBox {
    /**
     * These fields are final and set only from a validated builder, so in a built box the
     * lower-left latitude is never greater than the upper-right latitude.
     */
    private final double mLowerLeftLatitude;
    private final double mLowerLeftLongitude;
    private final double mUpperRightLatitude;
    private final double mUpperRightLongitude;


    /**
     * Private so the checks in BoundingBoxBuilder.build() cannot be bypassed; it reads the
     * builder's fields directly.
     */
    private BoundingBox(BoundingBoxBuilder builder) {
        this.mLowerLeftLatitude = builder.mLowerLeftLatitude;
        this.mLowerLeftLongitude = builder.mLowerLeftLongitude;
        this.mUpperRightLatitude = builder.mUpperRightLatitude;
        this.mUpperRightLongitude = builder.mUpperRightLongitude;
    }

    /**
     * Each call returns a fresh builder whose four coordinates all start at the unset marker
     * Double.MIN_VALUE.
     */
    public static final BoundingBoxBuilder builder() {
        return new BoundingBoxBuilder();
    }

    /* Various getters */
    public double getLowerLeftLatitude() {
        return mLowerLeftLatitude;
    }

    public double getLowerLeftLongitude() {
        return mLowerLeftLongitude;
    }

    public double getUpperRightLatitude() {
        return mUpperRightLatitude;
    }

    public double getUpperRightLongitude() {
        return mUpperRightLongitude;
    }

    /*
     * Builds the inverse bounding box covering the same area
     */
    public final InverseBoundingBox getInverseBoundingBox() {
        // Swaps corners without changing the area: lower-left (10, 20) with upper-right (30, 40)
        // gives upper-left (30, 20) and lower-right (10, 40). This box already passed its latitude
        // check, so the inverse builder's check (10 is not above 30) passes too, and
        // InverseBoundingBox.getBoundingBox maps the result back to an equal box.
        return InverseBoundingBox
                .builder()
                .setUpperLeftLatitude(mUpperRightLatitude)
                .setUpperLeftLongitude(mLowerLeftLongitude)
                .setLowerRightLatitude(mLowerLeftLatitude)
                .setLowerRightLongitude(mUpperRightLongitude)
                .build();
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds each coordinate's 64 bits into 32 by XORing the high and low halves, then mixes
        // the four in the same field order as equals, so equal boxes hash alike.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(mLowerLeftLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLowerLeftLongitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mUpperRightLatitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mUpperRightLongitude);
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

        // Requires an exact class match, so an instance of a subclass never equals a plain
        // BoundingBox.
        if (getClass() != obj.getClass()) {
            return false;
        }

        BoundingBox other = (BoundingBox) obj;
        // Comparing bit patterns instead of using == makes NaN equal NaN and makes 0.0 differ from
        // -0.0, which matches hashCode.
        if (Double.doubleToLongBits(mLowerLeftLatitude) != Double
                .doubleToLongBits(other.mLowerLeftLatitude)) {
            return false;
        } else if (Double.doubleToLongBits(mLowerLeftLongitude) != Double
                .doubleToLongBits(other.mLowerLeftLongitude)) {
            return false;
        } else if (Double.doubleToLongBits(mUpperRightLatitude) != Double
                .doubleToLongBits(other.mUpperRightLatitude)) {
            return false;
        } else if (Double.doubleToLongBits(mUpperRightLongitude) != Double
                .doubleToLongBits(other.mUpperRightLongitude)) {
            return false;
        }

        return true;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Formats as "BoundingBox Lower Left (lat, lon), Upper Right (lat, lon)".
        StringBuilder builder = new StringBuilder();
        builder.append("BoundingBox")
                .append(" Lower Left (")
                .append(mLowerLeftLatitude + ", " + mLowerLeftLongitude)
                .append("), Upper Right (")
                .append(mUpperRightLatitude + ", " + mUpperRightLongitude)
                .append(")");
        return builder.toString();
    }

    public static class BoundingBoxBuilder {

        /**
         * Double.MIN_VALUE serves as "not set", and build() fails on any coordinate left at it.
         */
        private double mLowerLeftLatitude = Double.MIN_VALUE;
        private double mLowerLeftLongitude = Double.MIN_VALUE;
        private double mUpperRightLatitude = Double.MIN_VALUE;
        private double mUpperRightLongitude = Double.MIN_VALUE;

        public double getLowerLeftLatitude() {
            return mLowerLeftLatitude;
        }

        public BoundingBoxBuilder setLowerLeftLatitude(double mLowerLeftLatitude) {
            this.mLowerLeftLatitude = mLowerLeftLatitude;
            return this;
        }

        public double getLowerLeftLongitude() {
            return mLowerLeftLongitude;
        }

        public BoundingBoxBuilder setLowerLeftLongitude(double mLowerLeftLongitude) {
            this.mLowerLeftLongitude = mLowerLeftLongitude;
            return this;
        }

        public double getUpperRightLatitude() {
            return mUpperRightLatitude;
        }

        public BoundingBoxBuilder setUpperRightLatitude(double mUpperRightLatitude) {
            this.mUpperRightLatitude = mUpperRightLatitude;
            return this;
        }

        public double getUpperRightLongitude() {
            return mUpperRightLongitude;
        }

        public BoundingBoxBuilder setUpperRightLongitude(double mUpperRightLongitude) {
            this.mUpperRightLongitude = mUpperRightLongitude;
            return this;
        }

        public BoundingBox build() {
            // A coordinate set to exactly Double.MIN_VALUE cannot be told apart from an unset one
            // and is rejected the same way.
            if ((Double.compare(mLowerLeftLongitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mLowerLeftLatitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mUpperRightLatitude, Double.MIN_VALUE) == 0)
                    || (Double.compare(mUpperRightLongitude, Double.MIN_VALUE) == 0)) {
                throw new IllegalArgumentException("Both pairs of Lat/Long are expected");
            }

            // Only the latitudes are ordered here; the longitudes are stored with no comparison
            // between them. Equal latitudes pass.
            if (getLowerLeftLatitude() > getUpperRightLatitude()) {
                throw new IllegalArgumentException("Lower Left Latitude " + mLowerLeftLatitude
                        + " is greater than Upper Right Latitude " + mUpperRightLatitude);
            }

            return new BoundingBox(this);
        }
    }
}
