package se.pelmevan.billy.flow

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow

interface PurchaseObserver {
    /**
     * Receives the connection state of the BillingClient
     */
    fun connected(connected: Boolean)

    /**
     * Flow of the status of the given SKU
     */
    fun getStatusFlow(sku: Sku): Flow<SkuStatus>

    /**
     * Flow of the currently active subscriptions
     */
    fun getActiveSubscriptions(): Flow<List<Purchase>>

    /**
     * Reloads statuses; init calls it after every billing setup that finishes with OK.
     */
    fun refreshStatus()
}
