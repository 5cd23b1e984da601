/*
 * Screen for searching places by name and choosing one. Each edit of the text field either
 * restores the saved favorites or sends a prefix search and shows its reply in the same results
 * list. Tapping a row either sets it as the current place or hands it back to the caller,
 * depending on the launch mode read from the intent. The star on each row adds or removes the
 * place from the favorites kept in Settings and saves them at once.
 */
package cz.telvotor.meteocentrum.ui.main

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.gson.Gson
import cz.telvotor.ApiConfigData
import cz.telvotor.api.addConverterFactories
import cz.telvotor.api.apiHttpClientInterceptor
import cz.telvotor.api.call
import cz.telvotor.api.configInterceptors
import cz.telvotor.api.configTimeouts
import cz.telvotor.api.defaultGson
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.meteocentrum.communication.restapi.customTrustManager
import cz.telvotor.meteocentrum.communication.restapi.endpoints.BaseEndpoints
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.objectsaver.toJson
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.update
import cz.telvotor.uiutils.views.input.setOnTextChanged
import cz.telvotor.uiutils.views.simplelist.SimpleRecyclerView
import cz.telvotor.uiutils.views.startParentTransition
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PlaceSearchActivity : BaseActivity(R.layout.activity_placesearch, ActivityConfig(true, true, false, true)) {

    private val toolbar by id<View>(R.id.toolbar)
    private val editView by id<EditText>(R.id.edit)
    internal val resultsView by id<SimpleRecyclerView>(R.id.results)
    internal val loading by id<View>(R.id.loading)
    /**
     * This is the single list the adapter is bound to. It starts as a copy of the favorites and is
     * later cleared and refilled in place, so the adapter keeps working on the same object.
     */
    internal val results by lazy { ArrayList(Settings[this].favoritePlaces) }
    private var mode = LaunchMode.DEFAULT

    override fun onCreate() {
        // The mode comes as JSON in the "_data" extra. If the extra is missing, DEFAULT is used.
        mode = intent.getStringExtra("_data")?.let {
            Gson().fromJson(it, LaunchMode::class.java)
        } ?: LaunchMode.DEFAULT

        editView.requestFocus()
        onClickView(R.id.toolbar_back) { onBackPressed() }
        editView.setOnTextChanged(true) {
            loading.visibility = View.VISIBLE
            // Empty text shows the favorites again instead of searching. A new copy is passed, so
            // the results list is never the favorites list itself.
            if (it.isEmpty()) {
                results.update(ArrayList(Settings[this].favoritePlaces))
                resultsView.notifyDataSetChanged()
                loading.startParentTransition()
                loading.visibility = View.GONE
                return@setOnTextChanged
            }
            // Builds the API client by hand and searches places by the typed prefix
            val httpClient = OkHttpClient.Builder()
                .configTimeouts()
                .customTrustManager(ApiConfigData.api.baseContext)
                .cookieJar(ApiConfigData.api.cookieJarPersistent!!)
                .addNetworkInterceptor(apiHttpClientInterceptor)
                .configInterceptors()
            // A new HTTP client and endpoint proxy are built on every non-empty edit.
            val endpoints = Retrofit.Builder()
                .baseUrl(ApiConfigData.api.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(defaultGson()))
                .addConverterFactories()
                .client(httpClient.build())
                .build()
                .create(BaseEndpoints::class.java)
            endpoints.findPlacesPrefix(it).call {
                ok {
                    // A reply for a text that has changed since is dropped, so an older search
                    // cannot replace newer results or the favorites.
                    if (editView.text.toString() != it) return@ok
                    // The list is first cleared and notified. It is refilled only after a 10 ms
                    // delay, and the new rows are then reported as a range inserted from position
                    // 0 on the UI thread.
                    results.clear()
                    resultsView.notifyDataSetChanged()
                    runDelayed(10) {
                        results.update(this@ok)
                        runOnUiThread {
                            resultsView.adapter?.notifyItemRangeInserted(0, results.size)
                            loading.startParentTransition()
                            loading.visibility = View.GONE
                        }
                    }
                }
                // On failure only the loading view is hidden. Whatever results were showing stay
                // on screen.
                error {
                    loading.startParentTransition()
                    loading.visibility = View.GONE
                }
            }
        }

        resultsView.setSimpleAdapter(results, R.layout.item_place, ::PlaceItemHolder) { item, position ->
            place.text = item.name
            // The second line joins only the non-null parts. For example, admArea2 null, admArea1
            // "Region" and country "CZ" give "Region, CZ".
            place2.text = listOfNotNull(item.admArea2, item.admArea1, item.country).joinToString(", ")
            card.setOnClickListener {
                // DEFAULT stores the place through DataManager and closes. WIDGET returns the
                // place as JSON under "place" with RESULT_OK and closes.
                when (mode) {
                    LaunchMode.DEFAULT -> {
                        DataManager.setPlace(this@PlaceSearchActivity, item)
                        finish()
                    }
                    LaunchMode.WIDGET -> {
                        setResult(RESULT_OK, Intent().putExtra("place", item.toJson()))
                        finish()
                    }
                }
            }
            // The star toggles this Settings list directly and then saves it. Results are not
            // changed, so an unstarred favorite stays listed until the text changes.
            val favorites = Settings[this@PlaceSearchActivity].favoritePlaces
            favorite.setImageResource(if (favorites.contains(item)) R.drawable.ic_star_filled else R.drawable.ic_star)
            favorite.setOnClickListener {
                if (favorites.contains(item)) {
                    favorites.remove(item)
                    favorite.setImageResource(R.drawable.ic_star)
                } else {
                    favorites.add(item)
                    favorite.setImageResource(R.drawable.ic_star_filled)
                }
                Settings[this@PlaceSearchActivity].save(this@PlaceSearchActivity)
            }
        }
    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        // The toolbar is padded by the top system inset. The list gets 8 dp at the top and the
        // bottom inset plus 24 dp at the bottom.
        toolbar.updatePadding(top = insets?.systemWindowInsetTop ?: 0)
        resultsView.updatePadding(top = 8.getDp(), bottom = (insets?.systemWindowInsetBottom ?: 0) + 24.getDp())
    }

    /**
     * Read from the "_data" extra by Gson in onCreate.
     */
    enum class LaunchMode {
        DEFAULT, WIDGET
    }
}
