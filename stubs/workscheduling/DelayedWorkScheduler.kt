// Replacement for a work-scheduling library's delayed scheduler and its Scheduler interface.
package workscheduling

import workmodel.WorkDefinition

class DelayedWorkScheduler(val scheduler: Scheduler) {
    companion object {
        val TAG: String = DelayedWorkScheduler::class.java.simpleName
    }
}

interface Scheduler {
    fun schedule(vararg specs: WorkDefinition)
}
