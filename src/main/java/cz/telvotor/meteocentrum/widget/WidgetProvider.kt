/*
 * Renders the app's home-screen weather widgets as RemoteViews. Widget updates and resizes lead
 * into update. First enable, the refresh button and the companion helpers reach it indirectly, by
 * broadcasting ACTION_APPWIDGET_UPDATE with every widget id. update waits for the widget's stored
 * settings and then asks WidgetDataManager for weather at the configured place. It picks a small,
 * medium or large layout from the widget's reported size and fills it with current conditions,
 * colours matched to the background, hourly and daily forecast slots, and click targets. When no
 * weather comes back, it shows a no-data layout with only a place name and a refresh button.
 */
package cz.telvotor.meteocentrum.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import cz.telvotor.api.api
import cz.telvotor.api.call
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.communication.WeatherStates
import cz.telvotor.meteocentrum.communication.restapi.endpoints.BaseEndpoints
import cz.telvotor.meteocentrum.ui.main.ForecastAdapter
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.meteocentrum.ui.utils.WeatherBackground
import cz.telvotor.uiutils.remove
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.window.isDarkMode

import kotlin.math.roundToInt

import org.joda.time.format.DateTimeFormat

/**
 * Gets widget broadcasts from the system, and the refresh broadcasts it creates itself. The six id
 * lists further down hold ten view ids each, and the forecast code writes to them by a shared slot
 * index.
 */
class WidgetProvider : AppWidgetProvider() {

    companion object {

        /**
         * Custom action set on the refresh button's broadcast intent. onReceive matches it to show
         * a toast and trigger a redraw of all widgets.
         */
        const val ACTION_APPWIDGET_REFRESH = "APPWIDGET_REFRESH"

        /**
         * Looks up the place nearest to the given coordinates and stores it as lastActualPlace.
         * update falls back to that stored place name when the weather callback gives no place.
         * The redraw broadcast is only sent on the ok branch, so a failed lookup leaves the stored
         * place and the widgets as they were.
         */
        fun updateWidgetActualLocation(context: Context, location: Location) {
            val baseEndpoints = api<BaseEndpoints>()

            baseEndpoints.findNearestPlaceByLocation(location.latitude, location.longitude).call {
                ok {
                    val mSettings = Settings.get(context)
                    mSettings.lastActualPlace = this
                    // Saved before the broadcast is sent, so the redraw it triggers can already
                    // read the new place.
                    mSettings.save(context)
                    val intent = Intent(context, WidgetProvider::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                            ComponentName(context, WidgetProvider::class.java)
                        )
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    }
                    context.sendBroadcast(intent)
                }
            }
        }

        /**
         * Broadcasts a standard update to this provider with the ids of all its widgets.
         * AppWidgetProvider.onReceive turns that broadcast into onUpdate, which redraws each
         * widget.
         */
        fun updateWidget(context: Context) {
            val intent = Intent(context, WidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(context, WidgetProvider::class.java)
                )
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }
    }

    private val dataManager: WidgetDataManager by lazy {
        WidgetDataManager()
    }

    /**
     * super.onReceive first dispatches the standard widget actions to onUpdate, onDeleted and the
     * other callbacks. The custom refresh action is not one of them, so it is handled only by the
     * check below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // String?.equals accepts a null action and returns false, so intents without an action are
        // ignored here.
        if (intent.action.equals(ACTION_APPWIDGET_REFRESH)) {
            Toast.makeText(
                context,
                context.getString(R.string.widget_refresh_text),
                Toast.LENGTH_LONG
            ).show()
            updateWidget(context)
        }
    }

    /**
     * Runs in two passes. The first pass puts a medium layout on each widget at once, with a tap
     * on it opening that widget's configuration screen. The second pass starts the asynchronous
     * fetch in update, which later replaces that layout with the real one. The widget id serves as
     * request code, so each widget gets its own PendingIntent.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            val intent = Intent(context, WidgetConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            val pendingIntent = PendingIntent.getActivity(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            val widgetView = RemoteViews(context.packageName, R.layout.widget_medium).apply {
                setOnClickPendingIntent(R.id.background, pendingIntent)
            }

            appWidgetManager.updateAppWidget(widgetId, widgetView)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        appWidgetIds.forEach { widgetId ->
            update(appWidgetManager, context, widgetId)
        }
    }

    /**
     * Called when a widget is resized. Redrawing lets update choose a layout that fits the new
     * size bounds.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        update(appWidgetManager, context, appWidgetId)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Runs when the first widget of this provider is added. It sends the same all-ids update
     * broadcast as updateWidget, which ends up in onUpdate.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        val intent = Intent(context, WidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context!!, WidgetProvider::class.java)
            )
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        context!!.sendBroadcast(intent)
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
    }

    /**
     * The size bounds come from the widget's options bundle in dp. A missing key reads as 0, which
     * always leads to the small layout. The weather callback may run long after this call.
     * context!! throws when the caller passed a null context.
     */
    private fun update(appWidgetManager: AppWidgetManager, context: Context?, widgetId: Int) {

        val options = appWidgetManager.getAppWidgetOptions(widgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        Log.d("WidgetProvider", "update $widgetId")

        // Nothing is drawn until the widget's settings can be read. If they never appear, onResult
        // is never called and the widget keeps its previous views.
        tryGetWidgetSettings(context!!, widgetId) { settings ->
            dataManager.getWeather(
                context,
                settings.place
            ) { weather, place, _ ->
                weather?.let { actualWeather ->
                    val layout = if (maxHeight > 175 && minWidth >= 220) {
                        // Wide enough (at least 220) and taller than 175 gives medium, and taller
                        // than 250 gives large. For example, 250×200 gives medium, 250×255 gives
                        // large and 200×300 gives small.
                        if (maxHeight > 250) {
                            R.layout.widget_large
                        } else {
                            R.layout.widget_medium
                        }
                    } else {
                        R.layout.widget_small
                    }
                    val views = RemoteViews(context.packageName, layout)

                    if (views.layoutId == R.layout.widget_large) {
                        // The large layout hides its hourly row unless height exceeds 260. At 255
                        // it is large but without the hourly row.
                        if (maxHeight > 260) {
                            views.setViewVisibility(R.id.hourly_forecast, View.VISIBLE)
                        } else {
                            views.setViewVisibility(R.id.hourly_forecast, View.GONE)
                        }
                    }
                    if (maxHeight > 100) {
                        val paddingEnd = context.resources.getDimensionPixelSize(R.dimen.widget_padding_end)
                        val paddingTop = context.resources.getDimensionPixelSize(R.dimen.widget_padding_top)
                        views.setViewPadding(
                            R.id.llMain, paddingEnd, paddingTop,
                            paddingEnd, paddingTop
                        )
                    } else {
                        // setViewPadding takes pixels. Widgets no taller than 100 get a fixed 10
                        // px on each side instead of the dimension resources.
                        views.setViewPadding(R.id.llMain, 10, 10, 10, 10)
                    }

                    val activityIntent = Intent(context, MainActivity::class.java).apply {
                        putExtra(MainActivity.EXTRA_PLACE_ID, place)
                    }
                    // The widget id as request code plus FLAG_UPDATE_CURRENT gives each widget its
                    // own intent. The place extra is refreshed on every draw.
                    val mainPendingIntent = PendingIntent.getActivity(
                        context, widgetId, activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(android.R.id.background, mainPendingIntent)

                    if (isThemedBySystem())
                        context.setTheme(android.R.style.Theme_DeviceDefault_DayNight)

                    /**
                     * Date
                     */
                    views.setTextViewText(
                        R.id.date,
                        DateTimeFormat.mediumDate().print(System.currentTimeMillis())
                    )

                    /**
                     * Background
                     */
                    val weatherBackground = WeatherBackground.fromIcon(actualWeather.current.icon)
                    // With no background image, the light flag is set from the system dark mode.
                    // Light text styling then means dark text in light mode.
                    if (settings.noBackground) {
                        weatherBackground.light = !context.isDarkMode
                        views.setImageViewResource(R.id.image, R.color.background)
                    } else {
                        views.setImageViewResource(R.id.image, weatherBackground.background)
                    }
                    // setImageAlpha takes 0 to 255. At 10 or below the background is almost
                    // invisible, so the user's showDarkText choice decides text and icon styling
                    // instead of the weather image.
                    if (settings.transparency != null) {
                        views.setInt(R.id.image, "setImageAlpha", settings.transparency)
                        if (settings.transparency <= 10) {
                            weatherBackground.light = settings.showDarkText
                        }
                    }
                    /**
                     * Color
                     */
                    val color = when {
                        // weatherBackground.light, as adjusted above, decides every colour and
                        // icon variant below. Light backgrounds get the fixed colour from the hex
                        // string, others get white.
                        isThemedBySystem() -> getAttrColor(context, android.R.attr.colorAccent)
                        weatherBackground.light -> Color.parseColor("#1A294E")
                        else -> Color.WHITE
                    }
                    views.setTextColor(R.id.place, color)
                    views.setTextColor(R.id.textClock, color)
                    views.setTextColor(R.id.date, color)
                    views.setTextColor(R.id.description, color)
                    views.setTextColor(R.id.temperature, color)
                    views.setTextColor(R.id.wind, color)
                    views.setTextColor(R.id.humidity, color)
                    views.setTextColor(R.id.temperature_units, color)
                    views.setTextColor(R.id.wind_units, color)
                    views.setTextColor(R.id.humidity_units, color)

                    /**
                     * Icons
                     */

                    views.setImageViewResource(
                        R.id.temperature_icon,
                        if (weatherBackground.light) R.drawable.ic_temperature_black else R.drawable.ic_temperature
                    )
                    views.setImageViewResource(
                        R.id.wind_icon,
                        if (weatherBackground.light) R.drawable.ic_wind_black else R.drawable.ic_wind
                    )
                    views.setImageViewResource(
                        R.id.humidity_icon,
                        if (weatherBackground.light) R.drawable.ic_humidity_black else R.drawable.ic_humidity
                    )
                    views.setImageViewResource(
                        R.id.icon,
                        if (!weatherBackground.light) WeatherStates.get(actualWeather.current.icon).iconResource else WeatherStates.get(
                            actualWeather.current.icon
                        ).iconResourceLight
                    )

                    views.setImageViewResource(
                        R.id.settingsIcon,
                        if (weatherBackground.light) R.drawable.ic_settings_black else R.drawable.ic_settings_white
                    )
                    views.setImageViewResource(
                        R.id.refresh,
                        if (weatherBackground.light) R.drawable.ic_reload_black else R.drawable.ic_reload_white
                    )


                    /**
                     * Forecast
                     */
                    for (i in hfTempIds.indices) {
                        // Colours and card backgrounds are set on all ten slots, whichever layout
                        // was chosen.
                        views.setTextColor(hfTempIds[i], color)
                        views.setTextColor(timeIds[i], color)
                        views.setTextColor(hfRainIds[i], color)
                        views.setInt(
                            cardIds[i], "setBackgroundResource", if (weatherBackground.light)
                                R.drawable.bg_card_widget_light
                            else
                                R.drawable.bg_card_widget
                        )
                    }

                    // Shared slot cursor. The hourly loop advances it and the daily loop continues
                    // from where it stops, unless it is reset below.
                    var visibleIndex = 0

                    // Skips the first hourly entry and takes entries 1 to 5, so up to five hourly
                    // slots (indices 0 to 4) are filled.
                    val hourlyArray = actualWeather.hourly.data.drop(1).take(5)
                    for (hour in hourlyArray) {
                        views.setTextViewText(
                            hfTempIds[visibleIndex],
                            TextFormatter.formatTemperature(hour.temperature, context)
                        )

                        // A missing probability shows as "0%". Values are rounded to whole
                        // percent, so 37.6 becomes "38%". The same value picks the precipitation
                        // icon.
                        val probPrecipitation = hour.probability?.precipitation ?: 0.0
                        views.setTextViewText(hfRainIds[visibleIndex], "${probPrecipitation.roundToInt()}%")
                        // With the medium layout and dailyForecast off, the daily loop below
                        // writes to slots 5 to 9 after the hourly ones. With dailyForecast on, it
                        // overwrites slots 0 to 4.
                        views.setTextViewText(timeIds[visibleIndex], TextFormatter.formatTimeHour(hour.date, context))
                        views.setImageViewResource(
                            iconIds[visibleIndex],
                            if (!weatherBackground.light) WeatherStates.get(hour.icon).iconResource else WeatherStates.get(
                                hour.icon
                            ).iconResourceLight
                        )
                        views.setImageViewResource(
                            iconRainIds[visibleIndex],
                            ForecastAdapter.getPrecipitationIcon(probPrecipitation)
                        )
                        visibleIndex++
                    }

                    // Smaller layouts show the daily forecast in place of the hourly one,
                    // the large layout shows it after the hourly slots
                    if (settings.dailyForecast && views.layoutId != R.layout.widget_large) {
                        visibleIndex = 0
                    }

                    // Five days fill slots 5 to 9 after the hourly ones, or slots 0 to 4 when the
                    // index was reset above. Together that is at most 10, which matches the ten
                    // ids in each id list. A null daily throws here; fewer than 5 entries fill
                    // fewer slots.
                    val dailyArray = actualWeather.daily!!.data.take(5)
                    for (day in dailyArray) {
                        views.setTextViewText(
                            hfTempIds[visibleIndex],
                            TextFormatter.formatTemperature(day.allDay.temperature.sfcMax, context)
                        )
                        views.setTextViewText(timeIds[visibleIndex], TextFormatter.formatDay(day.day, context))
                        views.setImageViewResource(
                            iconIds[visibleIndex],
                            if (!weatherBackground.light) WeatherStates.get(day.icon).iconResource else WeatherStates.get(
                                day.icon
                            ).iconResourceLight
                        )

                        // Same null-to-zero and rounding rule as the hourly slots, applied to the
                        // whole-day probability.
                        val probPrecipitation = day.allDay.probability?.precipitation ?: 0.0


                        views.setTextViewText(hfRainIds[visibleIndex], "${probPrecipitation.roundToInt()}%")
                        views.setImageViewResource(
                            iconRainIds[visibleIndex],
                            ForecastAdapter.getPrecipitationIcon(probPrecipitation)
                        )
                        visibleIndex++
                    }

                    /**
                     * Place
                     */
                    place?.let {
                        // The callback's place wins. Without it, the last place saved by
                        // updateWidgetActualLocation is used, and then the generic
                        // current-location label.
                        views.setTextViewText(R.id.place, it.name)
                    } ?: kotlin.run {
                        val actualPlace = Settings.get(context).lastActualPlace
                        views.setTextViewText(R.id.place, actualPlace?.name ?: context.getString(R.string.location_actual))
                    }

                    /**
                     * Weather
                     */

                    views.setTextViewText(R.id.description, actualWeather.current.weather)
                    // Any degree sign is removed from the formatted temperature, because the
                    // separate unit view below shows "°" plus the unit letter.
                    views.setTextViewText(
                        R.id.temperature,
                        (TextFormatter.formatTemperature(actualWeather.current.temperature, context)).remove("°")
                    )
                    views.setTextViewText(
                        R.id.wind,
                        TextFormatter.formatWind(actualWeather.current.wind.speed, context)
                    )
                    views.setTextViewText(
                        R.id.humidity,
                        actualWeather.current.humidity.roundToInt().toString()
                    )

                    views.setTextViewText(
                        R.id.temperature_units,
                        "°" + Settings.get(context).temperatureUnits.unitLetter
                    )
                    // Units are read from the app-wide Settings, not the per-widget settings.
                    views.setTextViewText(R.id.wind_units, Settings.get(context).windUnits.unitString)

                    /**
                     * Refresh
                     */
                    val intent = Intent(context, WidgetProvider::class.java)
                    // This is an explicit broadcast back to this provider, so onReceive sees the
                    // custom action. The per-widget request code keeps the intents apart, though
                    // each one triggers a redraw of all widgets.
                    intent.action = ACTION_APPWIDGET_REFRESH
                    val refreshPendingIntent =
                        PendingIntent.getBroadcast(
                            context, widgetId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent)

                    /**
                     * Clock
                     */

                    views.setOnClickPendingIntent(R.id.textClock, getPendingIntentAlarm(context))

                    // Applied last among the click targets, so the settings icon opens this
                    // widget's configuration screen.
                    openWidgetSettings(views, context, widgetId)

                    // One updateAppWidget call pushes the whole assembled view set. Nothing
                    // reaches the home screen before this.
                    appWidgetManager.updateAppWidget(widgetId, views)
                } ?: kotlin.run {
                    Log.d("WidgetProvider", "getWeather null")
                    // Shown when getWeather returns no weather. A tap anywhere opens MainActivity
                    // with request code 0, shared by all widgets, because the intent carries no
                    // per-widget extras.
                    val views = RemoteViews(context.packageName, R.layout.widget_nodata)

                    views.setOnClickPendingIntent(
                        android.R.id.background,
                        PendingIntent.getActivity(
                            context,
                            0,
                            Intent(context, MainActivity::class.java),
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    )

                    views.setTextViewText(
                        R.id.place,
                        place?.name ?: context.getString(R.string.location_actual)
                    )

                    // Only the night bits of uiMode are compared. Any other value, or a null
                    // configuration, leaves the layout's default refresh icon.
                    when (context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                        Configuration.UI_MODE_NIGHT_NO -> {
                            views.setImageViewResource(R.id.refresh, R.drawable.ic_reload_black)
                        }
                        Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                            views.setImageViewResource(R.id.refresh, R.drawable.ic_reload_black)
                        }
                        Configuration.UI_MODE_NIGHT_YES -> {
                            views.setImageViewResource(R.id.refresh, R.drawable.ic_reload_white)
                        }
                    }


                    /**
                     * Refresh
                     */
                    val intent = Intent(context, WidgetProvider::class.java)
                    intent.action = ACTION_APPWIDGET_REFRESH
                    val refreshPendingIntent =
                        PendingIntent.getBroadcast(
                            context, widgetId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent)

                    appWidgetManager.updateAppWidget(widgetId, views)
                }
            }
        }
    }

    /**
     * Binds the settings icon to the configuration activity for this widget id. The id is both the
     * extra and the request code, so each widget opens its own settings.
     */
    private fun openWidgetSettings(views: RemoteViews, context: Context, widgetId: Int) {
        val intent = Intent(context, WidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }
        val pendingIntent =
            PendingIntent.getActivity(
                context, widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        views.setOnClickPendingIntent(R.id.settingsIcon, pendingIntent)
    }

    /**
     * Slot i in every list below refers to the same forecast card. update relies on all six lists
     * having ten entries in the same order.
     */
    private val timeIds = listOf(
        R.id.time1, R.id.time2, R.id.time3, R.id.time4, R.id.time5,
        R.id.time6, R.id.time7, R.id.time8, R.id.time9, R.id.time10
    )

    private val hfTempIds = listOf(
        R.id.hftemp1, R.id.hftemp2, R.id.hftemp3, R.id.hftemp4, R.id.hftemp5,
        R.id.hftemp6, R.id.hftemp7, R.id.hftemp8, R.id.hftemp9, R.id.hftemp10
    )

    private val hfRainIds = listOf(
        R.id.hfrain1, R.id.hfrain2, R.id.hfrain3, R.id.hfrain4, R.id.hfrain5,
        R.id.hfrain6, R.id.hfrain7, R.id.hfrain8, R.id.hfrain9, R.id.hfrain10
    )

    private val iconIds = listOf(
        R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5,
        R.id.icon6, R.id.icon7, R.id.icon8, R.id.icon9, R.id.icon10
    )

    private val iconRainIds = listOf(
        R.id.iconRain1, R.id.iconRain2, R.id.iconRain3, R.id.iconRain4, R.id.iconRain5,
        R.id.iconRain6, R.id.iconRain7, R.id.iconRain8, R.id.iconRain9, R.id.iconRain10
    )

    private val cardIds = listOf(
        R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6,
        R.id.card7, R.id.card8, R.id.card9, R.id.card10
    )

    /**
     * Implicit intent for the system alarm list, used as the clock's tap target. Request code 0 is
     * shared, since the intent is the same for every widget.
     */
    private fun getPendingIntentAlarm(context: Context): PendingIntent? {
        val intent = Intent("android.intent.action.SHOW_ALARMS")
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * resolveAttribute follows references to the final value. For a colour attribute, data holds
     * the colour int. If the attribute is not found, data stays at TypedValue's default of 0.
     */
    private fun getAttrColor(context: Context, attr: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }

    private fun isThemedBySystem(): Boolean = false

    /**
     * Settings may not be saved yet right after the widget is placed, so a missing entry is
     * retried every 500 ms. Tries 0 to 20 each schedule another attempt, and try 21 gives up. That
     * makes 22 lookups over about 10.5 seconds, after which onResult is never called.
     */
    fun tryGetWidgetSettings(
        context: Context,
        appWidgetId: Int,
        tryCount: Int = 0,
        onResult: (WidgetSettings.Settings) -> Unit
    ) {
        WidgetSettings.get(context, appWidgetId)?.let {
            onResult(it)
        } ?: kotlin.run {
            if (tryCount > 20) return
            Log.e("WidgetProvider", "!!! tryGetWidgetSettings !!!")
            runDelayed(500) {
                tryGetWidgetSettings(context, appWidgetId, tryCount + 1, onResult)
            }
        }
    }
}
