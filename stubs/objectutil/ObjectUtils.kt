// Replacement for a null-safe equality helper, handing on to java.util.Objects.
package objectutil

import java.util.Objects

object ObjectUtils {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = Objects.equals(a, b)
}
