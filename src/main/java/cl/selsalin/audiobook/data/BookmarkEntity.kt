package cl.selsalin.audiobook.data

/**
 * A bookmark's position is a chapter index plus a character offset; deletedAt may be null.
 */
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
