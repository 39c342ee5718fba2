// Replacement for a compat library's window insets and their builders, handing on to android.view.WindowInsets.
package insets

import android.os.Build
import android.view.WindowInsets

/** Window insets; null where the platform has none to give. */
class WindowInsetsState(val insets: WindowInsets?)

/** Builds empty insets. */
open class InsetsBuilderBase {
    open fun build(): WindowInsetsState = WindowInsetsState(if (Build.VERSION.SDK_INT >= 29) WindowInsets.Builder().build() else null)
}

typealias InsetsBuilderApi29 = InsetsBuilderBase

typealias InsetsBuilderApi30 = InsetsBuilderBase

typealias InsetsBuilderApi31 = InsetsBuilderBase

typealias InsetsBuilderApi34 = InsetsBuilderBase
