/*
 * Wraps a raw SQL query and its arguments; forEach walks each row and closes the cursor
 * afterwards. RowHandler with kind 1 sets a flag when a row's first column reads BUILD_OVERLAYS.
 */
package storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.function.Consumer

class Query(private val db: SQLiteDatabase, private val sql: String, private val args: Array<out Any?>) {
    /**
     * Arguments are bound as strings through toString, so a null argument becomes the text "null".
     */
    fun cursor(): Cursor = db.rawQuery(sql, Array(args.size) { args[it].toString() })

    fun forEach(consumer: Consumer<Cursor>) {
        // use closes the cursor even if the consumer throws.
        cursor().use {
            while (it.moveToNext()) {
                consumer.accept(it)
            }
        }
    }
}

/**
 * Writes into flags[0], so the caller reads the answer from its own array after the query.
 */
class RowHandler(private val flags: Array<Boolean>, private val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        if (kind == 1 && row.getString(0) == "BUILD_OVERLAYS") {
            flags[0] = true
        }
    }
}
