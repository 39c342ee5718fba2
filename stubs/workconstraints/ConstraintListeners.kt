// Replacement for a work-scheduling library's constraint tracking.
package workconstraints

import workcore.WorkConstraints
import workmodel.WorkDefinition
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** The device state that constraints are checked against; a change tells every tracked spec. */
class ConstraintsTracker {
    internal val observers = CopyOnWriteArrayList<() -> Unit>()
    var charging = false
        set(value) { field = value; observers.forEach { it() } }
    var network = false
        set(value) { field = value; observers.forEach { it() } }

    fun isMet(c: WorkConstraints) = (!c.requiresCharging || charging) && (!c.requiresNetwork || network)
}

interface ConstraintsListener {
    fun onConstraintsChanged(spec: WorkDefinition, met: Boolean)
}

/** A tracking job; cancel stops it. */
class Job(private val stop: () -> Unit) {
    fun cancel() = stop()
}

object ConstraintListeners {
    /** Tells [listener] on [dispatcher] whether [spec]'s constraints are met, now and on each change. */
    fun listen(tracker: ConstraintsTracker, spec: WorkDefinition, dispatcher: Executor, listener: ConstraintsListener): Job {
        val update = { dispatcher.execute { listener.onConstraintsChanged(spec, tracker.isMet(spec.constraints)) } }
        tracker.observers.add(update)
        update()
        return Job { tracker.observers.remove(update) }
    }
}
