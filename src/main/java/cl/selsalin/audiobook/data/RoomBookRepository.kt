/*
 * Implements BookRepository on a Room database by forwarding every call to the database's book DAO
 * and converting rows to core model types on the way out and back on the way in.
 */
package cl.selsalin.audiobook.data

import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.repository.BookRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomBookRepository(db: AppDatabase) : BookRepository {
    private val dao = db.bookDao()

    /**
     * Each list the DAO flow emits is mapped row by row to Book, so collectors receive model lists
     * whenever that query emits.
     */
    override fun observeBooks(): Flow<List<Book>> = dao.observeAll().map { rows -> rows.map(BookEntity::toModel) }

    /**
     * A missing row yields null through the safe call instead of a mapped Book.
     */
    override suspend fun get(bookId: String): Book? = dao.get(bookId)?.toModel()

    override suspend fun findByHash(contentHash: String): Book? = dao.findByHash(contentHash)?.toModel()

    override suspend fun chapters(bookId: String): List<Chapter> = dao.chapters(bookId).map(ChapterEntity::toModel)

    override suspend fun insert(book: Book, chapters: List<Chapter>) {
        // The book and all its chapters are converted and handed to the DAO together in one call.
        dao.insert(book.toEntity(), chapters.map(Chapter::toEntity))
    }

    override suspend fun delete(bookId: String) {
        dao.delete(bookId)
    }

    override suspend fun markOpened(bookId: String, now: Long) {
        dao.markOpened(bookId, now)
    }

    override suspend fun markListened(bookId: String, now: Long) {
        dao.markListened(bookId, now)
    }
}
