package cz.telvotor.meteocentrum.ui.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.getSp

import org.joda.time.DateTime

/**
 * Minutely precipitation as one bar per minute from start, scaled to the largest value but never
 * below 1 mm/h, so drizzle stays low. Every half hour gets its time under the bars.
 */
class PrecipitationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private var values: List<Double> = emptyList()
    private var start = DateTime.now()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.color(R.color.precipitation_bg_color_3) }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.color(R.color.grayLight)
        strokeWidth = getDp(1f)
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.color(R.color.icon)
        textSize = getSp(12f)
    }

    fun update(values: List<Double>, start: DateTime) {
        this.values = values
        this.start = start
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bottom = height - textPaint.textSize - getDp(4f)
        canvas.drawLine(0f, bottom, width.toFloat(), bottom, linePaint)
        if (values.isEmpty()) return
        val barWidth = width.toFloat() / values.size
        val max = values.maxOrNull()!!.coerceAtLeast(1.0)
        values.forEachIndexed { i, value ->
            val top = bottom - (value.coerceAtLeast(0.0) / max * bottom).toFloat()
            canvas.drawRect(i * barWidth + barWidth / 8, top, (i + 1) * barWidth - barWidth / 8, bottom, barPaint)
            if (i % 30 != 0) return@forEachIndexed
            // The first and last labels are aligned to the edges so they are not cut off.
            val (x, align) = when (i) {
                0 -> 0f to Paint.Align.LEFT
                values.lastIndex -> width.toFloat() to Paint.Align.RIGHT
                else -> (i + 0.5f) * barWidth to Paint.Align.CENTER
            }
            textPaint.textAlign = align
            canvas.drawText(TextFormatter.formatTimeHour(start.plusMinutes(i), context), x, height - textPaint.descent(), textPaint)
        }
    }
}
