/*
 * Checks the periodic location-update work in WorkManager and what one run sends to the test
 * server. spec() reads the stored WorkSpec of the unique work named location_update from the
 * WorkManager database on another thread. tick() advances the clock by a minute so that the
 * scheduler can start the work. A sent token is matched as latitude, longitude and the current
 * messaging token.
 */
package cz.telvotor.meteocentrum.communication.notifications

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.google.firebase.messaging.FirebaseMessaging
import cz.telvotor.meteocentrum.AppTest
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.widget.WidgetProvider
import cz.telvotor.meteocentrum.widget.WidgetSettings
import cz.telvotor.stubs.WeatherApiServer.Token
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CompletableFuture

@Config(instrumentedPackages = ["androidx.work"])
class BackgroundUpdateTest : AppTest() {
    private fun spec(): WorkSpec {
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("location_update").get().single().id
        return CompletableFuture.supplyAsync { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())!! }.get()
    }
    private fun token(lat: Double, lon: Double) = Token(lat, lon, FirebaseMessaging.getInstance().token.result)
    private fun tick() = idle(60000)

    @Test
    fun workScheduledOnceEvery15MinutesOnNetwork() {
        // The work is already scheduled before the test runs; scheduling it again keeps the same
        // id, so the unique work is not duplicated.
        val first = spec()
        BackgroundLocationUpdateWork.schedule(app)
        val s = spec()
        assertEquals(first.id, s.id)
        // 900 000 ms is a 15-minute interval, 300 000 ms a 5-minute flex window, and the work runs
        // only while a network is connected.
        assertEquals(900_000L, s.intervalDuration)
        assertEquals(300_000L, s.flexDuration)
        assertEquals(NetworkType.CONNECTED, s.constraints.requiredNetworkType)
    }

    @Test
    fun runSendsLocationAndTokenOnlyWithPermissionAndUpdatesWidgetPlace() {
        online()
        deviceAt(49.19, 16.61)
        val sh = shadowOf(AppWidgetManager.getInstance(app))
        val id = sh.createWidgets(WidgetProvider::class.java, R.layout.widget_small, 1)[0]
        // Creates settings for a small widget so that a run has a widget to refresh.
        WidgetSettings.save(app, id, WidgetSettings.Settings(false, null, false))
        // Without location permission a run completes but the token is not sent.
        assertTrue(waitUntil(30000) { tick(); spec().periodCount > 0 })
        assertFalse(waitUntil(1500) { token(49.19, 16.61) in server.tokens })
        grantLocation()
        assertTrue(waitUntil(30000) { tick(); token(49.19, 16.61) in server.tokens })
        // After permission is granted, the place resolved for these coordinates, Brno, reaches
        // both the stored settings and the widget's place text.
        assertTrue(waitUntil {
            Settings.get(app).lastActualPlace?.name == "Brno" && sh.getViewFor(id).findViewById<TextView>(R.id.place)?.text.toString() == "Brno"
        })
    }

    @Test
    fun newTokenIsSentWithLocation() {
        online()
        grantLocation()
        deviceAt(48.2, 16.37)
        // A new messaging token makes the service send it with the current device location.
        Robolectric.setupService(NotificationService::class.java).onNewToken("new")
        assertTrue(waitUntil { token(48.2, 16.37) in server.tokens })
    }
}
