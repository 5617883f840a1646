/*
 * Records the activity that is currently resumed, so that a billing flow has a foreground activity
 * to launch from.
 */
package se.pelmevan.billy.flow.internal

import android.app.*
import android.os.Bundle

class AndroidActivityProvider : Application.ActivityLifecycleCallbacks {

    var activity: Activity? = null

    override fun onActivityResumed(activity: Activity) {
        this.activity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // The field is cleared only when the paused activity is still the current one, so a late
        // pause of an old activity cannot erase a newer resumed one.
        if (activity == this.activity) this.activity = null
    }

    /**
     * A destroyed activity is handled the same way as a paused one.
     */
    override fun onActivityDestroyed(activity: Activity) = onActivityPaused(activity)
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
