/*
 * A no-argument action that calls refresh on the view model.
 */
package com.syrozo.audiobible.ui.library

internal class RefreshLibraryAction(private val viewModel: LibraryViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
