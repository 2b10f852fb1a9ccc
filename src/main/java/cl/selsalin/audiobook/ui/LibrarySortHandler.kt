package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.library.LibrarySort
import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega el orden elegido para la biblioteca en `LibraryViewModel.onSort`.
 */
internal class LibrarySortHandler(
    private val viewModel: LibraryViewModel,
) : (@JvmSuppressWildcards LibrarySort) -> Unit {
    override operator fun invoke(sort: LibrarySort) { viewModel.onSort(sort) }
}
