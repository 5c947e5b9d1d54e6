package queues

/**
 * Holds tasks waiting to run and the currently active one, if any.
 */
class TaskRunner {
    val pendingTasks = ArrayList<Any>()
    var activeTask: Any? = null
}
