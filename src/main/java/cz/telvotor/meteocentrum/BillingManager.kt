package cz.telvotor.meteocentrum

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The one-time "premium" purchase over Play Billing. Only an owned, purchased and acknowledged
 * "premium" from the store makes isAcknowledged true; without a store (setup fails) it stays
 * false, and it is never stored, so each start asks the store again.
 */
object BillingManager : PurchasesUpdatedListener {
    private const val TAG = "BillingManager"
    private const val PREMIUM = "premium"
    private const val OK = BillingClient.BillingResponseCode.OK

    private var client: BillingClient? = null
    private var acknowledged = false
    private var purchaseResult: ((Boolean) -> Unit)? = null

    fun init(context: Context) {
        client = BillingClient.newBuilder(context.applicationContext).setListener(this).enablePendingPurchases().build()
        connected {
            it?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
                if (result.responseCode == OK) handlePurchases(purchases)
            }
        }
    }

    fun isAcknowledged() = acknowledged

    /**
     * An empty list when the store is unavailable or knows no "premium".
     */
    suspend fun getSkuDetail(): List<SkuDetails> = suspendCoroutine { continuation ->
        connected { client ->
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(PREMIUM)).setType(BillingClient.SkuType.INAPP).build()
            client?.querySkuDetailsAsync(params) { _, details -> continuation.resume(details ?: emptyList()) }
                ?: continuation.resume(emptyList())
        }
    }

    /**
     * Launches the purchase of sku; onResult gets true once the purchase is acknowledged, false
     * when it cannot start, is cancelled or fails.
     */
    fun showDialog(activity: Activity, sku: String, onResult: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val details = getSkuDetail().find { it.sku == sku }
            val result = details?.let { client?.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(it).build()) }
            if (result?.responseCode == OK) purchaseResult = onResult else onResult(false)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != OK || purchases == null || !handlePurchases(purchases)) finishPurchase(false)
    }

    /**
     * Acknowledges a new "premium" purchase; false when purchases hold no purchased "premium".
     */
    private fun handlePurchases(purchases: List<Purchase>): Boolean {
        val premium = purchases.find { PREMIUM in it.skus && it.purchaseState == Purchase.PurchaseState.PURCHASED } ?: return false
        if (premium.isAcknowledged) finishPurchase(true)
        else client?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(premium.purchaseToken).build()) {
            finishPurchase(it.responseCode == OK)
        } ?: finishPurchase(false)
        return true
    }

    private fun finishPurchase(success: Boolean) {
        if (success) acknowledged = true
        purchaseResult?.invoke(success)
        purchaseResult = null
    }

    /**
     * Runs block with the ready client, or with null when there is none or its setup fails.
     */
    private fun connected(block: (BillingClient?) -> Unit) {
        val client = client
        if (client == null || client.isReady) return block(client)
        var answered = false
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.i(TAG, "setup finished: ${result.responseCode} ${result.debugMessage}")
                if (!answered) block(if (result.responseCode == OK) client else null)
                answered = true
            }

            override fun onBillingServiceDisconnected() {}
        })
    }
}
