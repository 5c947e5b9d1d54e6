/*
 * Logging, trace-section naming and font-metadata helpers. log formats its message and writes
 * debug for level 1, warning otherwise; sectionName caps names at 127 characters; readMetadata
 * walks a font's table directory for one tagged table and a tagged entry inside it, returning a
 * slice over that entry's bytes.
 */
package util

import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer

object Helpers {
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }

    fun sectionName(name: String) = name.take(127)

    fun readMetadata(buffer: ByteBuffer): ByteBuffer {
        // duplicate shares the bytes but has its own position and limit, so the caller's buffer is
        // not moved; offsets below are absolute indexes.
        val font = buffer.duplicate()
        // Table count is the short at offset 4; records start at 12 and are 16 bytes each, so
        // table 2 sits at 44 and its offset field at 52.
        for (table in 0 until font.getShort(4).toInt()) {
            val record = 12 + 16 * table
            if (font.getInt(record) != 0x6D657461) continue
            val meta = font.getInt(record + 8)
            // The entry count is at table offset 12; entries are 12 bytes from table offset 16.
            for (map in 0 until font.getInt(meta + 12)) {
                val entry = meta + 16 + 12 * map
                if (font.getInt(entry) == 0x456D6A69) {
                    // Entry offset and length are relative to the table; a table at 100 with an
                    // entry giving offset 20 and length 8 yields bytes 120 to 127.
                    font.position(meta + font.getInt(entry + 4))
                    font.limit(font.position() + font.getInt(entry + 8))
                    return font.slice()
                }
            }
        }
        // Reached when no table or entry matches, including a zero table count; offsets out of
        // range throw from getInt first.
        throw IOException("Cannot read metadata.")
    }
}
