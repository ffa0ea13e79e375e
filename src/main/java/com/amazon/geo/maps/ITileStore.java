package com.amazon.geo.maps;

interface ITileStore {
	
	/**
	 * Callbacks for the two kinds of work a fetch can lead to, a download or a bitmap read; each
	 * receives the Tile concerned.
	 */
	interface TileStoreListener {
		public void doTileDownload(Tile tile);
		public void doBitmapRead(Tile tile);
	}

	/**
	 * Start the datastore interface
	 */
	public void init();
	
	/**
	 * Close the datastore interface
	 */
	public void close();

	/**
	 * Download/fetch a Tile
	 * @param tile - the tile to download
	 * @param forceNetwork - true = download it even when it is on disk, false = read it from disk when there
	 */
	public void fetchTile(Tile tile, boolean forceNetwork);

	/**
	 * Downloading status
	 * @param url the url which was modified
	 */
	void updateDownloadStatus(String url, boolean downloading, boolean success);

	/**
	 * Delete the data for the given tileKey
	 * @param tileKey the mapping is done with this key
	 */
	void deleteTileData(String tileKey);

}
