/*
 * Robolectric tests of the home-screen widget, covering three paths. WidgetConfigActivity keeps
 * settings per widget id and refills its form when reopened. WidgetProvider picks its cells from
 * the widget's size and settings and redraws when the refresh button is tapped. WidgetDataManager
 * answers from its cache or from the network. The tests drive time, connectivity and location
 * permission through helpers inherited from AppTest (idle, online, waitUntil, grantLocation), so
 * the order of each test's steps matters.
 */
package cz.telvotor.meteocentrum.widget

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.gson.Gson
import cz.telvotor.meteocentrum.AppTest
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.TextFormatter.formatDay
import cz.telvotor.meteocentrum.TextFormatter.formatTemperature
import cz.telvotor.meteocentrum.TextFormatter.formatTimeHour
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.main.PlaceSearchActivity
import cz.telvotor.meteocentrum.ui.utils.WeatherBackground
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WidgetTest : AppTest() {
    /**
     * The id "prague" is also the key that the widget weather cache is read under later in this
     * file.
     */
    private val prague = Place("prague", "Prague", lat = 50.088, lon = 14.4208)
    /**
     * The light value of each WeatherBackground is taken when the test class is built and written
     * back by index after every test, so a change made during one test does not reach the next.
     */
    private val lights = WeatherBackground.values().map { it.light }
    /**
     * Gives null when the layout has no view with that id, which lets the assertions tell which
     * layout variant was drawn.
     */
    private fun View.t(id: Int) = findViewById<TextView>(id)?.text?.toString()
    /**
     * setup() takes the activity through create, start and resume, so its form is filled before
     * the test touches it.
     */
    private fun config(id: Int) = Robolectric.buildActivity(
        WidgetConfigActivity::class.java, Intent(app, WidgetConfigActivity::class.java).putExtra(EXTRA_APPWIDGET_ID, id)
    ).setup().get()

    @After
    fun restoreSharedLight() = WeatherBackground.values().forEachIndexed { i, b -> b.light = lights[i] }

    @Test
    fun configRefusesEmptyPlaceSavesPerIdAndFillsForm() {
        // Widget 8 gets settings first so the test can check, at the end of each round, that
        // saving widget 7 never alters another id.
        val other = WidgetSettings.Settings(true, null, false)
        WidgetSettings.save(app, 8, other)
        val a = config(7)
        // Choosing a custom location with no place picked yet must be refused: a toast is shown
        // and nothing is stored for id 7.
        a.findViewById<RadioButton>(R.id.custom_location).performClick()
        a.findViewById<View>(R.id.ok).performClick()
        assertEquals(app.getString(R.string.widget_custom_location_empty), ShadowToast.getTextOfLatestToast())
        assertNull(WidgetSettings.get(app, 7))
        a.findViewById<View>(R.id.change_location).performClick()
        val search = shadowOf(a).nextStartedActivityForResult
        assertEquals(PlaceSearchActivity::class.java.name, search.intent.component?.className)
        // The search screen returns the chosen place as Gson JSON under the extra "place".
        shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("place", Gson().toJson(prague)))
        a.findViewById<CheckBox>(R.id.dailyForecast).isChecked = true
        a.findViewById<SeekBar>(R.id.seekBarTransparency).progress = 5
        a.findViewById<CheckBox>(R.id.textColorDark).isChecked = true
        a.findViewById<View>(R.id.ok).performClick()
        // The expected value is built from the form state set above: the picked place, the daily
        // box, transparency 5 and dark text.
        assertEquals(WidgetSettings.Settings(false, prague, true, 5, true), WidgetSettings.get(app, 7))
        assertEquals(other, WidgetSettings.get(app, 8))
        // Closing is deferred, so the activity stays open until the looper has idled 1000 ms and
        // only then returns RESULT_OK with the widget id.
        assertFalse(a.isFinishing)
        idle(1000)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(7, shadowOf(a).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))

        val b = config(7)
        assertTrue(b.findViewById<RadioButton>(R.id.custom_location).isChecked)
        assertEquals("Prague", b.findViewById<Button>(R.id.change_location).text.toString())
        assertTrue(b.findViewById<CheckBox>(R.id.dailyForecast).isChecked)
        assertEquals(5, b.findViewById<SeekBar>(R.id.seekBarTransparency).progress)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.textColorDark).visibility)
        // When settings already exist for the id, the OK button reads as a refresh hint; id 9,
        // which has none, shows another label.
        assertEquals(app.getString(R.string.refresh_widget_hint), b.findViewById<Button>(R.id.ok).text.toString())
        b.findViewById<RadioButton>(R.id.actual_location).performClick()
        b.findViewById<View>(R.id.ok).performClick()
        val req = shadowOf(b).lastRequestedPermission
        // Fine location is asked for first, and background location only after the fine request is
        // granted.
        assertEquals(listOf(ACCESS_FINE_LOCATION), req.requestedPermissions.toList())
        grantLocation()
        b.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0))
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(b).lastRequestedPermission.requestedPermissions.toList())
        // Choosing the actual location stores a null place even before the background permission
        // is answered.
        assertNull(WidgetSettings.get(app, 7)!!.place)
        assertEquals(other, WidgetSettings.get(app, 8))
        assertNotEquals(app.getString(R.string.refresh_widget_hint), config(9).findViewById<Button>(R.id.ok).text.toString())
    }

    @Test
    fun widgetDrawsLayoutBySizeNoDataAndRefreshes() {
        online()
        val awm = AppWidgetManager.getInstance(app)
        val sh = shadowOf(awm)
        // The three widgets differ only in the settings saved below, which give hourly cells,
        // daily cells, and a place with no weather.
        val (hourly, daily, none) = sh.createWidgets(WidgetProvider::class.java, R.layout.widget_medium, 3).toList()
        // Tapping a widget's background opens an activity that carries that widget's id.
        sh.getViewFor(daily).findViewById<View>(R.id.background).performClick()
        assertEquals(daily, shadowOf(app).nextStartedActivity.getIntExtra(EXTRA_APPWIDGET_ID, -1))
        WidgetSettings.save(app, hourly, WidgetSettings.Settings(false, prague, false, 10, false))
        WidgetSettings.save(app, daily, WidgetSettings.Settings(true, prague, true))
        // A place with no weather data gives the no-data layout, which shows the name but has no
        // temperature view.
        WidgetSettings.save(app, none, WidgetSettings.Settings(false, Place("atlantis", "Atlantis"), false))
        idle(500)
        fun v(id: Int) = sh.getViewFor(id)
        assertTrue(waitUntil { v(hourly).t(R.id.place) == "Prague" && v(daily).t(R.id.place) == "Prague" && v(none).t(R.id.place) == "Atlantis" })
        // Expected strings are built from the same cached Weather the provider drew from.
        val w: Weather = WidgetDataManager.DataCache().get(app, "prague")!!.weather
        val hour = { i: Int -> formatTemperature(w.hourly.data[i].temperature, app) }
        val day = formatTemperature(w.daily!!.data[0].allDay.temperature.sfcMax, app)

        // The big temperature shows the value without the degree sign; the units sit in their own
        // view.
        assertEquals(formatTemperature(w.current.temperature, app).replace("°", ""), v(hourly).t(R.id.temperature))
        assertEquals(w.current.weather, v(hourly).t(R.id.description))
        assertEquals("°C", v(hourly).t(R.id.temperature_units))
        assertNull(v(hourly).findViewById<View>(R.id.hftemp1))
        assertNull(v(none).findViewById<View>(R.id.temperature))

        // At a minimum width of 250 and a maximum height of 200, the hourly row has five cells,
        // and cell i shows hourly entry i.
        awm.updateAppWidgetOptions(hourly, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 250, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 200))
        assertEquals(hour(1), v(hourly).t(R.id.hftemp1))
        assertEquals(formatTimeHour(w.hourly.data[1].date, app), v(hourly).t(R.id.time1))
        assertEquals(hour(5), v(hourly).t(R.id.hftemp5))
        assertNull(v(hourly).findViewById<View>(R.id.hftemp6))
        // Dark text off gives white text; the daily widget, with dark text on, uses #1A294E.
        assertEquals(Color.WHITE, v(hourly).findViewById<TextView>(R.id.place).currentTextColor)
        // Only three hourly entries are cached here, and cell 2 still fills from them; the full
        // cache is put back straight after.
        WidgetDataManager.DataCache().cache(app, w.copy(hourly = Weather.Hourly(ArrayList(w.hourly.data.take(3)))), prague)
        awm.updateAppWidgetOptions(hourly, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 250, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 201))
        assertEquals(hour(2), v(hourly).t(R.id.hftemp2))
        WidgetDataManager.DataCache().cache(app, w, prague)

        awm.updateAppWidgetOptions(daily, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 250, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 200))
        // At the same size the daily widget shows day 0's maximum temperature and day label in its
        // first cell.
        assertEquals(day, v(daily).t(R.id.hftemp1))
        assertEquals(formatDay(w.daily!!.data[0].day, app), v(daily).t(R.id.time1))
        assertEquals(Color.parseColor("#1A294E"), v(daily).findViewById<TextView>(R.id.place).currentTextColor)

        awm.updateAppWidgetOptions(daily, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 300))
        // Height 300 shows the hourly row and the daily cells together; at 255 the hourly row is
        // gone, so the threshold lies between the two.
        assertEquals(hour(1), v(daily).t(R.id.hftemp1))
        assertEquals(day, v(daily).t(R.id.hftemp6))
        assertEquals(View.VISIBLE, v(daily).findViewById<View>(R.id.hourly_forecast).visibility)
        awm.updateAppWidgetOptions(daily, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 255))
        assertEquals(View.GONE, v(daily).findViewById<View>(R.id.hourly_forecast).visibility)

        WidgetSettings.save(app, none, WidgetSettings.Settings(false, Place("brno", "Brno"), false))
        // The refresh tap shows a toast and redraws the widget with the newly saved place, Brno.
        v(none).findViewById<View>(R.id.refresh).performClick()
        idle(0)
        assertEquals(app.getString(R.string.widget_refresh_text), ShadowToast.getTextOfLatestToast())
        assertTrue(waitUntil { v(none).t(R.id.place) == "Brno" && v(none).t(R.id.temperature) != null })
    }

    @Test
    fun dataComesFromCacheWhenYoungOrOffline() {
        online()
        val dm = WidgetDataManager()
        var got: Weather? = null
        // Clears the result before each request, so a non-null value right after the call means
        // the callback ran synchronously, from the cache.
        fun load(place: Place = prague) { got = null; dm.getWeather(app, place) { w, _, _ -> got = w } }
        load()
        assertNull(got)
        // Nothing is cached for the first request, so its answer arrives only later, from the
        // network.
        assertTrue(waitUntil { got != null })
        val fetched = got!!
        load()
        assertNotNull(got)
        // Writes the cache entry straight into preferences under "widget_weather_cache", stamped
        // min minutes in the past.
        fun age(min: Long) = Settings.createObjectSaver(app).run {
            val c = WidgetDataManager.DataCache.WeatherWidgetCache(hashMapOf("prague" to
                WidgetDataManager.DataCache.WeatherWidgetCache.Data(fetched, System.currentTimeMillis() - min * 60000)))
            preferences.edit().putString("widget_weather_cache", gson.toJson(c)).commit()
        }
        // An entry 4 minutes old is served synchronously, while one 6 minutes old is fetched
        // again, so the freshness limit lies between 4 and 6 minutes.
        age(4); load()
        assertNotNull(got)
        age(6); load()
        assertNull(got)
        assertTrue(waitUntil { got != null })
        // Offline, a stale entry is still served, but an uncached place (Brno) gets no answer
        // within 300 ms.
        age(6); online(false); load()
        assertEquals(fetched.current.temperature, got!!.current.temperature, 0.0)
        load(Place("brno", "Brno"))
        assertFalse(waitUntil(300) { got != null })

        var answered = false
        online()
        // A null place means the current location; without the permission, or with location turned
        // off, the callback gets null at once.
        dm.getWeather(app, null) { w, _, _ -> answered = w == null }
        assertTrue(answered)
        grantLocation()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        answered = false
        dm.getWeather(app, null) { w, _, _ -> answered = w == null }
        assertTrue(answered)
    }
}
