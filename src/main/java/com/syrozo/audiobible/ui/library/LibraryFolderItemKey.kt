/*
 * Passed as contentType for the folder rows in Catalog's lazy list.
 */
package com.syrozo.audiobible.ui.library

/**
 * Always returns null, whatever item it receives.
 */
internal object LibraryFolderItemKey : (Any?) -> Nothing? {
    override fun invoke(node: Any?): Nothing? = null
}
