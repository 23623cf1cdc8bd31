/*
 * Forwards the tapped breadcrumb index unchanged to the view model's navigateToBreadcrumb.
 */
package com.syrozo.audiobible.ui.library

internal class NavigateToBreadcrumbAction(private val viewModel: LibraryViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.navigateToBreadcrumb(index)
}
