/*
 * Keeps one state flow per Sku and one list of active subscriptions, and fills them from billing
 * client queries. getStatusFlow creates a flow lazily in the Loading state, and it loads that
 * Sku's type at once only if connected() has set the flag. refreshStatus, which also runs on each
 * lifecycle resume, reloads both inapp and subs. Each load first queries purchases and then
 * queries details for every registered Sku of that type, and it publishes Owned, Available or
 * Unavailable into each flow.
 */
package se.pelmevan.billy.flow.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.*
import kotlinx.coroutines.flow.MutableStateFlow
import se.pelmevan.billy.flow.*
import se.pelmevan.billy.flow.SkuStatus.*

class AndroidPurchasesObserver(private val billingClient: BillingClient) : PurchaseObserver, DefaultLifecycleObserver {

    // While this is false, no queries run, so new flows stay Loading until a later refreshStatus.
    private var connected = false
    // Sku is a data class, so two equal Sku instances share one flow; entries are never removed.
    private val statuses = mutableMapOf<Sku, MutableStateFlow<SkuStatus>>()
    private val subscriptions = MutableStateFlow(emptyList<Purchase>())

    override fun connected(connected: Boolean) {
        this.connected = connected
    }

    override fun getStatusFlow(sku: Sku) = statuses[sku] ?: MutableStateFlow<SkuStatus>(Loading(sku)).also {
        statuses[sku] = it
        if (connected) load(sku.type)
    }

    override fun getActiveSubscriptions() = subscriptions

    override fun onResume(owner: LifecycleOwner) = refreshStatus()

    override fun refreshStatus() {
        if (connected) listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS).forEach(::load)
    }

    private fun load(type: String) = billingClient.queryPurchasesAsync(type) { result, purchases ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
        // Only subs results replace the subscription list, so inapp purchases never appear in it.
        if (type == BillingClient.SkuType.SUBS) subscriptions.value = purchases
        // The Sku set is a snapshot taken when the purchases arrive; a Sku registered later waits
        // for the next load of its type.
        val skus = statuses.keys.filter { it.type == type }
        val params = SkuDetailsParams.newBuilder().setSkusList(skus.map { it.id }).setType(type).build()
        billingClient.querySkuDetailsAsync(params) { _, skuDetails ->
            for (sku in skus) {
                val owned = purchases.filter { sku.id in it.skus }
                val details = skuDetails?.find { it.sku == sku.id }
                // getValue cannot miss here, since skus came from the map's keys. Ownership wins
                // over details: a subs Sku "club" that is both purchased and listed becomes Owned.
                // Null details make every unowned Sku Unavailable.
                statuses.getValue(sku).value = when {
                    owned.isNotEmpty() -> Owned(sku, owned)
                    details != null -> Available(sku, details)
                    else -> Unavailable(sku)
                }
            }
        }
    }
}
