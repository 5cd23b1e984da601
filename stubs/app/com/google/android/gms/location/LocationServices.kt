// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which
// answers "API not available" without Play services: it reads the device's own LocationManager and
// answers through Tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) =
        FusedLocationProviderClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

/** Lower numbers ask for more accuracy, as in the real package. */
object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationRequest {
    const val PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(private val manager: LocationManager) {

    /** The newest fix held by any enabled provider, or null when there is none. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(manager.getProviders(true).mapNotNull(manager::getLastKnownLocation)
            .maxByOrNull { it.elapsedRealtimeNanos })

    /**
     * A fresh fix from the network provider (GPS first when more than balanced accuracy is asked),
     * or null when no provider is enabled or none delivers in time. Cancelling the token cancels
     * the task.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> {
        val enabled = manager.getProviders(true)
        val order = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        val provider = (if (priority < Priority.PRIORITY_BALANCED_POWER_ACCURACY) order.reversed() else order)
            .firstOrNull { it in enabled } ?: return Tasks.forResult(null)
        val source = token?.let { TaskCompletionSource<Location>(it) } ?: TaskCompletionSource()
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        manager.getCurrentLocation(provider, signal, Runnable::run) { source.trySetResult(it) }
        return source.task
    }
}
