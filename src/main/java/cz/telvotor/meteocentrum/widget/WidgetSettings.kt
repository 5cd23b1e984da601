/*
 * Stores per-widget settings as a single JSON map from widget id to Settings in shared preferences
 * under "widget_settings". save reads the whole map, replaces the entry for one id and writes
 * everything back. get reads the map and returns the entry for one id, or null.
 */
package cz.telvotor.meteocentrum.widget

import android.content.Context
import cz.telvotor.meteocentrum.communication.model.Place

object WidgetSettings {

    data class Data(
        val data: HashMap<Int, Settings> = hashMapOf()
    )

    data class Settings(
        val noBackground: Boolean,
        val place: Place?,
        val dailyForecast: Boolean,
        val transparency: Int? = null,
        val showDarkText: Boolean = false
    )

    fun save(context: Context, widgetId: Int, settings: Settings) {
        /**
         * With nothing stored yet, a new empty map is used. An existing entry for the same id is
         * overwritten.
         */
        val data = load(context) ?: Data()

        data.data[widgetId] = settings

        cz.telvotor.meteocentrum.Settings.createObjectSaver(context).apply {
            val edit = preferences.edit()
            edit.putString("widget_settings", gson.toJson(data))
            // apply commits asynchronously, so a read right after this may still see the old
            // value.
            edit.apply()
        }
    }

    fun get(context: Context, widgetId: Int): Settings? {
        return load(context)?.data?.get(widgetId)
    }

    private fun load(context: Context): Data? {
        return cz.telvotor.meteocentrum.Settings.createObjectSaver(context).run {
            preferences.getString("widget_settings", null)?.let {
                gson.fromJson(it, Data::class.java)
            }
        }
    }

}
