/*
 * Exposes the navigator's current fragment as a BaseMainFragment, or null otherwise.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import cz.telvotor.nav.fragments.FragmentNavigator

val FragmentNavigator.actualBaseFragment: BaseMainFragment?
    get() = this.getActualFragment() as? BaseMainFragment
