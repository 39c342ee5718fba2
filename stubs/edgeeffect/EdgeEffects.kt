// Replacement for a compat library's edge-effect helpers, handing on to android.widget.EdgeEffect.
package edgeeffect

import android.widget.EdgeEffect

object EdgeEffectApi21 {
    @JvmStatic
    fun onPull(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float) = edgeEffect.onPull(deltaDistance, displacement)
}

object EdgeEffectApi31 {
    @JvmStatic
    fun onPullDistance(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float = edgeEffect.onPullDistance(deltaDistance, displacement)

    @JvmStatic
    fun getDistance(edgeEffect: EdgeEffect): Float = edgeEffect.distance
}
