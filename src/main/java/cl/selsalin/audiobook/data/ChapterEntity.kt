/*
 * Room table of chapters with composite key bookId plus index; pdfStartPage may be null.
 */
package cl.selsalin.audiobook.data

import androidx.room.Entity

@Entity(primaryKeys = ["bookId", "index"])
data class ChapterEntity(
    val bookId: String,
    val index: Int,
    val title: String,
    val textPath: String,
    val charLength: Int,
    val pdfStartPage: Int?,
)
