/*
 * Shows a day-by-day activity forecast as two lists that share one data list: one shows each day's
 * date, sunrise and sunset, and morning and afternoon weather, and the other shows the morning and
 * afternoon activity ratings. Scroll listeners copy the content's scroll offsets onto the header
 * scroll views, which ignore touches, so the headers move only with the content. onCreate
 * registers with DataManager, sets up both adapters, the scroll syncing and an ad unless billing
 * is acknowledged, then asks DataManager to call its listeners. onNewData either replaces the
 * shared list and refreshes both views or shows the error text, and onDestroy unregisters the
 * fragment.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.graphics.Color
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import cz.telvotor.meteocentrum.BillingManager
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.communication.WeatherStates
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.update
import cz.telvotor.uiutils.views.simplelist.SimpleRecyclerView
import cz.telvotor.uiutils.views.startParentTransition
import cz.telvotor.uiutils.window.isDarkMode

class ActivitiesFragment : BaseMainFragment(R.layout.fragment_activites) {

    private val toolbarOffset: View by id(R.id.toolbar_offset)
    private val activitiesView: SimpleRecyclerView by id(R.id.activities)
    private val activitiesHeaderView: SimpleRecyclerView by id(R.id.activities_header)
    private val content: View by id(R.id.content)
    private val headersHorizontalScroll: HorizontalScrollView by id(R.id.activities_headers_scroll)
    private val headersVerticalScroll: ScrollView by id(R.id.header_vertical_scroll)
    private val contentHorizontalScroll: HorizontalScrollView by id(R.id.content_horizontal_scroll)
    private val contentVerticalScroll: NestedScrollView by id(R.id.content_vertical_scroll)
    private val loadingLayout: View by id(R.id.loading_layout)
    private val contentLayout: View by id(R.id.content_layout)
    private val adContent: LinearLayoutCompat by id(R.id.ad_content)
    private val errorText: TextView by id(R.id.error_text)

    /**
     * Both adapters read this one list, so position i in the header list and in the ratings list
     * describe the same day. Only onNewData refills it, and it must then notify both views.
     */
    private val data = ArrayList<Weather.Daily.Data>()

    override fun onCreate() {
        // The matching unregister is in onDestroy.
        DataManager.registerListeners(this)

        activitiesHeaderView.setSimpleAdapter(
            data = data,
            itemLayoutId = R.layout.item_activity_header,
            constructHolder = ::ActivityHeaderHolder,
            bindHolder = { holder, item, position ->
                holder.time.text = item.day.toString("d. M.")
                holder.day.text = item.day.toString("EEEE")

                holder.sunrise.text = item.astro.sun.sunrise?.let { TextFormatter.formatTimeHour(it, requireContext()) } ?: ""
                holder.sunset.text = item.astro.sun.sunset?.let { TextFormatter.formatTimeHour(it, requireContext()) } ?: ""
                if (requireContext().isDarkMode) {
                    // Dark mode picks iconResource and light mode picks iconResourceLight. A
                    // missing morning block falls back to icon code 0, and its temperature text
                    // becomes null, which leaves the TextView empty.
                    holder.icon.setImageResource(WeatherStates.get(item.morning?.icon ?: 0).iconResource)
                } else {
                    holder.icon.setImageResource(WeatherStates.get(item.morning?.icon ?: 0).iconResourceLight)
                }
                holder.temp.text = item.morning?.temperature?.let { TextFormatter.formatTemperature(it, requireContext()) }

                if (requireContext().isDarkMode) {
                    // The afternoon slot makes the same dark or light choice and fills icon2 and
                    // temp2 instead of icon and temp.
                    holder.icon2.setImageResource(WeatherStates.get(item.afternoon?.icon ?: 0).iconResource)
                } else {
                    holder.icon2.setImageResource(WeatherStates.get(item.afternoon?.icon ?: 0).iconResourceLight)
                }
                holder.temp2.text = item.afternoon?.temperature?.let { TextFormatter.formatTemperature(it, requireContext()) }
            }
        )

        // Each row sets eight morning ratings on the views ending in 1 and the same eight
        // afternoon ratings on the views ending in 2, all from the day's activities.
        activitiesView.setSimpleAdapter(
            data = data,
            itemLayoutId = R.layout.item_activity,
            constructHolder = ::ActivityItemHolder,
            bindHolder = { holder, item, position ->

                holder.hiking1.setRating(item.activities.morning.hiking)
                holder.running1.setRating(item.activities.morning.running)
                holder.cycling1.setRating(item.activities.morning.cycling)
                holder.sailing1.setRating(item.activities.morning.sailing)
                holder.golf1.setRating(item.activities.morning.golf)
                holder.sunbeach1.setRating(item.activities.morning.sunBeach)
                holder.barbecue1.setRating(item.activities.morning.barbecue)
                holder.fishing1.setRating(item.activities.morning.fishing)

                holder.hiking2.setRating(item.activities.afternoon.hiking)
                holder.running2.setRating(item.activities.afternoon.running)
                holder.cycling2.setRating(item.activities.afternoon.cycling)
                holder.sailing2.setRating(item.activities.afternoon.sailing)
                holder.golf2.setRating(item.activities.afternoon.golf)
                holder.sunbeach2.setRating(item.activities.afternoon.sunBeach)
                holder.barbecue2.setRating(item.activities.afternoon.barbecue)
                holder.fishing2.setRating(item.activities.afternoon.fishing)

            }
        )

        // Keep the headers in sync with the content scroll and lift them with a shadow once content is scrolled
        contentHorizontalScroll.viewTreeObserver.addOnScrollChangedListener {
            headersHorizontalScroll.scrollX = contentHorizontalScroll.scrollX

            // The shadow is on only while the content can still scroll left, that is, once it has
            // moved away from its left edge. Back at the edge it drops to 0.
            headersVerticalScroll.elevation = if (contentHorizontalScroll.canScrollHorizontally(-1))
                getDp(24f)
            else
                0f
        }

        // This is the vertical counterpart: the vertical header copies scrollY, and the horizontal
        // header gets a 16 dp shadow once the content has left its top.
        contentVerticalScroll.viewTreeObserver.addOnScrollChangedListener {
            headersVerticalScroll.scrollY = contentVerticalScroll.scrollY

            headersHorizontalScroll.elevation = if (contentVerticalScroll.canScrollVertically(-1))
                getDp(16f)
            else
                0f
        }

        // Headers only follow the content; touches on them are consumed
        headersVerticalScroll.setOnTouchListener { v, event -> true }
        headersHorizontalScroll.setOnTouchListener { v, event -> true }
        updateToolbar()

        // With an acknowledged purchase the ad container is hidden and no AdView is created.
        // Otherwise a medium-rectangle AdView is built, loaded and appended to adContent.
        if (BillingManager.isAcknowledged()) {
            adContent.visibility = View.GONE
        } else {
            adContent.visibility = View.VISIBLE

            val adView = AdView(requireContext())
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView.loadAd(AdRequest.Builder().build())
            adContent.addView(adView)
        }
        // This is called last, after the adapters, scroll syncing and ad container are in place,
        // so any data delivered to this listener finds the views ready.
        DataManager.callWeatherListeners(requireActivity())
    }

    override fun onDestroy() {
        super.onDestroy()
        DataManager.unregisterListeners(this)
    }

    override fun onNewData(
        weather: Weather?,
        error: DataManager.ErrorInfo?,
        actualPlace: Place?
    ) {
        // The loading state is hidden whether data or an error arrived.
        loadingLayout.visibility = View.GONE

        // An error takes priority over any weather passed with it: the content is hidden and the
        // shared list keeps its previous rows.
        if (error != null) {
            errorText.text = error.description
            errorText.visibility = View.VISIBLE
            contentLayout.visibility = View.GONE
            return
        } else {
            errorText.visibility = View.GONE
            contentLayout.visibility = View.VISIBLE
        }

        // A null weather with no error leaves the content layout visible but both lists unchanged.
        // A null daily block clears both lists, because an empty list is passed to update.
        weather?.let {
            content.startParentTransition()
            content.visibility = View.VISIBLE

            this.data.update(weather.daily?.data ?: ArrayList())

            activitiesHeaderView.notifyDataSetChanged()
            activitiesView.notifyDataSetChanged()
        }
    }

    /**
     * Nothing happens when the host activity is not a MainActivity. forceReload is ignored here.
     */
    override fun updateToolbar(forceReload: Boolean) {
        (activity as? MainActivity)?.configToolbar(Color.WHITE, false)
    }

    override fun onPlaceChanged(place: Place?) {
    }

    override fun onNavigated() {
        super.onNavigated()
        updateToolbar()
    }

    /**
     * The offset reaches below the top system inset plus the getDp(64) toolbar area. For example,
     * a 48 px inset with getDp(64) returning 128 gives a height of 176 px. Null insets leave the
     * height as it was.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let {
            toolbarOffset.layoutParams = toolbarOffset.layoutParams.apply {
                height = it.systemWindowInsetTop + getDp(64)
            }
        }
    }
}
