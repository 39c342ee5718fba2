// Replacement for a futures library's failure access (Guava's InternalFutureFailureAccess).
package futures

interface FailureAccess {
    /** The failure if the future failed, else null. */
    fun failureOrNull(): Throwable?
}
