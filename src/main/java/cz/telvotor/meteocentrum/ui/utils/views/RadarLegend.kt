/*
 * The legend is drawn as a band strip of fixed height with a row of labels below it, and onMeasure
 * reserves exactly those two rows plus the padding. In the layout editor it shows raw numbers and
 * mm/h instead of reading Settings.
 */
package cz.telvotor.meteocentrum.ui.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.getSp

/**
 * The radar colour scale: one band per rain intensity, each labelled below with its lower bound
 * in the user's precipitation unit, and the unit after the last band.
 */
class RadarLegend @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    /**
     * The amounts ascend and are drawn left to right in this order. The hex colours are parsed
     * once, when the view is created.
     */
    private val bands = listOf(
        0.1 to "#9BE1FF", 0.5 to "#3CA0FF", 1.0 to "#0050FF", 2.0 to "#00C800", 5.0 to "#FFFF00",
        10.0 to "#FFAA00", 20.0 to "#FF0000", 50.0 to "#C80078", 100.0 to "#FFFFFF"
    ).map { it.first to Color.parseColor(it.second) }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.color(R.color.icon)
        textAlign = Paint.Align.CENTER
        textSize = getSp(11f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is a 16dp strip, then 11sp of text, then 6dp of gaps, plus the vertical
        // padding. At density 2 that comes to 32 + 22 + 12 = 66 px before padding. The width is
        // taken as offered.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (getDp(16f) + getSp(11f) + getDp(6f) + paddingTop + paddingBottom).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val unit = if (isInEditMode) "mm/h" else Settings.get(context).precipitationUnits.unitString
        // The unit takes the place of one more band after the last one.
        val bandWidth = (width - paddingLeft - paddingRight) / (bands.size + 1f)
        val bottom = paddingTop + getDp(16f)
        bands.forEachIndexed { i, (amount, bandColor) ->
            val left = paddingLeft + i * bandWidth
            paint.color = bandColor
            canvas.drawRect(left, paddingTop.toFloat(), left + bandWidth, bottom, paint)
            val label = if (isInEditMode) amount.toString() else TextFormatter.formatPrecipitation(amount, context)
            // The label baseline sits 4dp plus one text height below the strip, which leaves about
            // 2dp for descenders.
            canvas.drawText(label, left + bandWidth / 2, bottom + getDp(4f) + getSp(11f), textPaint)
        }
        // The unit is centred in the tenth slot, with its baseline 4dp above the strip bottom.
        // That keeps it level with the bands rather than with the labels.
        canvas.drawText(unit, paddingLeft + bands.size * bandWidth + bandWidth / 2, bottom - getDp(4f), textPaint)
    }
}
