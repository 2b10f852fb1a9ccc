/*
 * Room table row holding a character offset per chapter of a book, keyed jointly by book and
 * chapter.
 */
package cl.selsalin.audiobook.data

import androidx.room.Entity

@Entity(primaryKeys = ["bookId", "chapterIndex"])
data class ProgressEntity(val bookId: String, val chapterIndex: Int, val charOffset: Int, val updatedAt: Long)
