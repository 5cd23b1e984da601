/*
 * Checks DataManager's listener fan-out and the widget cache it fills, then checks Settings
 * persistence through its object saver. The first test follows one listener through a fetched
 * place, an injected error, a delivery with no actual place, and an offline refresh. The second
 * test writes Settings JSON straight into preferences and reloads it. It uses resetSingletons to
 * clear the cached instance, so that Settings[app] reads storage again.
 */
package cz.telvotor.meteocentrum

import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.widget.WidgetDataManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone.forOffsetHours
import org.junit.Assert.*
import org.junit.Test

class DataManagerTest : AppTest() {

    @Test
    fun listenersAndCacheKeys() {
        online()
        val got = ArrayList<String>()
        var last: Weather? = null
        val l = object : DataManager.DataChangeListener {
            override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) {
                // Keeps the last non-null weather, so a delivery without weather does not erase
                // it.
                last = weather ?: last
                got += "data ${weather != null} ${error?.description} ${actualPlace?.placeId}"
            }
            override fun onPlaceChanged(place: Place?) { got += "place ${place?.placeId}" }
        }
        DataManager.registerListeners(l)
        DataManager.setPlace(app, Place("prague", "Prague"))
        assertTrue(waitUntil { last != null })
        val w = last!!
        val cache = WidgetDataManager.DataCache()
        assertEquals(w, cache.get(app, "prague")!!.weather)
        DataManager.callErrorListeners(DataManager.ErrorInfo("x"))
        // Five callbacks in this exact order. The error delivery reports no weather and the
        // description x, and the place is still prague.
        assertEquals(listOf("place prague", "data true null prague", "place prague", "data false x prague", "place prague"), got)

        val here = w.copy(units = "here")
        // With no actual place, a success delivery is cached under the key current and leaves the
        // prague entry unchanged.
        DataManager.actualPlace = null
        DataManager.callSuccessListeners(here, app)
        assertEquals(here, cache.get(app, "current")!!.weather)
        assertEquals(w, cache.get(app, "prague")!!.weather)
        grantLocation()
        deviceAt()
        // Offline with a device fix, updateWeather answers with the weather cached under current.
        online(false)
        last = null
        DataManager.updateWeather(app)
        assertTrue(waitUntil { last != null })
        assertEquals(here, last)

        DataManager.unregisterListeners(l)
        got.clear()
        DataManager.callSuccessListeners(w, app)
        assertEquals(listOf<String>(), got)
        // Saving Settings clears the in-memory weather, so weatherData reads null afterwards.
        DataManager.weatherData = w
        Settings[app].save(app)
        assertNull(DataManager.weatherData)
    }

    @Test
    fun settingsRoundTripWithDates() {
        Settings.createObjectSaver(app).preferences.edit().putString(Settings::class.java.name,
            """{"temperatureUnits":"FAHRENHEIT","lastRateDialogShown":"2024-05-06T07:08:09.000+02:00"}""").commit()
        resetSingletons()
        val s = Settings[app]
        assertEquals(Settings(Settings.TemperatureUnits.FAHRENHEIT, lastRateDialogShown = DateTime(2024, 5, 6, 7, 8, 9, forOffsetHours(2))), s)

        s.selectedPlace = Place("brno", "Brno", lat = 49.1952, lon = 16.608)
        s.favoritePlaces += Place("vienna", "Vienna", "Vienna", country = "Austria")
        s.lastRateDialogShown = DateTime(2025, 1, 2, 3, 4, 5, forOffsetHours(-5))
        s.isFirstRun = false
        s.save(app)
        // A plain copy() would share the live favourites list; a fresh ArrayList freezes the
        // expected value.
        val saved = s.copy(favoritePlaces = ArrayList(s.favoritePlaces))
        resetSingletons()
        // A new instance shows that the values came from storage. The equality check covers the
        // place coordinates, the -5 hour offset and isFirstRun.
        assertNotSame(s, Settings[app])
        assertEquals(saved, Settings[app])
    }
}
