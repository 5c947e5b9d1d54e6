/*
 * Supplier whose get runs backfill on its owner, which must be a Backfiller or the cast throws.
 */
package actions

import java.util.function.Supplier
import storage.Backfiller

class Action(val owner: Any, val kind: Int) : Supplier<Any?> {
    override fun get(): Any? = (owner as Backfiller).backfill()
}
