/*
 * Stores, reads and removes named string values in a SharedPreferences file whose keys and values
 * are encrypted with a master key that is created on first use and reused afterwards. Writes use
 * apply, so they finish asynchronously, and get returns null for an absent name.
 */
package cz.telvotor.objectsaver

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class EncryptedSaver(context: Context, fileName: String = "EncryptedData") {
    /**
     * Key names are encrypted deterministically with SIV so that the same name can be looked up
     * again, while values use AES-GCM.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        fileName,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun set(name: String, data: String) {
        val editor = preferences.edit()
        editor.putString(name, data)
        editor.apply()
    }

    fun get(name: String): String? {
        return preferences.getString(name, null)
    }

    fun remove(name: String) {
        val editor = preferences.edit()
        editor.remove(name)
        editor.apply()
    }

    fun clear() {
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    fun exists(name: String): Boolean {
        return preferences.contains(name)
    }
}
