// Stand-in for play-services-maps' Tile and TileProvider (named by android-maps-utils' heatmaps).
// play-services-maps is only a client of the map renderer inside Google Play services, which no machine here has,
// so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

/** A tile image: its size in pixels and its encoded (PNG) bytes. */
class Tile(@JvmField val width: Int, @JvmField val height: Int, @JvmField val data: ByteArray?)

interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?
}
