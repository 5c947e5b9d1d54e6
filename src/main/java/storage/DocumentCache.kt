/*
 * Storage views over Schema: DocumentCache reads document contents by path, and OverlayCache
 * records, for its user, the largest batch id that touches each path.
 */
package storage

import auth.UserKey

class DocumentCache(private val persistence: Schema) {
    /**
     * Paths without a row are left out of the result and duplicate paths collapse to one key; each
     * path must be a String, or the cast throws once a row matches.
     */
    fun getAll(paths: Collection<*>): Map<String, String> {
        val documents = HashMap<String, String>()
        for (path in paths) {
            persistence.query("SELECT contents FROM remote_documents WHERE path = ?", path).forEach { documents[path as String] = it.getString(0) }
        }
        return documents
    }
}

class OverlayCache(private val persistence: Schema, private val user: UserKey) {
    /**
     * INSERT OR REPLACE on the (uid, path) key means a later save overwrites the earlier batch id.
     */
    fun save(path: String, batchId: Int) = persistence.execute(
        "INSERT OR REPLACE INTO document_overlays (uid, path, largest_batch_id) VALUES (?, ?, ?)", user.uid, path, batchId)
}
