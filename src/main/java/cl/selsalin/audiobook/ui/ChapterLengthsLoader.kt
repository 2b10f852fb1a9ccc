package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer

/**
 * Carga los largos en caracteres de los capítulos de un libro a través de
 * `BookRepository`.
 */
internal class ChapterLengthsLoader(
    private val container: AppContainer,
) : suspend (@JvmSuppressWildcards String) -> List<Int> {
    /**
     * Keeps the order of chapters(bookId): lengths 1200 then 800 give [1200, 800]. No chapters
     * gives an empty list.
     */
    override suspend operator fun invoke(bookId: String): List<Int> {
        val chapters = container.books.chapters(bookId)
        return chapters.map { it.charLength }
    }
}
