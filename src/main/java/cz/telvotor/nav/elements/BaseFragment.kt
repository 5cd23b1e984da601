package cz.telvotor.nav.elements

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

/**
 * Inflates [layoutId] and calls the no-argument [onCreate] once its view exists, then
 * [onInsetsUpdated] with the activity's last insets and, when shown, [onNavigated].
 */
abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    val elementContext: Context
        get() = requireContext()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreate()
        onInsetsUpdated((activity as? BaseActivity)?.insets)
        if (!isHidden) onNavigated()
    }

    abstract fun onCreate()

    open fun onInsetsUpdated(insets: WindowInsetsCompat?) {}

    /**
     * Called each time the navigator shows this fragment.
     */
    open fun onNavigated() {}

    fun <T : View> id(@IdRes id: Int) = lazy { ViewCompat.requireViewById<T>(requireView(), id) }
}
