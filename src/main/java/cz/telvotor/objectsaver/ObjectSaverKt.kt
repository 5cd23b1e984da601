@file:JvmName("ObjectSaverKt")

package cz.telvotor.objectsaver

import android.content.Context
import com.google.gson.Gson

/**
 * Stores under the class name in the "data" file, readable via ObjectSaver.get<O>(); null
 * receivers are ignored.
 */
inline fun <reified O> O.save(context: Context) {
    if (this == null) return
    with(context.getSharedPreferences("data", Context.MODE_PRIVATE)) {
        edit().putString(O::class.java.name, Gson().toJson(this@save)).apply()
    }
}



inline fun <reified O> jsonSave(context: Context) = ObjectSaver.JsonSave(context, O::class.java)

inline fun <reified O> Context.jsonSaveExtension() = ObjectSaver.JsonSave(this, O::class.java)
