/*
 * Serial call queue: advance runs the next call only when none is in flight, marking busy first;
 * an empty queue leaves busy unchanged.
 */
package calls

import java.util.ArrayDeque

class PendingCall(val owner: CallQueue)

class CallQueue {
    var busy = false
    val calls = ArrayDeque<Runnable>()

    fun advance() {
        if (!busy) {
            val next = calls.poll() ?: return
            busy = true
            next.run()
        }
    }
}
