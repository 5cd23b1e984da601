package cz.telvotor.meteocentrum

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment

/**
 * Opens the address in the browser; without an app to open it, the failure is only logged.
 */
fun Context.openUrl(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Log.w("Meteo", "No app opens $url", e)
    }
}

fun Fragment.openUrl(url: String) = requireContext().openUrl(url)

/**
 * Takes a block without the clicked view, so function references such as controller::reload fit.
 */
fun View.setOnClickListener(action: () -> Unit) = setOnClickListener(View.OnClickListener { action() })
