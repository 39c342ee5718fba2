// Replacement for a tasks library's task, the same type as the taskapi replacement's PendingResult.
package tasks

typealias TaskSource = taskapi.PendingResult
