package com.amazon.geo.platform.msp.nokia;

import android.location.Address;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.geo.platform.msp.GeocodeInput;
import com.amazon.geo.platform.msp.IMappingServiceProvider;
import com.amazon.geo.platform.msp.ReverseGeocodeInput;
import com.amazon.geo.platform.msp.TileFetchInput;
import com.amazon.geo.platform.restclient.RestClient;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import libcore.io.IoUtils;

/**
 * This is an implementation of IMappingServiceProvider to provide geocoding
 * services using Nokia's Geocoding API.
 * 
 * @see IMappingServiceProvider
 * 
 */
public class NokiaMappingServiceProvider implements IMappingServiceProvider {

    private static final String TAG = NokiaMappingServiceProvider.class.getSimpleName();
    private static final boolean DEBUG = false;
    private final RestClient mRestClient;
    private final ObjectMapper mObjectMapper;

    public NokiaMappingServiceProvider(final RestClient client) {
        mRestClient = client;
        mObjectMapper = new ObjectMapper();
        // Lets Jackson fill response fields of any visibility, so the response classes need no
        // setters.
        mObjectMapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
        // Response properties that have no matching field are ignored instead of failing the
        // parse.
        mObjectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * 
     * Returns list of addresses which matches the geocode input. This method
     * invokes the Nokia's geocoding api.
     * 
     * @param geocodeinput : the user geocode input request; the result is
     *            returned in its locale
     * @param me Metric Event
     * @return list of address info that matches the {@link GeocodeInput}
     */
    @Override
    public List<Address> geocode(final GeocodeInput geocodeinput, MetricEvent me) throws NokiaMapsException {
        // A new builder is passed on each call, so no builder state is shared between requests.
        final InputStream input = mRestClient.get(geocodeinput, NokiaGeocodeInput.builder(), me);
        return getParsedResponse(input, geocodeinput.getLocale(), me);
    }

    /**
     * Returns addresses nearby to the {@link ReverseGeocodeInput} search query.
     * This method invokes the Nokia's reverse geocoding api.
     * 
     * @param geocodeinput : the user reverse geocode input request; the result
     *            is returned in its locale
     * @param me Metric Event
     * @return list of address info that matches the {@link ReverseGeocodeInput}
     */
    @Override
    public List<Address> reverseGeocode(final ReverseGeocodeInput geocodeinput, MetricEvent me) throws NokiaMapsException {
        final InputStream input = mRestClient.get(geocodeinput, NokiaReverseGeocodeInput.builder(), me);
        return getParsedResponse(input, geocodeinput.getLocale(), me);

    }

    @Override
    public void fetchTile(TileFetchInput tileFetchInput, MetricEvent me) throws NokiaMapsException {
        throw new UnsupportedOperationException("Not yet Implemented!");
    }

    /**
     * The timer covers only parsing and address conversion, not the network fetch. The finally
     * block stops the timer and closes the stream even when parsing throws.
     */
    private List<Address> getParsedResponse(InputStream input, final Locale locale, MetricEvent me) {
        me.startTimer("RestTransmuteTime");
        try {
            final NokiaGeocodeResponse response = getNokiaGeocodeResponseFromStream(input);
            return response.getAddressList(locale);
        } finally {
            me.stopTimer("RestTransmuteTime");
            // Clean up
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * Parse and I/O failures are all rethrown as NokiaMapsException with the cause attached, so
     * callers handle a single exception type. A parsed body without a top-level response is
     * treated as an error.
     */
    NokiaGeocodeResponse getNokiaGeocodeResponseFromStream(final InputStream input) {
        try {
            NokiaGeocodeResponse nokiaGeoCodeResponse = mObjectMapper.readValue(input, NokiaGeocodeResponse.class);
            // Fields the body lacks are left unset because unknown-property failures are turned
            // off. A missing top-level response is therefore caught here and not later during
            // address conversion.
            if (nokiaGeoCodeResponse.getResponse() == null) {
                throw new NokiaMapsException("Got null response from Nokia");
            }
            return nokiaGeoCodeResponse;
        } catch (JsonMappingException e) {
            throw new NokiaMapsException("Error parsing Nokia response", e);
        } catch (JsonParseException e) {
            throw new NokiaMapsException("Error parsing Nokia response", e);
        } catch (IOException e) {
            throw new NokiaMapsException("Error parsing Nokia response", e);
        }
    }

}
