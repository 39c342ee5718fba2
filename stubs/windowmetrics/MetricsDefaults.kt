// Stand-in for a window library's default metrics settings.
package windowmetrics

object MetricsDefaults {
    var mode: Any? = null
}
