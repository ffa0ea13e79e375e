package com.amazon.geo.maps;

/**
 * Builds tile URLs and cache filenames for a single tile service; the zoom sent is one less than
 * the map's zoom.
 */
class NokiaTileLocator extends TileLocator {
	private static final String TAG = "Map-NokiaTileLocator";
	private static final boolean DEBUG = false;

	/**
	 * Constant names are the values setLanguage accepts; the strings are the three-letter codes
	 * sent to the service.
	 */
	private enum Language {
		// English
		en("eng"),
		// German
		de("ger"),
		// French
		fr("fre"),
		// Italian
		it("ita"),
		// Spanish
		es("spa"),
		// Chinese
		zh("chi"),
		// Portuguese
		pt("por");


		private final String NOKIA_LANGUAGE_STRING;

		private Language(String language) {
			NOKIA_LANGUAGE_STRING = language;
		}
	}

	/**
	 * Volatile so that setter writes are seen by readers on other threads without locking.
	 */
	private volatile Language mLanguage = Language.en;
	/**
	 * Empty means no ppi query parameter. The filename still includes the empty value, giving
	 * "..".
	 */
	private volatile String mPpi = "";

	//
	// The Nokia logic for addressing individual TILES....
	//
	static final String MAPID = "newest";
	//
	// Parameterizable sub-urls
	static final String SERVER_URL = "1.maps.nlp.nokia.com";
	static final String RESOLUTION = "256";
	static final String FORMAT = "png8";
	static final String TYPE = "maptile";
	//
	static final String SCHEME_ROAD = "normal.day";
	static final String SCHEME_HYBRID = "hybrid.day";
	static final String SCHEME_SATELLITE = "satellite.day";


	@Override
	public String getTileSourceUrl(int row, int column, int zoom, TileType type) {

		// This is actually a URL looking something like this:
		// http://1.maps.nlp.nokia.com/maptile/2.1/maptile/newest/normal.day/12/1309/773/256/png8

		String tileThemeDefinition;
		if (type == TileType.HYBRID)
		{
			tileThemeDefinition = SCHEME_HYBRID;
		}
		else if (type == TileType.SATELLITE)
		{
			tileThemeDefinition = SCHEME_SATELLITE;
		}
		else
		{
			tileThemeDefinition = SCHEME_ROAD;
		}

		// Path order is zoom, then column, then row. For row=773, column=1309, zoom=13 it ends in
		// /12/1309/773/256/png8.
		StringBuilder sb = new StringBuilder(100);

		sb.append("http://");
		sb.append(SERVER_URL);
		sb.append("/maptile/2.1/");
		sb.append(TYPE);
		sb.append("/");
		sb.append(MAPID);
		sb.append("/");
		sb.append(tileThemeDefinition);
		sb.append("/");
		// Zoom is shifted by one; a map zoom of 13 is sent as 12.
		sb.append(zoom-1);//Nokia shifts their zoom levels by -1, so 0-->1, 1-->2, etc...
		sb.append("/");
		sb.append(column);
		sb.append("/");
		sb.append(row);
		sb.append("/");
		sb.append(RESOLUTION);
		sb.append("/");
		sb.append(FORMAT);

		return sb.toString();
	}

	@Override
	public String addParamsToUrl(String url, Key key) {

		//http://1.maps.nlp.nokia.com/maptile/2.1/maptile/newest/normal.day/12/1309/773/256/png8?app_id=<APP_ID>&token=<TOKEN>

		if ((key != null) && (url != null) && (url.isEmpty() == false)) {

			StringBuilder urlWithParams = new StringBuilder(url);
			// Key, token and language are always added. A null key or a null or empty URL returns
			// the input unchanged.
			urlWithParams.append("?app_id=").append(key.getKey());
			urlWithParams.append("&token=").append(key.getToken());
			urlWithParams.append("&lg=").append(mLanguage.NOKIA_LANGUAGE_STRING);
			if ( (mPpi != null) && (mPpi.isEmpty() == false) )
			{
				urlWithParams.append("&ppi=").append(mPpi);
			}
			url = urlWithParams.toString();
		}

		return url;
	}

	// h11.3347.1636.360.eng.jpeg
	// [h?s?n?]<zoom>.<gridX>.<gridY>.<ppi>.[<languageCode>].<extension>
	@Override
	protected void appendServiceSpecificFilename(StringBuilder sb,
			int row, int column, int zoom, TileType type, String language)
	{
		// The prefix letter keeps road, hybrid and satellite cache files for the same tile apart.
		if(type == TileType.HYBRID)
		{
			sb.append("h");
		}
		else if(type == TileType.SATELLITE)
		{
			sb.append("s");
		}
		else //common road tiles etc
		{
			sb.append("n");
		}

		// A road tile at row=1636, column=3347, zoom=12 with ppi "360" and language "eng" gives
		// n11.3347.1636.360.eng.
		sb.append(zoom-1);//Nokia shifts their zoom levels by -1, so 0-->1, 1-->2, etc...
		sb.append('.');
		sb.append(column);
		sb.append('.');
		sb.append(row);
		sb.append('.');
		sb.append(mPpi);
		sb.append(".");
		sb.append(language);
	}

	public void setLanguage(String language) {
		// We use the private enum "Language" to provide type-safety for the service-specific implementations.

		// Since this is being set publically by clients, we need to make sure they set an appropriate one.
		try {
			// valueOf is case-sensitive: "de" matches, "DE" or an unknown code falls back to
			// English.
			mLanguage = Language.valueOf(language);
		}
		catch(IllegalArgumentException e) {
			// If the value isn't one of the ones defined in the enum above.
			mLanguage = Language.en;
		}
	}

	public String getLanguage()
	{
		// Returns the constant name such as "de", not the three-letter code.
		return mLanguage.toString();
	}

	public String getServiceSpecificLanguage()
	{
		return mLanguage.NOKIA_LANGUAGE_STRING;
	}

	@Override
	public void setPpiParameter(String ppi)
	{
		mPpi = ppi;
	}
	
	@Override
	String getPpiParameter()
	{
		return mPpi;
	}
}
