/*
 * These helpers run color and float tweens with ValueAnimator, all with a 160 ms default duration
 * and accelerate-decelerate easing. Each call builds and starts its own animator at once, and an
 * update listener hands every frame's value to the target. Color variants use ofArgb, which
 * interpolates each ARGB channel separately. Earlier animators are not cancelled, so overlapping
 * calls on one view each keep writing their own values.
 */
package cz.telvotor.meteocentrum.ui.utils

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import cz.telvotor.uiutils.image.setTintColor

fun TextView.animateTextColor(toColor :Int, animationDuration: Long = 160L) {
    ValueAnimator.ofArgb(currentTextColor, toColor).apply {
        duration = animationDuration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            setTextColor(it.animatedValue as Int)
        }
    }.start()
}

fun ImageView.animateTintColor(toColor :Int, animationDuration: Long = 160L) {
    // When the image has no tint list, the animation starts from opaque black rather than the
    // color currently shown.
    ValueAnimator.ofArgb(imageTintList?.defaultColor ?: Color.BLACK, toColor).apply {
        duration = animationDuration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            setTintColor(it.animatedValue as Int)
        }
    }.start()
}

fun View.animateBackgroundColor(toColor :Int, animationDuration: Long = 160L) {
    // A color can only be read from a ColorDrawable background, so any other drawable or a null
    // background starts the fade from black.
    ValueAnimator.ofArgb((background as? ColorDrawable)?.color ?: Color.BLACK, toColor).apply {
        duration = animationDuration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            setBackgroundColor(it.animatedValue as Int)
        }
    }.start()
}

/**
 * This helper is not tied to a view, so the caller's onUpdate receives every interpolated value
 * from from to to and must apply it.
 */
fun animateFloat(from: Float, to: Float, animationDuration: Long = 160L, onUpdate: (Float) -> Unit) {
    ValueAnimator.ofFloat(from, to).apply {
        duration = animationDuration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            onUpdate(it.animatedValue as Float)
        }
    }.start()
}
