// Stand-in for AndroidX Lifecycle's owner, registry and events (Google's repository only).
package androidx.lifecycle

class G_2 {
    var a = 0
    var b = 0
    var c = false
    var d = false
    val f = Registry()

    class Registry {
        val events = ArrayList<m_2>()

        fun e(event: m_2) {
            events.add(event)
        }
    }
}

enum class m_2 { ON_PAUSE, ON_STOP }
