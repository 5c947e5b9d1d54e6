// Stand-in for Tika's ExternalParser stream drain (the served jar has no member `a`).
package org.apache.tika.parser.external

import java.io.InputStream

class ExternalParser {
    companion object {
        @JvmStatic
        fun a(stream: InputStream) {
            stream.use { it.readBytes() }
        }
    }
}
