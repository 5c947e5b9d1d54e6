/*
 * Reads a user's mutation batches from the schema, grouping document_mutations rows for the uid
 * into Batch objects in ascending batch_id order.
 */
package core

import auth.UserKey
import mutations.Batch
import storage.Schema

class CallContext(val client: Any?, val function: Any?, val queue: Any?) {
    fun items(): ArrayList<Batch> {
        // LinkedHashMap keeps first-seen order, which follows the ORDER BY; rows (1,a), (1,b),
        // (2,a) give batch 1 with [a, b] and batch 2 with [a]. client must be a Schema and
        // function a UserKey.
        val batches = LinkedHashMap<Int, ArrayList<String>>()
        (client as Schema).query("SELECT batch_id, path FROM document_mutations WHERE uid = ? ORDER BY batch_id", (function as UserKey).uid)
            .forEach { batches.getOrPut(it.getInt(0)) { ArrayList() }.add(it.getString(1)) }
        return batches.mapTo(ArrayList()) { Batch(it.key, it.value) }
    }
}
