package compat

import android.app.ActivityOptions

/** Lets a widget's PendingIntent start its activity while the app is in the background. */
object BackgroundLaunchHelper {
    /**
     * Allows the start on behalf of whoever sends the PendingIntent.
     */
    @JvmStatic
    fun configureApi34(opts: ActivityOptions) {
        opts.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
    }

    /**
     * Allows it on behalf of the app that created the PendingIntent.
     */
    @JvmStatic
    fun configureApi35(opts: ActivityOptions) {
        opts.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
    }
}
