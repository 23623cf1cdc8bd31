/*
 * A key function that returns null for every search item it is given.
 */
package com.syrozo.audiobible.ui.library

internal object LibrarySearchItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
