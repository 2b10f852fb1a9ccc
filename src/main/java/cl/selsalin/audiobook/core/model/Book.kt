/*
 * Immutable record of an imported book: its metadata, stored file and cover paths, chapter count
 * and timestamps.
 */
package cl.selsalin.audiobook.core.model

data class Book(
    val id: String,
    val title: String,
    val author: String?,
    val language: String?,
    val format: BookFormat,
    val contentHash: String,
    val coverPath: String?,
    val filePath: String,
    val chapterCount: Int,
    val importedAt: Long,
    val lastOpenedAt: Long?,
    val lastListenedAt: Long? = null,
)
