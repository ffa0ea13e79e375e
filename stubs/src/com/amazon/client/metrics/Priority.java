// Stand-in for the device metrics library: the priority an event is recorded with. It is sent
// between processes as its ordinal, and fromInt turns the ordinal back into the constant.
package com.amazon.client.metrics;

public enum Priority {
    NORMAL;

    /**
     * Undoes ordinal(). A value that is no ordinal of this enum gives NORMAL.
     */
    public static Priority fromInt(final int value) {
        final Priority[] all = values();
        return (value >= 0 && value < all.length) ? all[value] : NORMAL;
    }
}
