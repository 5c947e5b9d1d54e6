package mutations

/**
 * One mutation batch: its id and the document paths it touches, returned by keys.
 */
class Batch(val id: Int, private val paths: List<String>) {
    fun keys() = paths
}
