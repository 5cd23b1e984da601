/*
 * Shows an icon with an optional label beside it, inflated from view_menubutton into a horizontal,
 * vertically centred row. The label and icon come from MenuButton XML attributes, and the theme's
 * selectableItemBackground gives the press feedback.
 */
package cz.telvotor.meteocentrum.ui.utils.views.menu

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cz.telvotor.meteocentrum.R

class MenuButton @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyle : Int = 0) : LinearLayout(context, attrs, defStyle) {
    private lateinit var textView : TextView
    private lateinit var iconView : ImageView

    // Properties
    var text : String?
        get() = textView.text.toString()
        set(value) {
            // A null label hides the text view so the icon stands alone. After that, the getter
            // returns an empty string rather than null.
            textView.visibility = if (value != null) View.VISIBLE else View.GONE
            textView.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_menubutton, this)

        textView = findViewById(R.id.text)
        iconView = findViewById(R.id.icon)

        // When built from code there are no attributes, so the icon is left as the layout sets it.
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.MenuButton)
            text = arr.getString(R.styleable.MenuButton_text)
            // A missing icon attribute falls back to ic_template.
            iconView.setImageResource(arr.getResourceId(R.styleable.MenuButton_icon, R.drawable.ic_template))
            arr.recycle()
        }

        val outValue = TypedValue()
        // The theme attribute is resolved to a drawable resource id, following references, before
        // it is used as the background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
}
