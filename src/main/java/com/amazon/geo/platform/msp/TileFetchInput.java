package com.amazon.geo.platform.msp;

/*
 * Input for a tile fetch request; currently holds no data.
 */
public class TileFetchInput {

}
