/*
 * Shows a remote forecast map page inside a WebView. onCreate enables JavaScript, DOM storage,
 * databases, geolocation, zoom and autoplay without a user gesture, turns file access off,
 * installs a plain WebViewClient, loads a fixed URL and sets the toolbar. The toolbar is set to
 * white again on each navigation. DataManager data and place changes are ignored, and the fragment
 * only unregisters its listeners when destroyed.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.graphics.Color
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.communication.model.Weather
import cz.telvotor.meteocentrum.ui.main.MainActivity

class WebViewFragment: BaseMainFragment(R.layout.fragment_webview) {

    private val webview by id<WebView>(R.id.webview)

    override fun onCreate() {

        webview.settings.apply {
            javaScriptCanOpenWindowsAutomatically = true
            pluginState = WebSettings.PluginState.ON
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            setAllowUniversalAccessFromFileURLs(false)
            allowContentAccess = true
            loadsImagesAutomatically = true
            setSupportZoom(true)
            javaScriptEnabled = true
            setGeolocationEnabled(true)
        }

        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webview.webViewClient = WebViewClient()
        webview.loadUrl("https://maps.forecast.example/?centre=50.77N,15.06E&lang=cs&layer=temperature")

        updateToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        DataManager.unregisterListeners(this)
    }

    override fun updateToolbar(forceReload: Boolean) {
        (activity as? MainActivity)?.let {
            it.configToolbar(Color.WHITE, false)
        }
    }

    override fun onNavigated() {
        super.onNavigated()
        updateToolbar()
    }

    override fun onPlaceChanged(place: Place?) {
    }

    override fun onNewData(weather: Weather?, error: DataManager.ErrorInfo?, actualPlace: Place?) {
    }
}
