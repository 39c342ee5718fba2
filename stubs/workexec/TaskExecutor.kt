// Replacement for a work-scheduling library's task executor, handing on to java.util.concurrent.Executor.
package workexec

typealias TaskExecutor = java.util.concurrent.Executor
