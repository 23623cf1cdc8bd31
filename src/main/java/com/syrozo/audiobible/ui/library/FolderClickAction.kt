/*
 * Wraps a folder-open callback together with one folder, so that calling this no-argument action
 * hands that folder to the callback.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.data.CatalogNode

internal class FolderClickAction(
    private val onFolder: (CatalogNode) -> Unit,
    private val folder: CatalogNode
) : () -> Unit {
    override fun invoke() = onFolder(folder)
}
