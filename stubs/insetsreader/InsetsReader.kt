// Replacement for a window library's reader of the current window insets (API 30+).
package insetsreader

import android.app.Activity
import insets.WindowInsetsState

class InsetsReader {
    fun read(activity: Activity): WindowInsetsState = WindowInsetsState(activity.windowManager.currentWindowMetrics.windowInsets)

    companion object {
        @JvmField
        val INSTANCE = InsetsReader()
    }
}
