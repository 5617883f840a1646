/*
 * On a successful purchase update, asks the shared BillingProvider to re-query all statuses; other
 * response codes and the purchase list itself are ignored.
 */
package se.pelmevan.billy.flow.internal

import com.android.billingclient.api.*
import se.pelmevan.billy.flow.BillingProvider

class AndroidPurchasesUpdatedListener : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) BillingProvider.instance.refreshStatus()
    }
}
