/*
 * Wraps a single-thread scheduled executor and records its one daemon thread, so code can check
 * that it runs on that thread and can schedule delayed work. schedule wraps the task in a
 * ScheduledWork, queues a kind 1 job for it, and stores the resulting future as the work's
 * subject.
 */
package app.dispatch

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Dispatcher {
    /**
     * Set by the thread factory when the executor creates its thread; volatile so verifyThread on
     * other threads sees the write.
     */
    @Volatile private var thread: Thread? = null
    private val service = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task).also { it.isDaemon = true; thread = it }
    }
    val executor: Executor = service

    /**
     * Throws IllegalStateException unless called on the executor's thread; before the first task
     * is submitted no thread exists yet, so every call fails.
     */
    fun verifyThread() {
        check(Thread.currentThread() === thread) { "Not on the dispatcher thread" }
    }

    fun schedule(kind: TimerId, delay: Long, task: Runnable): ScheduledWork {
        val work = ScheduledWork(this, null, task)
        work.subject = service.schedule(DispatchRunnable(work, 1), delay, TimeUnit.MILLISECONDS)
        return work
    }
}

/**
 * Links a scheduled task to its dispatcher (queue) and its future (subject); markDone drops the
 * future reference.
 */
class ScheduledWork(var queue: Any?, var subject: Any?, var task: Any?) {
    fun markDone() {
        subject = null
    }
}

enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }
