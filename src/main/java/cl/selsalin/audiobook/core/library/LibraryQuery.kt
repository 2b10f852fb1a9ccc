package cl.selsalin.audiobook.core.library

import cl.selsalin.audiobook.core.model.Book
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Búsqueda y orden de la biblioteca sobre datos ya en memoria. La búsqueda
 * compara título y autor sin distinguir mayúsculas; el orden por título/autor
 * usa una `Collator`.
 */
object LibraryQuery {

    private val collator: Collator = Collator.getInstance(Locale.forLanguageTag("es"))
    private val marks = Regex("""\p{M}+""")

    fun apply(books: List<Book>, search: String, sort: LibrarySort): List<Book> {
        val q = fold(search.trim())
        val filtered = if (q.isEmpty()) books else books.filter {
            fold(it.title).contains(q) || fold(it.author.orEmpty()).contains(q)
        }
        return when (sort) {
            LibrarySort.RECENT -> filtered.sortedByDescending { it.lastOpenedAt ?: it.importedAt }
            LibrarySort.TITLE -> filtered.sortedWith(compareBy(collator) { it.title })
            LibrarySort.AUTHOR -> filtered.sortedWith(
                compareBy<Book> { it.author == null }.thenBy(collator) { it.author.orEmpty() },
            )
        }
    }

    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(marks, "").lowercase(Locale.ROOT)
}
