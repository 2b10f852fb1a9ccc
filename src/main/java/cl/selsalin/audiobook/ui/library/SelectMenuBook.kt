/*
 * Opens this book's menu by writing its id to menuFor, which replaces any id held before.
 */
package cl.selsalin.audiobook.ui.library

import androidx.compose.runtime.MutableState
import cl.selsalin.audiobook.core.model.Book

internal class SelectMenuBook(
    private val book: Book,
    private val menuFor: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menuFor.value = book.id
    }
}
