/*
 * Carries either a loaded typeface with its metadata buffer, or a mutation view with an overlay
 * cache used to rebuild document overlays. recalculate reads all of the view's batches once and,
 * for each document path, saves the highest batch id that touches it.
 */
package common

import android.graphics.Typeface
import core.CallContext
import java.nio.ByteBuffer
import storage.OverlayCache

class FontResult private constructor(val typeface: Typeface?, val metadata: ByteBuffer?, private val view: Any?, private val overlays: OverlayCache?) {
    constructor(typeface: Typeface, metadata: ByteBuffer) : this(typeface, metadata, null, null)

    constructor(cache: Any?, view: Any?, overlays: OverlayCache, indexes: Any?, kind: Int) : this(null, null, view, overlays)

    /**
     * Needs the second constructor: view must be a CallContext and overlays non-null, or the cast
     * or !! throws.
     */
    fun recalculate(documents: Map<String, String>) {
        val batches = (view as CallContext).items()
        for (path in documents.keys) {
            // Batches arrive in ascending id order, so the last match has the largest id; a path
            // in batches 1 and 2 saves 2. Paths no batch touches are skipped.
            val newest = batches.lastOrNull { path in it.keys() } ?: continue
            overlays!!.save(path, newest.id)
        }
    }
}
