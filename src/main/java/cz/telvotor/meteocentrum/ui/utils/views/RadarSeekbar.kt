/*
 * A horizontal time-slot seekbar that draws a strip of dataSize slots, each 10 minutes after the
 * start time given to setData. Past slots and future slots are filled in different colors. A
 * stroked box marks the selection, with the selected slot's time drawn above it. Touches move the
 * fractional position, and short animations snap it to whole slots and grow or shrink the label.
 * onDraw reports each change of the rounded position to the listener, so setData should run before
 * the first draw.
 */
package cz.telvotor.meteocentrum.ui.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider

import androidx.core.content.res.ResourcesCompat

import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.TextFormatter
import cz.telvotor.meteocentrum.ui.utils.animateFloat
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.getSp
import cz.telvotor.uiutils.runDelayed

import org.joda.time.DateTime

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class RadarSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private var listener: OnSeekChanged? = null
    /**
     * Fractional slot index. Touch keeps it within 0..dataSize-1, but setData and animateFromStart
     * can set it outside that range.
     */
    private var position = 0f
    /**
     * Starts at -1, so the first draw whose rounded position differs from -1 notifies the
     * listener.
     */
    private var lastPosition = -1
    /**
     * True for 70 ms after a press. It blocks ACTION_MOVE tracking and the snap on ACTION_UP while
     * the press snap animation runs.
     */
    private var animating = false

    private val paint = Paint().apply {
        color = context.color(R.color.grayLight)
        flags = Paint.ANTI_ALIAS_FLAG
    }

    private val paintSelect = Paint(paint).apply {
        color = context.color(R.color.icon)
        style = Paint.Style.STROKE
        strokeWidth = getDp(3f)
    }
    private val paintBg = Paint(paint).apply {
        color = context.color(R.color.mainAltDark)
    }

    private val textPaint = TextPaint().apply {
        color = context.color(R.color.icon)
        flags = Paint.ANTI_ALIAS_FLAG
        textAlign = Paint.Align.CENTER
        textSize = getSp(16f)
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.redhadtext_bold)
        }
    }

    /**
     * Set on release so that the label growth, delayed 140 ms after a press, is skipped if the
     * finger has already lifted.
     */
    private var disableTextAnimation = false
    /**
     * Current label size in pixels. It is animated to 28 dp on press and 16 dp on release, and it
     * also sets how far the label is kept from the edges.
     */
    internal var textSizeAnimationState = getSp(16f)

    /**
     * Starts at 1 so the slot width division in onDraw is never by zero before setData.
     */
    private var dataSize = 1

    private var dateTime = DateTime.now()
    /**
     * Only supplies the chronology for withMillis. Slot times themselves come from
     * dateTime.millis.
     */
    private var dateTimeTemp = DateTime.now()

    private var pathTemp = Path()
    private val rectTemp = RectF()

    private val roundedCorners = getDp(3f)

    /**
     * Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left. The start
     * array rounds only the left corners, and the end array rounds only the right corners.
     */
    private val cornersStart = floatArrayOf(
        roundedCorners,
        roundedCorners,
        0f,
        0f,
        0f,
        0f, roundedCorners,
        roundedCorners
    )

    private val cornersCenter = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

    private val cornersEnd = floatArrayOf(
        0f,
        0f,
        roundedCorners,
        roundedCorners,
        roundedCorners,
        roundedCorners,
        0f,
        0f
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes its width from the spec, but the height is always 120 dp.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getDp(120).toInt())
    }

    fun setOnSeekListener(listener: OnSeekChanged) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        val width = measuredWidth.toFloat()
        // For example, a width of 1000 px with no padding and dataSize 20 gives slots 50 px wide.
        val slotWidth = (width - paddingLeft - paddingRight) / dataSize
        canvas.drawRoundRect(
            paddingLeft.toFloat(),
            getDp(49f),
            slotWidth * dataSize + paddingLeft - getDp(.5f),
            getDp(80f),
            roundedCorners,
            roundedCorners,
            paintBg
        )
        for (i in 0 until dataSize) {
            val time = dateTimeTemp.withMillis(dateTime.millis).plusMinutes(i * 10)

            val left = i * slotWidth + paddingLeft
            // When dataSize is 1, index 0 matches first, so the single slot gets only the left
            // rounded corners.
            val corners = when (i) {
                0 -> {
                    cornersStart
                }
                dataSize - 1 -> {
                    cornersEnd
                }
                else -> {
                    cornersCenter
                }
            }
            // Subtracting 0.5 dp from the right edge leaves a thin gap between adjacent slots.
            rectTemp.set(left, getDp(49f), left + slotWidth - getDp(.5f), getDp(80f))
            pathTemp.reset()
            pathTemp.addRoundRect(rectTemp, corners, Path.Direction.CW)
            paint.color = if (time.isBeforeNow) {
                color(R.color.mainAlt)
            } else {
                color(R.color.grayLightTransparent)
            }
            canvas.drawPath(pathTemp, paint)
            canvas.drawRoundRect(
                position * slotWidth + paddingLeft,
                getDp(49f),
                position * slotWidth + paddingLeft + slotWidth,
                getDp(80f),
                roundedCorners,
                roundedCorners,
                paintSelect
            )
        }
        // The label shows the time of the nearest whole slot, not the fractional position.
        val time = dateTimeTemp.withMillis(dateTime.millis).plusMinutes(
            (position.roundToInt()) * 10
        )
        var x = position * slotWidth + paddingLeft + (slotWidth / 2)
        // These clamps center the label over the selection but keep it at least the label size
        // plus 8 dp from either side.
        x = x.coerceAtLeast(paddingLeft + textSizeAnimationState + getDp(8))
        x = x.coerceAtMost(width - (paddingLeft + textSizeAnimationState + getDp(8)))
        textPaint.textSize = textSizeAnimationState
        canvas.drawText(
            TextFormatter.formatTimeHour(time, context),
            x,
            getDp(49f) - textSizeAnimationState,
            textPaint
        )
        // Elevation and the shadow outline are reassigned on every draw. The outline spans the
        // whole strip but ends at 78 dp instead of 80.
        elevation = getDp(2f)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(
                    paddingLeft,
                    getDp(49),
                    (dataSize * slotWidth).toInt() + paddingLeft - getDp(0.5f).toInt(),
                    getDp(78),
                    roundedCorners
                )
            }

        }
        // Notification happens during drawing, so the intermediate whole slots passed during
        // animations and drags are reported too.
        val roundPosition = position.roundToInt()
        if (lastPosition != roundPosition) {
            lastPosition = roundPosition
            listener?.onChanged(roundPosition)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                disableTextAnimation = false
                val startPosition = position
                // Maps x onto dataSize-1 intervals across the content width. With 1000 px and
                // dataSize 11, x=350 gives 3.5, which then animates to slot 4.
                position =
                    ((event.x - paddingLeft) / ((width - paddingLeft - paddingRight) / (dataSize - 1f)))
                        .coerceAtMost(dataSize - 1f).coerceAtLeast(0f)
                animating = true
                animateFloat(startPosition, position.roundToInt().toFloat(), 80) {
                    position = it
                    invalidate()
                }
                runDelayed(70) {
                    animating = false
                }
                // The label grows only if the finger is still down after 140 ms.
                runDelayed(140) {
                    if (!disableTextAnimation) {
                        animateFloat(textSizeAnimationState, getDp(28f), 200) {
                            textSizeAnimationState = it
                            invalidate()
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                disableTextAnimation = true
                // A release during the press animation skips this snap, because that animation
                // already ends on a whole slot.
                if (!animating) {
                    val startPos = position
                    animateFloat(startPos, startPos.roundToInt().toFloat(), 80) {
                        position = it
                        invalidate()
                    }
                }
                animateFloat(textSizeAnimationState, getDp(16f), 200) {
                    textSizeAnimationState = it
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging follows the finger without snapping; the release later rounds it.
                if (!animating) {
                    position =
                        ((event.x - paddingLeft) / ((width - paddingLeft - paddingRight) / (dataSize - 1f)))
                            .coerceAtMost(dataSize - 1f).coerceAtLeast(0f)
                    invalidate()
                }
            }
        }
        // Consuming every event keeps the MOVE and UP events coming to this view.
        return true
    }

    fun setData(initTime: DateTime, size: Int) {
        this.dateTime = initTime
        dataSize = size
        // Preselects the slot seven before the end, so size 20 gives 13. Sizes under 7 give a
        // negative position.
        position = (size - 7).toFloat()
        invalidate()
    }

    // Steps the selection forward every 200 ms until it reaches position 12
    val stepForward = object : Runnable {
        override fun run() {
            position++
            if (position > 12) {
                // The step that overshoots is clamped without a redraw, and the runnable is not
                // posted again, which ends the loop.
                position = 12f
            } else {
                invalidate()
                handler.postDelayed(this, 200)
            }
        }
    }

    fun animateFromStart() {
        // Starting at -1 makes the first step land on slot 0. It uses handler, which is only
        // available while the view is attached.
        position = -1f
        handler.post(stepForward)
    }

    /**
     * Receives the rounded slot index each time onDraw sees it change.
     */
    interface OnSeekChanged {
        fun onChanged(index: Int)
    }
}
