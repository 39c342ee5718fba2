package app.util

import android.content.Context
import android.content.Intent

/** The app-wide processor: keeps the application context and the launch intent, and listens on its own registry. */
class IntentProcessorImpl(val context: Context, val intent: Intent) : IntentProcessor {
    /**
     * Stays null until it is set after construction.
     */
    var callback: ProcessorCallback? = null
    val registry = Registry()

    /**
     * The processors this one notifies; the shown use adds the processor itself.
     */
    class Registry {
        val listeners = ArrayList<IntentProcessor>()
    }
}
