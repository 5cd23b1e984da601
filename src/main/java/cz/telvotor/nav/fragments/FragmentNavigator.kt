package cz.telvotor.nav.fragments

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import cz.telvotor.nav.elements.BaseFragment
import kotlin.reflect.KClass

/**
 * Shows one BaseFragment at a time in [containerId]. Each class is added once (tagged by its name)
 * and later only hidden and shown; the shown ones form the history that back walks.
 */
class FragmentNavigator(private val fragmentManager: FragmentManager, @IdRes private val containerId: Int) {

    private val history = ArrayList<BaseFragment>()

    fun getActualFragment(): BaseFragment? = history.lastOrNull()

    fun show(fragmentClass: KClass<out BaseFragment>) {
        val fragment = fragmentManager.findFragmentByTag(fragmentClass.java.name) as? BaseFragment
            ?: fragmentClass.java.getDeclaredConstructor().newInstance()
        history.remove(fragment)
        history.add(fragment)
        display(fragment)
    }

    /**
     * True when there is nothing to go back to; otherwise shows the previous fragment.
     */
    fun onBackPressed(): Boolean {
        if (history.size < 2) return true
        history.removeAt(history.lastIndex)
        display(history.last())
        return false
    }

    private fun display(fragment: BaseFragment) {
        // A fragment without a view yet gets onNavigated from its onViewCreated.
        val hasView = fragment.view != null
        fragmentManager.beginTransaction().apply {
            if (!fragment.isAdded) add(containerId, fragment, fragment.javaClass.name)
            fragmentManager.fragments.forEach { if (it != fragment && it is BaseFragment) hide(it) }
            show(fragment)
        }.commitNow()
        if (hasView) fragment.onNavigated()
    }
}
