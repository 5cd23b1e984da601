/*
 * Each constant ties a pair of drawables to one WeatherBackground, so the icon chosen for a code
 * always matches the background group of that code. get walks the 19 constants in declaration
 * order and returns the first one whose background's id set contains the code. Since background is
 * private, callers see only the icons and never the grouping itself.
 */
package cz.telvotor.meteocentrum.communication

import androidx.annotation.DrawableRes

import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.ui.utils.WeatherBackground

/**
 * Weather icons by API icon code, grouped as WeatherBackground groups the codes. iconResource is
 * for dark backgrounds, iconResourceLight for light ones. Codes no group lists, such as 0, give
 * UNKNOWN.
 */
enum class WeatherStates(@DrawableRes val iconResource: Int, @DrawableRes val iconResourceLight: Int, private val background: WeatherBackground) {

    /**
     * UNKNOWN is declared first, so any code that its own background lists resolves here before
     * reaching the day and night states. It is also what get falls back to when no constant
     * matches.
     */
    UNKNOWN(R.drawable.ic_weather_unknown, R.drawable.ic_weather_unknown_light, WeatherBackground.UNKNOWN),
    DAY_CLEAR(R.drawable.ic_weather_day_clear, R.drawable.ic_weather_day_clear_light, WeatherBackground.DAY_CLEAR),
    DAY_CLOUDY(R.drawable.ic_weather_day_cloudy, R.drawable.ic_weather_day_cloudy_light, WeatherBackground.DAY_CLOUDY),
    DAY_FOG(R.drawable.ic_weather_day_fog, R.drawable.ic_weather_day_fog_light, WeatherBackground.DAY_FOG),
    DAY_HAIL(R.drawable.ic_weather_day_hail, R.drawable.ic_weather_day_hail_light, WeatherBackground.DAY_HAIL),
    DAY_MIXEDSHOWERS(R.drawable.ic_weather_day_mixedshowers, R.drawable.ic_weather_day_mixedshowers_light, WeatherBackground.DAY_MIXEDSHOWERS),
    DAY_OVERCAST(R.drawable.ic_weather_day_overcast, R.drawable.ic_weather_day_overcast_light, WeatherBackground.DAY_OVERCAST),
    DAY_OVERCASTLOWCLOUDS(R.drawable.ic_weather_day_overcastlowclouds, R.drawable.ic_weather_day_overcastlowclouds_light, WeatherBackground.DAY_OVERCASTLOWCLOUDS),
    DAY_PARTLYCLOUDY(R.drawable.ic_weather_day_partlycloudy, R.drawable.ic_weather_day_partlycloudy_light, WeatherBackground.DAY_PARTLYCLOUDY),
    DAY_RAIN(R.drawable.ic_weather_day_rain, R.drawable.ic_weather_day_rain_light, WeatherBackground.DAY_RAIN),
    DAY_SHOWERS(R.drawable.ic_weather_day_showers, R.drawable.ic_weather_day_showers_light, WeatherBackground.DAY_SHOWERS),
    DAY_SNOWFALL(R.drawable.ic_weather_day_snowfall, R.drawable.ic_weather_day_snowfall_light, WeatherBackground.DAY_SNOWFALL),
    DAY_STORMS(R.drawable.ic_weather_day_storms, R.drawable.ic_weather_day_storms_light, WeatherBackground.DAY_STORMS),
    /**
     * The night set has no fog, hail, mixed showers, overcast, showers or snowfall entries. A code
     * of those kinds resolves to whichever constant's background lists it, and to UNKNOWN when
     * none does.
     */
    NIGHT_CLEAR(R.drawable.ic_weather_night_clear, R.drawable.ic_weather_night_clear_light, WeatherBackground.NIGHT_CLEAR),
    NIGHT_CLOUDY(R.drawable.ic_weather_night_cloudy, R.drawable.ic_weather_night_cloudy_light, WeatherBackground.NIGHT_CLOUDY),
    NIGHT_OVERCASTLOWCLOUDS(R.drawable.ic_weather_night_overcastlowclouds, R.drawable.ic_weather_night_overcastlowclouds_light, WeatherBackground.NIGHT_OVERCASTLOWCLOUDS),
    NIGHT_PARTLYCLOUDY(R.drawable.ic_weather_night_partlycloudy, R.drawable.ic_weather_night_partlycloudy_light, WeatherBackground.NIGHT_PARTLYCLOUDY),
    NIGHT_RAIN(R.drawable.ic_weather_night_rain, R.drawable.ic_weather_night_rain_light, WeatherBackground.NIGHT_RAIN),
    NIGHT_STORMS(R.drawable.ic_weather_night_storms, R.drawable.ic_weather_night_storms_light, WeatherBackground.NIGHT_STORMS);

    companion object {
        /**
         * values() builds a fresh array on every call and find scans it linearly. If two
         * backgrounds list the same code, the constant declared earlier wins.
         */
        fun get(icon: Int): WeatherStates = values().find { it.background.getIconId().contains(icon) } ?: UNKNOWN
    }
}
