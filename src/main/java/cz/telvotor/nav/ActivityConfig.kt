package cz.telvotor.nav

/**
 * Window setup applied by BaseActivity. An edge-to-edge bar is transparent and the layout draws
 * under it, so the screen handles that inset in onInsetsUpdated; a light bar has dark icons.
 */
class ActivityConfig(
    val edgeToEdgeStatusBar: Boolean = false,
    val edgeToEdgeNavigationBar: Boolean = false,
    val lightStatusBar: Boolean = false,
    val lightNavigationBar: Boolean = false
)
