// TEMPORARY copy of the taskapi replacement from the dispatch branch (delete at merge): a tasks library (the Play services Tasks API).
package taskapi

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureCallback {
    fun onFailure(e: Exception)
}

interface CancelListener {
    fun cancel()
}

/** What a continuation does with its finished source task. */
interface Continuation {
    fun evaluate(task: PendingResult): Any?
}

/** A step run on a source task's result; it returns the task that the chain continues with. */
interface SuccessStep {
    fun proceed(result: Any?): SimpleTask
}

/** An entry in a task's listener queue; it is handed the task once it is complete. */
fun interface ListenerEntry {
    fun deliver(task: SimpleTask)
}

/** A task's result, once it is complete. */
interface PendingResult {
    fun getException(): Exception?

    /** The value; throws WrappedTaskException(failure) if it failed, CancellationException if cancelled. */
    fun getResult(): Any?

    /** Listeners run on [executor] when the task succeeds, at once if it already has. */
    fun addOnSuccess(executor: Executor, listener: SuccessListener): PendingResult

    /** Listeners run on [executor] when the task fails, at once if it already has. */
    fun addOnFailure(executor: Executor, listener: FailureCallback): PendingResult
}

/** A task completed once, by [complete], [fail] or [cancel]; later completions are ignored. */
open class SimpleTask : PendingResult {
    val listeners: MutableList<ListenerEntry> = ArrayList()
    private var done = false
    private var value: Any? = null
    private var error: Exception? = null
    var isCanceled = false
        private set

    fun complete(value: Any?) = finish { this.value = value }

    fun fail(e: Exception) = finish { error = e }

    fun cancel() = finish { isCanceled = true }

    private fun finish(set: () -> Unit) {
        synchronized(listeners) {
            if (done) return
            set()
            done = true
        }
        notifyListeners()
    }

    override fun getException(): Exception? = synchronized(listeners) { error }

    override fun getResult(): Any? = synchronized(listeners) {
        if (isCanceled) throw CancellationException("Task is cancelled")
        error?.let { throw WrappedTaskException(it) }
        value
    }

    override fun addOnSuccess(executor: Executor, listener: SuccessListener): PendingResult = add {
        if (!isCanceled && error == null) executor.execute { listener.onSuccess(value) }
    }

    override fun addOnFailure(executor: Executor, listener: FailureCallback): PendingResult = add {
        val e = error
        if (!isCanceled && e != null) executor.execute { listener.onFailure(e) }
    }

    private fun add(entry: ListenerEntry): PendingResult {
        synchronized(listeners) { listeners.add(entry) }
        notifyListeners()
        return this
    }

    /** Once complete, drains the queue and delivers to each entry, so late entries still hear. */
    fun notifyListeners() {
        val ready = synchronized(listeners) {
            if (!done) return
            listeners.toList().also { listeners.clear() }
        }
        ready.forEach { it.deliver(this) }
    }
}

/** Runs [continuation] on a finished task and passes what its task gives on to [resultTask]. */
class ContinuationRunner(val continuation: Continuation, val resultTask: SimpleTask) :
    SuccessListener, FailureCallback, CancelListener {
    override fun onSuccess(result: Any?) = resultTask.complete(result)

    override fun onFailure(e: Exception) = resultTask.fail(e)

    override fun cancel() = resultTask.cancel()
}

/**
 * A listener entry in one of three roles: a cancel entry (`CancelEntry(executor, listener)`: on
 * cancellation it runs the listener's cancel() on [executor]); a failure entry ([delegate] a lock,
 * [callback] a FailureCallback); or a success-step runner ([delegate] a SuccessStep, with a
 * result task that onSuccess, onFailure and cancel complete).
 */
class CancelEntry(
    private val executor: Executor,
    val delegate: Any,
    var callback: Any? = null,
    private val result: SimpleTask? = null
) : SuccessListener, FailureCallback, CancelListener, ListenerEntry {
    override fun onSuccess(result: Any?) = this.result!!.complete(result)

    override fun onFailure(e: Exception) = result!!.fail(e)

    override fun cancel() = result!!.cancel()

    override fun deliver(task: SimpleTask) {
        if (task.isCanceled) executor.execute { (delegate as CancelListener).cancel() }
    }
}

class WrappedTaskException(cause: Exception) : RuntimeException(cause)

object TaskRunners {
    val immediate: Executor = MoreExecutors.directExecutor()
}

/** A loaded value and whether loading it succeeded. */
class ValueHolder {
    var first: Any? = null
    var loaded = false
}
