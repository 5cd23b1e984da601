/*
 * Subclasses pass the layout and ActivityConfig through the constructor and do their setup in the
 * abstract onCreate. That method runs only after the content view and the inset listener are
 * installed, so the lazy id lookups resolve there. Permission requests pair a code from
 * PermissionsHelper with a stored block, and the result callback looks that block up again.
 */
package cz.telvotor.nav.elements

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.permissions.PermissionsHelper
import cz.telvotor.uiutils.window.setLightStatusBar

/**
 * Sets [layoutId], applies [config] and then calls the no-argument [onCreate]. Window insets go to
 * [onInsetsUpdated] of the activity and of every BaseFragment with a view.
 */
abstract class BaseActivity(@LayoutRes private val layoutId: Int, private val config: ActivityConfig) : AppCompatActivity() {

    /**
     * Blocks of pending permission requests by request code.
     */
    internal val permissionRequests = HashMap<Int, () -> Unit>()

    /**
     * This stays null until the first inset dispatch, and only the listener below writes it. It
     * lets code that runs after a dispatch read the last value.
     */
    internal var insets: WindowInsetsCompat? = null
        private set

    val elementContext: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // LAYOUT_STABLE is always set. The fullscreen and hide-navigation layout flags are added
        // per edge-to-edge bar, so content extends under the bars while the bars stay visible.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                (if (config.edgeToEdgeStatusBar) View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN else 0) or
                (if (config.edgeToEdgeNavigationBar) View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION else 0)
        if (config.edgeToEdgeStatusBar) window.statusBarColor = Color.TRANSPARENT
        if (config.edgeToEdgeNavigationBar) window.navigationBarColor = Color.TRANSPARENT
        setLightStatusBar(config.lightStatusBar, config.lightNavigationBar)
        // The activity gets the insets first, then each fragment that has a view. They are then
        // handed to the default handling, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            this.insets = insets
            onInsetsUpdated(insets)
            supportFragmentManager.fragments.forEach { if (it is BaseFragment && it.view != null) it.onInsetsUpdated(insets) }
            ViewCompat.onApplyWindowInsets(view, insets)
        }
        // This runs last, so subclass code finds the content view and window setup already in
        // place.
        onCreate()
    }

    abstract fun onCreate()

    open fun onInsetsUpdated(insets: WindowInsetsCompat?) {}

    /**
     * The lookup happens on first access, which must come after setContentView. requireViewById
     * throws when the id is not found.
     */
    fun <T : View> id(@IdRes id: Int) = lazy { ActivityCompat.requireViewById<T>(this, id) }

    fun onClickView(@IdRes id: Int, block: () -> Unit) {
        ActivityCompat.requireViewById<View>(this, id).setOnClickListener { block() }
    }

    /**
     * Runs [block] at once when every permission is granted, else after the user has answered
     * the request, whatever the answer.
     */
    fun permissionRequired(vararg permissions: String, block: () -> Unit) {
        // When everything is already granted the block runs at once, and nothing is stored or
        // requested.
        if (PermissionsHelper.checkPermissions(this, *permissions)) return block()
        val requestId = PermissionsHelper.createPermissionRequestId(this)
        // The block is stored before the request is made, so the result callback can always find
        // it under this code.
        permissionRequests[requestId] = block
        ActivityCompat.requestPermissions(this, arrayOf(*permissions), requestId)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // remove both fetches and clears the entry, so each block runs at most once. An unknown
        // request code does nothing.
        permissionRequests.remove(requestCode)?.invoke()
    }
}
