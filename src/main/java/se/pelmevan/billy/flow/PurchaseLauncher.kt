/*
 * Contract for starting a billing flow; a null result means no flow was launched.
 */
package se.pelmevan.billy.flow

import com.android.billingclient.api.*

interface PurchaseLauncher {
    fun buy(billingFlowParams: BillingFlowParams): BillingResult?
}
