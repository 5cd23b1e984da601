/*
 * Drives whole screens of MainActivity and the related activities under Robolectric, checking that
 * what is shown matches DataManager.weatherData and the TextFormatter rules. Most tests start
 * through main(), which picks Prague, waits for a first load, builds the activity from a shortcut
 * action and then waits for the load the activity starts itself. Premium is switched on by feeding
 * a purchase to BillingManager and is switched off after every test by resetting its private
 * static acknowledged flag, so the tests do not depend on run order. Helper functions reach into
 * the fragment currently shown, force a draw of the window and fetch recycler rows by position.
 */
package cz.telvotor.meteocentrum

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.main.ForecastAdapter
import cz.telvotor.meteocentrum.ui.main.MainActivity
import cz.telvotor.meteocentrum.ui.main.PremiumActivity
import cz.telvotor.meteocentrum.ui.main.fragments.*
import cz.telvotor.meteocentrum.ui.settings.UnitsSettingsActivity
import cz.telvotor.meteocentrum.ui.utils.getDayId
import cz.telvotor.meteocentrum.ui.utils.views.ActivityRatingView
import cz.telvotor.meteocentrum.ui.utils.views.RadarSeekbar
import cz.telvotor.meteocentrum.ui.utils.views.menu.AppMenu
import cz.telvotor.meteocentrum.ui.utils.views.menu.MenuIcon
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

class ScreensTest : AppTest() {
    /**
     * A themed wrapper is needed for views built outside an activity, such as ActivityRatingView
     * and RadarSeekbar.
     */
    private val ctx get() = ContextThemeWrapper(app, R.style.AppTheme)
    /**
     * Searches only inside the fragment the navigator currently shows, so the caller must have
     * navigated there first; it throws if no fragment is shown.
     */
    private fun <T : View> MainActivity.v(id: Int): T = navigator.getActualFragment()!!.requireView().findViewById(id)
    /**
     * Draws the decor view into a throwaway bitmap so that state updated during drawing takes
     * effect before the next assertion.
     */
    private fun Activity.frame() = window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
    /**
     * Fails if the row at that position has not been laid out.
     */
    private fun RecyclerView.at(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun main(action: String? = null): ActivityController<MainActivity> {
        online()
        // Setting the place starts a load, and waiting ensures data exists before the activity
        // starts.
        DataManager.setPlace(app, Place("prague", "Prague", lat = 50.088, lon = 14.4208))
        check(waitUntil { DataManager.weatherData != null })
        return Robolectric.buildActivity(MainActivity::class.java, Intent(action)).setup().also {
            // Clearing the data and idling past one second makes the next wait pass only on the
            // load the activity started, not on the earlier result.
            DataManager.weatherData = null
            idle(1100)
            check(waitUntil { DataManager.weatherData != null })
        }
    }

    /**
     * Response code 0 is the billing library's success code, and the purchase JSON marks the
     * premium product as already acknowledged.
     */
    private fun pay() = BillingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
        mutableListOf(Purchase("""{"productId":"premium","purchaseToken":"t","acknowledged":true}""", "")))

    @After
    fun unpay() = BillingManager::class.java.getDeclaredField("acknowledged").run { isAccessible = true; setBoolean(null, false) }

    @Test
    fun forecastCardsHoursAdsAndDayTap() {
        // The shortcut action opens the forecast screen directly.
        val a = main("meteocentrum.shortcut.forecast").get()
        val w = DataManager.weatherData!!
        val hourly = a.v<RecyclerView>(R.id.hourly_forecast)
        val daily = a.v<RecyclerView>(R.id.daily_forecast)
        val data = (hourly.adapter as ForecastAdapter).data
        // The daily list has one card per day of data.
        assertEquals(w.daily!!.data.size, daily.adapter!!.itemCount)
        w.daily!!.data.take(3).forEachIndexed { i, d ->
            val c = DailyForecastHolder(daily.at(i))
            assertEquals(d.day.toString("EE"), c.time.text.toString())
            assertEquals(TextFormatter.formatTemperature(d.allDay.temperature.sfcMax, a, withDeg = false), c.value.text.toString())
            assertEquals(TextFormatter.formatTemperature(d.allDay.temperature.sfcMin, a, withDeg = false), c.valueMin.text.toString())
        }
        // Hourly rows keep the data order, with ad items mixed in between.
        assertEquals(w.hourly.data, data.filterIsInstance<Weather.Hourly.Data>())
        // Ads sit at positions 7, 22 and 37: after the first seven rows, then every fifteen
        // positions.
        assertEquals(listOf(7, 22, 37), data.indices.filter { data[it] is ForecastAdapter.AdItem }.take(3))
        // Twelve ad items are added in total for this data set.
        assertEquals(w.hourly.data.size + 12, data.size)
        val h = w.hourly.data[0]
        val row = hourly.findViewHolderForAdapterPosition(0) as ForecastAdapter.ForecastViewHolder
        assertEquals(TextFormatter.formatTimeHour(h.date, a, false), row.time.text.toString())
        assertEquals(TextFormatter.formatTemperature(h.temperature, a, true), row.temperature.text.toString())
        assertEquals(TextFormatter.formatWind(h.wind.speed, a, true), row.windSpeed.text.toString())
        assertEquals("${Math.round(h.probability.precipitation)}%", row.precipitationProbability.text.toString())

        // Tapping the third day card scrolls the hourly list so that the first hour of that day is
        // the first fully visible row.
        val day = w.daily!!.data[2].day.getDayId()
        daily.at(2).performClick()
        idle(3000)
        assertEquals(data.indexOfFirst { (it as? Weather.Hourly.Data)?.date?.getDayId() == day },
            (hourly.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())

        // Counts the scroll listeners on the view tree through reflection, so the test can check
        // that dropping the ads neither leaves nor adds listeners.
        fun scrollListeners() = ReflectionHelpers.getField<Any>(hourly.viewTreeObserver, "mOnScrollChangedListeners")
            .let { ReflectionHelpers.callInstanceMethod<Int>(it, "size") }
        val listeners = scrollListeners()
        pay()
        // Delivering the same data again after paying makes the adapter rebuild its rows without
        // ad items.
        DataManager.callSuccessListeners(w, a)
        assertTrue(data.size == w.hourly.data.size && data.none { it is ForecastAdapter.AdItem })
        assertEquals(listeners, scrollListeners())
    }

    @Test
    fun radarFramesSeekZoomLegendAnimate() {
        val a = main("meteocentrum.shortcut.radar").get()
        val f = a.navigator.getActualFragment() as MapFragment
        lateinit var map: GoogleMap
        (f.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        val o = map.tileOverlays
        // The screen should build 19 tile overlays, and the wait lasts until overlay 12 has
        // fetched a tile.
        assertTrue(waitUntil { o.size == 19 && o[12].tiles.isNotEmpty() })
        fun shown() = o.indices.filter { o[it].isVisible }
        // Only overlay 12 is shown at first, which is the frame count minus seven (19 − 7), the
        // same rule as in seekbarPreselectsSevenFromEnd.
        assertEquals(listOf(12), shown())
        val tile = o[12].tiles.entries.single()
        // Tile keys start with the zoom level, 7 at the starting camera.
        assertTrue(tile.key.startsWith("7/"))
        // The first four bytes of the fetched tile must match a fixed signature.
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), tile.value.data!!.copyOf(4))
        assertEquals("Prague", map.markers.single().title)
        assertEquals(LatLng(50.088, 14.4208), map.cameraPosition.target)

        val seek = a.v<RadarSeekbar>(R.id.seekbar)
        // Sends a down and an up at x, then idles and draws so that the selection is applied.
        fun touch(x: Float) {
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, 60f, 0)) }
            idle(500)
            a.frame()
        }
        // The left edge selects frame 0 and the right edge the last frame, 18.
        touch(0f)
        assertEquals(listOf(0), shown())
        touch(seek.width.toFloat())
        assertEquals(listOf(18), shown())

        // Each zoom button moves the camera by one level, and new tiles are fetched with keys for
        // the new level.
        a.v<View>(R.id.zoomin_button).performClick()
        assertEquals(8f, map.cameraPosition.zoom)
        assertTrue(waitUntil { o[18].tiles.keys.any { it.startsWith("8/") } })
        a.v<View>(R.id.zoomout_button).performClick()
        assertEquals(7f, map.cameraPosition.zoom)

        val legend = a.v<View>(R.id.legend)
        val button = a.v<TextView>(R.id.legend_button)
        // The legend button toggles the legend's visibility and switches its own label between
        // hide and show.
        button.performClick()
        assertEquals(View.VISIBLE to a.getString(R.string.radar_legend_hide), legend.visibility to button.text.toString())
        button.performClick()
        assertEquals(View.GONE to a.getString(R.string.radar_legend_show), legend.visibility to button.text.toString())

        // Animation starts from frame 0 and after three seconds is back on frame 12, the
        // preselected one.
        a.v<View>(R.id.animate).performClick()
        idle(100)
        a.frame()
        assertEquals(listOf(0), shown())
        idle(3000)
        a.frame()
        assertEquals(listOf(12), shown())

        // The screenshot button on the radar screen shares through a chooser.
        a.findViewById<View>(R.id.toolbar_screenshot).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }

    /**
     * Resolves resource names to ids at run time; getIdentifier returns 0 for names it does not
     * know.
     */
    private fun ids(type: String, names: List<String>) = names.map { app.resources.getIdentifier(it, type, app.packageName) }
    /**
     * One colour per rating from 1 to 10, taken at index rating minus one.
     */
    private val colours = "BD0617 FC0006 FC3D09 FD6F06 FDA009 FEC107 FFDC08 9AD016 49CB10 169B0D".split(' ')

    /**
     * Checks the number, the activity_rating_k text, the tint from colours and the text colour,
     * which is black for ratings 6 to 8 and white otherwise.
     */
    private fun assertRating(v: View, k: Int) {
        val number = v.findViewById<TextView>(R.id.number)
        assertEquals("$k", number.text.toString())
        assertEquals(v.context.getString(ids("string", listOf("activity_rating_$k"))[0]), v.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(Color.parseColor("#" + colours[k - 1]), number.backgroundTintList!!.defaultColor)
        assertEquals(if (k in 6..8) Color.BLACK else Color.WHITE, number.currentTextColor)
    }

    @Test
    fun activitiesHeadersAndRatings() {
        val a = main("meteocentrum.shortcut.activites").get()
        val days = DataManager.weatherData!!.daily!!.data
        val header = a.v<RecyclerView>(R.id.activities_header)
        val grid = a.v<RecyclerView>(R.id.activities)
        // Header and grid each hold one item per day.
        assertEquals(days.size to days.size, header.adapter!!.itemCount to grid.adapter!!.itemCount)
        days.forEachIndexed { i, d ->
            val h = ActivityHeaderHolder(header.at(i))
            // Each header shows the date, weekday, sunrise, sunset and the morning and afternoon
            // temperatures.
            assertEquals(listOf(d.day.toString("d. M."), d.day.toString("EEEE"), TextFormatter.formatTimeHour(d.astro.sun.sunrise!!, a),
                TextFormatter.formatTimeHour(d.astro.sun.sunset!!, a), TextFormatter.formatTemperature(d.morning!!.temperature, a),
                TextFormatter.formatTemperature(d.afternoon!!.temperature, a)),
                listOf(h.time, h.day, h.sunrise, h.sunset, h.temp, h.temp2).map { it.text.toString() })
            val m = d.activities.morning
            val n = d.activities.afternoon
            val values = listOf(m.hiking, m.running, m.cycling, m.sailing, m.golf, m.sunBeach, m.barbecue, m.fishing,
                n.hiking, n.running, n.cycling, n.sailing, n.golf, n.sunBeach, n.barbecue, n.fishing)
            // Builds the ids hiking1…fishing1 for the morning and hiking2…fishing2 for the
            // afternoon, in the same order as values, then checks each rating view in that day's
            // grid row.
            ids("id", listOf(1, 2).flatMap { p -> "hiking running cycling sailing golf sun_beach barbecue fishing".split(' ').map { "$it$p" } }).zip(values).forEach { (id, k) -> assertRating(grid.at(i).findViewById(id), k) }
        }
    }

    @Test
    fun ratingClampsToOneToTen() {
        // Out-of-range values are clamped: -2 shows as 1 and 13 as 10.
        val v = ActivityRatingView(ctx)
        for (value in -2..13) {
            v.setRating(value)
            assertRating(v, value.coerceIn(1, 10))
        }
    }

    @Test
    fun unitsSavedAndFormatted() {
        val s = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()
        val ids = listOf(R.id.temperature_units_fahrenheit, R.id.wind_units_kilometers_per_hour, R.id.precipitation_units_inches_per_hour)
        // The defaults are Celsius, metres per second and millimetres per hour.
        assertTrue(listOf(R.id.temperature_units_celsius, R.id.wind_units_meters_per_second, R.id.precipitation_units_milimeters_per_hour)
            .all { s.get().findViewById<RadioButton>(it).isChecked })
        ids.forEach { s.get().findViewById<View>(it).performClick() }
        // The settings activity is taken through pause, stop and destroy before its values are
        // read back.
        s.pause().stop().destroy()
        // Clearing the cached Settings instance makes Settings[app] read the stored values again,
        // so the check proves the choices were persisted and not just held in memory.
        Settings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals(listOf(Settings.TemperatureUnits.FAHRENHEIT, Settings.WindUnits.KILOMETERS_PER_HOUR, Settings.PrecipitationUnits.INCHES_PER_HOUR),
            Settings[app].run { listOf(temperatureUnits, windUnits, precipitationUnits) })
        // A new settings screen shows the saved choices as checked.
        val again = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup().get()
        assertTrue(ids.all { again.findViewById<RadioButton>(it).isChecked })

        // Forecast rows then show values in the chosen units.
        val a = main("meteocentrum.shortcut.forecast").get()
        val h = DataManager.weatherData!!.hourly.data[0]
        val row = a.v<RecyclerView>(R.id.hourly_forecast).findViewHolderForAdapterPosition(0) as ForecastAdapter.ForecastViewHolder
        listOf(row.temperature to TextFormatter.formatTemperature(h.temperature, a, true), row.windSpeed to TextFormatter.formatWind(h.wind.speed, a, true),
            row.precipitationVolume to TextFormatter.formatPrecipitation(h.precipitation.total, a, true)).zip(listOf("°F", " km/h", " in/h"))
            .forEach { (p, unit) -> assertEquals(p.second, p.first.text.toString()); assertTrue(p.second.endsWith(unit)) }
    }

    @Test
    fun premiumUnpaidThenPaid() {
        // The controller is kept so the same activity can be paused and resumed after paying.
        val c = main("meteocentrum.shortcut.activites")
        val a = c.get()
        val entry = a.findViewById<View>(R.id.premium_layout)
        // After 2.1 seconds the unpaid screen shows the premium entry and a banner ad.
        idle(2100)
        assertEquals(View.VISIBLE, entry.visibility)
        val ad = a.v<ViewGroup>(R.id.ad_content)
        assertEquals(View.VISIBLE, ad.visibility)
        assertTrue(ad.getChildAt(0) is AdView)
        val p = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // While unpaid, tapping buy leaves the premium screen open.
        p.findViewById<View>(R.id.premium).performClick()
        idle(500)
        assertFalse(p.isFinishing)

        pay()
        online(false)
        // Resuming after pay() hides the premium entry, and a premium screen opened now finishes
        // at once.
        c.pause().resume()
        assertEquals(View.GONE, entry.visibility)
        assertTrue(Robolectric.buildActivity(PremiumActivity::class.java).setup().get().isFinishing)
        // A fresh main activity, built with the network off, also hides the entry and the ad.
        val b = Robolectric.buildActivity(MainActivity::class.java, Intent("meteocentrum.shortcut.activites")).setup().get()
        idle(2100)
        assertEquals(View.GONE, b.findViewById<View>(R.id.premium_layout).visibility)
        assertEquals(View.GONE, b.v<View>(R.id.ad_content).visibility)
    }

    @Test
    fun drawerLinksScreensAndVersion() {
        val a = main().get()
        // The drawer needs idle time and a drawn frame before it reports that it is open.
        a.findViewById<View>(R.id.toolbar_menu).performClick()
        idle(1000)
        a.frame()
        idle(10)
        assertTrue(a.findViewById<DrawerLayout>(R.id.drawer).isOpen)
        // Clicks a menu item and returns the intent the activity then started.
        fun open(id: Int): Intent = a.findViewById<View>(id).performClick().let { shadowOf(a).nextStartedActivity }
        val links = listOf(R.id.menu_forecast, R.id.menu_contact, R.id.menu_terms, R.id.menu_privacy).map(::open)
        // The web links are https on a single host, with the paths for home, contact, terms and
        // privacy.
        assertTrue(links.all { it.action == Intent.ACTION_VIEW && it.data!!.scheme == "https" })
        assertEquals(1, links.map { it.data!!.host }.distinct().size)
        assertEquals(listOf("/", "/weather-app/contact", "/weather-app/terms-of-service", "/weather-app/privacy-policy"), links.map { it.data!!.path })
        // Rating the app opens a market link with the package name.
        open(R.id.menu_rateapp).let { assertEquals(Intent.ACTION_VIEW to "market://details?id=${a.packageName}", it.action to it.dataString) }
        assertEquals(UnitsSettingsActivity::class.java.name, open(R.id.menu_units).component!!.className)
        assertEquals(PremiumActivity::class.java.name, open(R.id.menu_premium).component!!.className)
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, open(R.id.menu_notification).action)
        val version = a.packageManager.getPackageInfo(a.packageName, 0).versionName!!
        assertTrue(version.isNotEmpty())
        // The version line is the version label followed by the package's version name.
        assertEquals("${a.getString(R.string.version)} $version", a.findViewById<TextView>(R.id.menu_version).text.toString())
    }

    @Test
    fun screenshotSharedThroughChooser() {
        val a = main().get()
        a.findViewById<View>(R.id.toolbar_screenshot).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent with an image from the media store and the app name as
        // subject.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/*", send.action to send.type)
        assertEquals(a.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(MediaStore.AUTHORITY, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun reviewAfterSevenDays() {
        // A rating request counts as made when a log line with tag Meteo starts with "Rate dialog
        // error".
        fun requested() = ShadowLog.getLogsForTag("Meteo").any { it.msg.startsWith("Rate dialog error") }
        val c = main()
        online(false)
        // The first start stamps lastRateDialogShown with the current time.
        val first = Settings[app].lastRateDialogShown!!
        assertTrue(first.isAfter(DateTime.now().minusMinutes(1)))
        // Resuming within seven days makes no request and keeps the stamp.
        c.pause().resume()
        idle(1000)
        assertFalse(requested())
        assertEquals(first, Settings[app].lastRateDialogShown)
        // An eight-day-old stamp makes the next resume request a review, and the stamp keeps its
        // old value after that request.
        val old = DateTime.now().minusDays(8)
        Settings[app].lastRateDialogShown = old
        c.pause().resume()
        assertTrue(waitUntil { requested() })
        assertEquals(old, Settings[app].lastRateDialogShown)
    }

    @Test
    fun webMapShownAndBackThroughHistory() {
        val c = main()
        val a = c.get()
        // The menu icons in their order in the menu; the second and fourth are tapped to build a
        // back history that ends on the activities screen.
        val icons = a.findViewById<ViewGroup>(R.id.menu_content).children.filterIsInstance<MenuIcon>().toList()
        icons[1].performClick()
        icons[3].performClick()
        assertTrue(a.navigator.getActualFragment() is ActivitiesFragment)
        // Showing the web fragment leaves it as the only visible fragment.
        a.navigator.show(WebViewFragment::class)
        val f = a.navigator.getActualFragment() as WebViewFragment
        assertTrue(f.isVisible && a.supportFragmentManager.fragments.filter { it.isVisible } == listOf(f))
        val web = f.requireView() as WebView
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://"))
        assertNotNull(shadowOf(web).webViewClient)
        // The web view must allow scripts, storage, zoom and content access, and must block file
        // access.
        web.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled && useWideViewPort && loadWithOverviewMode &&
                supportZoom() && javaScriptCanOpenWindowsAutomatically && allowContentAccess && !mediaPlaybackRequiresUserGesture)
            assertFalse(allowFileAccess || allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
        }
        // Two back presses leave the web view and the activities screen and return to the
        // forecast, with only the second icon, the first one tapped, marked open.
        a.onBackPressed()
        a.onBackPressed()
        assertTrue(a.navigator.getActualFragment() is ForecastFragment)
        assertEquals(listOf(false, true, false, false), icons.map { it.isOpened })
    }

    @Test
    fun menuItemFind() {
        // Numeric lookup falls back to ACTUAL for unknown values such as -1 and 4; class lookup
        // maps the web fragment and null to ACTUAL as well.
        assertEquals(listOf(AppMenu.Item.ACTUAL, AppMenu.Item.RADAR, AppMenu.Item.ACTIVITES, AppMenu.Item.ACTUAL),
            listOf(-1, 2, 3, 4).map { AppMenu.Item.find(it) })
        assertEquals(listOf(AppMenu.Item.FORECAST, AppMenu.Item.RADAR, AppMenu.Item.ACTUAL, AppMenu.Item.ACTUAL),
            listOf(ForecastFragment::class.java, MapFragment::class.java, WebViewFragment::class.java, null).map { AppMenu.Item.find(it) })
    }

    @Test
    fun forecastRowBuckets() {
        val icons = ids("drawable", (0..10).map { "ic_precipitation_$it" })
        // Icon examples: 4.9 gives icon 0, 5.0 gives 1, 10.9 gives 1, 11.0 gives 2, 90.5 gives 9,
        // 95.7 and 100.9 give 10, and both -1 and 101 give icon 0.
        assertEquals(listOf(0, 0, 1, 1, 2, 9, 10, 10, 0),
            listOf(-1.0, 4.9, 5.0, 10.9, 11.0, 90.5, 95.7, 100.9, 101.0).map { icons.indexOf(ForecastAdapter.getPrecipitationIcon(it)) })
        val bgs = ids("color", (0..3).map { "precipitation_bg_color_$it" })
        val adapter = ForecastAdapter(ctx)
        val h = adapter.onCreateViewHolder(FrameLayout(ctx), 0) as ForecastAdapter.ForecastViewHolder
        // Binds one hourly row with the given probability, wind speed and hour; every other field
        // is fixed.
        fun bind(p: Double, speed: Double = 3.0, hour: Int = 5) {
            adapter.data = arrayListOf(Weather.Hourly.Data(DateTime(2024, 5, 31, hour, 0), "", 2, 20.0, 20.0,
                Weather.Hourly.Data.Wind(speed, speed, "N", 90.0), Weather.Hourly.Data.Precipitation(0.0, "none"), Weather.Hourly.Data.Probability(p)))
            adapter.onBindViewHolder(h, 0)
        }
        fun res(v: ImageView) = shadowOf(v.drawable).createdFromResId
        // Card colours: below 5 uses colour 0, 5 up to 35.9 colour 1, 36 up to 75.9 colour 2, 76
        // to 100 colour 3, and 101 falls back to 0.
        listOf(4.9 to 0, 5.0 to 1, 35.9 to 1, 36.0 to 2, 75.9 to 2, 76.0 to 3, 100.0 to 3, 101.0 to 0).forEach { (p, c) ->
            bind(p)
            assertEquals(ctx.getColor(bgs[c]), ((h.card.getChildAt(0)).background as ColorDrawable).color)
            assertEquals(ForecastAdapter.getPrecipitationIcon(p), res(h.precipitationIcon))
        }
        // Wind below 1.0 shows the calm icon, and 1.0 shows the rotation icon; hour 0 shows the
        // day label and hour 1 hides it.
        bind(50.0, 0.99, 0)
        assertEquals(R.drawable.ic_wind_calm, res(h.windRotation))
        assertEquals(View.VISIBLE, (h.day.parent as View).visibility)
        bind(50.0, 1.0, 1)
        assertEquals(R.drawable.ic_wind_rotation, res(h.windRotation))
        assertEquals(View.GONE, (h.day.parent as View).visibility)
    }

    @Test
    fun seekbarPreselectsSevenFromEnd() {
        // Three reports are expected, in order: 13 for twenty frames (20 − 7), 12 for nineteen
        // frames, and 0 after a touch on a one-frame bar. The repeated draw with unchanged data
        // adds nothing.
        val s = RadarSeekbar(ctx)
        val got = ArrayList<Int>()
        s.setOnSeekListener(object : RadarSeekbar.OnSeekChanged { override fun onChanged(index: Int) { got += index } })
        s.layout(0, 0, 320, 120)
        val canvas = Canvas(Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888))
        s.setData(DateTime.now(), 20)
        s.draw(canvas)
        s.draw(canvas)
        s.setData(DateTime.now(), 19)
        s.draw(canvas)
        s.setData(DateTime.now(), 1)
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 60f, 0))
        idle(500)
        s.draw(canvas)
        assertEquals(listOf(13, 12, 0), got)
    }
}
