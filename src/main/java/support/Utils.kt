/*
 * check throws IllegalStateException with the message when the condition is false. mapFile
 * memory-maps a content URI's whole file read-only, returning null if it cannot be opened or an
 * IOException occurs.
 */
package support

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object Utils {
    fun check(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }

    fun mapFile(context: Context, uri: Uri): ByteBuffer? = try {
        // The mapping stays valid after use closes the descriptor and its channel.
        context.contentResolver.openFileDescriptor(uri, "r")?.use {
            val channel = FileInputStream(it.fileDescriptor).channel
            channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
        }
    } catch (error: IOException) {
        null
    }
}
