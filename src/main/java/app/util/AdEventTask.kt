package app.util

import android.util.Pair
import com.google.android.gms.internal.ads.Go

/** Logs the event [name] with its key/value pairs to [event] when run. */
class AdEventTask(private val event: Go, private val name: String, private val pairs: Array<out Pair<*, *>>) : Runnable {
    /**
     * The pairs become a map, so a repeated key keeps its last value.
     */
    override fun run() {
        event.log(name, pairs.associate { it.first to it.second })
    }
}
