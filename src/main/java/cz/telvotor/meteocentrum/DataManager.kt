/*
 * Keeps the app's single current weather state and decides where it comes from: a chosen place's
 * ID, or the device location resolved to the nearest place. Callers pick a place with setPlace or
 * loadSavedPlace, or ask for a refresh with updateWeather. Both paths end in callSuccessListeners
 * or callErrorListeners, which push the result to every registered DataChangeListener. Each
 * successful result is also written to the widget cache, and that cache is read back when the
 * device is offline. The last auto-detected place is kept in Settings, so location lookups can
 * fall back to it when no fresh fix or nearest-place lookup is available.
 */
package cz.telvotor.meteocentrum

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import cz.telvotor.api.ErrorResponse
import cz.telvotor.api.api
import cz.telvotor.api.call
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.communication.notifications.BackgroundLocationUpdateWork
import cz.telvotor.meteocentrum.communication.restapi.endpoints.BaseEndpoints
import cz.telvotor.meteocentrum.communication.restapi.isConnected
import cz.telvotor.meteocentrum.widget.WidgetDataManager
import cz.telvotor.meteocentrum.widget.WidgetProvider
import cz.telvotor.objectsaver.toJson
import cz.telvotor.uiutils.runOnUiThread

/**
 * Location calls in the object are reached only after updateWeather has checked the fine-location
 * permission, so this suppresses the lint check for the whole object.
 */
@SuppressLint("MissingPermission")
object DataManager {

    /**
     * Listeners receive either weather or an ErrorInfo, never both, followed by onPlaceChanged
     * with the current place.
     */
    interface DataChangeListener {
        fun onNewData(weather : Weather? , error: ErrorInfo? = null, actualPlace: Place?)
        fun onPlaceChanged(place: Place?)
    }

    /**
     * showLocationButton is true only for the errors raised when permission is missing or no
     * location could be obtained.
     */
    data class ErrorInfo(val description: String, val showLocationButton: Boolean = false )

    private val TAG = "DataManger"

    /**
     * A plain list, so the same listener can be registered twice and will then be notified twice.
     */
    internal val listeners       = ArrayList<DataChangeListener>()
    /**
     * Holds the last weather received from the API or read from the cache; reset clears it.
     */
    internal var weatherData : Weather? = null

    /**
     * Null means no place is chosen, and updateWeather then uses the device location.
     */
    var actualPlace : Place? = null

    /**
     * actualPlace must be assigned before updateWeather, which reads it to choose between the
     * place-ID request and geolocation; passing null switches to geolocation.
     */
    fun setPlace(context: Context,place: Place?) {
        actualPlace = place
        listeners.forEach { it.onPlaceChanged(place) }
        updateWeather(context)
        val settings = Settings.get(context)
        settings.selectedPlace = actualPlace
        settings.save(context)
    }

    /**
     * Restores the persisted selection through setPlace, so listeners are notified and the weather
     * is refetched.
     */
    fun loadSavedPlace(context: Context) {
        val settings = Settings.get(context)
        setPlace(context,settings.selectedPlace)
    }

    fun updateWeather(context: Context) {

        // Returns true when nothing is cached, so callers report the offline error only when they
        // have no cached weather to show.
        fun loadCachedData(context: Context) : Boolean {
            weatherData = loadCachedLastWeather(context)
            if ( weatherData != null ) {
                callSuccessListeners(weatherData!!,context)
            } else {
                return true
            }
            return false

        }

        // When offline, cached weather is shown if present. Otherwise the request goes by place
        // ID, and the response replaces weatherData.
        fun updateFromPlace(context: Context, place : Place) {
            if ( !isConnected(context) ) {
                if ( loadCachedData(context) ) callErrorListeners(ErrorInfo(context.getString(R.string.error_no_internet)))
            } else {
                api<BaseEndpoints>().point(place.placeId).call {
                    ok {
                        weatherData = this
                        callSuccessListeners(this, context)
                    }
                    error {
                        callErrorListeners(parseError(context,this))
                    }
                }
            }
        }

        // Same as updateFromPlace but requested by coordinates. On success listeners first get
        // onPlaceChanged with actualPlace, which is null here, and then again with the place
        // resolved from the location.
        fun updateFromLocation(context: Context, location: Location, place: Place?) {
            if ( !isConnected(context) ) {
                if ( loadCachedData(context) ) callErrorListeners(ErrorInfo(context.getString(R.string.error_no_internet)))
            } else {
                api<BaseEndpoints>().point(location.latitude, location.longitude).call {
                    ok {
                        weatherData = this
                        callSuccessListeners(this, context)
                        listeners.forEach { it.onPlaceChanged(place) }
                    }
                    error {
                        // 429 (too many requests) responses are ignored
                        if (this.response?.code() == 429) return@error
                        callErrorListeners(parseError(context,this))
                    }
                }
            }
        }

        // Only the fine-location permission is checked; coarse location alone counts as disabled.
        fun isPermissionsDisabled(context: Context) : Boolean {
            return ( ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED )

        }


        // If place is defined, just update data from API by place ID.
        if ( actualPlace != null ) {
            updateFromPlace(context, actualPlace!!)
        // If place is NOT selected do automatic selection by actual geolocation
        // Before selection, check permission for location access and return error if disabled
        } else {
            if (isPermissionsDisabled(context)) {
                callErrorListeners(
                    ErrorInfo(
                        context.getString(R.string.error_location_permission_disabled),
                        true
                    )
                )
                return
            }

            // Permission was checked above, so the lint warning is suppressed.
            @SuppressLint("MissingPermission") getActualLocation(context) { location, place ->
                if ( location == null ) {
                    // A null location means location services were off or no fix could be found
                    // and no place was cached, and it is reported with the same message and button
                    // as a missing permission.
                    callErrorListeners(
                        ErrorInfo(
                            context.getString(R.string.error_location_permission_disabled),
                            true
                        )
                    )
                } else {
                    updateFromLocation(context, location,place)
                }
            }
        }
    }

    /**
     * Stores the place resolved from the device location. When the nearest-place lookup fails,
     * null is stored here.
     */
    fun cacheActualPlace(context: Context, place: Place?) {
        val settings = Settings.get(context)
        settings.lastActualPlace = place
        settings.save(context)
    }

    private fun loadCachedActualLocation(context: Context) : Place? {
        val settings = Settings.get(context)
        return settings.lastActualPlace
    }


    /**
     * Without a chosen place the data is cached under PLACE_CURRENT_CACHE, the same key
     * loadCachedLastWeather reads in that case.
     */
    private fun cacheActualWeather(context: Context, weather : Weather) {
        val cache = WidgetDataManager.DataCache()
        cache.cache(context,weather,actualPlace ?: WidgetDataManager.DataCache.PLACE_CURRENT_CACHE)
    }

    private fun loadCachedLastWeather(context: Context) : Weather? {
        val cache = WidgetDataManager.DataCache()
        val data  = cache.get(context, actualPlace?.placeId ?: WidgetDataManager.DataCache.PLACE_CURRENT_CACHE.placeId)
        return data?.weather

    }

    /**
     * Tries the last known location first and requests a fresh fix only when that is null or
     * fails. Each step that yields a location resolves it to a place, caches the place and updates
     * the widget before calling onNewLocation. When no location can be had, the cached place's
     * location is used, or (null, null) is returned.
     */
    fun getActualLocation(context: Context, onNewLocation: (Location?,Place?) -> Unit) {



        // Uses balanced power accuracy. The token source is never cancelled, so the request runs
        // until the provider finishes.
        @SuppressLint("MissingPermission")
        fun requestNewLocation(locationClient: FusedLocationProviderClient,context: Context, onNewLocation: (Location?, Place?) -> Unit) {
            log("LOCATION: requesting new location")
            locationClient.getCurrentLocation(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                CancellationTokenSource().token
            ).addOnCompleteListener { t ->
                if (t.isSuccessful) {
                    log("LOCATION: new location request successful - ${t.result.toJson()}")
                    // getPlace returns Unit, so the run block below runs only when the result
                    // location is null.
                    t.result?.getPlace { place ->
                        cacheActualPlace(context,place)
                        WidgetProvider.updateWidgetActualLocation(context, t.result)
                        onNewLocation(t.result, place) } ?: run {
                            val last = loadCachedActualLocation(context)
                            if ( last != null ) {
                                // Assumes a cached place always carries a location, or the !!
                                // throws.
                                WidgetProvider.updateWidgetActualLocation(context, last.location!!)
                                onNewLocation(last.location,last)
                            } else {
                                onNewLocation(null,null)
                            }
                    }
                } else {
                    val last = loadCachedActualLocation(context)
                    if ( last != null ) {
                        WidgetProvider.updateWidgetActualLocation(context, last.location!!)
                        onNewLocation(last.location,last)
                    } else {
                        onNewLocation(null,null)
                    }
                }
            }
        }

        log("LOCATION request started")
        // With location services off, no client request is made and only the cached place is used.
        if (!isLocationEnabled(context)) {
            val last = loadCachedActualLocation(context)
            if ( last != null ) {
                onNewLocation(last.location,last)
                return
            }
            onNewLocation(null,null)
            return
        }

        val locationClient = LocationServices.getFusedLocationProviderClient(context)

        locationClient.lastLocation.addOnCompleteListener { result ->
            if ( result.isSuccessful ) {
                log("LOCATION: last known location task successful - ${result.result.toJson()}")
                // The callback may receive a null place when the lookup fails, and it still
                // reports the raw location.
                result.result?.getPlace { place ->
                    cacheActualPlace(context,place)
                    WidgetProvider.updateWidgetActualLocation(context, result.result)
                    onNewLocation(result.result,place)
                } ?: run {
                    requestNewLocation(locationClient,context,onNewLocation)
                }
            } else {
                requestNewLocation(locationClient,context,onNewLocation)
            }
        }
    }

    /**
     * Resolves coordinates to the nearest place through the API, passing null on any error
     * response.
     */
    fun Location.getPlace(onResult: (Place?) -> Unit) {

        api<BaseEndpoints>().findNearestPlaceByLocation(this.latitude,this.longitude).call {
            ok { onResult(this) }
            error { onResult(null) }
        }

    }



    /**
     * PUBLIC API
     */

    fun registerListeners(listener: DataChangeListener) : Boolean {
        // ArrayList.add always returns true.
        return listeners.add(listener)
    }

    /**
     * Removes only the first occurrence and returns false if the listener was not registered.
     */
    fun unregisterListeners(listener: DataChangeListener) : Boolean {
        return listeners.remove(listener)
    }


    /**
     * Replays the held weather to listeners without a network call, or starts a full update when
     * none is held.
     */
    fun callWeatherListeners(activity: Activity) {
        weatherData?.let {
            callSuccessListeners(it,activity)
        } ?: run {
            updateWeather(activity)
        }
    }


    /**
     * Writes to the cache before notifying. Unlike callErrorListeners, it calls listeners on the
     * current thread.
     */
    internal fun callSuccessListeners(weather: Weather, context: Context) {
        cacheActualWeather(context,weather)
        listeners.forEach {
            it.onNewData(weather,null, actualPlace)
            it.onPlaceChanged(actualPlace) }
    }

    /**
     * Posted to the UI thread, because errors can be raised from location and network callbacks.
     */
    internal fun callErrorListeners(error: ErrorInfo) {
        runOnUiThread {
            listeners.forEach {
                it.onNewData(null,error, actualPlace)
                it.onPlaceChanged(actualPlace) }
        }
    }


    /**
     * From API 28 LocationManager.isLocationEnabled is used. Older versions read the secure
     * LOCATION_MODE setting, where 0 means off and a missing value is treated as off.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            ContextCompat.getSystemService(context, LocationManager::class.java)
        } else {
            return android.provider.Settings.Secure.getInt(context.contentResolver, android.provider.Settings.Secure.LOCATION_MODE, 0) != 0
        }


        return if (locationManager != null) {
            locationManager.isLocationEnabled
        } else {
            false
        }
    }

    /**
     * Only a 400 whose body contains both "Place ID" and "does not exist" becomes the
     * place-not-found message; every other failure is a generic server error. Reading the body
     * with string() consumes it.
     */
    private fun parseError(context: Context, errorResponse: ErrorResponse<Weather>): ErrorInfo {
        return if (errorResponse.response?.code() == 400 ) {
            val errorBody = errorResponse.response?.errorBody()?.string()
            if ( errorBody?.contains("Place ID") == true && errorBody.contains("does not exist") ) {
                ErrorInfo(context.getString(R.string.error_place_not_exists))
            } else {
                ErrorInfo(context.getString(R.string.error_server_error))
            }
        } else {
            ErrorInfo(context.getString(R.string.error_server_error))
        }
    }

    /**
     * After this callWeatherListeners fetches fresh data instead of replaying. The cache and the
     * selected place are left as they are.
     */
    fun reset() {
        weatherData = null
    }

    private fun log(text: String) = Log.i(TAG,text)
    /**
     * Writes at warning level despite its name.
     */
    private fun logE(text: String) = Log.w(TAG,text)

    /**
     * Delegates to BackgroundLocationUpdateWork, which owns the schedule itself.
     */
    fun scheduleBackgroundWork(context: Context) {
        BackgroundLocationUpdateWork.schedule(context)
    }





}
