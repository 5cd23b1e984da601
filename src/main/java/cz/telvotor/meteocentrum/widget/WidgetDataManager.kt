/*
 * Fetches weather for a home-screen widget, either for a saved place by its id or for the device's
 * current position, and keeps a per-place copy in shared preferences. getWeather is the entry
 * point. It checks DataCache first and serves a fresh entry directly; otherwise it calls
 * getNewWeather, which builds a Retrofit client. For the current position, getNewWeather first
 * gets coordinates through getActualLocationWidget. The location lookup tries the fused provider's
 * last fix, then a one-shot current fix, and finally falls back to the last place saved in
 * Settings. All results come back through callbacks rather than return values.
 */
package cz.telvotor.meteocentrum.widget

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import cz.telvotor.ApiConfigData
import cz.telvotor.api.addConverterFactories
import cz.telvotor.api.apiHttpClientInterceptor
import cz.telvotor.api.call
import cz.telvotor.api.configInterceptors
import cz.telvotor.api.configTimeouts
import cz.telvotor.api.defaultGson
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.communication.restapi.customTrustManager
import cz.telvotor.meteocentrum.communication.restapi.isConnected
import cz.telvotor.meteocentrum.communication.restapi.endpoints.BaseEndpoints
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WidgetDataManager {

    /**
     * One DataCache per manager; its in-memory map lives as long as this manager, while reads
     * still go to preferences.
     */
    internal var cache = DataCache()

    companion object {
        /** The public API address, the base URL where no setting names another. */
        const val API_URL = "https://www.meteosource.com/api/v1/YOUR_APP_ID/"
    }

    /**
     * Builds a new Retrofit client on every call, reading the base URL, cookie jar and context
     * from ApiConfigData.api at that moment; the !! throws if no persistent cookie jar is set. The
     * Gson converter is registered before the extra factories, so Retrofit tries it first for each
     * type.
     */
    private fun createEndpoints(): BaseEndpoints {
        val gson = defaultGson()
        val httpClient = OkHttpClient.Builder()
            .configTimeouts()
            .customTrustManager(ApiConfigData.api.baseContext)
            .cookieJar(ApiConfigData.api.cookieJarPersistent!!)
            .addNetworkInterceptor(apiHttpClientInterceptor)
            .configInterceptors()
        return Retrofit.Builder()
            .baseUrl(ApiConfigData.api.baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactories()
            .client(httpClient.build())
            .build()
            .create(BaseEndpoints::class.java)
    }

    private fun getNewWeather(
        context: Context,
        place: Place?,
        callback: (data: Weather?, newActualLocation: Location?) -> Unit
    ) {
        // A place with an id is fetched directly, and the callback's location is null because no
        // position was resolved.
        if (place?.placeId != null) {
            val endpoints = createEndpoints()

            endpoints.point(place.placeId).call {
                ok {
                    callback.invoke(this, null)
                }
                error {
                    callback.invoke(null, null)
                }
            }
        } else {
            Log.d("WidgetProvider", "getActualLocationWidget")
            getActualLocationWidget(context) {
                // A null location ends the request here with no data and no location.
                if (it != null) {
                    val endpoints = createEndpoints()

                    // Here it is the resolved location, passed on success and on error so the
                    // caller learns the new position even when no weather arrives.
                    endpoints.point(it.latitude, it.longitude).call {
                        ok {
                            callback.invoke(this, it)
                        }
                        error {
                            callback.invoke(null, it)
                        }
                    }
                } else callback.invoke(null, null)
            }
        }
    }

    /**
     * Only coarse location permission is checked. Fallback order: no permission gives null;
     * location services off gives the saved place's location; otherwise the last known fix is
     * used, with a fresh fix from requestNewLocation when that task fails or yields nothing.
     */
    private fun getActualLocationWidget(context: Context, onNewLocation: (Location?) -> Unit) {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return onNewLocation(null)
        }
        if (!DataManager.isLocationEnabled(context)) {
            return returnLastActualLocation(context, onNewLocation)
        }
        Log.d("WidgetProvider", "requestNewLocation")
        val mFusedLocation = LocationServices.getFusedLocationProviderClient(context)
        mFusedLocation.lastLocation.addOnCompleteListener {
            if (it.isSuccessful) {
                Log.d("WidgetProvider", "getFusedLocationProviderClient succ")
                val location = it.result
                if (location != null) {
                    // The raw fix is resolved to a place and saved; the callback gets the place's
                    // location, or null if getPlace yields no place or location.
                    with(DataManager) { location.getPlace { place ->
                        DataManager.cacheActualPlace(context, place)
                        onNewLocation.invoke(place?.location)
                    } }
                } else {
                    requestNewLocation(mFusedLocation, context, onNewLocation)
                }
            } else {
                requestNewLocation(mFusedLocation, context, onNewLocation)
            }
        }
    }

    private fun returnLastActualLocation(
        context: Context,
        onNewLocation: (Location?) -> Unit
    ) {
        val settings = Settings.get(context)
        // If no place was ever saved, or it has no location, null is passed.
        onNewLocation.invoke(settings.lastActualPlace?.location)
    }

    private fun requestNewLocation(
        mFusedLocation: FusedLocationProviderClient,
        context: Context,
        onNewLocation: (Location?) -> Unit
    ) {
        val locationToken = CancellationTokenSource()
        // Balanced-power priority asks for a single current fix; a failed task or a null result
        // falls back to the saved place instead of retrying.
        mFusedLocation.getCurrentLocation(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
            locationToken.token
        ).addOnCompleteListener {
            if (it.isSuccessful) {
                val location = it.result
                if (location != null) {
                    with(DataManager) { location.getPlace { place ->
                        DataManager.cacheActualPlace(context, place)
                        onNewLocation.invoke(place?.location)
                    } }
                } else
                    returnLastActualLocation(context, onNewLocation)
            } else
                returnLastActualLocation(context, onNewLocation)
        }
    }

    private fun getCachedWeather(context: Context, place: Place?): DataCache.WeatherWidgetCache.Data? {
        // A null place, or one with a null id, becomes the key "null" through toString. cache()
        // writes under the same key, so all current-location weather shares one entry.
        return cache.get(context, place?.placeId.toString())
    }

    fun getWeather(
        context: Context,
        place: Place?,
        callback: (data: Weather?, place: Place?, newActualLocation: Location?) -> Unit
    ) {
        val cachedData = getCachedWeather(context, place)

        // With savedAt = 1,000,000 and now = 1,200,000, the entry is 200,000 ms old and is used;
        // at now = 1,400,000 it is stale and a fetch is attempted.
        if (cachedData != null && cachedData.savedAt >= System.currentTimeMillis() - 300000) { // cache from last 5min
            callback.invoke(cachedData.weather, place, null)
        } else {
            if (!isConnected(context)) {
                // Offline, a stale entry is still delivered in place of a fetch.
                if (cachedData != null)
                    callback.invoke(cachedData.weather, place, null)
            } else {
                // Only successful results are cached; on error the callback still gets null data
                // plus any resolved location.
                getNewWeather(context, place) { data: Weather?, newActualLocation: Location? ->
                    if (data != null)  // save cache
                        cache.cache(context, data, place)
                    callback.invoke(data, place, newActualLocation)
                }
            }
        }
    }

    /**
     * Persists widget weather as one JSON map under the preferences key widget_weather_cache,
     * keyed by the place id string.
     */
    internal class DataCache {

        companion object {
            val PLACE_CURRENT_CACHE = Place("current", "current")
        }

        private var cache: WeatherWidgetCache? = null

        fun cache(context: Context, weather: Weather, place: Place?) {
            val objectSaver = Settings.createObjectSaver(context)
            // The stored map is loaded only once per instance; later calls update this in-memory
            // copy and rewrite the whole JSON each time.
            if (cache == null) {
                val cacheJson = objectSaver.preferences.getString("widget_weather_cache", null)
                    ?: "{}"
                cache = objectSaver.gson.fromJson(cacheJson, WeatherWidgetCache::class.java)
            }
            // Putting under an existing key replaces that place's weather and its timestamp.
            cache?.data?.put(
                place?.placeId.toString(),
                WeatherWidgetCache.Data(
                    weather,
                    System.currentTimeMillis()
                )
            )
            cache?.let {
                with(objectSaver.preferences.edit()) {
                    putString("widget_weather_cache", objectSaver.gson.toJson(it))
                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the new string, so an immediate get sees it.
                    apply()
                }
            }
        }

        /**
         * Unlike cache(), this reads preferences and parses the JSON on every call and ignores the
         * in-memory map; a missing key or unknown place gives null.
         */
        fun get(context: Context, placeId: String): WeatherWidgetCache.Data? {
            val objectSaver = Settings.createObjectSaver(context)
            val cacheJson = objectSaver.preferences.getString("widget_weather_cache", null)
            val cache = if (cacheJson == null) null
            else objectSaver.gson.fromJson(cacheJson, WeatherWidgetCache::class.java)

            return cache?.data?.get(placeId)
        }

        internal data class WeatherWidgetCache(
            val data: HashMap<String, Data> = HashMap()
        ) {
            /**
             * savedAt is epoch milliseconds from System.currentTimeMillis, compared against the
             * freshness window in getWeather.
             */
            internal data class Data(
                val weather: Weather,
                val savedAt: Long
            )
        }
    }

}
