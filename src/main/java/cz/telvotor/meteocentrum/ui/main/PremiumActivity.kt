/*
 * Shows the purchase screen for the "premium" product, closing at once when BillingManager reports
 * it acknowledged. Otherwise it wires the back and buy buttons and loads product details in a
 * main-thread coroutine to fill the title, description and price. The screen finishes when the
 * purchase dialog reports success. Leaving the screen triggers a weather refresh.
 */
package cz.telvotor.meteocentrum.ui.main

import android.view.View
import android.widget.TextView

import androidx.core.view.WindowInsetsCompat

import com.android.billingclient.api.SkuDetails

import cz.telvotor.meteocentrum.BillingManager
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PremiumActivity : BaseActivity(
        R.layout.activity_premium,
        ActivityConfig(true, true, false, true)
) {

    private val toolbar by id<View>(R.id.toolbar)
    private val titleTextView by id<TextView>(R.id.title)
    private val descriptionTextView by id<TextView>(R.id.description)
    private val priceTextView by id<TextView>(R.id.price)

    override fun onCreate() {
        // Returning right after finish keeps the click handlers and the coroutine from being set
        // up for a closing screen.
        if (BillingManager.isAcknowledged()) {
            finish()
            return
        }
        onClickView(R.id.toolbar_back, this::onBackPressed)
        onClickView(R.id.premium) {
            buyPremium()
        }
        CoroutineScope(Dispatchers.Main).launch {
            val premium: SkuDetails? = BillingManager.getSkuDetail().find { it.sku == "premium" }
            // When no detail has sku "premium", the three text views keep their layout text.
            premium?.let {
                titleTextView.text = it.title
                descriptionTextView.text = it.description
                priceTextView.text = it.price
            }
        }
    }

    private fun buyPremium() {
        BillingManager.showDialog(this, "premium") {
            // Only a true result closes the screen, so a false one leaves it open for another
            // attempt.
            if (it) {
                finish()
            }
        }
    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        // Only the top padding changes, set to the top system inset, or 0 when insets are null.
        toolbar.setPadding(toolbar.paddingLeft, insets?.systemWindowInsetTop ?: 0, toolbar.paddingRight, toolbar.paddingBottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        DataManager.updateWeather(this)
    }
}
