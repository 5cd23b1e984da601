package cz.telvotor.meteocentrum.ui.utils.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import cz.telvotor.meteocentrum.R
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp

/**
 * Button view can be used in xml or from code
 *
 * Use in xml file:
 * ```
 * <cz.telvotor.meteocentrum.ui.utils.views.Button
 *     app:type="blue" />
 * ```
 * set attribute app:type
 *   * blue: normal version of button with blue background (default)
 *
 *
 * Use in code:
 * ```
 * val button = Button(context)
 * button.type = Button.Type.BLUE
 * ```
 *
 */
class Button @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : MaterialButton(context, attrs, defStyle) {

    var type = Type.BLUE
        set(value) {
            field = value
            reload()
        }

    init {
        attrs?.let { attrSet ->
            val attrArray = context.obtainStyledAttributes(
                attrSet,
                R.styleable.Button
            )
            // A missing value gives 0 and an unknown id falls back to BLUE, both meaning BLUE.
            type = parseTypeFromInt(attrArray.getInt(R.styleable.Button_type, 0))

            attrArray.recycle()
        }

        reload()
    }

    private fun reload() {
        // Fonts are not loaded in the layout editor preview.
        if (!isInEditMode) {
            type.textFont?.let {
                typeface = ResourcesCompat.getFont(context, it)
            }
        }

        elevation = getDp(1f)
        setBackgroundResource(type.background)
        textSize = type.textSize
        gravity = Gravity.CENTER
        isClickable = true
        maxLines = 1
        setPadding(getDp(type.padding), getDp(0), getDp(type.padding), 0)
        setTextColor(color(type.textColor))
        // Clears MaterialButton's background tint so the drawable from type.background shows with
        // its own colours.
        setSupportBackgroundTintList(null)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Height is forced to 46dp on every attach, overriding any height from XML. layoutParams
        // is set once the view is attached to a parent.
        layoutParams.height = getDp(46)
        requestLayout()
    }

    enum class Type(val id: Int, val background: Int, val textSize: Float, val textColor: Int, val textFont: Int?, val padding: Int) {
        BLUE(0, R.drawable.bg_view_button_default, 18f, R.color.white, null, 16)
    }

    private fun parseTypeFromInt(value: Int) = Type.entries.firstOrNull {  it.id == value } ?: Type.BLUE
}
