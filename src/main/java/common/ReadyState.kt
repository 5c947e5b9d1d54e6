/*
 * Small state holders: a ready state with a cancellable subscription and a pending value, a
 * controller that runs its next step on proceed, and a garbage-collection run's state.
 */
package common

import listeners.ListenerState

class ReadyState(var subscription: Subscription?, var pending: Any?) {
    class Subscription(val listener: Any) {
        /**
         * listener must be a ListenerState or the cast throws.
         */
        fun cancel() {
            (listener as ListenerState).cancelled = true
        }
    }
}

class SessionController(private val next: Runnable) {
    fun proceed() = next.run()
}

class CollectionState(val collector: Any?, val scheduler: Any?, val queue: Any?) {
    var started = false
    var scheduledTask: Any? = null
}
