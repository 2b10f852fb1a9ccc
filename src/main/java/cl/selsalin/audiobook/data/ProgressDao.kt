package cl.selsalin.audiobook.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgressDao {
    /** The book's latest position, over all its chapters. */
    @Query("SELECT * FROM ProgressEntity WHERE bookId = :bookId ORDER BY updatedAt DESC LIMIT 1")
    suspend fun get(bookId: String): ProgressEntity?

    /** The latest position of each book. */
    @Query(
        "SELECT * FROM ProgressEntity p WHERE updatedAt = " +
            "(SELECT MAX(updatedAt) FROM ProgressEntity WHERE bookId = p.bookId)",
    )
    fun observeAll(): Flow<List<ProgressEntity>>

    @Upsert
    suspend fun upsert(progress: ProgressEntity)
}
