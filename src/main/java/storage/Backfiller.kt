/*
 * Indexes every remote document path that index_entries lacks and returns how many were added.
 */
package storage

class Backfiller(val persistence: Schema) {
    fun backfill(): Int {
        // Paths are collected first so the inserts do not run while the query cursor is open; with
        // 'a' indexed and documents a to d, it inserts b, c and d and returns 3.
        val paths = ArrayList<String>()
        persistence.query("SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)").forEach { paths.add(it.getString(0)) }
        for (path in paths) {
            persistence.execute("INSERT INTO index_entries (path) VALUES (?)", path)
        }
        return paths.size
    }

    companion object {
        /**
         * Milliseconds between backfill runs.
         */
        val backfillDelay = 60_000L
    }
}
