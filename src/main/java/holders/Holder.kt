package holders

/**
 * Wraps one value, possibly null, so it can travel as a single payload.
 */
class Holder(val value: Any?)
