// Replacement for a preconditions library (Guava's Preconditions).
package checks

import com.google.common.base.Preconditions
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

object Checks {
    /** Throws NPE on null; its contract lets callers that discard the result use [x] as non-null. */
    @OptIn(ExperimentalContracts::class)
    fun <T : Any> checkNotNull(x: T?): T {
        contract { returns() implies (x != null) }
        return Preconditions.checkNotNull(x)
    }
}
