/*
 * Holds one int in a public field that callers can change in place.
 */
package com.amazon.geo.maps;

final class MutableInt
{

    public int value;

    public MutableInt(int initialValue)
    {
        value = initialValue;
    }
}
