package cz.telvotor.uiutils.views.input

import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged

/**
 * Calls [block] with the new text on each change. When [delayed], it is called only once the text
 * has stayed unchanged for 400 ms, so typing a word sends one call.
 */
fun EditText.setOnTextChanged(delayed: Boolean, block: (text: String) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    doAfterTextChanged {
        val text = it?.toString() ?: ""
        handler.removeCallbacksAndMessages(null)
        if (delayed) handler.postDelayed({ block(text) }, 400) else block(text)
    }
}
