/*
 * A vertical LinearLayout that shows a 1–10 rating as a tinted number badge with a text label. The
 * constructor builds a table of colour and label per rating, inflates the layout and finds both
 * child views. setRating then reads that table to paint the badge and label.
 */
package cz.telvotor.meteocentrum.ui.utils.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import cz.telvotor.meteocentrum.R

class ActivityRatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, attrs, defStyle) {

    /**
     * darkNumber picks black digits instead of white, set only for the lighter backgrounds of
     * ratings 6 to 8.
     */
    private data class State(var color: String, var text: String, var darkNumber: Boolean = false)

    private val states: Map<Int, State>
    private var numberView: TextView
    private var textView: TextView

    fun setRating(value: Int) {
            // Clamping keeps every value inside the keys of states, so the lookups below never
            // miss. For example, 0 shows as 1 and 15 shows as 10. Nothing is drawn until the
            // first call.
            val field = value.coerceAtLeast(1).coerceAtMost(10)
            // Tints the number view's own background drawable with the rating's colour.
            numberView.backgroundTintList = ColorStateList.valueOf(Color.parseColor(states[field]?.color))
            numberView.text = field.toString()
            // For example, rating 7 has darkNumber true, so its digit is black; rating 9 gets
            // white.
            numberView.setTextColor(if (states[field]?.darkNumber == true) Color.BLACK else Color.WHITE)
            textView.text = states[field]?.text
        }

    init {
        // Keys run 1 to 10, matching the clamped range in setRating; labels come from string
        // resources once, at construction.
        states = mapOf(
            1 to State("#BD0617", context.getString(R.string.activity_rating_1)),
            2 to State("#FC0006", context.getString(R.string.activity_rating_2)),
            3 to State("#FC3D09", context.getString(R.string.activity_rating_3)),
            4 to State("#FD6F06", context.getString(R.string.activity_rating_4)),
            5 to State("#FDA009", context.getString(R.string.activity_rating_5)),
            6 to State("#FEC107", context.getString(R.string.activity_rating_6), true),
            7 to State("#FFDC08", context.getString(R.string.activity_rating_7), true),
            8 to State("#9AD016", context.getString(R.string.activity_rating_8), true),
            9 to State("#49CB10", context.getString(R.string.activity_rating_9)),
            10 to State("#169B0D", context.getString(R.string.activity_rating_10))
        )

        // Inflating into this view attaches the layout's children, so the lookups below can find
        // them; they must follow this call.
        LayoutInflater.from(context).inflate(R.layout.view_activity, this)
        numberView = findViewById(R.id.number)
        textView = findViewById(R.id.text)
        orientation = VERTICAL
    }
}
