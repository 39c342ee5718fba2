// Replacement for a lifecycle library's mutable live data, holding a work operation's state.
package androidx.lifecycle

import operation.OperationState

class z_2 {
    @Volatile
    var value: Any? = OperationState.InProgress

    /**
     * Sets the value at once on the calling thread, unlike LiveData, which posts it to the main
     * thread.
     */
    fun postValue(value: Any?) {
        this.value = value
    }
}
