// Stand-in for AndroidX Activity's action holders (Google's repository only).
package androidx.activity

class n_2 {
    var b: Runnable? = null
}

class p_2(private val action: Runnable) {
    companion object {
        @JvmStatic
        fun a(p: p_2) = p.action.run()
    }
}
