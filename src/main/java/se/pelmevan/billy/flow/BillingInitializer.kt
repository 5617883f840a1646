/*
 * Lets androidx App Startup create the shared BillingProvider through its init, and declares no
 * other initializers that must run first.
 */
package se.pelmevan.billy.flow

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer

@Keep
class BillingInitializer : Initializer<BillingProvider> {

    override fun create(context: Context): BillingProvider {
        BillingProvider.init(context)
        return BillingProvider.instance
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
