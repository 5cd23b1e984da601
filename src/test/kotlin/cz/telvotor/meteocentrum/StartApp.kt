package cz.telvotor.meteocentrum

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.telvotor.meteocentrum.ui.main.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the app in its host, on the API replacement, with location granted and the
 * device in Prague. Prints the texts on the main screen and writes target/start.png. Surefire leaves
 * it out of the test run; `-Dtest=StartApp` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        grantLocation(); deviceAt(); online()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val temperature = activity.findViewById<TextView>(R.id.actual_temperature)
        check(waitUntil(20000) { temperature.isShown && temperature.text.isNotEmpty() }) { "No weather shown" }
        idle(3000)
        val root = activity.window.decorView
        texts(root).forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
