/*
 * Shows the current weather screen: pull-to-refresh asks DataManager for new weather, and
 * DataManager answers through onNewData, which either shows an error panel with location actions
 * or fills the current conditions, warning, news, minute precipitation and hourly list. Listeners
 * are registered in onCreate and removed in onDestroy. The first result is requested right after
 * registering so the screen fills without waiting for a refresh. toolbarTextColor is written by
 * onNewData and read by updateToolbar. updateToolbar also runs on every scroll, so the toolbar
 * colour follows both the weather background and the scroll position.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton

import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.communication.WeatherStates
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.openUrl
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.meteocentrum.ui.main.PlaceSearchActivity
import cz.telvotor.meteocentrum.ui.utils.WeatherBackground
import cz.telvotor.meteocentrum.ui.utils.views.PrecipitationView
import cz.telvotor.meteocentrum.ui.utils.views.menu.ValueView
import cz.telvotor.meteocentrum.widget.WidgetDataManager
import cz.telvotor.meteocentrum.widget.WidgetProvider
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.remove
import cz.telvotor.uiutils.update
import cz.telvotor.uiutils.image.setTintColor
import cz.telvotor.uiutils.views.simplelist.SimpleRecyclerView
import cz.telvotor.uiutils.window.isDarkMode

import kotlin.math.roundToInt

import org.joda.time.DateTime

/**
 * Fragment for the main weather page; its views are bound by id from the fragment_main layout.
 */
class MainFragment : BaseMainFragment(R.layout.fragment_main) {

    // ###################
    // ##     Views     ##
    // ###################
    private val toolbarOffset: View by id(R.id.toolbar_offset)
    private val background: ImageView by id(R.id.background)
    private val backgroundOverlay: View by id(R.id.background_overlay)
    val loadingLayout: View by id(R.id.loading_layout)
    private val contentLayout: View by id(R.id.content_layout)
    val errorLayout: ViewGroup by id(R.id.error_layout)
    private val errorText: TextView by id(R.id.error_text)
    private val errorTitle: TextView by id(R.id.error_title)
    private val errorLocationSelectButton: MaterialButton by id(R.id.error_location_select_button)
    private val errorLocationSettingsButton: MaterialButton by id(R.id.error_location_settings_button)
    private val timeView: TextView by id(R.id.time)
    private val actualTemperatureView: TextView by id(R.id.actual_temperature)
    private val weatherDescriptionView: TextView by id(R.id.weather_description)

    private val perceivedTemperatureView: ValueView by id(R.id.perceived_temperature)
    private val windSpeedView: TextView by id(R.id.wind_speed)
    private val windRotation: ImageView by id(R.id.wind_rotation)
    private val humidityView: ValueView by id(R.id.humidity)
    private val pressureView: ValueView by id(R.id.pressure)

    private val sunriseView: TextView by id(R.id.sunrise)
    private val sunsetView: TextView by id(R.id.sunset)
    private val sunriseIconView: ImageView by id(R.id.sunrise_icon)
    private val sunsetIconView: ImageView by id(R.id.sunset_icon)

    private val newsLayout by id<View>(R.id.news_layout)
    private val newsTitleView by id<TextView>(R.id.news_title)
    private val newsDescriptionView by id<TextView>(R.id.news_description)
    private val newsButton by id<TextView>(R.id.news_button)
    private val swipeRefreshLayout by id<SwipeRefreshLayout>(R.id.refresh)
    private val scrollview by id<ScrollView>(R.id.scrollview)
    private val precipitationTextView by id<TextView>(R.id.precipitation_text)
    private val precipitationView by id<PrecipitationView>(R.id.precipitation)
    private val warningCard by id<View>(R.id.warning_card)
    private val warningTextView by id<TextView>(R.id.warning_text)
    private val warningRoot by id<View>(R.id.warningRoot)
    private val hourlyForecastView by id<SimpleRecyclerView>(R.id.hourly_forecast)

    // ###################
    // ##     LocalState    ##
    // ###################
    private val hourlyForecast = arrayListOf<Weather.Hourly.Data>()
    /**
     * Toolbar text colour used while the scroll view is at the top; it is replaced in onCreate and
     * again after each weather update.
     */
    private var toolbarTextColor = Color.BLACK

    // ###################
    // ##     LifeCycle     ##
    // ###################
    override fun onCreate() {
        // If the fragment has no context yet, this falls back to white rather than the black
        // colour resource.
        toolbarTextColor = context?.color(R.color.black) ?: Color.WHITE
        // Moves the refresh spinner's end position to 100dp from the top.
        swipeRefreshLayout.setProgressViewOffset(false, 0, 100.getDp())
        // A pull asks DataManager to reload; the spinner keeps spinning until onNewData clears
        // isRefreshing.
        swipeRefreshLayout.setOnRefreshListener {
            DataManager.updateWeather(activity!!)
        }
        // Any scroll can move the view away from or back to the top, which changes the toolbar
        // colour.
        scrollview.viewTreeObserver.addOnScrollChangedListener {
            updateToolbar()
        }
        // The adapter reads hourlyForecast directly, so onNewData changes that list in place and
        // then notifies the view. Each row's holder is an anonymous object with its three views,
        // and the binding lambda uses those views by name.
        hourlyForecastView.setSimpleAdapter(
            hourlyForecast,
            R.layout.item_hourlyforecast,
            {
                object {
                    val time: TextView = it.findViewById(R.id.time)
                    val icon: ImageView = it.findViewById(R.id.icon)
                    val value: TextView = it.findViewById(R.id.value)
                }
            }
        ) { item, _ ->
            time.text = TextFormatter.formatTimeHour(item.date, requireContext())
            val isDarkMode = requireContext().isDarkMode
            // Dark mode uses the normal icon set and light mode uses the light variant of the same
            // weather state.
            if (isDarkMode) {
                icon.setImageResource(WeatherStates.get(item.icon).iconResource)
            } else {
                icon.setImageResource(WeatherStates.get(item.icon).iconResourceLight)
            }

            value.text = TextFormatter.formatTemperature(item.temperature, requireContext())

        }
        // Registering before the call below means the immediate callback reaches this fragment;
        // activity!! throws if the fragment is not attached.
        DataManager.registerListeners(this)
        DataManager.callWeatherListeners(activity!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so DataManager stops calling a destroyed
        // fragment.
        DataManager.unregisterListeners(this)
    }

    // ###################
    // ##     Logic     ##
    // ###################
    override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) {
        // Every callback ends the loading and refresh states, whether it carries an error or data.
        loadingLayout.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
        // An error wins over any weather passed in the same call, and the content views keep
        // whatever they showed before.
        error?.let { errorInfo ->
            errorLayout.visibility = View.VISIBLE
            errorText.visibility = View.VISIBLE
            errorText.text = errorInfo.description
            updateToolbar()
            // One flag controls the title and both location buttons together.
            errorTitle.visibility = if (errorInfo.showLocationButton) View.VISIBLE else View.GONE

            errorLocationSelectButton.visibility =
                if (errorInfo.showLocationButton) View.VISIBLE else View.GONE
            errorLocationSettingsButton.visibility =
                if (errorInfo.showLocationButton) View.VISIBLE else View.GONE
            // Listeners are set again on each error callback, replacing the previous ones.
            errorLocationSelectButton.setOnClickListener {
                elementContext.startActivity(
                    Intent(
                        elementContext,
                        PlaceSearchActivity::class.java
                    )
                )
            }
            errorLocationSettingsButton.setOnClickListener {
                try {
                    // Opens the system location-source settings by action string; if no activity
                    // can be started, the exception is shown as a toast instead of crashing.
                    startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
                } catch (e: Exception) {
                    Toast.makeText(context, "Error: $e", Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }
            }
        } ?: run {
            // With no error and no weather, only the error panel is hidden and nothing else
            // changes.
            errorLayout.visibility = View.GONE
            weather?.let {
                // The widget cache is written before the views are filled, so widgets can use the
                // same data.
                WidgetDataManager.DataCache().cache(requireContext(), weather, actualPlace)
                // The fade-in runs only when content first becomes visible; later updates change
                // the values without animating.
                if (contentLayout.visibility != View.VISIBLE) {
                    contentLayout.visibility = View.VISIBLE
                    contentLayout.alpha = 0f
                    contentLayout.animate()
                        .alpha(1f)
                        .setDuration(800)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                }
                actualTemperatureView.text =
                    TextFormatter.formatTemperature(weather.current.temperature, requireContext())
                weatherDescriptionView.text = weather.current.weather

                // The degree sign is stripped here because the unit view adds it back together
                // with the unit letter from Settings.
                perceivedTemperatureView.value =
                    TextFormatter.formatTemperature(weather.current.feelsLike, requireContext()).remove("°")
                perceivedTemperatureView.unit = "°" + Settings.get(requireContext()).temperatureUnits.unitLetter
                windSpeedView.text =
                    "${TextFormatter.formatWind(weather.current.wind.speed, requireContext())} ${Settings.get(requireContext()).windUnits.unitString}"
                windRotation.rotation = weather.current.wind.angle.toFloat()
                // Speeds from 0.0 to 0.99 show the calm icon, so 0.5 is calm while 1.0 shows the
                // arrow rotated by the wind angle.
                windRotation.setImageResource(if (weather.current.wind.speed in 0.0..0.99) R.drawable.ic_wind_calm else R.drawable.ic_wind_rotation)
                // Values are rounded to whole numbers, so a humidity of 64.5 shows as 65.
                humidityView.value = weather.current.humidity.roundToInt().toString()
                pressureView.value = weather.current.pressure.roundToInt().toString()

                // The card appears only when the warning has a description; with no warning colour
                // the background falls back to red.
                warningCard.visibility = if (weather.warning?.description != null) View.VISIBLE else View.GONE
                warningTextView.text = weather.warning?.formattedText(requireContext())
                warningRoot.setBackgroundResource(weather.warning?.color() ?: R.color.red)

                // Sun times come from the first daily entry, and any missing link in the chain
                // leaves the text null.
                sunriseView.text = weather.daily?.data?.firstOrNull()?.astro?.sun?.sunrise?.let { TextFormatter.formatTimeHour(it, requireContext()) }
                sunsetView.text = weather.daily?.data?.firstOrNull()?.astro?.sun?.sunset?.let { TextFormatter.formatTimeHour(it, requireContext()) }
                // News shows only when it has a name, and tapping it opens the link only if one
                // exists. The button forwards its click to the layout.
                newsLayout.visibility = if (weather.news?.name != null) View.VISIBLE else View.GONE
                newsTitleView.text = weather.news?.name
                newsDescriptionView.text = weather.news?.description?.trim()
                newsLayout.setOnClickListener { weather.news?.link?.let { openUrl(it) } }
                newsButton.setOnClickListener { newsLayout.performClick() }

                precipitationTextView.text = weather.minutely?.summary


                // Trace: 25 samples give 25 / 10 * 10 + 1 = 21, so 21 are drawn; 20 samples give
                // 21, which is capped at 20.
                val data = weather.minutely?.data
                    ?.map { it.precipitation } // Map to just precipitation values
                    ?.let { source ->
                        // Round the size down to a multiple of 10 and add one sample
                        val size = ((source.size / 10) * 10 + 1) // example: 151 / 10 * 10 + 1 = 151, 0 / 10 * 10 + 1 = 1,
                        val safeSize = size.coerceAtMost(source.size) // Ensure we do not go out of bounds
                        source.subList(0, safeSize) // Take the first `safeSize` elements
                    } ?: arrayListOf()
                // With Joda, a null instant means the current time, so missing minutely data
                // starts the chart now.
                val start = weather.minutely?.data?.firstOrNull()?.date
                precipitationView.update(data, DateTime(start))
                // At most the first 24 hourly entries; the copy into a new ArrayList keeps them
                // apart from weather.hourly.data.
                hourlyForecast.update(ArrayList(weather.hourly.data.take(24)))
                // Needed because the list above was changed in place, outside the adapter.
                hourlyForecastView.notifyDataSetChanged()

                // Shows the time of this update, not a time taken from the weather data.
                timeView.text = TextFormatter.formatTimeHour(DateTime.now(), requireContext())

                val weatherBackground = WeatherBackground.fromIcon(weather.current.icon)
                // Light styling needs both a light background and light system mode. It gives a
                // white translucent overlay with dark navy text; otherwise the overlay is black
                // and the text white.
                val light =
                    (weatherBackground.light && !requireContext().isDarkMode)
                background.setImageResource(weatherBackground.background)
                backgroundOverlay.setBackgroundColor(Color.parseColor(if (light) "#77ffffff" else "#77000000"))

                val textColor = if (light) Color.parseColor("#1A294E") else Color.parseColor("#ffffff")
                timeView.setTextColor(textColor)
                actualTemperatureView.setTextColor(textColor)
                weatherDescriptionView.setTextColor(textColor)
                perceivedTemperatureView.setColor(textColor)
                windSpeedView.setTextColor(textColor)
                humidityView.setColor(textColor)
                pressureView.setColor(textColor)
                windRotation.setTintColor(textColor)
                sunriseView.setTextColor(textColor)
                sunsetView.setTextColor(textColor)
                sunriseIconView.setTintColor(textColor)
                sunsetIconView.setTintColor(textColor)
                // Stored so later scroll-driven toolbar updates use the colour that matches the
                // background.
                toolbarTextColor = textColor
                updateToolbar()
            }
        }
    }

    override fun updateToolbar(forceReload: Boolean) {
        // A hidden fragment leaves the toolbar to whichever page is visible.
        if (isHidden) return
        // canScrollVertically(-1) is false only at the top. There the toolbar uses
        // toolbarTextColor, and when scrolled it uses white.
        val atTop = !scrollview.canScrollVertically(-1)
        (activity as? MainActivity)?.configToolbar(if (atTop) toolbarTextColor else Color.WHITE, atTop, forceReload)
    }

    override fun onNavigated() {
        super.onNavigated()
        updateToolbar()
        // Returning to this page also refreshes the home screen widget.
        WidgetProvider.updateWidget(requireContext())
    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        // Null insets leave the offset height as it was.
        insets?.let {
            val params = toolbarOffset.layoutParams
            // The top system inset is added to 64dp converted to pixels, so content clears both
            // the status bar and the toolbar.
            params.height = it.systemWindowInsetTop + 64.getDp()
            toolbarOffset.layoutParams = params
        }
    }

    /**
     * Place changes need no handling here; new weather for a place still arrives through
     * onNewData.
     */
    override fun onPlaceChanged(place: Place?) {}


}
