package tasks

import results.TaskResult

/**
 * Produces a task from a TaskResult whose writes it may fill first.
 */
fun interface TaskSource {
    fun apply(result: TaskResult): Any
}
