/*
 * Bookmark rows are never removed here. softDelete only stamps deletedAt and updatedAt with the
 * same time, and that is enough to drop the row from what observe emits.
 */
package cl.selsalin.audiobook.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    /** The book's bookmarks that are not soft-deleted, oldest first. */
    @Query("SELECT * FROM BookmarkEntity WHERE bookId = :bookId AND deletedAt IS NULL ORDER BY createdAt")
    fun observe(bookId: String): Flow<List<BookmarkEntity>>

    @Insert
    suspend fun insert(bookmark: BookmarkEntity)

    @Query("UPDATE BookmarkEntity SET deletedAt = :now, updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: String, now: Long)
}
