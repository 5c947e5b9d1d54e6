/*
 * Tracks a numeric connectivity state and a pending timeout; report logs at warning level through
 * Helpers.log.
 */
package remote

import util.Helpers

class ConnectivityTracker {
    var state = 0
    var timeoutTask: Any? = null

    fun report(message: String) = Helpers.log(2, "ConnectivityTracker", "%s", message)

    fun updateState(newState: Int) {
        state = newState
    }
}
