package markers

/**
 * Empty tag type with no state or behavior.
 */
class EntryTag
