// Stand-in for Play services' Tasks API (Google's repository only): a completed task.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/**
 * Always complete here, unlike real Tasks.
 */
class Task<out T>(val result: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<in T> {
    fun onComplete(task: Task<T>)
}
