package com.syrozo.audiobible.ui.library

/**
 * Always returns null, whatever item it receives.
 */
internal object LibraryContentItemKeyOne : (Any?) -> Nothing? {
    override fun invoke(node: Any?): Nothing? = null
}
