// Replacement for a tracing library's API 29 helpers, handing on to android.os.Trace.
package tracing

import android.os.Trace

object TraceApi29 {
    @JvmStatic
    fun beginAsyncSection(cookie: Int, name: String) = Trace.beginAsyncSection(name, cookie)

    @JvmStatic
    fun endAsyncSection(cookie: Int, name: String) = Trace.endAsyncSection(name, cookie)

    @JvmStatic
    fun isEnabled(): Boolean = Trace.isEnabled()
}
