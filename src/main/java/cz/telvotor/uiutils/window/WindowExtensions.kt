package cz.telvotor.uiutils.window

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.core.view.WindowInsetsControllerCompat

/**
 * True when the system night mode is on.
 */
val Context.isDarkMode: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/**
 * A light status bar has dark icons. [lightNavigationBar] sets the navigation bar the same way;
 * null leaves it as it is.
 */
fun Activity.setLightStatusBar(light: Boolean, lightNavigationBar: Boolean? = null) {
    WindowInsetsControllerCompat(window, window.decorView).apply {
        isAppearanceLightStatusBars = light
        lightNavigationBar?.let { isAppearanceLightNavigationBars = it }
    }
}
