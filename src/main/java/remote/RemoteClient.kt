package remote

/**
 * Wraps a mutable list that serves as the client's channel.
 */
class RemoteClient(val channel: MutableList<Any?>)
