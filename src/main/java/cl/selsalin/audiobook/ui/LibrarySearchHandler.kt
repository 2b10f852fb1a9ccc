package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega el término de búsqueda de la biblioteca en `LibraryViewModel.onSearch`.
 */
internal class LibrarySearchHandler(
    private val viewModel: LibraryViewModel,
) : (@JvmSuppressWildcards String) -> Unit {
    /**
     * Passes the term unchanged, including an empty string, to the view model.
     */
    override operator fun invoke(term: String) { viewModel.onSearch(term) }
}
