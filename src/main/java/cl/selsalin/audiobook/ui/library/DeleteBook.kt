/*
 * Delete action that sets menuFor to null to close the open menu, then stores the whole book in
 * toDelete for whatever observes that state.
 */
package cl.selsalin.audiobook.ui.library

import androidx.compose.runtime.MutableState
import cl.selsalin.audiobook.core.model.Book

internal class DeleteBook(
    private val book: Book,
    private val menuFor: MutableState<String?>,
    private val toDelete: MutableState<Book?>,
) : Function0<Unit> {
    override fun invoke() {
        menuFor.value = null
        toDelete.value = book
    }
}
