/*
 * Gson-mapped model of one weather response, nested so each JSON object becomes a Kotlin data
 * class whose serialized names fix the expected keys. The root holds the current conditions,
 * hourly, daily and minutely series, and an optional warning and news item. Hourly entries double
 * as list items for ForecastAdapter, and daily totals reuse the hourly Probability type. Only
 * Warning has behaviour: it turns its dates into a display string and its severity into a colour
 * resource. Gson fills fields by reflection, so a missing key can leave a non-null Kotlin property
 * holding null.
 */
package cz.telvotor.meteocentrum.communication.model

import android.content.Context

import androidx.annotation.ColorRes

import com.google.gson.annotations.SerializedName

import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.ui.main.ForecastAdapter

import org.joda.time.DateTime

/**
 * Root of the response: hourly and current are typed non-null, while warning, news, minutely and
 * daily may be absent. Warning is the only var, so it can be replaced or cleared after parsing.
 */
data class Weather(
    @SerializedName("utc_offset")
    val utcOffset: Int,
    @SerializedName("units")
    val units: String,
    @SerializedName("current")
    val current: Current,
    @SerializedName("warning")
    var warning: Warning?,
    @SerializedName("news")
    val news: News?,
    @SerializedName("minutely")
    val minutely: Minutely?,
    @SerializedName("hourly")
    val hourly: Hourly,
    @SerializedName("daily")
    val daily: Daily?,
) {
    /**
     * Conditions at the moment of the response; icon is an integer code, not a drawable resource.
     */
    data class Current(
        @SerializedName("weather")
        val weather: String,
        @SerializedName("icon")
        val icon: Int,
        @SerializedName("temperature")
        val temperature: Double,
        @SerializedName("feels_like")
        val feelsLike: Double,
        @SerializedName("wind")
        val wind: Wind,
        @SerializedName("humidity")
        val humidity: Double,
        @SerializedName("pressure")
        val pressure: Double,
    ) {
        /**
         * Declared separately from Hourly.Data.Wind, with the same fields in a different order, so
         * the two types are not interchangeable.
         */
        data class Wind(
            @SerializedName("speed")
            val speed: Double,
            @SerializedName("gusts")
            val gusts: Double,
            @SerializedName("angle")
            val angle: Double,
            @SerializedName("dir")
            val dir: String,
        )
    }

    /**
     * One Data entry per forecast day, kept in the order of the JSON array.
     */
    data class Daily(
        @SerializedName("data")
        val data: ArrayList<Data>,
    ) {

        /**
         * morning and afternoon are nullable, so a day may lack one or both parts; allDay, astro
         * and activities are typed non-null.
         */
        data class Data(
            @SerializedName("day")
            val day: DateTime,
            @SerializedName("weather")
            val weather: String,
            @SerializedName("icon")
            val icon: Int,
            @SerializedName("all_day")
            val allDay: AllDay,
            @SerializedName("morning")
            val morning: DayPart?,
            @SerializedName("afternoon")
            val afternoon: DayPart?,
            @SerializedName("astro")
            val astro: Astro,
            @SerializedName("activities")
            val activities: Activities,
        ) {

            /**
             * Activity scores split into morning and afternoon, using two classes with identical
             * fields.
             */
            data class Activities(
                @SerializedName("morning")
                val morning: Morning,
                @SerializedName("afternoon")
                val afternoon: Afternoon,
            ) {
                /**
                 * Kotlin names differ from some JSON keys: "jogging" fills running and "beach"
                 * fills sunBeach, so renaming a property must keep its SerializedName.
                 */
                data class Morning(
                    @SerializedName("hiking") val hiking: Int,
                    @SerializedName("jogging") val running: Int,
                    @SerializedName("cycling") val cycling: Int,
                    @SerializedName("sailing") val sailing: Int,
                    @SerializedName("golf") val golf: Int,
                    @SerializedName("beach") val sunBeach: Int,
                    @SerializedName("barbecue") val barbecue: Int,
                    @SerializedName("fishing") val fishing: Int,
                )
                /**
                 * Same keys and renames as Morning; changes to one should be mirrored in the
                 * other.
                 */
                data class Afternoon(
                    @SerializedName("hiking") val hiking: Int,
                    @SerializedName("jogging") val running: Int,
                    @SerializedName("cycling") val cycling: Int,
                    @SerializedName("sailing") val sailing: Int,
                    @SerializedName("golf") val golf: Int,
                    @SerializedName("beach") val sunBeach: Int,
                    @SerializedName("barbecue") val barbecue: Int,
                    @SerializedName("fishing") val fishing: Int,
                )
            }

            /**
             * probability is Hourly.Data.Probability, so daily and hourly precipitation chances
             * share one type and one JSON shape.
             */
            data class AllDay(
                @SerializedName("temperature")
                val temperature: Temperature,
                @SerializedName("probability")
                val probability: Hourly.Data.Probability,
            ) {
                /**
                 * Daily minimum and maximum read from the "sfc_min" and "sfc_max" keys.
                 */
                data class Temperature(
                    @SerializedName("sfc_min")
                    val sfcMin: Double,
                    @SerializedName("sfc_max")
                    val sfcMax: Double,
                )
            }

            data class Astro(
                @SerializedName("sun")
                val sun: Sun,
            ) {
                /**
                 * rise and set are nullable DateTime values, while alwaysUp and alwaysDown are
                 * plain booleans read from their own keys.
                 */
                data class Sun(
                    @SerializedName("rise")
                    val sunrise: DateTime?,
                    @SerializedName("set")
                    val sunset: DateTime?,
                    @SerializedName("always_up")
                    val alwaysUp: Boolean,
                    @SerializedName("always_down")
                    val alwaysDown: Boolean,
                )
            }

            /**
             * The JSON key "sfc" fills temperature, one value per day part.
             */
            data class DayPart(
                @SerializedName("icon")
                val icon: Int,
                @SerializedName("sfc")
                val temperature: Double,
            )
        }
    }

    /**
     * Hourly series; the root types it non-null, unlike daily and minutely.
     */
    data class Hourly(
        @SerializedName("data")
        val data: ArrayList<Data>,
    ) {

        /**
         * Implementing ForecastAdapter.AbstractForecastHourlyItem lets these entries be handed to
         * the forecast adapter as hourly rows without wrapping.
         */
        data class Data(
            @SerializedName("date")
            val date: DateTime,
            @SerializedName("weather")
            val weather: String,
            @SerializedName("icon")
            val icon: Int,
            @SerializedName("temperature")
            val temperature: Double,
            @SerializedName("feels_like")
            val feelsLike: Double,
            @SerializedName("wind")
            val wind: Wind,
            @SerializedName("precipitation")
            val precipitation: Precipitation,
            @SerializedName("probability")
            val probability: Probability,
        ) : ForecastAdapter.AbstractForecastHourlyItem {

            /**
             * total is a number and type a free string; neither is checked against a set of values
             * here.
             */
            data class Precipitation(
                @SerializedName("total")
                val total: Double,
                @SerializedName("type")
                val type: String,
            )

            /**
             * Also used by Daily.Data.AllDay.
             */
            data class Probability(
                @SerializedName("precipitation")
                val precipitation: Double,
            )

            /**
             * Hourly wind, with the same fields as Current.Wind but a separate type.
             */
            data class Wind(
                @SerializedName("speed")
                val speed: Double,
                @SerializedName("gusts")
                val gusts: Double,
                @SerializedName("dir")
                val dir: String,
                @SerializedName("angle")
                val angle: Double,
            )
        }
    }

    /**
     * Short-range precipitation with a text summary; data is a read-only List, unlike the
     * ArrayLists of hourly and daily.
     */
    data class Minutely(
        @SerializedName("summary")
        val summary: String,
        @SerializedName("data")
        val data: List<Data>,
    ) {
        /**
         * date stays a String here, whereas the hourly and daily dates are parsed as DateTime.
         */
        data class Data(
            @SerializedName("date")
            val date: String,
            @SerializedName("precipitation")
            val precipitation: Double,
            @SerializedName("type")
            val type: String,
        )
    }

    /**
     * A single news item; the link is kept as a raw string.
     */
    data class News(
        @SerializedName("name")
        val name: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("link")
        val link: String,
    )

    /**
     * starts, ends and severity are nullable, and each method falls back to a default when they
     * are missing.
     */
    data class Warning(
        @SerializedName("description")
        val description: String,
        @SerializedName("starts")
        val starts: DateTime?,
        @SerializedName("ends")
        val ends: DateTime?,
        @SerializedName("severity")
        val severity: String?,
    ) {
        /**
         * If the warning has already started, only its end is shown after "until". Otherwise, when
         * start and end fall on the same formatted day, the end is shortened to its hour. A warning
         * without a start or an end, and any exception thrown while formatting, give the bare
         * description.
         */
        fun formattedText(context: Context): String = if (starts == null || ends == null) description else try {
            "$description (${
                if (starts.isBeforeNow) {
                    "${context.getString(R.string.until)} ${TextFormatter.formatDayAndTime(ends, context)}"
                } else {
                    if (TextFormatter.formatDay(starts, context) == TextFormatter.formatDay(ends, context))
                        "${TextFormatter.formatDayAndTime(starts, context)} - ${TextFormatter.formatTimeHour(ends, context)}"
                    else
                        "${TextFormatter.formatDayAndTime(starts, context)} - ${TextFormatter.formatDayAndTime(ends, context)}"
                }
            })"
        } catch (e: Exception) {
            // Any exception from TextFormatter or string lookup ends up here, so the caller gets
            // the same text as for an undated warning.
            description
        }

        /**
         * Severity is compared in lower case, so "SEVERE" gives warning_background_moderate.
         * "moderate" and "minor" share warning_background_minor, and null or any other value gives
         * R.color.red.
         */
        @ColorRes
        fun color(): Int = when (severity?.lowercase()) {
            "severe" -> R.color.warning_background_moderate
            "moderate" -> R.color.warning_background_minor
            "minor" -> R.color.warning_background_minor
            else -> R.color.red
        }
    }
}
