/*
 * Shows the forecast as a daily card list linked to an hourly list that may also hold ad rows.
 * onCreate registers the fragment with DataManager and wires both adapters, and onNewData either
 * refills both lists or shows the error text. Tapping a card smooth-scrolls the hourly list to
 * that day. A scroll listener maps the first fully visible hourly row back to a day, so setDayTo
 * can highlight that day's card. onDestroy undoes the registration made in onCreate.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.telvotor.meteocentrum.BillingManager
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.communication.WeatherStates
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.main.ForecastAdapter
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.meteocentrum.ui.utils.DayId
import cz.telvotor.meteocentrum.ui.utils.getDayId
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.update
import cz.telvotor.uiutils.views.simplelist.SimpleRecyclerView
import cz.telvotor.uiutils.views.startParentTransition
import cz.telvotor.uiutils.window.isDarkMode
import androidx.recyclerview.widget.LinearSmoothScroller

class ForecastFragment : BaseMainFragment(R.layout.fragment_forecast) {

    private val toolbarOffset: View by id(R.id.toolbar_offset)
    private val hourlyForecastView: RecyclerView by id(R.id.hourly_forecast)

    private val loadingLayout: View by id(R.id.loading_layout)
    private val contentLayout: View by id(R.id.content_layout)
    private val errorText: TextView by id(R.id.error_text)

    private val dailyForecastView: SimpleRecyclerView by id(R.id.daily_forecast)
    /**
     * This is the instance handed to setSimpleAdapter in onCreate, and onNewData refreshes it with
     * update instead of assigning a new list.
     */
    private var dataDaily: ArrayList<Weather.Daily.Data> = ArrayList()
    /**
     * Index into dataDaily of the highlighted card; it starts at 1, so the second day stays
     * highlighted until a scroll picks another, and -1 highlights none.
     */
    private var selectedDay = 1

    private var forecastAdapter: ForecastAdapter? = null
    /** The one scroll listener; each onNewData replaces the previous one. */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    override fun onCreate() {
        DataManager.registerListeners(this)

        dailyForecastView.setSimpleAdapter(dataDaily, R.layout.item_dailyforecast, {
            DailyForecastHolder(it)
        }, { item, position ->

            time.text = item.day.toString("EE")

            // Unselected cards use iconResource in dark mode and iconResourceLight otherwise, and
            // the selected branch below always overrides this with iconResource.
            if (requireContext().isDarkMode)
                icon.setImageResource(WeatherStates.get(item.icon).iconResource)
            else
                icon.setImageResource(WeatherStates.get(item.icon).iconResourceLight)

            value.text = TextFormatter.formatTemperature(item.allDay.temperature.sfcMax, requireContext(), withDeg = false)
            valueMin.text = TextFormatter.formatTemperature(item.allDay.temperature.sfcMin, requireContext(), withDeg = false)

            if (position == selectedDay) {
                icon.setImageResource(WeatherStates.get(item.icon).iconResource)
                time.setTextColor(requireContext().color(R.color.selected_day_dailyforecast))
                value.setTextColor(requireContext().color(R.color.selected_day_dailyforecast))
                card.setBackgroundResource(R.drawable.bg_card_selected)

            } else {
                time.setTextColor(requireContext().color(R.color.black))
                value.setTextColor(requireContext().color(R.color.black))
                card.setBackgroundResource(R.drawable.bg_card)

            }

            // A tap only scrolls the hourly list; the highlight follows afterwards, when the
            // scroll listener calls setDayTo.
            card.setOnClickListener {
                scrollToDay(item.day.getDayId())
            }
        })

        hourlyForecastView.recycledViewPool.setMaxRecycledViews(1, 256)

        forecastAdapter = ForecastAdapter(requireContext())
        hourlyForecastView.adapter = forecastAdapter

        updateToolbar()

        DataManager.callWeatherListeners(activity!!)
    }

    /**
     * Targets the first hourly row whose date falls on the given day and snaps it to the top.
     * AdItem rows never match, because their cast to Weather.Hourly.Data yields null. Any
     * exception is printed and swallowed.
     */
    private fun scrollToDay(day: DayId) = try {
        val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        forecastAdapter?.data?.let { data ->
            smoothScroller.targetPosition = data.indexOfFirst { ((it as? Weather.Hourly.Data)?.date?.getDayId() == day) }
        }
        hourlyForecastView.layoutManager?.startSmoothScroll(smoothScroller)

    } catch (e: Exception) {
        e.printStackTrace()
    }


    private fun setDayTo(day: DayId) {
        // indexOfFirst gives -1 when no daily entry has this day, which clears the highlight.
        // Rebinding only on a change keeps the daily list from redrawing on every scroll event.
        val indexOfDay = dataDaily.indexOfFirst { it.day.getDayId() == day }
        if (selectedDay != indexOfDay) {
            selectedDay = indexOfDay
            dailyForecastView.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DataManager.unregisterListeners(this)
    }

    override fun onPlaceChanged(place: Place?) {

    }

    override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) {

        loadingLayout.visibility = View.GONE

        // The early return on error leaves the previous lists and scroll listener in place.
        if (error != null) {
            errorText.text = error.description
            errorText.visibility = View.VISIBLE
            contentLayout.visibility = View.GONE
            return
        } else {
            errorText.visibility = View.GONE
            contentLayout.visibility = View.VISIBLE
        }

        val showAds = !BillingManager.isAcknowledged()

        weather?.let {
            dataDaily.update(weather.daily?.data ?: ArrayList())
            dailyForecastView.notifyDataSetChanged()

            // The hourly list is rebuilt from scratch on each update, so ad positions are counted
            // again from index 0.
            forecastAdapter?.data?.clear()

            // Kotlin's % keeps the sign, so indices 0 to 5 give -6 to -1 and add no ad. Ads follow
            // indices 6, 20, 34 and so on, and only while showAds is true.
            it.hourly.data.forEachIndexed { index, data ->
                forecastAdapter?.data?.add(data)

                // Every 14 hourly rows (starting at row 6) an ad row follows
                if ((index - 6) % 14 == 0 && showAds)
                    forecastAdapter?.data?.add(ForecastAdapter.AdItem())
            }

            forecastAdapter?.notifyDataSetChanged()
        }

        // Removing the old listener before adding the new one keeps listeners from piling up
        // across repeated onNewData calls.
        hourlyForecastView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        scrollListener = ViewTreeObserver.OnScrollChangedListener {
            try {
                (hourlyForecastView.layoutManager as? LinearLayoutManager)?.apply {
                    // The row here may be an AdItem, whose cast yields null and leaves the
                    // selection unchanged; any exception from the lookup is printed by the catch.
                    val position = findFirstCompletelyVisibleItemPosition()
                    val day = (forecastAdapter?.data?.get(position) as? Weather.Hourly.Data)?.date?.getDayId()
                    day?.let {
                        setDayTo(day)

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        hourlyForecastView.viewTreeObserver.addOnScrollChangedListener(scrollListener)

        contentLayout.startParentTransition()
        contentLayout.visibility = View.VISIBLE

    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {

        // Null insets leave the offset height as it is. Otherwise the height is the top system
        // inset plus 64.getDp(), so an inset of 24 gives 24 + 64.getDp().
        insets?.let {
            val params = toolbarOffset.layoutParams
            params.height = it.systemWindowInsetTop + 64.getDp()
            toolbarOffset.layoutParams = params
        }
    }

    /**
     * Ignores forceReload. Under MainActivity it sets the toolbar to Color.WHITE with false, and
     * under any other activity it does nothing.
     */
    override fun updateToolbar(forceReload: Boolean) {
        (activity as? MainActivity)?.configToolbar(Color.WHITE, false)

    }

    /**
     * Reapplies the toolbar each time the fragment is navigated to, not only once in onCreate.
     */
    override fun onNavigated() {
        super.onNavigated()
        updateToolbar()

    }
}
