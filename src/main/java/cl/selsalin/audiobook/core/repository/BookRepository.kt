package cl.selsalin.audiobook.core.repository

import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.Chapter
import kotlinx.coroutines.flow.Flow

/** Libros de la biblioteca y sus capítulos. */
interface BookRepository {
    fun observeBooks(): Flow<List<Book>>
    /**
     * Null when no book has this id.
     */
    suspend fun get(bookId: String): Book?
    /** El libro de la biblioteca con ese [contentHash], si ya existe. */
    suspend fun findByHash(contentHash: String): Book?
    suspend fun chapters(bookId: String): List<Chapter>
    /**
     * The book and its chapters are passed in one call.
     */
    suspend fun insert(book: Book, chapters: List<Chapter>)
    /**
     * Timestamps come from the caller rather than being read here.
     */
    suspend fun markOpened(bookId: String, now: Long)
    suspend fun markListened(bookId: String, now: Long)
    suspend fun delete(bookId: String)
}
