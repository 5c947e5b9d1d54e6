/*
 * Owns the SQLite database and an executor and creates every table on construction. It hands out
 * query, write and transaction helpers, plus per-user views: a mutation queue, a backfiller and an
 * overlay cache.
 */
package storage

import android.database.sqlite.SQLiteDatabase
import auth.UserKey
import core.CallContext
import java.util.concurrent.Executor
import java.util.function.Supplier

class Schema(val db: SQLiteDatabase, val executor: Executor) {
    /**
     * Initialized before init runs, since initializers run in order; the cache only stores this
     * reference, so the tables need not exist yet.
     */
    val documentCache = DocumentCache(this)

    init {
        // Columns are untyped; only document_overlays has a primary key, on (uid, path), which
        // OverlayCache's INSERT OR REPLACE relies on to overwrite.
        for (table in listOf("data_migrations(migration_name)", "mutation_queues(uid)", "document_mutations(uid, path, batch_id)",
            "remote_documents(path, contents)", "document_overlays(uid, path, largest_batch_id, PRIMARY KEY (uid, path))",
            "target_documents(target_id, path)", "index_entries(path)")) {
            // IF NOT EXISTS makes reopening an existing database a no-op.
            db.execSQL("CREATE TABLE IF NOT EXISTS $table")
        }
    }

    fun query(sql: String, vararg args: Any?) = Query(db, sql, args)

    /**
     * execSQL binds args as given; query converts them to strings instead.
     */
    fun execute(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    /**
     * Commits only if action returns normally; on an exception setTransactionSuccessful is
     * skipped, endTransaction rolls back, and the exception propagates.
     */
    fun runTransaction(label: String, action: Supplier<*>): Any? {
        db.beginTransaction()
        try {
            return action.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns a CallContext whose items read this user's batches from this schema.
     */
    fun mutationQueueFor(key: UserKey, indexes: Any?) = CallContext(this, key, indexes)

    fun indexManagerFor(key: UserKey) = Backfiller(this)

    fun overlaysFor(key: UserKey) = OverlayCache(this, key)
}
