package listeners

/**
 * Mutable listener flags: closed, and cancelled, which Subscription.cancel sets.
 */
class ListenerState {
    var closed = false
    var cancelled = false
}
