package com.amazon.geo.platform.msp;

import android.location.Address;

import com.amazon.client.metrics.MetricEvent;

import java.util.List;

/**
 * The Mapping Service Provider API
 */
public interface IMappingServiceProvider {

    /**
     * Obtain a geocode for the given place name if a bounding box is given it
     * will consider results only within the box
     * 
     * @param geocodeInput
     * @param metricEvent
     * @return List of Address for matching results
     * @throws MappingServiceProviderException
     */
    List<Address> geocode(GeocodeInput geocodeInput, MetricEvent metricEvent)
            throws MappingServiceProviderException;

    /**
     * Obtain a reverse geocode for given latitude and longitude
     * 
     * @param reverseGeocodeInput
     * @param metricEvent
     * @return List of Address for the location
     * @throws MappingServiceProviderException
     */
    List<Address> reverseGeocode(ReverseGeocodeInput reverseGeocodeInput, MetricEvent metricEvent)
            throws MappingServiceProviderException;

    /**
     * Fetch a tile
     * 
     * @param tileFetchInput
     * @param metricEvent
     * @throws MappingServiceProviderException
     */
    void fetchTile(TileFetchInput tileFetchInput, MetricEvent metricEvent)
            throws MappingServiceProviderException;
}
