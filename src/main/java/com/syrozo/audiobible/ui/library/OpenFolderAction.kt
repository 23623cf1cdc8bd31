/*
 * Passes the chosen catalog node to the view model's openFolder, so the view model does the actual
 * opening.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.data.CatalogNode

internal class OpenFolderAction(private val viewModel: LibraryViewModel) : (CatalogNode) -> Unit {
    override fun invoke(node: CatalogNode) = viewModel.openFolder(node)
}
