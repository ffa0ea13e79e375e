package com.amazon.geo.maps;

/**
 * Maps tile coordinates to a service URL and a local cache filename. TileManager.getLocator
 * provides a single shared instance.
 */
public abstract class TileLocator {
    private static final String TAG = "Map-TileLocator";

    private static final boolean DEBUG = false;

    // all the tile files will have the same prefix.
    static final String FILENAME_PREFIX = "DATA_";

    /**
     * Construct the tile source url for the given row/column/zoom/type.
     * 
     * @param row
     * @param column
     * @param zoom
     * @param tileType
     * @return the tile source url.
     */
    abstract String getTileSourceUrl(int row, int column, int zoom, TileType tileType);

    /**
     * Implement this to add any service/implementation specific get parameters to a given
     * url.
     * @param baseUrl - the initial url.
     * @param key - the key the url is built for.
     * @return baseUrl with appended get params.
     */
    String addParamsToUrl(String baseUrl, Key key)
    {
    	// By default no parameters are added and the URL is returned unchanged.
    	return baseUrl;
    }
    
    /**
     * Return the destination filename for the given tile position
     * 
     * @param row
     * @param column
     * @param zoom
     * @param language
     * @return tile destination filename.
     */
    final String getTileDestinationFilename(int row, int column, int zoom, TileType tileType, String language) {
    	// The method is final so every tile filename starts with FILENAME_PREFIX, followed by
    	// whatever the subclass appends. The language is passed in so implementations can keep a
    	// separate cache entry per language.
    	StringBuilder sb = new StringBuilder(FILENAME_PREFIX);
    	appendServiceSpecificFilename(sb, row, column, zoom, tileType, language);
        return sb.toString();
    }

    /**
     * Get the current ppi setting.  This affects all ppi sensitive operations
     * @return
     */
    abstract String getPpiParameter();

    /**
     * Update the ppi setting.  This should affect all ppi sensitive operations
     * @param density
     */
    abstract void setPpiParameter(String density);

    /**
     * Set the language that will be used for the filename generation (cache entry), and
     * set it on any service calls that can fetch language sensitive data
     */
    abstract void setLanguage(String language);

    /**
     * Get the language that will be used for filename generation and on any service calls.
     * @return
     */
    abstract String getLanguage();

    /**
     * Method is to be implemented by services to return the language used in the server
     * call.
     * @return The language formatted correctly for a server by service call
     */
    abstract String getServiceSpecificLanguage();

    /**
     * Method for service implementers to implement to add a specific filename string
     * for the tile service
     * @param stringBuilder
     * @param row
     * @param column
     * @param zoom
     * @param tileType
     * @param language
     */
    protected abstract void appendServiceSpecificFilename(StringBuilder stringBuilder, int row, int column,
    		int zoom, TileType tileType, String language);
}
