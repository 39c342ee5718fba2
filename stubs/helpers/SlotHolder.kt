// Replacement for a to-string helper (Guava's MoreObjects.ToStringHelper) that also holds a shown view.
package helpers

import com.google.android.gms.internal.ads.wm

class SlotHolder(private val className: String, slots: Int) {
    private val head = wm(slots, false)
    /** The window manager a view is shown in. */
    var host: Any? = null
    /** The last value node (starting at the head), or the shown view. */
    var current: Any? = head

    /** `ClassName{a, b}` for the values chained after the head. */
    override fun toString(): String {
        val values = generateSequence(head.v as wm?) { it.v as wm? }.map { it.u }
        return values.joinToString(", ", "$className{", "}")
    }
}
