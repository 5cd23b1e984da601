/*
 * Drives the radar map screen by wiring a RadarController to the child SupportMapFragment and the
 * seekbar in onCreate, then routing each map button to a controller method. Between onResume and
 * onPause the fragment is registered with DataManager and runs a Timer. Every 500 ms that timer
 * shows the loading indicator while the controller's OkHttp dispatcher has running calls. Place
 * changes refresh the map marker, and window insets push the toolbar spacer below the system bar.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.setOnClickListener
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.meteocentrum.ui.utils.RadarController
import cz.telvotor.meteocentrum.ui.utils.views.RadarLegend
import cz.telvotor.meteocentrum.ui.utils.views.RadarSeekbar
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.uiutils.dp
import cz.telvotor.uiutils.runOnUiThread
import cz.telvotor.uiutils.views.startParentTransition
import java.util.Timer
import java.util.TimerTask

class MapFragment: BaseMainFragment(R.layout.fragment_map) {

    private val toolbarOffset by id<View>(R.id.toolbar_offset)

    private val legend by id<RadarLegend>(R.id.legend)
    private val legendButton by id<TextView>(R.id.legend_button)
    private val zoominButton by id<View>(R.id.zoomin_button)
    private val zoomoutButton by id<View>(R.id.zoomout_button)
    private val mylocButton by id<View>(R.id.myloc_button)
    private val radarSeekbar by id<RadarSeekbar>(R.id.seekbar)
    private val refreshButton by id<View>(R.id.refresh)
    private val animateButton by id<View>(R.id.animate)
    private val progressView by id<View>(R.id.radar_loading)

    /**
     * Created lazily on first use in onCreate, so requireActivity() is only called once the
     * fragment is attached; the cast fails if the activity is not a BaseActivity.
     */
    private val radarController by lazy { RadarController(requireActivity() as BaseActivity) }

    /**
     * Holds the polling timer from the latest onResume; a fresh Timer replaces it on each resume.
     */
    private var timer: Timer? = null

    override fun onCreate() {
        // The cast throws if the layout's R.id.map fragment is not a SupportMapFragment.
        val mapFragment: SupportMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        radarController.apply {
            initMapView(mapFragment)
            initSeekbar(radarSeekbar)
        }
        // Passing null means no saved state is restored into the child map fragment.
        mapFragment.onCreate(null)

        configLegendButton()

        zoominButton.setOnClickListener(radarController::zoomIn)
        zoomoutButton.setOnClickListener(radarController::zoomOut)
        mylocButton.setOnClickListener(radarController::showActualLocation)
        refreshButton.setOnClickListener(radarController::reload)
        animateButton.setOnClickListener(radarController::animate)
    }

    private fun configLegendButton() {
        legendButton.setOnClickListener {
            // Visibility is switched first so that the label below reads the new state, e.g.
            // hiding the legend shows the show text.
            legend.visibility = if (legend.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            legendButton.text = getString(if (legend.visibility == View.VISIBLE) R.string.radar_legend_hide else R.string.radar_legend_show)
        }
    }



    override fun onResume() {
        super.onResume()
        DataManager.registerListeners(this)

        // Poll the tile loading state every 500 ms to toggle the progress indicator
        timer = Timer().also {
            // A delay of 0 runs the first check at once, then the check repeats every 500 ms on
            // the timer's background thread.
            it.schedule(object : TimerTask() {
                override fun run() {
                    updateTilesLoading()
                }
            }, 0, 500)
        }

        radarController.resetTime()
        radarController.reload()
    }

    override fun onPause() {
        super.onPause()

        DataManager.unregisterListeners(this)
        // Cancelling stops further polling while paused; the field keeps the cancelled timer until
        // the next onResume replaces it.
        timer?.cancel()
    }

    private fun updateTilesLoading() {
        // Timer callbacks run off the main thread, so view changes are posted to the UI thread.
        runOnUiThread {
            progressView.startParentTransition()
            // Only in-flight calls are counted, so queued requests alone leave the indicator
            // hidden.
            progressView.visibility = if(radarController.okHttpClient.dispatcher.runningCallsCount() > 0) View.VISIBLE else View.GONE
        }
    }

    override fun onNavigated() {
        super.onNavigated()
        (activity as MainActivity).apply {
            configToolbar(Color.WHITE, false)
        }
    }

    override fun updateToolbar(forceReload: Boolean) {
    }

    override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) {
        runOnUiThread {
        }
    }

    override fun onPlaceChanged(place: Place?) {
        // A null place is ignored, and any exception from updating the marker is printed and
        // swallowed instead of crashing the callback.
        place?.let {
            try {
                radarController.updateMarker()
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let {
            toolbarOffset.layoutParams = toolbarOffset.layoutParams.apply {
                // The spacer height is the top system window inset plus 64.dp, so content starts
                // below both the status bar and the toolbar.
                height = it.systemWindowInsetTop + 64.dp
            }
        }
    }

    fun takeSnapShot(callback: GoogleMap.SnapshotReadyCallback) {
        // If the controller has no map yet, no snapshot is taken and the callback is never
        // invoked.
        radarController.map?.snapshot(callback)
    }


}
