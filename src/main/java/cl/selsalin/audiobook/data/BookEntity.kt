package cl.selsalin.audiobook.data

import androidx.room.Entity

/**
 * A library book as stored; format holds the BookFormat constant name, and lastListenedAt came in
 * with version 2.
 */
@Entity(tableName = "books", primaryKeys = ["id"])
data class BookEntity(
    val id: String,
    val title: String,
    val author: String?,
    val language: String?,
    val format: String,
    val contentHash: String,
    val coverPath: String?,
    val filePath: String,
    val chapterCount: Int,
    val importedAt: Long,
    val lastOpenedAt: Long?,
    val lastListenedAt: Long?,
)
