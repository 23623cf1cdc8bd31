/*
 * A no-argument action that asks the view model to navigate to root.
 */
package com.syrozo.audiobible.ui.library

internal class NavigateToRootAction(private val viewModel: LibraryViewModel) : () -> Unit {
    override fun invoke() = viewModel.navigateToRoot()
}
