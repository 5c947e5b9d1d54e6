/*
 * Serves two roles: as a Supplier it runs garbage collection on owner, and as a completion
 * listener it commits entry's buffered writes only when the task succeeded, so a failed task's
 * writes never reach the channel.
 */
package handlers

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.function.Supplier
import results.TaskResult
import storage.GarbageCollector

class Callback(val kind: Int, val owner: Any?, val entry: Any?) : Supplier<Any?>, OnCompleteListener<Any?> {
    override fun get(): Any? = (owner as GarbageCollector).collect()

    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) {
            (entry as TaskResult).commit()
        }
    }
}
