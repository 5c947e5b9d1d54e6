/*
 * Picks the font that best matches a requested style and builds a Typeface from that font's file.
 */
package typefaces

import android.content.Context
import android.graphics.Typeface
import android.provider.FontsContract
import kotlin.math.abs

class TypefaceSupport {
    fun createFromFontInfo(context: Context, fonts: Array<FontsContract.FontInfo>, style: Int): Typeface? {
        // Bold asks for weight 700, anything else for 400.
        val weight = if (style and Typeface.BOLD != 0) 700 else 400
        val italic = style and Typeface.ITALIC != 0
        // An italic mismatch adds 1000, more than any weight gap between weights in the 1 to 1000
        // range, so matching slant wins; for bold upright, a 700 italic scores 1000 and a 400
        // upright scores 300. An empty array returns null.
        val font = fonts.minByOrNull { abs(it.weight - weight) + if (it.isItalic == italic) 0 else 1000 } ?: return null
        // Returns null if the font's URI cannot be opened.
        return context.contentResolver.openFileDescriptor(font.uri, "r")?.use { Typeface.Builder(it.fileDescriptor).build() }
    }

    companion object {
        val impl = TypefaceSupport()
    }
}
