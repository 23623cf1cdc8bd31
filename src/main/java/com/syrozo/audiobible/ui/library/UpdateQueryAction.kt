/*
 * Forwards each new query string unchanged to the view model's updateQuery.
 */
package com.syrozo.audiobible.ui.library

internal class UpdateQueryAction(private val viewModel: LibraryViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateQuery(query)
}
