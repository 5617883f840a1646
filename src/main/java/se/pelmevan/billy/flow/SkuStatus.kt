/*
 * Models the state of one SKU as one of four cases, each carrying its Sku. Available also holds
 * SkuDetails and can start a purchase itself by building flow params from them for the
 * BillingProvider singleton. Owned carries the matching purchases.
 */
package se.pelmevan.billy.flow

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

sealed class SkuStatus {
    abstract val type: Sku

    data class Loading(
        override val type: Sku
    ) : SkuStatus()

    data class Available(
        override val type: Sku,
        val skuDetails: SkuDetails
    ) : SkuStatus() {

        /**
         * Initiate the sale directly from the available status
         */
        fun buy() {
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            buy(billingFlowParams)
        }

        private fun buy(billingFlowParams: BillingFlowParams){
            // Requires BillingProvider to be initialized, since instance throws otherwise; the
            // launch result is discarded.
            BillingProvider.instance.buy(billingFlowParams)
        }
    }

    data class Owned(
        override val type: Sku,
        val purchase: List<Purchase>
    ) : SkuStatus()

    data class Unavailable(
        override val type: Sku
    ) : SkuStatus()
}
