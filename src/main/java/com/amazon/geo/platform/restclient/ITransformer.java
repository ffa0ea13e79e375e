package com.amazon.geo.platform.restclient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Allow implementation of own transformation from Entity... to RESTful URI
 */
public interface ITransformer<T> {
    /**
     * Implement this function to provide a technique to transform
     */
    URL transform(final T input) throws MalformedURLException;
}
