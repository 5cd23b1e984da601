/*
 * Turns weather values and date-times into display strings, reading the selected units from
 * Settings on every call. Temperatures arrive in Celsius and are converted when Fahrenheit is
 * chosen. Wind, gusts and precipitation are multiplied by their unit's factor and then shaped by
 * the unit's DecimalFormat pattern, with an optional unit suffix. Day labels compare a time
 * against UTC midnights to choose a date, "today" or "tomorrow". Hour formatting uses a 12-hour
 * clock only for English when the device is not set to 24-hour time.
 */
package cz.telvotor.meteocentrum

import android.content.Context
import android.text.format.DateFormat

import java.text.DecimalFormat
import java.util.Locale

import kotlin.math.roundToInt

import net.danlew.android.joda.DateUtils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TextFormatter {
    /**
     * For example, 21.5 °C shown in Fahrenheit becomes 21.5 × 1.8 + 32 = 70.7, which rounds to
     * "71°", or "71°F" with withUnit.
     */
    fun formatTemperature(temperature: Double, context: Context, withUnit: Boolean = false, withDeg: Boolean = true): String {
        val temperatureUnits = Settings.get(context).temperatureUnits
        val unit = if (withUnit) temperatureUnits.unitLetter else ""
        val realTemperature = if (temperatureUnits == Settings.TemperatureUnits.FAHRENHEIT) {
            temperature * 1.8 + 32
        } else {
            temperature
        }
        // The degree sign is shown unless withDeg is false. withUnit adds only the letter.
        return "${realTemperature.roundToInt()}${if (withDeg) "°" else ""}${unit}"
    }

    fun formatWind(speed: Double, context: Context, withUnit: Boolean = false): String {
        val windUnits = Settings.get(context).windUnits
        val unit = if (withUnit) windUnits.unitString else ""

        val realSpeed = speed * windUnits.scaleToMetersPerSecond
        // trim drops the trailing space when no unit is added. The default "#" pattern yields
        // whole numbers, so 5.4 m/s becomes "12 mph".
        return "${formatDecimal(realSpeed, windUnits.valueFormat)} $unit".trim()
    }

    fun formatGusts(gusts: Double, context: Context, withUnit: Boolean = false): String {
        val windUnits = Settings.get(context).windUnits
        val unit = if (withUnit) windUnits.unitString else ""

        val realGusts = gusts * windUnits.scaleToMetersPerSecond
        return "${formatDecimal(realGusts, windUnits.valueFormat)} $unit".trim()
    }

    fun formatPrecipitation(amount: Double, context: Context, withUnit: Boolean = false): String {
        val precipitationUnits = Settings.get(context).precipitationUnits
        val unit = if (withUnit) precipitationUnits.unitString else ""

        val realAmount = amount * precipitationUnits.scaleToMilimetersPerHour
        return "${formatDecimal(realAmount, precipitationUnits.valueFormat)} $unit".trim()
    }

    /**
     * A new DecimalFormat is built per call, so it uses the default locale's decimal separator.
     */
    private fun formatDecimal(value: Double, format: String): String {
        return DecimalFormat(format).format(value)
    }

    fun formatDayAndTime(dateTime: DateTime, context: Context): String = "${formatDay(dateTime, context)} ${formatTimeHour(dateTime, context)}"

    /**
     * The boundaries are UTC midnights rather than local ones. The days argument shifts them
     * forward by whole days.
     */
    private fun startOfToday(days: Int): DateTime = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().plusDays(days)

    /**
     * Times before today and from the day after tomorrow onward both fall back to an abbreviated
     * date.
     */
    fun formatDay(dateTime: DateTime, context: Context): String {
        return when {
            dateTime.isBefore(startOfToday(0)) -> dateFormat(dateTime, context)
            dateTime.isBefore(startOfToday(1)) -> context.getString(R.string.today)
            dateTime.isBefore(startOfToday(2)) -> context.getString(R.string.tomorrow)
            else -> dateFormat(dateTime, context)
        }
    }

    private fun dateFormat(dateTime: DateTime, context: Context): String {
        val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
        return DateUtils.formatDateTime(context, dateTime, flags)
    }

    /**
     * For example, in English with a 12-hour clock, 15:00 gives "3 PM" and 15:30 gives "3:30 PM".
     * With showSpace false these become "3PM" and "3:30PM". Every other language uses "H:mm".
     */
    fun formatTimeHour(dateTime: DateTime, context: Context, showSpace: Boolean = true): String {
        val language = Locale.getDefault().language

        if (language.equals("en", true)) {
            return if (DateFormat.is24HourFormat(context)) {
                dateTime.toString("H:mm")
            } else {
                if (showSpace) {
                    if (dateTime.minuteOfHour == 0) {
                        dateTime.toString("h aa")
                    } else {
                        dateTime.toString("h:mm aa")
                    }
                } else {
                    if (dateTime.minuteOfHour == 0) {
                        dateTime.toString("haa")
                    } else {
                        dateTime.toString("h:mmaa")
                    }
                }
            }
        }
        return dateTime.toString("H:mm")
    }
}
