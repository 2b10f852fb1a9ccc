/*
 * Labelled Position with creation, update and optional deletion timestamps.
 */
package cl.selsalin.audiobook.core.model

data class Bookmark(
    val id: String,
    val position: Position,
    val label: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
