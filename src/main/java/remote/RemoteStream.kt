/*
 * State for a remote stream on a dispatcher: a lifecycle state, a backoff whose reset returns to
 * its base delay, and a pending health-check handle. StreamAction kind 1 acts as the health-check
 * timer, clearing the handle and promoting an Open stream to Healthy.
 */
package remote

import app.dispatch.Dispatcher

class RemoteStream(val queue: Dispatcher) {
    var state = StreamState.Initial
    val backoff = Backoff(1_000L)
    var healthCheck: Any? = null

    companion object {
        /**
         * Shared by every stream in the process, so changing it affects all of them.
         */
        var healthCheckDelay = 10_000L
    }
}

enum class StreamState { Initial, Open, Healthy }

class Backoff(private val baseDelay: Long) {
    var currentDelay = baseDelay

    fun reset() {
        currentDelay = baseDelay
    }
}

class StreamAction(private val stream: RemoteStream, private val kind: Int) : Runnable {
    override fun run() {
        // Other kinds do nothing.
        if (kind == 1) {
            stream.healthCheck = null
            // Only Open is promoted; an Initial stream stays Initial.
            if (stream.state == StreamState.Open) {
                stream.state = StreamState.Healthy
            }
        }
    }
}
