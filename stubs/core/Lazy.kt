// Replacement for the Kotlin standard library's lazy values, handing on to kotlin.Lazy.
package core

import java.util.concurrent.atomic.AtomicReference

/** Runs the initializer once, under a lock. */
class SynchronizedLazy(initializer: () -> Any?) : Lazy<Any?> by lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)

/** The "not computed yet" sentinel. */
class UninitializedValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = UninitializedValue()
    }
}

/** May run the initializer on several threads at once; the first result is kept. */
class SafePublicationLazy : Lazy<Any?> {
    @Volatile
    var initializer: (() -> Any?)? = null
    private val slot = AtomicReference<Any?>(UninitializedValue.INSTANCE)

    override var value: Any?
        get() {
            val f = initializer
            if (slot.get() === UninitializedValue.INSTANCE && f != null && slot.compareAndSet(UninitializedValue.INSTANCE, f())) {
                initializer = null
            }
            return slot.get()
        }
        set(v) {
            // Kotlin's lazy values are read-only; this setter overwrites the slot even after
            // initialization.
            slot.set(v)
        }

    override fun isInitialized(): Boolean = slot.get() !== UninitializedValue.INSTANCE
}

/** No synchronisation: for use on one thread. */
class UnsafeLazy : Lazy<Any?> {
    var initializer: (() -> Any?)? = null
    private var slot: Any? = UninitializedValue.INSTANCE

    override var value: Any?
        get() {
            if (slot === UninitializedValue.INSTANCE) {
                slot = initializer!!()
                initializer = null
            }
            return slot
        }
        set(v) {
            slot = v
        }

    override fun isInitialized(): Boolean = slot !== UninitializedValue.INSTANCE
}
