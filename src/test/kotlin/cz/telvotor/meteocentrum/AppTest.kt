package cz.telvotor.meteocentrum

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.impl.WorkManagerImpl
import cz.telvotor.stubs.WeatherApiServer
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The app as it runs here: its API on the replacement server on loopback (set before the
 * Application starts), a validated network, and singletons cleared after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun online(connected: Boolean = true) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
    )

    /** Gives the device a location fix (by default Prague). */
    fun deviceAt(lat: Double = 50.08, lon: Double = 14.42) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Runs the main looper, with real time for the HTTP threads, until done() holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Advances the main looper's clock, running what falls due. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets replies still in flight arrive before the next step (they carry this test's context). */
    fun settle() = waitUntil(1000) { false }

    @After
    fun resetSingletons() {
        settle()
        Settings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DataManager.listeners.clear()
        DataManager.weatherData = null
        DataManager.actualPlace = null
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        lateinit var server: WeatherApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (!::server.isInitialized) server = WeatherApiServer.start()
            System.setProperty("meteocentrum.api.url", server.url)
        }
    }
}
