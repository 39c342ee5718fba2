// Replacement for a preconditions library (Guava's Preconditions).
package checks

import com.google.common.base.Preconditions

object Checks {
    fun <T : Any> checkNotNull(x: T?): T = Preconditions.checkNotNull(x)
}
