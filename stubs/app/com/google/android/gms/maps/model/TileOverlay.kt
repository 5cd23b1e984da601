// Stands in for the Maps SDK's TileOverlayOptions and TileOverlay (com.google.android.gms.maps.model).
// An overlay records its visibility and transparency; when it becomes visible (or the camera moves
// while it is) it asks its TileProvider, off the main thread, for the tile under the camera target
// and keeps the answer in tiles, keyed "zoom/x/y".
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

class TileOverlayOptions {
    internal var tileProvider: TileProvider? = null
    internal var visible = true
    internal var transparency = 0f

    fun tileProvider(provider: TileProvider) = apply { tileProvider = provider }
    fun visible(visible: Boolean) = apply { this.visible = visible }
    fun transparency(transparency: Float) = apply { this.transparency = transparency }
}

class TileOverlay internal constructor(private val map: GoogleMap, options: TileOverlayOptions) {
    private val provider = options.tileProvider!!
    val tiles = ConcurrentHashMap<String, Tile>()
    var transparency = options.transparency
    var isVisible = options.visible
        set(value) {
            val shown = value && !field
            field = value
            if (shown) load()
        }

    fun remove() {
        map.tileOverlays.remove(this)
    }

    internal fun load() {
        val target = map.cameraPosition.target
        val z = map.cameraPosition.zoom.toInt()
        val n = 1 shl z
        val lat = Math.toRadians(target.latitude)
        val x = ((target.longitude + 180) / 360 * n).toInt().coerceIn(0, n - 1)
        val y = ((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * n).toInt().coerceIn(0, n - 1)
        map.tileLoader.execute { provider.getTile(x, y, z)?.let { tiles["$z/$x/$y"] = it } }
    }
}
