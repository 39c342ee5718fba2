// Replacement for a work-scheduling library's traced operation launch and its states.
package operation

import androidx.lifecycle.z_2
import futures.Completer
import futures.Resolver
import work.Tracer
import java.util.concurrent.Executor

sealed interface OperationState {
    object InProgress : OperationState

    object Success : OperationState

    data class Failure(val throwable: Throwable) : OperationState
}

/** Runs [block] on [executor], traced under [label]; the outcome goes to [state] and the completer. */
class LaunchOperationBlock(
    private val executor: Executor,
    private val tracer: Tracer,
    private val label: String,
    private val block: () -> Any?,
    val state: z_2
) : Resolver, Runnable {
    var completer: Completer? = null

    override fun attachCompleter(completer: Completer): Any? {
        this.completer = completer
        executor.execute(this)
        return null
    }

    override fun run() {
        val traced = tracer.isEnabled()
        if (traced) tracer.beginSection(label)
        try {
            block()
            state.postValue(OperationState.Success)
            completer!!.set(OperationState.Success)
        } catch (t: Throwable) {
            state.postValue(OperationState.Failure(t))
            completer!!.setException(t)
        } finally {
            if (traced) tracer.endSection()
        }
    }
}
