package results

/**
 * Buffers writes and appends them to the shared channel on commit; writes is not cleared, so a
 * second commit appends them again.
 */
class TaskResult(private val channel: MutableList<Any?>) {
    val writes = ArrayList<Any?>()

    fun commit() {
        channel.addAll(writes)
    }
}
