// Stand-in for the Play Billing Library 4 (no registry here serves it): in-memory, unpaid.
package com.android.billingclient.api

import android.os.Handler
import android.os.Looper

class BillingClient {
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1 }
    object SkuType { const val INAPP = "inapp"; const val SUBS = "subs" }

    private lateinit var listener: PurchasesUpdatedListener
    private val main = Handler(Looper.getMainLooper())

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = this
    fun startConnection(listener: BillingClientStateListener) = main.post { listener.onBillingSetupFinished(ok) }

    /**
     * Calls the listener synchronously on the caller's thread, unlike the real library, which
     * delivers results asynchronously.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: (BillingResult, List<SkuDetails>?) -> Unit) =
        listener(ok, products.filter { it.type == params.type && it.sku in params.skus })

    fun queryPurchasesAsync(type: String, listener: (BillingResult, List<Purchase>) -> Unit) =
        listener(ok, purchases.filter { it.type == type })

    /**
     * Ignores the activity and shows no purchase screen, unlike the real library. It returns OK at
     * once, records a purchase only when paid is true, and otherwise posts USER_CANCELED.
     */
    fun launchBillingFlow(activity: android.app.Activity, params: BillingFlowParams) = ok.also {
        val bought = listOf(Purchase(listOf(params.skuDetails.sku), params.skuDetails.type)).filter { paid }
        purchases += bought
        main.post { listener.onPurchasesUpdated(if (paid) ok else BillingResult(BillingResponseCode.USER_CANCELED), bought) }
    }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK)
        val products = mutableListOf<SkuDetails>()
        val purchases = mutableListOf<Purchase>()
        var paid = false
        fun newBuilder(context: android.content.Context) = BillingClient()
    }
}

class BillingResult(val responseCode: Int)
data class SkuDetails(val sku: String, val type: String)
data class Purchase(val skus: List<String>, val type: String)

class SkuDetailsParams(var skus: List<String> = listOf(), var type: String = "") {
    fun setSkusList(skus: List<String>) = apply { this.skus = skus }
    fun setType(type: String) = apply { this.type = type }
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    lateinit var skuDetails: SkuDetails
    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
