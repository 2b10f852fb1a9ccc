package cl.selsalin.audiobook.core.library

import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.BookFormat
import org.junit.Assert.assertEquals
import org.junit.Test

class LibraryQueryTest {
    private val books = listOf("Oro" to "Ana Pérez", "Ñandú" to null, "Cien años de soledad" to "Gabriel García Márquez",
        "Nube" to null, "Árbol" to null).map { (t, a) -> Book(t, t, a, null, BookFormat.TXT, t, null, t, 1, 0L, null) }

    private fun titles(search: String, sort: LibrarySort = LibrarySort.RECENT) =
        LibraryQuery.apply(books, search, sort).map { it.title }

    @Test
    fun searchFoldsCaseAndAccentsAndTitleSortIsSpanish() {
        assertEquals(listOf("Cien años de soledad"), titles(" cien anos "))
        assertEquals(listOf("Cien años de soledad"), titles("MARQ"))
        assertEquals(listOf("Oro"), titles("perez"))
        assertEquals(listOf("Árbol", "Cien años de soledad", "Nube", "Ñandú", "Oro"), titles("", LibrarySort.TITLE))
    }
}
