// Stand-in for the Flutter engine's renderer and the native bridge it passes display metrics to.
package renderer

import viewutil.MetricsSink

class RendererMetricsSink : MetricsSink {
    val engine = RendererEngine()
}

class RendererEngine {
    /** The last metrics handed in: display id, width and height in pixels, density. */
    var displayMetrics: List<Number>? = null

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        displayMetrics = listOf(displayId, width, height, density)
    }
}
