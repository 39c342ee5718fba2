// Replacement for a work-scheduling library's task executor.
package worktasks

import java.util.concurrent.Executor

interface TaskExecutor

class WorkTaskExecutor(val dispatcher: Executor) : TaskExecutor
