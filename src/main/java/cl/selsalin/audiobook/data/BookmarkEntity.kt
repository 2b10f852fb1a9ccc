/*
 * Room table of bookmarks keyed by id alone; deletedAt is the only nullable column.
 */
package cl.selsalin.audiobook.data

import androidx.room.Entity

@Entity(primaryKeys = ["id"])
data class BookmarkEntity(
    val id: String,
    val bookId: String,
    val chapterIndex: Int,
    val charOffset: Int,
    val label: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
