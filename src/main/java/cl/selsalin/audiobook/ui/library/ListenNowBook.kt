/*
 * Listen-now action that sets menuFor to null to close the open menu, then passes only the book's
 * id to the listenNow callback.
 */
package cl.selsalin.audiobook.ui.library

import androidx.compose.runtime.MutableState
import cl.selsalin.audiobook.core.model.Book

internal class ListenNowBook(
    private val listenNow: (String) -> Unit,
    private val book: Book,
    private val menuFor: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menuFor.value = null
        listenNow(book.id)
    }
}
