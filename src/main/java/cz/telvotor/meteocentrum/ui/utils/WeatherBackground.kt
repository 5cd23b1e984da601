/*
 * Maps a numeric weather icon id to a background image and a light flag. Each constant lists the
 * icon ids it covers, and fromIcon returns the first constant whose list contains the id. Ids 1 to
 * 36 each appear in exactly one list, so the declaration order does not change any lookup result.
 * light is a var on a shared enum constant, so assigning it changes the value for every user in
 * the process.
 */
package cz.telvotor.meteocentrum.ui.utils

import cz.telvotor.meteocentrum.R

enum class WeatherBackground(val background :Int, var light :Boolean, private val iconId :IntArray) {

    UNKNOWN(R.mipmap.bg_unknown, true, intArrayOf(1)),
    DAY_CLEAR(R.mipmap.bg_day_clear, true, intArrayOf(2)),
    DAY_CLOUDY(R.mipmap.bg_day_cloudy, true, intArrayOf(5, 6)),
    DAY_FOG(R.mipmap.bg_day_fog, true, intArrayOf(9)),
    DAY_HAIL(R.mipmap.bg_day_hail, false, intArrayOf(25)),
    DAY_MIXEDSHOWERS(R.mipmap.bg_day_mixedshowers, false, intArrayOf(20, 21, 22)),
    DAY_OVERCAST(R.mipmap.bg_day_overcast, false, intArrayOf(7)),
    DAY_OVERCASTLOWCLOUDS(R.mipmap.bg_day_overcastlowclouds, false, intArrayOf(8)),
    DAY_PARTLYCLOUDY(R.mipmap.bg_day_partlycloudy, true, intArrayOf(3, 4)),
    DAY_RAIN(R.mipmap.bg_day_rain, false, intArrayOf(10, 11, 23, 24)),
    DAY_SHOWERS(R.mipmap.bg_day_showers, false, intArrayOf(12, 13)),
    DAY_SNOWFALL(R.mipmap.bg_day_snowfall, true, intArrayOf(16, 17, 18, 19)),
    DAY_STORMS(R.mipmap.bg_day_storms, false, intArrayOf(14, 15)),
    NIGHT_CLEAR(R.mipmap.bg_night_clear, false, intArrayOf(26)),
    NIGHT_CLOUDY(R.mipmap.bg_night_cloudy, false, intArrayOf(29, 30)),
    NIGHT_OVERCASTLOWCLOUDS(R.mipmap.bg_night_overcastlowclouds, false, intArrayOf(31)),
    NIGHT_PARTLYCLOUDY(R.mipmap.bg_night_partlycloudy, false, intArrayOf(27, 28)),
    NIGHT_RAIN(R.mipmap.bg_night_rain, false, intArrayOf(32, 34, 35, 36)),
    NIGHT_STORMS(R.mipmap.bg_night_storms, false, intArrayOf(33));

    /**
     * This returns the backing array itself, not a copy, so writing into it changes what fromIcon
     * matches.
     */
    fun getIconId() = iconId

    companion object {

        fun fromIcon(iconId: Int) :WeatherBackground {
            // This is a linear scan over a fresh values() array. For example, 33 gives
            // NIGHT_STORMS, and an id outside 1 to 36 makes first throw NoSuchElementException.
            return values().first { it.getIconId().contains(iconId) }
        }

    }

}
