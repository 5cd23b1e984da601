/*
 * Base for main-screen fragments that receive DataManager change events and can redraw their
 * toolbar.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.nav.elements.BaseFragment

abstract class BaseMainFragment(layout: Int) : BaseFragment(layout), DataManager.DataChangeListener {

    abstract fun updateToolbar(forceReload: Boolean = false)

}
