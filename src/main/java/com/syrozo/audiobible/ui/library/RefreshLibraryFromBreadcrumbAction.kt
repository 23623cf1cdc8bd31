/*
 * Also calls refresh on the view model, the same call that RefreshLibraryAction makes.
 */
package com.syrozo.audiobible.ui.library

internal class RefreshLibraryFromBreadcrumbAction(private val viewModel: LibraryViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
