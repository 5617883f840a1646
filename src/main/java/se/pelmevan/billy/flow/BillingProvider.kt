/*
 * Builds and holds one process-wide billing facade. init creates a BillingClient that reports
 * purchase updates to a listener, an observer that follows the process lifecycle and the
 * connection state, and a launcher that starts purchase flows with the help of an activity
 * provider registered for activity lifecycle callbacks. Status queries go to the observer, and buy
 * goes to the launcher. instance throws until init has stored the object.
 */
package se.pelmevan.billy.flow

import android.app.Application
import android.content.Context
import android.os.Handler
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import se.pelmevan.billy.flow.internal.AndroidActivityProvider
import se.pelmevan.billy.flow.internal.AndroidPurchaseLauncher
import se.pelmevan.billy.flow.internal.AndroidPurchasesObserver
import se.pelmevan.billy.flow.internal.AndroidPurchasesUpdatedListener

/**
 * Kotlin delegation forwards every PurchaseObserver call to the observer passed in, so callers can
 * use the provider itself as the observer.
 */
class BillingProvider(
    private val billingClient: BillingClient,
    private val purchaseLauncher: PurchaseLauncher,
    private val observer: PurchaseObserver
) : PurchaseObserver by observer {

    fun getBillingClient() = billingClient

    fun getObserver() = observer

    /**
     * The nullable result comes straight from the launcher, with no handling added here.
     */
    fun buy(billingFlowParams: BillingFlowParams): BillingResult? {
        return purchaseLauncher.buy(billingFlowParams)
    }

    companion object {

        /**
         * Only init writes this field, and it stays null until then; instance and isInitialized
         * read it.
         */
        private var _instance: BillingProvider? = null

        /**
         * A singleton instance of [BillingProvider].
         *
         * @throws IllegalStateException if [init] was never called
         */
        @JvmStatic
        val instance: BillingProvider
            @Throws(IllegalStateException::class)
            get() {
                // Throws IllegalStateException with the message below when _instance is null.
                checkNotNull(
                    _instance,
                ) {
                    "BilliungProvider was not initialized. If you have disabled auto-init " +
                        "ensure you are calling init(context) before using it."
                }
                return _instance!!
            }

        val isInitialized: Boolean
            get() = _instance != null

        fun init(context: Context): BillingProvider {

            // Create BillingClient
            val billingClient = BillingClient.newBuilder(context)
                .setListener(AndroidPurchasesUpdatedListener())
                .enablePendingPurchases()
                .build()

            // Create AndroidPurchasesObserver
            val observer = AndroidPurchasesObserver(billingClient)
            // Lifecycle observers must be added on the main thread, so the call is posted to the
            // main looper and may run after init returns.
            Handler(context.mainLooper).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            }

            // Seed AndroidPurchasesObserver
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Only an OK setup marks the observer connected and refreshes its status;
                    // other response codes change nothing here and trigger no retry.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        observer.connected(true)
                        observer.refreshStatus()
                    }
                }

                // Only reports the loss to the observer; no reconnect is attempted here.
                override fun onBillingServiceDisconnected() {
                    observer.connected(false)
                }
            })

            // Supporting billingClient.launchBillingFlow
            val activityProvider = AndroidActivityProvider()
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(activityProvider)
            // Launching a billing flow needs an Activity, so the launcher gets the same client
            // plus the activity provider registered above.
            val billingLauncher = AndroidPurchaseLauncher(billingClient, activityProvider)

            // Each call builds new objects and overwrites any previously stored instance.
            _instance = BillingProvider(billingClient, billingLauncher, observer)
            return _instance!!
        }
    }
}
