/*
 * Provides the icon-and-label tiles of AppMenu, stacked vertically and centred, from
 * view_menuicon. The label comes from XML, and AppMenu sets the image through setIcons. The
 * isOpened flag animates both the label colour and the icon tint between the main colour and
 * black.
 */
package cz.telvotor.meteocentrum.ui.utils.views.menu

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.ui.utils.animateTextColor
import cz.telvotor.meteocentrum.ui.utils.animateTintColor
import cz.telvotor.uiutils.color

class MenuIcon @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyle : Int = 0) : LinearLayout(context, attrs, defStyle) {
    private lateinit var textView : TextView
    private lateinit var iconView : ImageView

    // Properties
    var text : String?
        get() = textView.text.toString()
        set(value) {
            // A null label hides the text view. After that, the getter returns an empty string
            // rather than null.
            textView.visibility = if (value != null) View.VISIBLE else View.GONE
            textView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.view_menuicon, this)

        textView = findViewById(R.id.text)
        iconView = findViewById(R.id.icon)

        // Only the text attribute is read here; the icon is never taken from XML.
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.MenuIcon)
            text = arr.getString(R.styleable.MenuIcon_text)
            arr.recycle()
        }

        setBackgroundResource(R.drawable.bg_main_menu_ripple)
    }

    /**
     * The setter pushes each new value to the image view. The ic_menu_radar default is only
     * stored, so the image stays as inflated until setIcons is called.
     */
    @DrawableRes
    private var iconResource : Int = R.drawable.ic_menu_radar
        set(value) {
            field = value
            iconView.setImageResource(value)
        }

    /**
     * Each assignment starts a colour animation, even when the value is unchanged. AppMenu.select
     * sets every tile, so all of them animate on each select.
     */
    var isOpened : Boolean = false
        set(value) {
            field = value
            if (value) {
                val color = context.color(R.color.main)
                textView.animateTextColor(color)
                iconView.animateTintColor(color)
            } else {
                val color = context.color(R.color.black)
                textView.animateTextColor(color)
                iconView.animateTintColor(color)
            }
        }

    /**
     * AppMenu calls this once per tile in its init, with the Item's icon.
     */
    fun setIcons(@DrawableRes icon : Int) {
        iconResource = icon
    }
}
