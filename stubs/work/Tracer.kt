// Replacement for a work-scheduling library's tracer, handing on to android.os.Trace.
package work

import android.os.Trace

open class Tracer {
    open fun isEnabled(): Boolean = Trace.isEnabled()

    open fun beginSection(label: String) = Trace.beginSection(label)

    open fun endSection() = Trace.endSection()
}
