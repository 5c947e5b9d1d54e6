package queued

/**
 * Wraps one action for a TaskRunner's pending list.
 */
class QueuedTask(val action: Runnable)
