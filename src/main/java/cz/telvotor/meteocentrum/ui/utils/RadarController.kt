package cz.telvotor.meteocentrum.ui.utils

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import cz.telvotor.api.api
import cz.telvotor.api.call
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.communication.model.RadarUrls
import cz.telvotor.meteocentrum.communication.restapi.endpoints.BaseEndpoints
import cz.telvotor.meteocentrum.ui.utils.views.RadarSeekbar
import cz.telvotor.nav.elements.BaseActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Radar map: one tile overlay per radar frame, only the frame selected on the seekbar visible.
 * Tiles are loaded through okHttpClient, whose running calls drive the loading indicator.
 */
class RadarController(private val activity: BaseActivity) {

    var map: GoogleMap? = null
        private set
    val okHttpClient = OkHttpClient()

    private var radar: RadarUrls? = null
    private var overlays: List<TileOverlay?> = emptyList()
    private var selected = 0
    private var seekbar: RadarSeekbar? = null
    private var marker: Marker? = null

    // The seekbar preselects the slot seven from the end, the frame of the present time.
    private val RadarUrls.now get() = (frames.size - 7).coerceAtLeast(0)

    fun initMapView(fragment: SupportMapFragment) {
        fragment.getMapAsync {
            map = it
            showActualLocation(false)
            showFrames()
        }
    }

    fun initSeekbar(seekbar: RadarSeekbar) {
        this.seekbar = seekbar
        seekbar.setOnSeekListener(object : RadarSeekbar.OnSeekChanged {
            override fun onChanged(index: Int) = show(index)
        })
    }

    fun reload() {
        api<BaseEndpoints>().radar().call {
            ok {
                if (frames.isNotEmpty()) {
                    radar = this
                    selected = now
                    showFrames()
                    resetTime()
                }
            }
            error { }
        }
    }

    fun resetTime() {
        radar?.let {
            seekbar?.setData(it.frames.first().time, it.frames.size)
            show(it.now)
        }
    }

    fun animate() {
        seekbar?.animateFromStart()
    }

    fun zoomIn() {
        map?.animateCamera(CameraUpdateFactory.zoomIn())
    }

    fun zoomOut() {
        map?.animateCamera(CameraUpdateFactory.zoomOut())
    }

    /** Centres the map on the selected place, or with none selected on the last actual place. */
    fun showActualLocation() = showActualLocation(true)

    private fun showActualLocation(animate: Boolean) {
        val location = updateMarker() ?: return
        val update = CameraUpdateFactory.newLatLngZoom(location, 7f)
        if (animate) map?.animateCamera(update) else map?.moveCamera(update)
    }

    /** Puts the marker on the selected place, or on the last actual place; returns its position. */
    fun updateMarker(): LatLng? {
        val map = map ?: return null
        val place = DataManager.actualPlace ?: Settings.get(activity).lastActualPlace
        val location = place?.location ?: return null
        marker?.remove()
        return LatLng(location.latitude, location.longitude).also {
            marker = map.addMarker(MarkerOptions().position(it).title(place.name))
        }
    }

    private fun show(index: Int) {
        selected = index
        overlays.forEachIndexed { i, overlay -> overlay?.isVisible = i == index }
    }

    private fun showFrames() {
        val map = map ?: return
        overlays.forEach { it?.remove() }
        overlays = radar?.frames.orEmpty().mapIndexed { i, frame ->
            map.addTileOverlay(TileOverlayOptions().tileProvider(tiles(frame.url)).visible(i == selected).transparency(.2f))
        }
    }

    /** Fills the frame's {z}/{x}/{y} address; an answer without success means no tile, a failed call a retry. */
    private fun tiles(url: String) = TileProvider { x, y, zoom ->
        val request = Request.Builder().url(url.replace("{z}", "$zoom").replace("{x}", "$x").replace("{y}", "$y")).build()
        try {
            okHttpClient.newCall(request).execute().use {
                if (it.isSuccessful) it.body?.bytes()?.let { bytes -> Tile(256, 256, bytes) } else TileProvider.NO_TILE
            }
        } catch (e: IOException) {
            null
        }
    }
}
