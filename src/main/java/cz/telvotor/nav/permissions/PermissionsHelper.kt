package cz.telvotor.nav.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cz.telvotor.nav.elements.BaseActivity
import java.util.Random

internal object PermissionsHelper {

    /**
     * @param permissions - list of needed permissions
     * @return info if permission is granted or not
     */
    fun checkPermissions(context: Context, vararg permissions: String): Boolean {
        // Returns true for an empty list; otherwise false as soon as one permission is not
        // granted. Background location is skipped, and the permissions after it still checked.
        for (permission in permissions) {
            if(permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) continue
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return true
    }

    /**
     * @param element - BaseActivity type
     * @return unique request id for permission request
     */
    fun createPermissionRequestId(element: BaseActivity): Int {
        var requestId: Int
        // Picks ids in 0..1023 until one is not already a key of pending permissionRequests.
        do {
            requestId = Random().nextInt(1024)
        } while (element.permissionRequests.containsKey(requestId))
        return requestId
    }
}
