/*
 * Sends the device's current location together with its Firebase messaging token to the backend,
 * and updates the widget's actual location once the server accepts it. The service shows a
 * minimal-importance notification and enters the foreground only below Android S. It then runs the
 * shared update routine and stops itself when that routine calls back or after 60 seconds,
 * whichever comes first. The companion routine checks permission, asks DataManager for a location,
 * fetches the token and calls the endpoint, reporting through an optional callback.
 */
package cz.telvotor.meteocentrum.communication.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging

import cz.telvotor.api.api
import cz.telvotor.api.call
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.communication.restapi.endpoints.BaseEndpoints
import cz.telvotor.meteocentrum.widget.WidgetProvider
import cz.telvotor.uiutils.runDelayed

class BackgroundLocationUpdateService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context = this
        val channelId = createChannel()

        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(getString(R.string.foreground_service_notification_title))
            .setSmallIcon(R.drawable.ic_location_update)
            .build()

        // Below S the worker starts this service with startForegroundService, so it has to call
        // startForeground. On S and later the worker calls the routine directly instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startForeground(2, notification)
        }

        // The success flag is ignored, so either outcome ends the service.
        updateLocationAndToken(context) { stopSelf() }

        // This is the fallback stop for when the routine never calls back, for example when no
        // location arrives.
        runDelayed(60000) {
            stopSelf()
        }

        // The system does not recreate the service after killing it, and the next periodic work
        // run starts it again.
        return START_NOT_STICKY
    }

    private fun createChannel(): String {
        // Notification channels exist only from Android O, so on earlier versions the id is just
        // passed to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "location_update"
        val channel = NotificationChannel(
            "location_update",
            getString(R.string.foreground_service_channel_name),
            NotificationManager.IMPORTANCE_MIN
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        return "location_update"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {

        internal fun onLocationUpdated(context: Context, location: Location) {
            // Update a widget with actual location
            WidgetProvider.updateWidgetActualLocation(context, location)
        }

        fun updateLocationAndToken(context: Context, onDone: ((success: Boolean) -> Unit)? = null) {
            // Either fine or coarse permission is enough. With neither, onDone gets false at once.
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                onDone?.invoke(false)
                return
            }

            DataManager.getActualLocation(context) { location, _ ->
                if (location == null) {
                    Log.d("LocationUpdateService", "Location unavailable")
                    // This return skips onDone, so callers get no result when the location is
                    // null.
                    return@getActualLocation
                }

                // Only a success listener is attached, so onDone is not called if the token
                // request fails.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    val service = api<BaseEndpoints>()

                    call(
                        service.updateLocation(location.latitude, location.longitude, token)
                    ) {
                        // The widget is updated only after the backend accepts the new location.
                        ok {
                            onLocationUpdated(context, location)
                            onDone?.invoke(true)
                        }
                        error {
                            onDone?.invoke(false)
                        }
                    }
                }
            }
        }
    }
}
