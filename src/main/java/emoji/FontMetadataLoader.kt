/*
 * Holds a font file URI and a callback for load results. fetchFont probes the URI by opening and
 * closing it and reports OK or font-not-found in a FontInfo; cleanUp clears the callback under the
 * lock.
 */
package emoji

import android.content.Context
import android.net.Uri
import android.provider.FontsContract
import common.FontResult

class FontMetadataLoader(val context: Context, private val uri: Uri) {
    /**
     * Guards callback, so clearing it cannot interleave with other code that holds this lock.
     */
    val lock = Any()
    var callback: Callback? = null

    interface Callback {
        fun onLoaded(result: FontResult)

        fun onFailed(error: Throwable)
    }

    fun fetchFont(): FontsContract.FontInfo {
        val code = try {
            // Any failure, including a null descriptor hitting !!, becomes font-not-found instead
            // of an exception.
            context.contentResolver.openFileDescriptor(uri, "r")!!.close()
            FontsContract.Columns.RESULT_CODE_OK
        } catch (error: Exception) {
            FontsContract.Columns.RESULT_CODE_FONT_NOT_FOUND
        }
        // TTC index 0, no variation axes, weight 400, upright.
        return FontsContract.FontInfo(uri, 0, null, 400, false, code)
    }

    fun cleanUp() {
        synchronized(lock) {
            callback = null
        }
    }
}
