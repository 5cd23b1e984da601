// Stands in for the Maps SDK's Tile and TileProvider (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model

class Tile(@JvmField val width: Int, @JvmField val height: Int, @JvmField val data: ByteArray?)

fun interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?

    companion object {
        @JvmField val NO_TILE = Tile(-1, -1, null)
    }
}
