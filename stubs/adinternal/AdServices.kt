// Stand-in for the ads SDK's internal service locator, error reporter and timing recorder.
package adinternal

import android.content.Context
import android.util.Log
import com.google.android.gms.internal.ads.Co
import com.google.android.gms.internal.ads.F8

class AdServices {
    var errorReporter = ErrorReporter()
    /** The lock, and the content-fetch context provider. */
    var contentFetchState: Pair<Any, F8?> = Pair(Any(), null)
    lateinit var actionHandler: ActionHandler

    companion object {
        @JvmStatic
        var instance = AdServices()
    }
}

/** Keeps each reported error with where it happened. */
open class ErrorReporter {
    val reports = mutableListOf<Pair<String, Throwable>>()

    fun report(location: String, error: Throwable) {
        Log.e("AdServices", location, error)
        synchronized(reports) { reports.add(location to error) }
    }
}

interface ActionHandler {
    fun check(context: Context, target: Any?, options: Any?): Boolean
    fun perform(context: Context, target: Any?, options: Any?)
}

object AdTimings {
    val records = mutableListOf<Triple<Co, String, Long>>()

    fun record(co: Co, key: String, elapsedMs: Long) {
        synchronized(records) { records.add(Triple(co, key, elapsedMs)) }
    }
}
