// Replacement for a listenable future, handing on to Guava's ListenableFuture.
package concurrent

typealias FutureHandle = com.google.common.util.concurrent.ListenableFuture<Any?>
