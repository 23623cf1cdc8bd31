/*
 * Binds one file and its list of files to a play callback, so calling this no-argument action
 * passes both to that callback.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.data.CatalogNode

internal class PlayFileAction(
    private val onPlayFile: (CatalogNode, List<CatalogNode>) -> Unit,
    private val file: CatalogNode,
    private val files: List<CatalogNode>
) : () -> Unit {
    override fun invoke() = onPlayFile(file, files)
}
