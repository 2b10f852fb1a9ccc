/*
 * Open action that forwards only the book's id to onOpen and leaves the menu state unchanged.
 */
package cl.selsalin.audiobook.ui.library

import cl.selsalin.audiobook.core.model.Book

internal class OpenBook(
    private val onOpen: (String) -> Unit,
    private val book: Book,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(book.id)
    }
}
