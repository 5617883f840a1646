/*
 * Launches the billing flow from the resumed activity, or returns null without calling the client
 * when none is resumed.
 */
package se.pelmevan.billy.flow.internal

import com.android.billingclient.api.*
import se.pelmevan.billy.flow.PurchaseLauncher

class AndroidPurchaseLauncher(
    private val billingClient: BillingClient,
    private val activityProvider: AndroidActivityProvider
) : PurchaseLauncher {

    override fun buy(billingFlowParams: BillingFlowParams) =
        activityProvider.activity?.let { billingClient.launchBillingFlow(it, billingFlowParams) }
}
