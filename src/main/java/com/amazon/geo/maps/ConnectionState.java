package com.amazon.geo.maps;

/**
 * Possible states for data connection supported by the Map for presenting info
 * to the user
 */
enum ConnectionState {
    /**
     * Reordering these changes ordinal() values and the enum's natural ordering.
     */
    UNKNOWN, CONNECTED, NOT_CONNECTED, PAUSED
}
