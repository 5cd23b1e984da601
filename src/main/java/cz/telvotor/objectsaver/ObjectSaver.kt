/*
 * Saves objects as JSON strings in the private "data" SharedPreferences file, using the type's
 * class name as the default key. The inline reified methods take the class from the type argument.
 * The private Class-based overloads serve the JsonSave property delegate, which loads its object
 * once and writes it back on every assignment. The top-level helpers write to the same file with
 * the same keys, so get can read what they store.
 */
package cz.telvotor.objectsaver

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ObjectSaver(context: Context,val gson: Gson = Gson()) {

    val preferences: SharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE)

    /**
     * A null object is skipped, which leaves any stored value unchanged; put(null) never removes a
     * value.
     */
    inline fun <reified O> put(obj: O?, name: String = O::class.java.name) {
        if (obj == null) return

        val editor = preferences.edit()
        editor.putString(name, gson.toJson(obj))
        editor.apply()
    }

    private fun <O> put(obj: O?, klazz: Class<O>) {
        if (obj == null) return

        val editor = preferences.edit()
        editor.putString(klazz.name, gson.toJson(obj))
        editor.apply()
    }

    inline fun <reified O> get(name: String = O::class.java.name): O? {
        val json = preferences.getString(name, null)
        if (json != null) {
            return gson.fromJson(json, O::class.java)
        }
        return null
    }

    inline fun <reified O> getOrCreate(name: String = O::class.java.name): O {
        // When nothing is stored, "{}" is parsed, so Gson builds an empty instance instead of
        // returning null.
        val json = preferences.getString(name, null) ?: "{}"
        return gson.fromJson(json, O::class.java)
    }

    private fun <O> getOrCreate(klazz: Class<O>): O {
        val json = preferences.getString(klazz.name, null) ?: "{}"
        return gson.fromJson(json, klazz)
    }

    inline fun <reified O> exists(name: String = O::class.java.name): Boolean {
        return preferences.contains(name)
    }

    inline fun <reified O> remove(name: String = O::class.java.name) {
        val editor = preferences.edit()
        editor.remove(name)
        editor.apply()
    }

    fun clear() {
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    class JsonSave<O>(context: Context, private val klazz: Class<O>) : ReadWriteProperty<Any?, O> {

        private val objectSaver = ObjectSaver(context)
        /**
         * Loaded from preferences once, on first access; later reads return the cached object,
         * which an assignment replaces.
         */
        private var dataDelegate: Lazy<O?> = lazy {
            objectSaver.getOrCreate(klazz)
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): O {
            return getData()
        }

        /**
         * The cache is replaced before saving, so later reads return this value without parsing it
         * again.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: O) {
            dataDelegate = lazyOf(value)
            objectSaver.put(value, klazz)
        }

        private fun getData(): O {
            return dataDelegate.value as O
        }
    }
}

/**
 * Writes under the class name to the same "data" file that ObjectSaver reads, so get<O>() finds
 * the value; a null receiver is ignored.
 */
inline fun <reified O> O.save(context: Context) {
    if (this == null) return
    with(context.getSharedPreferences("data", Context.MODE_PRIVATE)) {
        edit().putString(O::class.java.name, Gson().toJson(this@save)).apply()
    }
}



/**
 * Creates a delegated property tied to the type argument, for example var s: Settings by
 * jsonSave(context).
 */
inline fun <reified O> jsonSave(context: Context) = ObjectSaver.JsonSave(context, O::class.java)

inline fun <reified O> Context.jsonSaveExtension() = ObjectSaver.JsonSave(this, O::class.java)
