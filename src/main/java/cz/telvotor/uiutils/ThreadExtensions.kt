package cz.telvotor.uiutils

import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [block] on the main thread after [millis] milliseconds.
 */
fun runDelayed(millis: Long, block: () -> Unit) {
    mainHandler.postDelayed(block, millis)
}

/**
 * Runs [block] on the main thread: at once when called there, otherwise posted to it.
 */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}
