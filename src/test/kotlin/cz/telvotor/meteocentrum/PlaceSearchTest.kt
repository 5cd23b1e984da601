/*
 * Runs PlaceSearchActivity through its search field against the local weather server. type()
 * enters text and advances the main-looper clock past any delayed work. It then waits for loading
 * to end and lays out the results list so that its rows exist as views. favourites() reloads
 * Settings from storage, so each favourite check sees only what was saved. The test covers result
 * rows, toggling a favourite, a late reply after the field is cleared, picking a place in the
 * default mode, and returning a place in WIDGET mode.
 */
package cz.telvotor.meteocentrum

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import cz.telvotor.ApiConfigData
import cz.telvotor.api.HeaderInterceptor
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.ui.main.PlaceSearchActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

class PlaceSearchTest : AppTest() {
    /**
     * The mode goes into the _data extra as a JSON string, quotes included.
     */
    private fun start(mode: String = "DEFAULT") = Robolectric.buildActivity(PlaceSearchActivity::class.java,
        Intent(app, PlaceSearchActivity::class.java).putExtra("_data", "\"$mode\"")).setup().get()

    private fun PlaceSearchActivity.type(text: String): List<View> {
        findViewById<EditText>(R.id.edit).setText(text)
        // 400 ms of looper time lets any delayed work from the text change run before the wait
        // starts.
        idle(400)
        assertTrue(waitUntil { idle(20); loading.visibility == View.GONE })
        // Rows exist only after measure and layout; a 1000 by 3000 pixel box fits every result
        // list in this test.
        resultsView.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(3000, EXACTLY))
        resultsView.layout(0, 0, 1000, 3000)
        return (0 until resultsView.childCount).map(resultsView::getChildAt)
    }

    private fun List<View>.names() = map { it.findViewById<TextView>(R.id.place).text.toString() }
    private fun favourites(): List<String> {
        resetSingletons()
        return Settings[app].favoritePlaces.map { it.placeId }
    }


    @Test
    fun searchFavouritesPickAndWidgetResult() {
        online()
        val a = start()
        var rows = a.type("br")
        assertEquals(listOf("Brno", "Bratislava"), rows.names())
        assertEquals("Brno-City District, South Moravian Region, Czech Republic", rows[0].findViewById<TextView>(R.id.place_2).text)
        // Tapping the star adds the place to the stored favourites.
        rows[0].findViewById<View>(R.id.favorite).performClick()
        assertEquals(listOf("brno"), favourites())
        // The reply to "bra" is held back until the field has been cleared.
        val api = ApiConfigData.api
        // The interceptor waits on this latch on the request thread, so the bra request stays
        // unanswered until countDown.
        val reply = CountDownLatch(1)
        ApiConfigData.api = ApiConfigData.Api(api.baseUrl, api.baseContext, api.cookieJarPersistent, api.tokenRefresher,
            object : HeaderInterceptor { override fun onCreateHeaders() = emptyMap<String, String>().also { reply.await() } })
        a.findViewById<EditText>(R.id.edit).setText("bra")
        idle(400)
        rows = a.type("")
        reply.countDown()
        // settle gives the released bra reply time to arrive before the usual config is put back.
        settle()
        ApiConfigData.api = api
        idle(20)
        // The cleared field still shows only the saved favourite; the late bra reply does not
        // replace it.
        assertEquals(listOf("Brno"), a.results.map { it.name })
        assertEquals(listOf("Brno"), rows.names())
        rows[0].findViewById<View>(R.id.favorite).performClick()
        assertEquals(listOf<String>(), favourites())

        // Uppercase PRA still yields Prague as the first row. Picking it finishes the activity and
        // makes Prague both the actual and the selected place.
        a.type("PRA")[0].performClick()
        assertTrue(a.isFinishing)
        assertEquals("prague", DataManager.actualPlace?.placeId)
        assertEquals("prague", Settings[app].selectedPlace?.placeId)

        val w = start("WIDGET")
        // In WIDGET mode the pick returns RESULT_OK with the place as JSON in the place extra, and
        // DataManager's actual place is left as it was.
        w.type("vie")[0].performClick()
        assertTrue(w.isFinishing)
        assertEquals(RESULT_OK, shadowOf(w).resultCode)
        assertEquals("Vienna", Gson().fromJson(shadowOf(w).resultIntent.getStringExtra("place"), Place::class.java).name)
        assertEquals("prague", DataManager.actualPlace?.placeId)
    }
}
