// Stands in for the Maps SDK's GoogleMap (com.google.android.gms.maps), which needs a renderer. It
// draws nothing: it records the camera, markers and tile overlays the app sets (read by tests
// through cameraPosition, markers and tileOverlays) and has visible overlays fetch, through their
// TileProvider on a background thread, the tile under the camera target.
package com.google.android.gms.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import java.util.concurrent.Executors

class GoogleMap internal constructor(private val fragment: Fragment) {
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set
    val markers = ArrayList<Marker>()
    val tileOverlays = ArrayList<TileOverlay>()
    internal val tileLoader = Executors.newSingleThreadExecutor { Thread(it, "map-tiles").apply { isDaemon = true } }

    fun moveCamera(update: CameraUpdate) {
        update.change(cameraPosition).let { cameraPosition = CameraPosition(it.target, it.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }
        tileOverlays.filter { it.isVisible }.forEach { it.load() }
    }

    /** Lands at once: there is nothing to animate. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker? = Marker(this, options).also { markers += it }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay? = TileOverlay(this, options).also {
        tileOverlays += it
        if (it.isVisible) it.load()
    }

    /** Answers with the fragment's view drawn into a bitmap, or null while it has no view. */
    fun snapshot(callback: SnapshotReadyCallback) {
        val view = fragment.view ?: return callback.onSnapshotReady(null)
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        callback.onSnapshotReady(bitmap)
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: Bitmap?)
    }

    private companion object {
        const val MIN_ZOOM = 2f
        const val MAX_ZOOM = 21f
    }
}
