/*
 * Defines the androidx_startup string resource id for the test build.
 */
package androidx.startup

object R {
    object string {
        const val androidx_startup = 0x7f020000
    }
}
