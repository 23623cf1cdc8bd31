package com.syrozo.audiobible.ui.library

/**
 * Always returns null for every item, like LibraryContentItemKeyOne.
 */
internal object LibraryContentItemKeyFive : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
