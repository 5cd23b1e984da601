/*
 * Builds the app's bottom menu bar from the view_app_menu layout, pairing each MenuIcon child of
 * menu_content with an Item by its order and keeping the pairs in itemsViews. A tap on an icon
 * only hands the Item and its view to menuOpenRequestCallback. The highlight changes only when a
 * caller then calls select, which recolours the icons and slides the MenuIndicator.
 * setBottomInsets replaces the bottom padding set in init.
 */
package cz.telvotor.meteocentrum.ui.utils.views.menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.core.view.forEach
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.ui.main.fragments.ActivitiesFragment
import cz.telvotor.meteocentrum.ui.main.fragments.ForecastFragment
import cz.telvotor.meteocentrum.ui.main.fragments.MainFragment
import cz.telvotor.meteocentrum.ui.main.fragments.MapFragment
import cz.telvotor.nav.elements.BaseFragment
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.runDelayed
import kotlin.reflect.KClass

class AppMenu @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyle : Int = 0) : FrameLayout(context, attrs, defStyle) {
    enum class Item(val position : Int, @DrawableRes val iconResource : Int, val fragment : KClass<out BaseFragment>) {
        ACTUAL(0, R.drawable.ic_menu_actual, MainFragment::class),
        FORECAST(1, R.drawable.ic_menu_forecast, ForecastFragment::class),
        RADAR(2, R.drawable.ic_menu_radar, MapFragment::class),
        ACTIVITES(3, R.drawable.ic_menu_activities, ActivitiesFragment::class);

        companion object {
            /**
             * Returns the first Item with this position and falls back to ACTUAL, so find(7) gives
             * ACTUAL.
             */
            fun find(position: Int) = values().find { it.position == position } ?: ACTUAL
            /**
             * Matches on the fragment's Java class; a null or unlisted class gives ACTUAL.
             */
            fun find(klass : Class<*>?) = values().find { it.fragment.java == klass } ?: ACTUAL
        }
    }

    private val itemsViews = HashMap<Item, MenuIcon>()
    private lateinit var menuIndicator: MenuIndicator

    /**
     * Tapping an icon does not change the selection; whoever handles this must call select.
     */
    var menuOpenRequestCallback : ((menuItem : Item, menuView : MenuIcon) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_app_menu, this)
        setPadding(getDp(1), getDp(1), getDp(1), getDp(1))

        val menuContainer : ViewGroup = findViewById(R.id.menu_content)
        menuIndicator = findViewById(R.id.menu_indicator)

        var index = 0
        // Only children whose class is exactly MenuIcon take an index, so other children use up no
        // position. A fifth icon would get index 4, which falls back to ACTUAL and would replace
        // ACTUAL's entry in itemsViews.
        menuContainer.forEach { child ->
            if (child::class != MenuIcon::class) return@forEach
            val view = child as MenuIcon

            val menuItem = Item.find(index++)
            view.setIcons(menuItem.iconResource)
            itemsViews[menuItem] = view
            view.setOnClickListener {
                menuOpenRequestCallback?.invoke(menuItem, view)
            }
        }

        // Starts with ACTUAL highlighted and the indicator moved to slot 0.
        select(Item.ACTUAL)


        setBackgroundResource(R.drawable.bg_mainmenu)
    }

    fun select(item : Item) {
        // Every icon is cleared first, so exactly one stays opened when the item has a view.
        itemsViews.forEach { it.value.isOpened = false }
        itemsViews[item]?.isOpened = true
        // The indicator's step comes from its measuredWidth, so its update runs through runDelayed
        // with 10 rather than inside this call.
        runDelayed(10) {
            // Passes the enum size, 4, as the number of slots whatever number of icons were found.
            menuIndicator.update(item.position, Item.values().size)
        }
    }

    /**
     * A null inset is ignored. Otherwise the bottom padding becomes the inset plus 2 dp, and the
     * other three sides keep their values; an inset of 48 px gives 48 + getDp(2).
     */
    fun setBottomInsets(systemWindowInsetBottom: Int?) {
        systemWindowInsetBottom ?: return
        setPadding(paddingLeft, paddingTop, paddingRight, systemWindowInsetBottom + getDp(2))
    }
}
