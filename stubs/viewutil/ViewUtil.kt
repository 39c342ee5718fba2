// Stand-in for the Flutter engine's view visitor and display-metrics receiver interfaces.
package viewutil

import android.view.View

interface MetricsSink

fun interface ViewMatcher {
    fun matches(view: View): Boolean
}
