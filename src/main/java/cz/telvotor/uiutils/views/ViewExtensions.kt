package cz.telvotor.uiutils.views

import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionManager

/**
 * Animates the parent's next layout change, such as this view's visibility set right after.
 */
fun View.startParentTransition() {
    (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
}
