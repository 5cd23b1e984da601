/*
 * Schedules a unique periodic WorkManager job that triggers the location and token upload,
 * choosing how to trigger it by Android version. From S on, doWork calls the shared routine
 * directly. From O it starts the service in the foreground, and on earlier versions it starts it
 * as a plain service. doWork reports success without waiting for the upload, so WorkManager never
 * retries a failed upload. schedule must be called for any work to be enqueued.
 */
package cz.telvotor.meteocentrum.communication.notifications

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import cz.telvotor.meteocentrum.Settings

import java.util.concurrent.TimeUnit

class BackgroundLocationUpdateWork(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                // The empty callback discards the result, and the upload continues after doWork
                // returns.
                BackgroundLocationUpdateService.updateLocationAndToken(context) {}
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                context.startForegroundService(Intent(context, BackgroundLocationUpdateService::class.java))
            }

            else -> {
                context.startService(Intent(context, BackgroundLocationUpdateService::class.java))
            }
        }

        // Success is returned whichever branch ran and whatever the upload later does.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // In debug testing the job uses a 15-minute period with a 1-minute flex and has no
            // network constraint.
            val request = if (Settings.get(context).debugLocationUpdateServiceTesting) {
                PeriodicWorkRequest.Builder(
                    BackgroundLocationUpdateWork::class.java,
                    15, TimeUnit.MINUTES,
                    1, TimeUnit.MINUTES
                )
                    .build()
            } else {
                // 15 minutes, flex 5 minutes
                PeriodicWorkRequest.Builder(
                    BackgroundLocationUpdateWork::class.java,
                    PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS,
                    PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS,
                )
                    .setConstraints(constraints)
                    .build()
            }

            // Because of KEEP, once work named "location_update" is enqueued, later calls,
            // including ones after the debug setting changes, leave the existing job and its
            // interval unchanged.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "location_update",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
