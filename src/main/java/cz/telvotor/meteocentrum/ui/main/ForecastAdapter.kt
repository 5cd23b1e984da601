/*
 * Feeds a RecyclerView of hourly forecast rows, mixing weather entries and ad slots in one list.
 * getItemViewType checks whether each entry in data is an AdItem, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills forecast rows from Weather.Hourly.Data.
 * Temperatures, precipitation and wind become text, icons and colours through TextFormatter and
 * the precipitation thresholds in the companion. Each AdViewHolder creates its own
 * NativeAdController when the holder is built.
 */
package cz.telvotor.meteocentrum.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.meteocentrum.NativeAdController
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.communication.WeatherStates
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.window.isDarkMode
import kotlin.math.roundToInt

class ForecastAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Entries that are not AdItem must be Weather.Hourly.Data, because onBindViewHolder casts
     * them; assigning a new list does not notify the adapter by itself.
     */
    var data: ArrayList<AbstractForecastHourlyItem> = ArrayList()

    class ForecastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = view.findViewById(R.id.card)
        val itemView: ViewGroup = view.findViewById(R.id.item)
        val time: TextView = view.findViewById(R.id.time)
        val icon: ImageView = view.findViewById(R.id.icon)
        val temperature: TextView = view.findViewById(R.id.temperature)
        val temperatureFeel: TextView = view.findViewById(R.id.temperature_feel)
        val precipitationProbability: TextView = view.findViewById(R.id.precipitation_probability)
        val precipitationVolume: TextView = view.findViewById(R.id.precipitation_volume)
        val precipitationIcon: ImageView = view.findViewById(R.id.precipitation_icon)
        val windSpeed: TextView = view.findViewById(R.id.wind_speed)
        val windRotation: ImageView = view.findViewById(R.id.wind_rotation)
        val gusts: TextView = view.findViewById(R.id.gusts)
        val day: TextView = view.findViewById(R.id.day)
        val dayDate: TextView = view.findViewById(R.id.day_date)
    }

    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adContent: ViewGroup = view.findViewById(R.id.ad_content)
        val adController = NativeAdController(view.context, adContent)
    }

    /**
     * Views are inflated with attachToRoot false so the RecyclerView attaches them itself while
     * the parent still supplies layout params; any view type other than ITEM_AD gets a forecast
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View

        return when (viewType) {
            ITEM_AD -> {
                view = LayoutInflater.from(context).inflate(R.layout.item_hourlyforecast_line_ad, parent, false)
                AdViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(context).inflate(R.layout.item_hourlyforecast_line, parent, false)
                ForecastViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AdViewHolder -> {
                holder.bindAdItem()
            }
            is ForecastViewHolder -> {
                val item = data[position]
                holder.bindForecastItem(item as Weather.Hourly.Data)
            }
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        return  if(data[position] is AdItem) ITEM_AD else ITEM_FORECAST
    }


    private fun ForecastViewHolder.bindForecastItem(item: Weather.Hourly.Data) {
        this.time.text = TextFormatter.formatTimeHour(item.date, context, false)

        if (context.isDarkMode) this.icon.setImageResource(WeatherStates.get(item.icon).iconResource)
        else this.icon.setImageResource(WeatherStates.get(item.icon).iconResourceLight)

        this.temperature.text = TextFormatter.formatTemperature(item.temperature, context, true)
        this.temperatureFeel.text =
            TextFormatter.formatTemperature(item.feelsLike, context, true)
        // Probability is rounded for display but truncated by toInt for the icon and background,
        // so 4.6 shows "5%" yet falls into the lowest bucket for both.
        this.precipitationProbability.text =
            "${item.probability.precipitation.roundToInt()}%"
        this.precipitationVolume.text =
            TextFormatter.formatPrecipitation(item.precipitation.total, context, true)
        this.windSpeed.text = TextFormatter.formatWind(item.wind.speed, context, true)
        this.windRotation.rotation = item.wind.angle.toFloat()
        this.gusts.text = "(${TextFormatter.formatGusts(item.wind.gusts, context, true)})"

        // Speeds from 0 through 0.99 replace the direction arrow with a calm icon; the rotation
        // set above still applies to whichever drawable is shown.
        this.windRotation.setImageResource(
            if (0 <= item.wind.speed && item.wind.speed <= 0.99) R.drawable.ic_wind_calm
            else R.drawable.ic_wind_rotation
        )

        // The background goes on the card's first child rather than the card; by truncated
        // probability, 5 to 35 picks colour 1, 36 to 75 colour 2, 76 to 100 colour 3, and anything
        // else, such as 3, picks colour 0.
        this.precipitationIcon.setImageResource(
            getPrecipitationIcon(item.probability.precipitation)
        )
        (this.card.children.first() as ViewGroup).setBackgroundColor(
            context.color(
                when (item.probability.precipitation.toInt()) {
                    in 5..35 -> R.color.precipitation_bg_color_1
                    in 36..75 -> R.color.precipitation_bg_color_2
                    in 76..100 -> R.color.precipitation_bg_color_3
                    else -> R.color.precipitation_bg_color_0
                }
            )
        )

        // The day header is shown only on the first hour of a day
        (this.day.parent as View).isVisible = item.date.hourOfDay().get() == 0

        // The header always receives the full weekday name and a day, month, year date without
        // leading zeros, even while it is hidden.
        this.day.text =
            item.date.toString("EEEE")
        this.dayDate.text =
            item.date.toString("d. M. yyyy")
    }

    fun AdViewHolder.bindAdItem() {
    }

    companion object {
        /**
         * Truncates the probability and picks one of ten icons in steps of ten, e.g. 47.3 becomes
         * 47 and gives ic_precipitation_5; values below 5 or above 100 give ic_precipitation_0.
         */
        fun getPrecipitationIcon(precipitation: Double) =
            when (precipitation.toInt()) {
                in 5..10 -> R.drawable.ic_precipitation_1
                in 11..20 -> R.drawable.ic_precipitation_2
                in 21..30 -> R.drawable.ic_precipitation_3
                in 31..40 -> R.drawable.ic_precipitation_4
                in 41..50 -> R.drawable.ic_precipitation_5
                in 51..60 -> R.drawable.ic_precipitation_6
                in 61..70 -> R.drawable.ic_precipitation_7
                in 71..80 -> R.drawable.ic_precipitation_8
                in 81..90 -> R.drawable.ic_precipitation_9
                in 91..100 -> R.drawable.ic_precipitation_10
                else -> R.drawable.ic_precipitation_0
            }
    }

    /**
     * View type codes compared in onCreateViewHolder and getItemViewType; they are per-instance
     * properties, not companion constants.
     */
    private val ITEM_FORECAST: Int = 0
    private val ITEM_AD: Int = 1

    /**
     * Marker type that lets one list hold both forecast entries and ad slots.
     */
    interface AbstractForecastHourlyItem

    class AdItem : AbstractForecastHourlyItem
}
