/*
 * Holds a Schema; PostedTask re-dispatches its payload wrapped in a Holder with kind 21.
 */
package common

import app.dispatch.DispatchRunnable
import holders.Holder
import storage.Schema

class DatabaseHolder(val host: Schema)

class PostedTask(val payload: Any, val kind: Int) : Runnable {
    override fun run() {
        DispatchRunnable(Holder(payload), 21).run()
    }
}
