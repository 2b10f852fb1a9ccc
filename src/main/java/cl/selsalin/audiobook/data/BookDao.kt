/*
 * Room queries for the books table and for the chapter, progress and bookmark rows keyed by a book
 * id. Reads are one-shot suspend lookups, except observeAll, which is a Flow. The two
 * transactional methods group single statements: insert writes the book, then its chapters, and
 * delete clears the three child tables before the book row.
 */
package cl.selsalin.audiobook.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    /**
     * Room re-runs this and emits a new list each time the books table changes.
     */
    @Query("SELECT * FROM books")
    fun observeAll(): Flow<List<BookEntity>>

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun get(id: String): BookEntity?

    @Query("SELECT * FROM books WHERE contentHash = :hash LIMIT 1")
    suspend fun findByHash(hash: String): BookEntity?

    @Query("SELECT * FROM ChapterEntity WHERE bookId = :bookId ORDER BY `index`")
    suspend fun chapters(bookId: String): List<ChapterEntity>

    @Insert
    suspend fun insertBook(book: BookEntity)

    @Insert
    suspend fun insertChapters(chapters: List<ChapterEntity>)

    /** The book and its chapters are written together or not at all. */
    @Transaction
    suspend fun insert(book: BookEntity, chapters: List<ChapterEntity>) {
        // If insertChapters throws, the transaction rolls back the book row as well.
        insertBook(book)
        insertChapters(chapters)
    }

    /**
     * An unknown id updates zero rows and raises no error; markListened behaves the same way.
     */
    @Query("UPDATE books SET lastOpenedAt = :now WHERE id = :id")
    suspend fun markOpened(id: String, now: Long)

    @Query("UPDATE books SET lastListenedAt = :now WHERE id = :id")
    suspend fun markListened(id: String, now: Long)

    @Query("DELETE FROM books WHERE id = :id")
    suspend fun deleteBook(id: String)

    @Query("DELETE FROM ChapterEntity WHERE bookId = :id")
    suspend fun deleteChapters(id: String)

    @Query("DELETE FROM ProgressEntity WHERE bookId = :id")
    suspend fun deleteProgress(id: String)

    @Query("DELETE FROM BookmarkEntity WHERE bookId = :id")
    suspend fun deleteBookmarks(id: String)

    /** Removes the book with its chapters, progress and bookmarks. */
    @Transaction
    suspend fun delete(id: String) {
        // The book row goes last. If any of the four deletes throws, all four are rolled back.
        deleteChapters(id)
        deleteProgress(id)
        deleteBookmarks(id)
        deleteBook(id)
    }
}
