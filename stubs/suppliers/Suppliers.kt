// Replacement for Guava's memoizing suppliers (package-private there), implementing Guava's Supplier.
package suppliers

import com.google.common.base.Supplier
import java.io.Serializable

/** Computes the delegate's value once, thread-safely, and keeps it. */
class MemoizingSupplier(private val delegate: Supplier<Any?>) : Supplier<Any?>, Serializable {
    @Volatile
    @Transient
    private var initialized = false
    @Transient
    private var value: Any? = null

    override fun get(): Any? {
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    value = delegate.get()
                    initialized = true
                }
            }
        }
        return value
    }
}

/** The same, then drops the delegate. */
class NonSerializableMemoizingSupplier : Supplier<Any?> {
    @Volatile
    var delegate: Supplier<Any?>? = null
    private var value: Any? = null

    override fun get(): Any? {
        if (delegate != null) {
            synchronized(this) {
                delegate?.let {
                    value = it.get()
                    delegate = null
                }
            }
        }
        return value
    }
}
