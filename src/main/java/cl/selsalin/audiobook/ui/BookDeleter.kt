package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer

/**
 * Elimina un libro mediante `AppContainer.deleteBook`, descartando su resultado.
 */
internal class BookDeleter(private val container: AppContainer) : suspend (@JvmSuppressWildcards String) -> Unit {
    /**
     * The result of deleteBook is dropped, but any exception it throws still propagates.
     */
    override suspend operator fun invoke(bookId: String) { container.deleteBook(bookId) }
}
