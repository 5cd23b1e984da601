/*
 * Stores user preferences in a mutable data class that is persisted as one JSON string, keyed by
 * the class's fully qualified name. The companion's get reads and parses that string on the first
 * call and caches the result. Every later call returns the same object, so field changes are
 * visible to all callers even before they are saved. save serializes the current object with a
 * Gson that has a DateTime adapter registered, writes it, then calls DataManager.reset.
 */
package cz.telvotor.meteocentrum

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import cz.telvotor.meteocentrum.communication.adapters.DateTimeAdapter
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.objectsaver.ObjectSaver

import org.joda.time.DateTime

data class Settings(
        var temperatureUnits: TemperatureUnits = TemperatureUnits.CELSIUS,
        var windUnits: WindUnits = WindUnits.METERS_PER_SECOND,
        var precipitationUnits: PrecipitationUnits = PrecipitationUnits.MILIMETERS_PER_HOUR,
        var debugLocationUpdateServiceTesting: Boolean = false,
        var selectedPlace: Place? = null,
        var favoritePlaces: ArrayList<Place> = ArrayList(),
        var lastActualPlace: Place? = null,
        var isFirstRun: Boolean = true,
        var lastRateDialogShown: DateTime? = null,
        var backgroundLocationDialogShown: Boolean = false,
        var requestCookie: String? = null
) {
    enum class TemperatureUnits(val unitLetter: String) {
        CELSIUS("C"),
        FAHRENHEIT("F")

    }

    /**
     * A speed in m/s times scaleToMetersPerSecond gives the speed in this unit. For example, 10
     * m/s × 3.6 = 36 km/h.
     */
    enum class WindUnits(val unitString: String, val scaleToMetersPerSecond: Double, val valueFormat: String = "#") {
        METERS_PER_SECOND("m/s", 1.0),
        MILES_PER_HOUR("mph", 2.23693629),
        KILOMETERS_PER_HOUR("km/h", 3.6),
        FOOT_PER_SECOND("ft/s", 3.2808399)

    }

    /**
     * The factor converts from mm/h. For example, 5 mm/h × 0.0393700787 ≈ 0.197, which "#.##"
     * shows as "0.2" in/h.
     */
    enum class PrecipitationUnits(val unitString: String, val scaleToMilimetersPerHour: Double, val valueFormat: String = "#") {
        MILIMETERS_PER_HOUR("mm/h", 1.0, "#.#"),
        INCHES_PER_HOUR("in/h", 0.0393700787, "#.##")
    }

    /**
     * Builds a new ObjectSaver and Gson on every call and writes under the same key that get
     * reads.
     */
    fun save(context: Context) {
        val objectSaver = createObjectSaver(context)
        val editor = objectSaver.preferences.edit()
        editor.putString(Settings::class.java.name, objectSaver.gson.toJson(this))
        editor.apply()

        // Runs after every save, once the edit has been applied.
        DataManager.reset()
    }

    companion object {
        /**
         * Stays null until the first get, then is reused for the life of the process.
         */
        private var instance: Settings? = null;

        /**
         * Declared as an operator, so it can also be called as Settings[context].
         */
        operator fun get(context: Context): Settings {
            if (instance == null) {
                val objectSaver = createObjectSaver(context)

                // With no stored entry, an empty JSON object is parsed, so each field keeps its
                // constructor default.
                val jsonString: String = objectSaver.preferences.getString(Settings::class.java.name, null) ?: "{}"
                instance = objectSaver.gson.fromJson<Settings>(jsonString, Settings::class.java)
            }

            return instance!!;
        }

        fun createObjectSaver(context: Context): ObjectSaver {
            val gson = createGson()
            return ObjectSaver(context, gson)
        }

        fun createGson(): Gson {
            return GsonBuilder()
                    .registerTypeAdapter(DateTime::class.java, DateTimeAdapter())
                    .create()
        }

    }
}
