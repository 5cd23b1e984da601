/*
 * Runs the app's main screen, which has a drawer menu, a toolbar and a content area where a
 * FragmentNavigator swaps the weather fragments. On creation it wires the toolbar and menu clicks,
 * picks the first fragment from the launch intent's action, asks for location and notification
 * permissions and starts the ad-consent check. The activity registers itself with DataManager, so
 * place changes update the toolbar title and new data toggles the offline banner. While the
 * activity is resumed, a Timer and a delayed call ask DataManager for fresh weather, and onPause
 * cancels the timer. One-time flags read and saved through Settings limit the unit detection, the
 * background-location dialog and the rate prompt.
 */
package cz.telvotor.meteocentrum.ui.main

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import cz.telvotor.meteocentrum.BillingManager
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.communication.notifications.BackgroundLocationUpdateService
import cz.telvotor.meteocentrum.communication.restapi.isConnected
import cz.telvotor.meteocentrum.openUrl
import cz.telvotor.meteocentrum.ui.main.fragments.MainFragment
import cz.telvotor.meteocentrum.ui.main.fragments.MapFragment
import cz.telvotor.meteocentrum.ui.settings.UnitsSettingsActivity
import cz.telvotor.meteocentrum.ui.utils.animateBackgroundColor
import cz.telvotor.meteocentrum.ui.utils.views.menu.AppMenu
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.nav.fragments.FragmentNavigator
import cz.telvotor.uiutils.getAppVersionString
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.openNotificationSettings
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.image.setTintColor
import cz.telvotor.uiutils.views.startParentTransition
import cz.telvotor.uiutils.window.setLightStatusBar

import org.joda.time.DateTime

import java.util.Timer
import java.util.TimerTask

/**
 * Main screen activity that also receives DataManager callbacks about place and data changes,
 * between registerListeners in onCreate and unregisterListeners in onDestroy.
 */
class MainActivity : BaseActivity(
    R.layout.activity_main,
    ActivityConfig(true, true, false, true)
), DataManager.DataChangeListener {

    private val menu: AppMenu by id(R.id.menu)
    private val drawer: DrawerLayout by id(R.id.drawer)
    private val toolbar: View by id(R.id.toolbar)
    private val toolbarMenu: ImageButton by id(R.id.toolbar_menu)
    private val toolbarTitle: TextView by id(R.id.toolbar_title)
    private val toolbarSearch: ImageButton by id(R.id.toolbar_search)
    private val toolbarScreenshot: ImageButton by id(R.id.toolbar_screenshot)
    private val toolbarMyLocation: ImageButton by id(R.id.toolbar_mylocation)
    private val premiumButtonLayout: View by id(R.id.premium_layout)
    private val menuVersion: Button by id(R.id.menu_version)
    private val menuContent: View by id(R.id.menu_navigation_content)

    private val offline: View by id(R.id.offline)

    /**
     * Lazy, so the fragment manager is only touched after the activity exists; every screen switch
     * and back press goes through this navigator.
     */
    internal val navigator by lazy {
        FragmentNavigator(supportFragmentManager, R.id.content)
    }

    companion object{
        /**
         * Intent extra key whose value must be a serializable Place; onCreate casts it directly,
         * so any other type there fails with a ClassCastException.
         */
        const val EXTRA_PLACE_ID = "placeId"
    }

    /**
     * The menu callback shows the chosen item's fragment and marks it selected. It also retries a
     * weather load when the offline banner is showing.
     */
    override fun onCreate() {
        //Menu
        menu.menuOpenRequestCallback = { item, _ ->
            navigator.show(item.fragment)
            menu.select(item)

            if(offline.visibility == View.VISIBLE){
                DataManager.updateWeather(this)
            }
        }

        onClickView(R.id.toolbar_search){
            elementContext.startActivity(Intent(elementContext, PlaceSearchActivity::class.java))
        }

        onClickView(R.id.toolbar_screenshot){
            // A MapFragment renders its map asynchronously and may hand back null, in which case
            // nothing is shared; every other screen is captured by drawing the whole drawer view.
            var actual = navigator.getActualFragment()
            if(actual is MapFragment) {
                actual.takeSnapShot {
                    bitmap->
                    if(bitmap != null) {
                        share(bitmap)
                    }
                }
            }
            else{
                share(screenShot(drawer))
            }
        }
        onClickView(R.id.toolbar_mylocation){
            // Passes a null place to DataManager, which sends the place choice back to the toolbar
            // button's default.
            DataManager.setPlace(this, null)
        }

        if(intent.getSerializableExtra(EXTRA_PLACE_ID) != null){
            DataManager.setPlace(this, intent.getSerializableExtra(EXTRA_PLACE_ID) as Place)
        }

        onClickView(R.id.toolbar_menu){
            drawer.open()
        }

        initMenu()
        DataManager.registerListeners(this)

        // Both permission flags are computed once, before the request below, so the callback sees
        // the state from before the prompt rather than after it.
        val permissionsDisabled: Boolean = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
        // The screenshot button is hidden on Android 9 and older.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P)
            toolbarScreenshot.visibility = View.GONE

        // True only on Android 10 and newer when background location has not been granted, so on
        // API 28 it is false and the dialog is never offered.
        val backgroundPermissionsDisabled: Boolean = !(Build.VERSION.SDK_INT< Build.VERSION_CODES.Q ||(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED))

        permissionRequired(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        ) {
            // If fine location was missing at start, the current MainFragment is switched to its
            // loading state and the weather is reloaded; the try guards against the fragment's
            // views not being ready.
            if (permissionsDisabled) {
                val fragment = navigator.getActualFragment() as? MainFragment
                if (fragment != null) {
                    try {
                        fragment.loadingLayout.visibility = View.VISIBLE
                        fragment.errorLayout.visibility = View.GONE
                    }
                    catch (e:Exception){
                        e.printStackTrace()
                    }
                }
                DataManager.updateWeather(this)
            }
            if(backgroundPermissionsDisabled)
                showBackgroundLocationDialog()
        }

        // The two when blocks map the same shortcut actions and must stay identical, so that the
        // fragment shown and the menu item marked selected match; an unknown or null action falls
        // back to ACTUAL.
        navigator.show(when (intent.action) {
            "meteocentrum.shortcut.radar" -> AppMenu.Item.RADAR
            "meteocentrum.shortcut.forecast" -> AppMenu.Item.FORECAST
            "meteocentrum.shortcut.activites" -> AppMenu.Item.ACTIVITES
            else -> AppMenu.Item.ACTUAL
        }.fragment)
        menu.select(when (intent.action) {
            "meteocentrum.shortcut.radar" -> AppMenu.Item.RADAR
            "meteocentrum.shortcut.forecast" -> AppMenu.Item.FORECAST
            "meteocentrum.shortcut.activites" -> AppMenu.Item.ACTIVITES
            else -> AppMenu.Item.ACTUAL
        })

        detectDefaultTemperatureUnit()

        checkUMP()
    }

    /**
     * Asks the UMP SDK to refresh consent status with no under-age tag; on success a form is
     * loaded only if one exists, and on failure the error message is just logged.
     */
    private fun checkUMP(){
        var consentInfo = UserMessagingPlatform.getConsentInformation(this)
        var params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInfo.requestConsentInfoUpdate(this, params,
            {
                if (consentInfo.isConsentFormAvailable) {
                    loadForm(consentInfo)
                }
            },
            {
                requestConsentError:FormError? ->
                    Log.e("Meteo", requestConsentError?.message ?: "")
            })
    }

    /**
     * The form is loaded even when consent is not needed, but it is shown only when the status is
     * REQUIRED; the dismissal callback ignores the result.
     */
    private fun loadForm(consentInfo:ConsentInformation){
        UserMessagingPlatform.loadConsentForm(
            this,
            {
                   consentForm ->
                    if(consentInfo.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(this){

                        }
                    }

            },
            {
                    e ->
                Log.e("Meteo", e.message)
            })
    }

    /**
     * Offers background location at most once per install. The flag is saved before the dialog
     * appears, so both answers count as shown; "yes" requests ACCESS_BACKGROUND_LOCATION with
     * request code 124.
     */
    internal fun showBackgroundLocationDialog(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val settings = Settings[this]
        if(!settings.backgroundLocationDialogShown) {
            settings.backgroundLocationDialogShown = true
            settings.save(this)
            val message = AlertDialog.Builder(this)
                .setTitle(R.string.location_dialog_title)
                .setMessage(resources.getText(R.string.location_dialog_text))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 124)
                }
                .setNegativeButton(android.R.string.no) { _, _ ->
                }
                .show()
                .findViewById<TextView>(android.R.id.message)!!

            // The message view exists only after show(), and setting a LinkMovementMethod makes
            // links in the message text respond to taps.
            message.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Runs only on the first launch and clears the flag either way. A network country ISO of "us"
     * in any case sets Fahrenheit, and any other value leaves the stored unit unchanged.
     */
    private fun detectDefaultTemperatureUnit(){
        val settings = Settings[this]
        if(settings.isFirstRun){
            settings.isFirstRun = false
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if(tm.networkCountryIso.equals("us", true)){
                settings.temperatureUnits = Settings.TemperatureUnits.FAHRENHEIT
            }
            settings.save(this)
        }
    }

    private fun initMenu(){
        // Each drawer entry either opens another activity, opens notification settings, opens a
        // web page or sends the user to the store listing.
        drawer.setScrimColor(color(R.color.navigationScrim))
        //Menu
        onClickView(R.id.close_navigation){
            drawer.closeDrawers()
        }

        onClickView(R.id.menu_premium){
            elementContext.startActivity(Intent(elementContext, PremiumActivity::class.java))
        }

        onClickView(R.id.menu_units){
            elementContext.startActivity(Intent(elementContext, UnitsSettingsActivity::class.java))
        }

        onClickView(R.id.menu_notification){
            openNotificationSettings()
        }

        onClickView(R.id.menu_forecast){
            openUrl("https://www.meteosource.com/")
        }

        onClickView(R.id.menu_rateapp){
            showReviewDialog()
        }

        onClickView(R.id.menu_contact){
            openUrl("https://www.meteosource.com/weather-app/contact")
        }

        onClickView(R.id.menu_terms){
            openUrl("https://www.meteosource.com/weather-app/terms-of-service")
        }

        onClickView(R.id.menu_privacy){
            openUrl("https://www.meteosource.com/weather-app/privacy-policy")
        }

        // The status bar switches to light mode while the drawer is open and back when it closes;
        // sliding and state changes are ignored.
        drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                setLightStatusBar(true)
            }

            override fun onDrawerClosed(drawerView: View) {
                setLightStatusBar(false)
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
        // The premium entry starts dimmed to 0.4 alpha and disabled. After 2000 ms it is
        // re-enabled and hidden if the billing purchase is acknowledged; this wait probably covers
        // a billing state that has not loaded yet.
        premiumButtonLayout.isEnabled = false
        premiumButtonLayout.alpha = 0.4F
        runDelayed(2000){
            premiumButtonLayout.startParentTransition()
            premiumButtonLayout.visibility = if(BillingManager.isAcknowledged()) View.GONE else View.VISIBLE
            premiumButtonLayout.isEnabled = true
            premiumButtonLayout.alpha = 1F
        }
        menuVersion.text = getAppVersionString(false, getString(R.string.version))
    }


    /**
     * Repeating refresh timer, which exists only between onResume and onPause.
     */
    private var timer: Timer? = null
    override fun onResume() {
        super.onResume()
        // Premium visibility is rechecked on each resume, because a purchase made in
        // PremiumActivity must hide the entry when the user returns.
        premiumButtonLayout.visibility = if(BillingManager.isAcknowledged()) View.GONE else View.VISIBLE
        // Any older timer is cancelled first so that resuming twice never leaves two refresh loops
        // running.
        timer?.cancel()
        timer?.purge()
        timer = Timer()
        // The first run comes 240000 ms (4 min) after resume and later runs every 120000 ms (2
        // min), so a refresh at 4, 6, 8 min and so on. TimerTask runs on the Timer's own thread,
        // not the main thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                DataManager.updateWeather(this@MainActivity)
            }
        }, 240000L, 120000)

        // A separate one-shot refresh after 1 s covers the time before the timer's first run.
        runDelayed(1000) {
            DataManager.updateWeather(this)
        }
        BackgroundLocationUpdateService.updateLocationAndToken(this)
        showRateAppDialog(context = this)
    }

    /**
     * The first call only stores the current time. Later calls request a review flow once that
     * time is more than 7 days old, so a stamp from day 0 lets the prompt run from day 8. The
     * stamp is renewed only when the request succeeds, so a failure is retried on the next resume.
     */
    fun showRateAppDialog(context: Activity){
        val now = DateTime()
        val settings = Settings[this]
        if(settings.lastRateDialogShown == null){
            settings.lastRateDialogShown = now
            settings.save(this)
            return
        }
        if(settings.lastRateDialogShown!!.isBefore(now.minusDays(7))){
            val manager = ReviewManagerFactory.create(context)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    settings.lastRateDialogShown = now
                    settings.save(this)
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(context, reviewInfo)
                    flow.addOnCompleteListener { _->
                    }
                } else {
                    Log.d("Meteo", "Rate dialog error"+task.exception)
                }
            }
        }
    }

    /**
     * Stopping the timer here means no periodic refresh runs while the screen is not in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        DataManager.unregisterListeners(this)
    }

    /**
     * The top inset pads the toolbar and the drawer content, and the bottom inset pads the menu
     * and the drawer content; null insets give 0 padding.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        menu.setBottomInsets(insets?.systemWindowInsetBottom)
        toolbar.setPadding(toolbar.paddingLeft, insets?.systemWindowInsetTop ?: 0, toolbar.paddingRight, toolbar.paddingBottom)
        menuContent.setPadding(menuContent.paddingLeft, insets?.systemWindowInsetTop ?: 0, menuContent.paddingRight, insets?.systemWindowInsetBottom ?: 0)
    }

    override fun onBackPressed() {
        // A true result from the navigator hands the press to the default back handling. Otherwise
        // the navigator changed screens itself, and the menu selection is re-synced to the
        // fragment now on top.
        if (navigator.onBackPressed()) {
            super.onBackPressed()
        } else {
            menu.select(AppMenu.Item.find(navigator.getActualFragment()?.javaClass))
        }
    }
    private var lastToolbarState = ""
    /**
     * Repeated calls with the same color and transparency are skipped through a cached string key,
     * for example "-1; false" for white on an opaque bar. forceReload bypasses this check.
     */
    fun configToolbar(@ColorInt color:Int, transparent: Boolean, forceReload: Boolean = false){
        if("$color; $transparent" == lastToolbarState && !forceReload) return
        lastToolbarState = "$color; $transparent"

        when {
            transparent -> {
                toolbar.animateBackgroundColor( this.color(R.color.transparent))
            }
            else -> {
                toolbar.animateBackgroundColor( this.color(R.color.toolbar))
            }
        }

        toolbarMenu.setTintColor(color)
        toolbarTitle.setTextColor(color)
        toolbarSearch.setTintColor(color)
        toolbarMyLocation.setTintColor(color)
        toolbarScreenshot.setTintColor(color)
        // Any tint other than pure white asks for a light status bar.
        setLightStatusBar(color != Color.WHITE, true)
    }

    /**
     * If the place or its name is null, the function returns before the assignment, so the
     * previous title stays.
     */
    override fun onPlaceChanged(place: Place?) {
        toolbarTitle.text = place?.name?:return
    }

    /**
     * The weather, error and place arguments are ignored, and only device connectivity decides
     * whether the offline banner shows.
     */
    override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) {
        offline.visibility = if(!isConnected(this)) View.VISIBLE else View.GONE
    }

     /**
      * Tries the market: scheme for an installed store app first, and falls back to the web
      * listing when no activity can handle it.
      */
     internal fun showReviewDialog() {
         try {
             startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
         } catch (e: ActivityNotFoundException) {
             startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
         }
    }

    /**
     * The view must already be laid out, since its current width and height size the ARGB_8888
     * bitmap it is drawn into.
     */
    private fun screenShot(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The bitmap is stored in the shared MediaStore image collection, and the returned content URI
     * is sent as EXTRA_STREAM through a chooser, with the app name as subject and empty text.
     */
    private fun share(bitmap: Bitmap){
        val bitmapPath = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "meteosource-weather", null)
        val bitmapUri = Uri.parse(bitmapPath)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, "")
        intent.putExtra(Intent.EXTRA_STREAM, bitmapUri)
        startActivity(Intent.createChooser(intent, "Choose"))
    }
}
