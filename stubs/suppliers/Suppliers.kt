// Replacement for a library's memoizing suppliers.
package suppliers

import java.io.Serializable

fun interface ValueSupplier {
    fun get(): Any?
}

/** Computes the delegate's value once, thread-safely, and keeps it. */
class MemoizingSupplier(private val delegate: ValueSupplier) : ValueSupplier, Serializable {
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
class NonSerializableMemoizingSupplier : ValueSupplier {
    @Volatile
    var delegate: ValueSupplier? = null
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
