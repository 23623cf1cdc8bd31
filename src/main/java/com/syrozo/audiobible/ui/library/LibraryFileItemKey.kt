/*
 * Passed as contentType for the file rows in Catalog's lazy list.
 */
package com.syrozo.audiobible.ui.library

/**
 * Always returns null for every item, like LibraryFolderItemKey.
 */
internal object LibraryFileItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
