package androidx.startup

// Made by an app's build.
object R {
    object string {
        const val androidx_startup = 0x7f020000
    }
}
