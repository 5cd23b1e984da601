/*
 * Draws a small rounded bar that marks the selected slot of the menu and slides it to a new slot.
 * update sets the slot count and animates indicationPosition, and each animated value redraws the
 * view.
 */
package cz.telvotor.meteocentrum.ui.utils.views.menu

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import cz.telvotor.meteocentrum.R
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp

class MenuIndicator @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null, defStyle : Int = 0) : View(context, attrs, defStyle) {
    private val paint = Paint().apply {
        color = context.color(R.color.main)
        flags = Paint.ANTI_ALIAS_FLAG
    }
    /**
     * Left edge of the current slot in pixels; the setter invalidates so every animation frame is
     * drawn.
     */
    private var indicationPosition = 0f
        set(value) {
            field = value
            invalidate()
        }
    private var size = 0

    init {
        invalidate()
    }

    /**
     * With a width of 400 px and size 4, a slot is 100 px wide. At position 200 the bar spans
     * 200+8dp to 300−8dp, is 3 dp tall and has 1 dp corners.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(
            indicationPosition + getDp(8), 0f,
            measuredWidth.toFloat() / size + indicationPosition - getDp(8), getDp(3f),
            getDp(1f), getDp(1f), paint
        )
    }

    fun update(position : Int, size : Int) {
        this.size = size
        val step = measuredWidth.toFloat() / size
        // Starts from the current, possibly mid-animation, position, so a quick second select
        // slides on from wherever the bar is.
        ValueAnimator.ofFloat(indicationPosition, step * position).apply {
            duration = 80 // ms
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                indicationPosition = (it.animatedValue as Float)
            }
        }.start()
    }
}
