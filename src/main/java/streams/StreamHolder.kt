package streams

/**
 * Wraps one stream reference as a single payload.
 */
class StreamHolder(val stream: Any?)
