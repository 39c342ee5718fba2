// Replacement for a work-scheduling library's foreground dispatcher, work manager and processor.
package workforeground

import workconstraints.ConstraintsListener
import workconstraints.ConstraintsTracker
import workconstraints.Job
import workcore.WorkLogger
import workmodel.WorkDefinition
import worktasks.TaskExecutor

class ForegroundDispatcher(
    val workManager: WorkManagerRef,
    val constraintsTracker: ConstraintsTracker,
    val taskExecutor: TaskExecutor
) : ConstraintsListener {
    val lock = Any()
    val workSpecs: MutableMap<String, WorkDefinition> = HashMap()
    val jobs: MutableMap<String, Job> = HashMap()

    override fun onConstraintsChanged(spec: WorkDefinition, met: Boolean) {
        // This stub only logs unmet constraints; WorkManager's foreground dispatcher also stops
        // that spec's foreground work.
        if (!met) WorkLogger.get().debug("ForegroundDispatcher", "Constraints unmet for WorkSpec " + spec.id)
    }
}

class WorkManagerRef(val processor: Processor)

class Processor {
    val lock = Any()
    /** Running work by spec id. */
    val running: MutableMap<String, RunningWork> = HashMap()

    fun getRunningWork(id: String): RunningWork? = running[id]
}

class RunningWork(val spec: WorkDefinition?)
