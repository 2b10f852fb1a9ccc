/*
 * Builds the two dropdown entries for one book. Each is wired to a remembered callback object that
 * first closes the menu through the shared menuFor state.
 */
package cl.selsalin.audiobook.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cl.selsalin.audiobook.core.model.Book

// Entries of a book's dropdown menu: listen now, then delete.
@Composable
internal fun ColumnScope.BookMenuItems(
    listenNow: (String) -> Unit,
    book: Book,
    menuFor: MutableState<String?>,
    toDelete: MutableState<Book?>,
) {
    DropdownMenuItem(
        text = { Text("Escuchar ahora") },
        onClick = remember(listenNow, book) { ListenNowBook(listenNow, book, menuFor) },
    )
    DropdownMenuItem(
        text = { Text("Eliminar") },
        onClick = remember(book) { DeleteBook(book, menuFor, toDelete) },
    )
}
