// Stand-in for AndroidX Fragment's menu host (Google's repository only).
package androidx.fragment.app

import android.app.Activity

class L_2(private val activity: Activity) {
    fun invalidateMenu() = activity.invalidateOptionsMenu()
}
