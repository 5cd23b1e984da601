/*
 * Runs MainActivity against the local weather server and checks what the main screen shows.
 * start() registers a spy listener that keeps the latest weather DataManager delivers. This lets
 * the tests compare screen text with the same data formatted through TextFormatter. shown()
 * combines that weather with the content being visible and the error layout being hidden. The
 * tests cover the saved place with news and a warning, device location after a permission grant,
 * error states including offline, the my-location button, launcher shortcuts, and the first-run
 * units and dialog.
 */
package cz.telvotor.meteocentrum

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.meteocentrum.Settings.TemperatureUnits.CELSIUS
import cz.telvotor.meteocentrum.Settings.TemperatureUnits.FAHRENHEIT
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.meteocentrum.ui.main.PlaceSearchActivity
import cz.telvotor.meteocentrum.ui.main.fragments.ActivitiesFragment
import cz.telvotor.meteocentrum.ui.main.fragments.ForecastFragment
import cz.telvotor.meteocentrum.ui.main.fragments.MapFragment
import cz.telvotor.meteocentrum.ui.utils.views.menu.ValueView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.roundToInt

class MainScreenTest : AppTest() {
    /**
     * Set by the spy on every delivery, and set to null when a delivery carries no weather.
     */
    private var weather: Weather? = null
    private val spy = object : DataManager.DataChangeListener {
        override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) { this@MainScreenTest.weather = weather }
        override fun onPlaceChanged(place: Place?) {}
    }

    private fun start(action: String? = null): MainActivity {
        // Registered before the activity is built, so the spy also sees deliveries made during
        // setup.
        DataManager.registerListeners(spy)
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(action)).setup().get()
    }

    private fun MainActivity.v(id: Int) = findViewById<View>(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.values(vararg ids: Int) = ids.map { findViewById<ValueView>(it).value }
    private fun MainActivity.shown() = weather != null && v(R.id.content_layout).isVisible && !v(R.id.error_layout).isVisible


    @Test
    fun startShowsSavedPlaceWeatherWarningAndNews() {
        online()
        // Saved and then reloaded: resetSingletons drops the Settings instance, and app.onCreate
        // reruns application start-up against the stored selected place.
        Settings[app].apply { selectedPlace = Place("prague", "Prague") }.save(app)
        resetSingletons()
        app.onCreate()
        val a = start()
        assertTrue(waitUntil { a.shown() })
        // Waits out replies still in flight so that later assertions do not race with them.
        settle()
        val w = weather!!
        fun t(v: Double, deg: Boolean = true) = TextFormatter.formatTemperature(v, a, withDeg = deg)
        fun h(d: org.joda.time.DateTime?) = TextFormatter.formatTimeHour(d!!, a)
        assertEquals("Prague", a.text(R.id.toolbar_title))
        assertEquals(t(w.current.temperature), a.text(R.id.actual_temperature))
        assertEquals(w.current.weather, a.text(R.id.weather_description))
        // Feels-like is formatted without the degree sign; the ValueView shows its unit
        // separately, and that unit is °C here.
        assertEquals(listOf(t(w.current.feelsLike, false), w.current.humidity.roundToInt().toString(), w.current.pressure.roundToInt().toString()),
            a.values(R.id.perceived_temperature, R.id.humidity, R.id.pressure))
        assertEquals("°C", a.findViewById<ValueView>(R.id.perceived_temperature).unit)
        assertEquals(TextFormatter.formatWind(w.current.wind.speed, a, true), a.text(R.id.wind_speed))
        val sun = w.daily!!.data[0].astro.sun
        assertEquals(listOf(h(sun.sunrise), h(sun.sunset)), listOf(a.text(R.id.sunrise), a.text(R.id.sunset)))
        val strip = a.findViewById<RecyclerView>(R.id.hourly_forecast)
        // The RecyclerView creates child rows only after measure and layout; a 2000 by 300 pixel
        // box is enough for the first row.
        strip.measure(0, 0); strip.layout(0, 0, 2000, 300)
        // 24 items for the server's hourly data.
        assertEquals(24, strip.adapter!!.itemCount)
        val first = strip.layoutManager!!.findViewByPosition(0)!!
        assertEquals(h(w.hourly.data[0].date), first.findViewById<TextView>(R.id.time).text.toString())
        assertEquals(t(w.hourly.data[0].temperature), first.findViewById<TextView>(R.id.value).text.toString())
        // Prague's data carries neither a warning nor news.
        assertFalse(a.v(R.id.warning_card).isVisible || a.v(R.id.news_layout).isVisible)

        // News is delivered straight through the listeners; its description is shown with the
        // surrounding whitespace trimmed.
        DataManager.callSuccessListeners(w.copy(news = Weather.News("Radar", " New radar \n", "http://127.0.0.1/news")), a)
        assertTrue(a.v(R.id.news_layout).isVisible)
        assertEquals(listOf("Radar", "New radar"), listOf(a.text(R.id.news_title), a.text(R.id.news_description)))
        a.v(R.id.news_button).performClick()
        // The news button starts an activity whose intent data is the news link.
        assertEquals("http://127.0.0.1/news", shadowOf(a).nextStartedActivity.dataString)
        // Only five hours are delivered, so the strip shrinks to five items.
        DataManager.callSuccessListeners(w.copy(hourly = Weather.Hourly(ArrayList(w.hourly.data.take(5)))), a)
        assertEquals(5, strip.adapter!!.itemCount)

        DataManager.setPlace(a, Place("tromso", "Tromsø"))
        // Tromsø's data carries a warning, and the card shows its formatted text.
        assertTrue(waitUntil { weather?.warning != null && a.v(R.id.warning_card).isVisible })
        assertEquals(weather!!.warning!!.formattedText(a), a.text(R.id.warning_text))
        assertEquals("Tromsø", a.text(R.id.toolbar_title))
    }

    @Test
    fun deviceLocationGivesNearestPlaceOnceGranted() {
        online()
        deviceAt(49.2, 16.6)
        val a = start()
        // Fine location and notifications are requested at start. Both are granted before the
        // result is delivered, and 0 is PERMISSION_GRANTED for each.
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS), req.requestedPermissions.toList())
        grantLocation()
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0, 0))
        // The coordinates 49.2, 16.6 resolve to Brno on the local weather server.
        assertTrue(waitUntil { a.shown() && a.text(R.id.toolbar_title) == "Brno" })
        assertEquals("brno", Settings[app].lastActualPlace?.placeId)
        // The device's place is remembered as lastActualPlace in Settings, while
        // DataManager.actualPlace stays null.
        assertNull(DataManager.actualPlace)
    }

    @Test
    fun errors() {
        // With no permission and no place, the error screen asks for a location and shows the
        // title, pick and settings buttons.
        val a = start()
        assertTrue(a.v(R.id.error_layout).isVisible)
        assertEquals(app.getString(R.string.error_location_permission_disabled), a.text(R.id.error_text))
        val buttons = listOf(R.id.error_title, R.id.error_location_select_button, R.id.error_location_settings_button)
        assertTrue(buttons.all { a.v(it).isVisible })
        a.v(R.id.error_location_select_button).performClick()
        assertEquals(PlaceSearchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        online()
        // An unknown id gets the place-not-exists error, which hides all three location buttons.
        DataManager.setPlace(a, Place("atlantis", "Atlantis"))
        assertTrue(waitUntil { a.text(R.id.error_text) == app.getString(R.string.error_place_not_exists) })
        assertFalse(buttons.any { a.v(it).isVisible })
        DataManager.setPlace(a, Place("prague", "Prague"))
        assertTrue(waitUntil { a.shown() })
        val fetched = weather!!

        online(false)
        // Offline with a place never fetched, the error and the offline marker show at once, with
        // no waiting.
        DataManager.setPlace(a, Place("brno", "Brno"))
        assertTrue(a.v(R.id.error_layout).isVisible && a.v(R.id.offline).isVisible)
        assertEquals(app.getString(R.string.error_no_internet), a.text(R.id.error_text))
        // Prague was fetched while online, so offline it is shown from that data with the offline
        // marker. Its current conditions equal the earlier fetch.
        DataManager.setPlace(a, Place("prague", "Prague"))
        assertTrue(a.shown() && a.v(R.id.offline).isVisible)
        assertEquals(fetched.current, weather!!.current)
        assertEquals(TextFormatter.formatTemperature(fetched.current.temperature, a), a.text(R.id.actual_temperature))
    }

    @Test
    fun myLocationButtonReturnsToDevicePlace() {
        online()
        grantLocation()
        deviceAt()
        // Set before the activity starts, so the first screen shows Tromsø even though the device
        // is in Prague.
        DataManager.setPlace(app, Place("tromso", "Tromsø"))
        val a = start()
        assertTrue(waitUntil { a.shown() && a.text(R.id.toolbar_title) == "Tromsø" })
        a.v(R.id.toolbar_mylocation).performClick()
        // The button switches to the device's place, Prague at deviceAt's default coordinates, and
        // clears the saved selection.
        assertTrue(waitUntil { a.text(R.id.toolbar_title) == "Prague" })
        assertNull(Settings[app].selectedPlace)
    }

    @Test
    fun shortcutsOpenTheirScreens() = mapOf("radar" to MapFragment::class, "forecast" to ForecastFragment::class,
        "activites" to ActivitiesFragment::class).forEach { (action, screen) ->
        val shown = start("meteocentrum.shortcut.$action").navigator.getActualFragment()!!
        // Each shortcut action starts a fresh activity whose navigator shows the matching
        // fragment, visible.
        assertTrue(screen.isInstance(shown) && shown.isVisible)
    }

    @Test
    fun firstRunFahrenheitAndBackgroundDialogOnlyOnce() {
        // A us network country makes the first run choose Fahrenheit.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
        grantLocation()
        val a = start()
        assertEquals(FAHRENHEIT, Settings[app].temperatureUnits)
        // With fine location granted, the first run shows the location dialog; its positive button
        // asks for background location.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.location_dialog_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // One pass of the main looper lets the work from the click run.
        waitUntil { true }
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        // On the second start the saved Celsius is kept and no new dialog appears: the latest
        // dialog is still the first one.
        Settings[app].apply { temperatureUnits = CELSIUS }.save(app)
        resetSingletons()
        val b = start()
        assertEquals(CELSIUS, Settings[app].temperatureUnits)
        assertSame(dialog, ShadowDialog.getLatestDialog())
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        var ran = false
        // With fine location denied, the block passed to permissionRequired does not run.
        b.permissionRequired(ACCESS_BACKGROUND_LOCATION, ACCESS_FINE_LOCATION) { ran = true }
        assertFalse(ran)
    }
}
