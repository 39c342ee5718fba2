// Replacement for a callback-to-future adapter, handing on to Guava's SettableFuture.
package futures

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

object FutureAdapter {
    /** A future that [resolver] completes through the completer it is handed. */
    @JvmStatic
    fun getFuture(resolver: Resolver): ListenableFuture<Any?> {
        val completer = Completer()
        // A throwing resolver throws out of here; androidx's adapter fails the future instead.
        resolver.attachCompleter(completer)
        return completer.future
    }
}

fun interface Resolver {
    fun attachCompleter(completer: Completer): Any?
}

class Completer {
    val future: SettableFuture<Any?> = SettableFuture.create()

    fun set(value: Any?): Boolean = future.set(value)

    fun setException(t: Throwable): Boolean = future.setException(t)

    fun setCancelled(): Boolean = future.cancel(false)
}
