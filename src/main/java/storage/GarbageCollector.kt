/*
 * Deletes remote documents that no target and no pending mutation refer to, and reports how many
 * were deleted.
 */
package storage

class GarbageCollector(val persistence: Schema) {
    fun collect(): CollectionResult {
        // One shared clause keeps the count and the delete on the same rows; with a target on 'c'
        // and mutations on a, x and b, only 'd' matches.
        val unused = "FROM remote_documents WHERE path NOT IN (SELECT path FROM target_documents) AND path NOT IN (SELECT path FROM document_mutations)"
        var count = 0
        persistence.query("SELECT COUNT(*) $unused").forEach { count = it.getInt(0) }
        persistence.execute("DELETE $unused")
        return CollectionResult(count)
    }
}

class CollectionResult(val documentsRemoved: Int)

class GcScheduler {
    companion object {
        /**
         * Milliseconds between garbage-collection runs.
         */
        val collectionDelay = 300_000L
    }
}
