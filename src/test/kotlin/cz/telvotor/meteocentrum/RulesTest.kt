/*
 * Checks formatting and mapping rules against the shared app context: rounding and unit conversion
 * in TextFormatter, day words and 12/24-hour clock output, warning text and severity colours, and
 * the icon-id tables in WeatherBackground and WeatherStates. Several tests change state that lives
 * outside the test: the Settings unit choices, the system TIME_12_24 value and the JVM default
 * locale. The locale change is undone in a finally block so that later tests get the default
 * locale back.
 */
package cz.telvotor.meteocentrum

import android.content.ContextWrapper
import android.content.res.Resources
import cz.telvotor.meteocentrum.TextFormatter.formatDay
import cz.telvotor.meteocentrum.TextFormatter.formatDayAndTime
import cz.telvotor.meteocentrum.TextFormatter.formatTimeHour
import cz.telvotor.meteocentrum.communication.WeatherStates
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.utils.WeatherBackground
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.*
import org.junit.Test

class RulesTest : AppTest() {
    /**
     * Recomputed on every access, so it is the UTC start of the current day at the moment of use;
     * the day-word checks depend on it being UTC midnight.
     */
    private val midnight get() = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay()
    /**
     * Writes the system TIME_12_24 value; the assertions after clock(false) and clock(true) show
     * formatTimeHour following it, with "24" giving 24-hour output.
     */
    private fun clock(h24: Boolean) = android.provider.Settings.System.putString(app.contentResolver, android.provider.Settings.System.TIME_12_24, if (h24) "24" else "12")

    @Test
    fun unitConversionsAndRounding() {
        val t = TextFormatter
        val s = Settings[app]
        // 20.4 gives 20 and 20.5 gives 21; the positional true adds the unit, and withDeg = false
        // drops the degree sign, so -3.4 gives "-3".
        assertEquals(listOf("20°", "21°C", "-3"), listOf(t.formatTemperature(20.4, app), t.formatTemperature(20.5, app, true), t.formatTemperature(-3.4, app, withDeg = false)))
        // Wind 2.5 gives 2 while gusts 3.7 give 4, so wind does not round the way temperature 20.5
        // does.
        assertEquals(listOf("2", "10 m/s", "4 m/s"), listOf(t.formatWind(2.5, app), t.formatWind(10.0, app, true), t.formatGusts(3.7, app, true)))
        // Precipitation keeps one decimal: 2.25 gives 2.2 and 0.06 gives 0.1.
        assertEquals(listOf("2.2", "0.1 mm/h"), listOf(t.formatPrecipitation(2.25, app), t.formatPrecipitation(0.06, app, true)))
        // These setters change the shared Settings object, so every later format call in this test
        // converts from the metric inputs.
        s.temperatureUnits = Settings.TemperatureUnits.FAHRENHEIT
        s.windUnits = Settings.WindUnits.KILOMETERS_PER_HOUR
        s.precipitationUnits = Settings.PrecipitationUnits.INCHES_PER_HOUR
        // 20.4 °C is 68.72 °F, shown as 69; 0 °C gives 32.
        assertEquals(listOf("69°F", "32°"), listOf(t.formatTemperature(20.4, app, true), t.formatTemperature(0.0, app)))
        // 10 m/s times 3.6 is 36 km/h; gusts of 13 m/s give 46.8, shown as 47.
        assertEquals(listOf("36 km/h", "47"), listOf(t.formatWind(10.0, app, true), t.formatGusts(13.0, app)))
        // 2 mm/h divided by 25.4 is about 0.0787, shown with two decimals as 0.08.
        assertEquals("0.08 in/h", t.formatPrecipitation(2.0, app, true))
        s.windUnits = Settings.WindUnits.MILES_PER_HOUR
        // 10 m/s is about 22.37 mph, shown as 22.
        assertEquals("22 mph", t.formatWind(10.0, app, true))
    }

    @Test
    fun dayWordsAndClock() {
        // Anything from today's UTC midnight up to the last millisecond before the day after
        // tomorrow is named Today or Tomorrow.
        assertEquals(listOf("Today", "Today", "Tomorrow", "Tomorrow"), listOf(midnight, midnight.plusHours(23), midnight.plusDays(1), midnight.plusDays(2).minusMillis(1)).map { formatDay(it, app) })
        // Outside that two-day window, here yesterday noon and the day after tomorrow at noon, the
        // text starts with a US-style date such as "Mar 5".
        listOf(midnight.minusHours(12), midnight.plusDays(2).plusHours(12)).forEach { assertTrue(formatDay(it, app).startsWith(it.toString("MMM d", Locale.US))) }
        val at3 = DateTime(2024, 3, 5, 15, 0, DateTimeZone.UTC)
        val at330 = at3.plusMinutes(30)
        clock(false)
        // In 12-hour mode a whole hour drops its minutes, and the false flag removes the space
        // before the AM/PM marker.
        assertEquals(listOf("3 PM", "3:30 PM", "3PM", "3:30PM"), listOf(formatTimeHour(at3, app), formatTimeHour(at330, app), formatTimeHour(at3, app, false), formatTimeHour(at330, app, false)))
        assertEquals("Tomorrow 3 PM", formatDayAndTime(midnight.plusDays(1).plusHours(15), app))
        val locale = Locale.getDefault()
        try {
            // The system value is still 12-hour here, yet a German default locale gives 15:00, so
            // the locale can override that choice.
            Locale.setDefault(Locale.GERMANY)
            assertEquals("15:00", formatTimeHour(at3, app))
        } finally { Locale.setDefault(locale) }
        clock(true)
        // In 24-hour mode the false flag does not change the output.
        assertEquals(listOf("15:00", "15:30"), listOf(formatTimeHour(at3, app), formatTimeHour(at330, app, false)))
    }

    @Test
    fun warningTextAndColour() {
        fun w(s: DateTime?, e: DateTime?, sev: String? = null) = Weather.Warning("Wind", s, e, sev)
        val now = DateTime.now(DateTimeZone.UTC)
        val d3 = midnight.plusDays(3)
        val e = now.plusHours(2)
        // A warning that has already started shows only its end.
        assertEquals("Wind (until ${formatDayAndTime(e, app)})", w(now.minusHours(1), e).formattedText(app))
        // When start and end fall on the same day, the end shows only the hour.
        assertEquals("Wind (${formatDayAndTime(d3.plusHours(10), app)} - ${formatTimeHour(d3.plusHours(14), app)})", w(d3.plusHours(10), d3.plusHours(14)).formattedText(app))
        // An end on a different day repeats the day word.
        assertEquals("Wind (${formatDayAndTime(d3.plusHours(10), app)} - ${formatDayAndTime(d3.plusDays(1), app)})", w(d3.plusHours(10), d3.plusDays(1)).formattedText(app))
        // A context whose resources throw makes formattedText fall back to the bare title.
        val broken = object : ContextWrapper(app) { override fun getResources(): Resources = throw IllegalStateException() }
        assertEquals("Wind", w(d3, d3.plusDays(1)).formattedText(broken))
        // Severity is matched without regard to case: Severe maps to the moderate background,
        // moderate and minor to the minor one, and extreme or no severity to red.
        assertEquals(listOf(R.color.warning_background_moderate, R.color.warning_background_minor, R.color.warning_background_minor, R.color.red, R.color.red),
            listOf("Severe", "MODERATE", "minor", "extreme", null).map { w(null, null, it).color() })
    }

    @Test
    fun backgroundAndStatesMapping() {
        // Each icon id from 1 to 36 belongs to exactly one background, and the background and
        // weather state for that id share one enum name.
        for (id in 1..36) {
            assertEquals(1, WeatherBackground.values().count { id in it.getIconId() })
            assertEquals(WeatherBackground.fromIcon(id).name, WeatherStates.get(id).name)
        }
        assertEquals(listOf(WeatherBackground.DAY_CLEAR, WeatherBackground.DAY_CLOUDY, WeatherBackground.NIGHT_STORMS), listOf(2, 6, 33).map { WeatherBackground.fromIcon(it) })
        // Ids outside 1..36 become UNKNOWN in WeatherStates, but fromIcon throws for them.
        listOf(0, 37).forEach { id ->
            assertEquals(WeatherStates.UNKNOWN, WeatherStates.get(id))
            assertThrows(NoSuchElementException::class.java) { WeatherBackground.fromIcon(id) }
        }
        assertEquals(R.drawable.ic_weather_night_rain_light, WeatherStates.get(35).iconResourceLight)
    }
}
