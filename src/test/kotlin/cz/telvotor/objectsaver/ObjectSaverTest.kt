/*
 * Tests ObjectSaver, which stores objects by type and optional key, the jsonSave property delegate
 * built on it, and EncryptedSaver over a SharedPreferences file, backed here by the in-memory
 * AndroidKeyStoreProvider.
 */
package cz.telvotor.objectsaver

import android.content.Context
import cz.telvotor.meteocentrum.AppTest
import cz.telvotor.stubs.AndroidKeyStoreProvider
import org.junit.Assert.*
import org.junit.Test

data class Box(val n: Int = 0, val s: String? = null)
class Counter { var n = 0 }
class Holder(c: Context) { var counter: Counter by jsonSave(c) }

class ObjectSaverTest : AppTest() {
    @Test
    fun putGetRemoveClearAndSave() {
        val os = ObjectSaver(app)
        assertNull(os.get<Box>())
        assertFalse(os.exists<Box>())
        assertEquals(Box(), os.getOrCreate<Box>())
        os.put(Box(3, "a"))
        // Putting null leaves the stored Box in place, as the next assertion shows.
        os.put<Box>(null)
        // A key keeps a second entry of the same type apart from the default one.
        os.put(Box(4), "k")
        assertEquals(Box(3, "a"), os.get<Box>())
        assertEquals(Box(3, "a"), os.getOrCreate<Box>())
        assertEquals(4, os.get<Box>("k")!!.n)
        os.remove<Box>()
        assertFalse(os.exists<Box>())
        assertTrue(os.exists<Box>("k"))
        Box(5, "b").save(app)
        assertEquals(Box(5, "b"), ObjectSaver(app).get<Box>())
        os.clear()
        assertFalse(os.exists<Box>() || os.exists<Box>("k"))
    }

    @Test
    fun jsonSaveDelegate() {
        val h = Holder(app)
        assertEquals(0, h.counter.n)
        h.counter.n = 7
        // Assigning the object back is what persists the mutation; both ObjectSaver and a fresh
        // Holder then see 7 under the type's default key.
        h.counter = h.counter
        assertEquals(7, ObjectSaver(app).get<Counter>()!!.n)
        assertEquals(7, Holder(app).counter.n)
        h.counter = Counter().apply { n = 9 }
        assertEquals(9, h.counter.n)
        assertEquals(9, Holder(app).counter.n)
    }

    @Test
    fun encryptedRoundTrip() {
        AndroidKeyStoreProvider.install()
        val e = EncryptedSaver(app, "enc")
        assertNull(e.get("a"))
        e.set("a", "secret")
        e.set("b", "2")
        assertEquals("secret", e.get("a"))
        assertTrue(e.exists("a"))
        assertEquals("secret", EncryptedSaver(app, "enc").get("a"))
        // Neither plaintext value appears anywhere in the raw preferences file.
        assertFalse(app.getSharedPreferences("enc", Context.MODE_PRIVATE).all.values.any { "secret" in it.toString() || it == "2" })
        e.remove("a")
        assertFalse(e.exists("a"))
        assertTrue(e.exists("b"))
        e.clear()
        assertNull(e.get("b"))
    }
}
