/*
 * Shows one weather figure as an icon, a value, a unit and a description, inflated from
 * view_weather_stat_view and centred. All four can be set from ValueView XML attributes, and the
 * three texts can also be set in code through the properties. setColor recolours the whole tile at
 * once, and the theme's selectableItemBackground gives the tile press feedback.
 */
package cz.telvotor.meteocentrum.ui.utils.views.menu

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cz.telvotor.meteocentrum.R
import cz.telvotor.uiutils.image.setTintColor

class ValueView @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null, defStyle : Int = 0) : LinearLayout(context, attrs, defStyle) {
    private lateinit var iconView : ImageView
    private lateinit var valueView : TextView
    private lateinit var unitView : TextView
    private lateinit var descriptionView : TextView

    // Properties
    var value : String?
        get() = valueView.text.toString()
        set(value) {
            valueView.text = value
        }

    var description : String?
        get() = descriptionView.text.toString()
        set(value) {
            descriptionView.text = value
        }

    var unit : String?
        get() = unitView.text.toString()
        set(value) {
            unitView.text = value
        }

    init {
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.view_weather_stat_view, this)

        iconView = findViewById(R.id.icon)
        valueView = findViewById(R.id.value)
        unitView = findViewById(R.id.unit)
        descriptionView = findViewById(R.id.description)

        // Without attributes the texts stay empty and the icon stays as the layout sets it.
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.ValueView)
            // A missing icon falls back to ic_template.
            iconView.setImageResource(arr.getResourceId(R.styleable.ValueView_icon, R.drawable.ic_template))
            value = arr.getString(R.styleable.ValueView_value)
            unit = arr.getString(R.styleable.ValueView_unit)
            // The description comes from the standard android:description attribute declared in
            // the ValueView styleable.
            description = arr.getString(R.styleable.ValueView_android_description)
            arr.recycle()
        }

        val outValue = TypedValue()
        // Resolves the theme's selectable background to a drawable id so the tile shows press
        // feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    /**
     * Takes a colour value, not a resource id. It sets all three texts to that colour and tints
     * the icon with it.
     */
    fun setColor(color : Int) {
        unitView.setTextColor(color)
        descriptionView.setTextColor(color)
        valueView.setTextColor(color)
        iconView.setTintColor(color)
    }
}
