/*
 * Lists the map tile kinds a tile can be fetched as.
 */
package com.amazon.geo.maps;

enum TileType {
	ROAD, SATELLITE, HYBRID
}
