// Replacement for the Kotlin runtime's error for a when with no matching branch.
package errors

class UnreachableCaseError(tag: Int, kind: Byte) : NoWhenBranchMatchedException()
