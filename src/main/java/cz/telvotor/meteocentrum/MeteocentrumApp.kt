package cz.telvotor.meteocentrum

import android.app.Application
import android.content.Context

import androidx.work.Configuration

import cz.telvotor.ApiConfigData
import cz.telvotor.meteocentrum.widget.WidgetDataManager

import net.danlew.android.joda.JodaTimeAndroid

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The start: sets up the API (base URL from the system property meteocentrum.api.url, else the
 * public address), joda-time, billing and the periodic background work, then restores the
 * selected place. WorkManager starts on demand from this configuration, in this process.
 */
class MeteocentrumApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        ApiConfigData.api = ApiConfigData.Api(
            System.getProperty("meteocentrum.api.url") ?: WidgetDataManager.API_URL,
            this,
            SettingsCookieJar(this)
        )
        BillingManager.init(this)
        DataManager.scheduleBackgroundWork(this)
        DataManager.loadSavedPlace(this)
    }

    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()

    /**
     * Keeps the API's cookies across restarts in Settings.requestCookie, one Set-Cookie line each.
     */
    private class SettingsCookieJar(private val context: Context) : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            val kept = stored(url).filter { old -> cookies.none { it.name == old.name } }
            val settings = Settings[context]
            settings.requestCookie = (kept + cookies).joinToString("\n")
            settings.save(context)
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            stored(url).filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }

        private fun stored(url: HttpUrl) = Settings[context].requestCookie?.lines()?.mapNotNull { Cookie.parse(url, it) }.orEmpty()
    }
}
