package d

/**
 * A marker compared by identity; the name only tells markers apart when read in a debugger.
 */
class Symbol(@Suppress("UNUSED_PARAMETER") name: String)
