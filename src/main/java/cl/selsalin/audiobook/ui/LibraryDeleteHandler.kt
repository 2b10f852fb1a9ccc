package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega la eliminación de un libro en `LibraryViewModel.onDelete`.
 */
internal class LibraryDeleteHandler(
    private val viewModel: LibraryViewModel,
) : (@JvmSuppressWildcards String) -> Unit {
    /**
     * The bookId is forwarded unchanged; this handler does not check it exists.
     */
    override operator fun invoke(bookId: String) { viewModel.onDelete(bookId) }
}
