/*
 * Runs the library against the in-memory billing stub under Robolectric. BillingExample starts the
 * app through the startup content provider, resumes an activity, reads statuses and attempts a
 * purchase. BillingProviderTest resets the singleton and the stub's shared lists before each test,
 * then checks initialization, status mapping, the subscription list and launching with and without
 * a resumed activity.
 */
package se.pelmevan.billy.flow

import androidx.startup.*
import com.android.billingclient.api.*
import kotlinx.coroutines.flow.StateFlow
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import se.pelmevan.billy.flow.BillingProvider.Companion.instance
import se.pelmevan.billy.flow.SkuStatus.*

private val gold = Sku("gold", "inapp")
private val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs tasks posted to the main looper, such as the stub's connection and purchase-update
 * callbacks, so that their effects become visible.
 */
private fun idle() = Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
/**
 * Casting to StateFlow exposes the current value; asking for an unseen Sku also registers it.
 */
private fun status(sku: Sku = gold) = (instance.getStatusFlow(sku) as StateFlow).value
private fun subscriptions() = (instance.getActiveSubscriptions() as StateFlow).value
private fun foreground() = Robolectric.buildActivity(android.app.Activity::class.java).setup()

@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        BillingClient.products += listOf(SkuDetails("gold", "inapp"), SkuDetails("club", "subs"))
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        foreground()
        idle()
        println("${status()}, ${status(Sku("club", "subs"))}, subscriptions: ${subscriptions()}")
        (status() as Available).buy()
        idle()
        println("After buying: ${status()}")
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingProviderTest {
    @Before
    fun reset() {
        // Clears the singleton's backing field so that each test starts uninitialized, which the
        // thrown IllegalStateException in appStartAndPurchase depends on.
        BillingProvider::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        BillingClient.purchases.clear()
        BillingClient.products.apply { clear(); add(SkuDetails("gold", "inapp")) }
    }

    @Test
    fun appStartAndPurchase() {
        assertThrows(IllegalStateException::class.java) { instance }
        BillingExample().run()
        assertSame(AppInitializer.getInstance(app).initializeComponent(BillingInitializer::class.java), instance)
        // With paid set, the stub records the purchase and reports OK, so the listener triggers a
        // refresh that turns gold into Owned.
        BillingClient.paid = true
        (status() as Available).buy()
        idle()
        assertTrue(status() is Owned)
        assertSame(BillingProvider.init(app), instance)
    }

    @Test
    fun statusesSubscriptionsAndBuying() {
        val club = Purchase(listOf("club"), "subs").also { BillingClient.purchases += it }
        val flow = BillingProvider.init(app).getStatusFlow(gold) as StateFlow
        // Before idle runs the posted connection work, the new flow is still Loading.
        assertTrue(flow.value is Loading)
        idle()
        // silver has no product entry and no purchase, so once loaded it maps to Unavailable.
        assertTrue(status(Sku("silver", "inapp")) is Unavailable)
        assertTrue(status(Sku("club", "subs")) is Owned)
        assertEquals(listOf(club), subscriptions())
        val params = BillingFlowParams.newBuilder().setSkuDetails((flow.value as Available).skuDetails).build()
        // No activity has been resumed yet, so buy returns null; foreground then supplies one.
        assertNull(instance.buy(params))
        foreground()
        assertEquals(BillingClient.BillingResponseCode.OK, instance.buy(params)?.responseCode)
    }
}
