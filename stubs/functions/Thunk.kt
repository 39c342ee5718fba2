// Replacement for a deferred computation (a Kotlin function type).
package functions

typealias Thunk = () -> Any?
