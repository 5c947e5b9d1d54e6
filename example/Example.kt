/*
 * Queues two printing tasks on a runner, hands the runner to the dispatcher's executor with kind
 * 17, then schedules a 100 ms timer that prints and releases a latch.
 */
package example

import app.dispatch.DispatchRunnable
import app.dispatch.Dispatcher
import app.dispatch.TimerId
import java.util.concurrent.CountDownLatch
import queued.QueuedTask
import queues.TaskRunner

fun main() {
    val dispatcher = Dispatcher()
    val runner = TaskRunner()
    runner.pendingTasks.add(QueuedTask { println("first queued task") })
    runner.pendingTasks.add(QueuedTask { println("second queued task") })
    dispatcher.executor.execute(DispatchRunnable(runner, 17))
    val done = CountDownLatch(1)
    dispatcher.schedule(TimerId.INDEX_BACKFILL, 100, Runnable { println("scheduled task after 100 ms"); done.countDown() })
    // The dispatcher's thread is a daemon, so main must block here or the JVM could exit before
    // the timer runs.
    done.await()
}
