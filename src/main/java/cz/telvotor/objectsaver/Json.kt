/*
 * Converts values to and from JSON with a new Gson per call.
 */
package cz.telvotor.objectsaver

import com.google.gson.Gson

inline fun <reified T> T.toJson(): String{
    return Gson().toJson(this)
}

inline fun <reified T> String.fromJson(): T{
    return Gson().fromJson(this, T::class.java)
}
