package util

import android.content.res.Resources

/**
 * Reads the system display metrics, so it needs no Context: 10 dp at density 2.5 is 25 px.
 */
object DpConverter {
    /** Converts density-independent pixels to pixels on this display. */
    @JvmStatic
    fun toPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
