// Replacement for a lenient string formatter, handing on to Guava's Strings.lenientFormat.
package formatting

import com.google.common.base.Strings

object LenientFormatter {
    @JvmStatic
    fun format(template: String, vararg args: Any?): String = Strings.lenientFormat(template, *args)
}
