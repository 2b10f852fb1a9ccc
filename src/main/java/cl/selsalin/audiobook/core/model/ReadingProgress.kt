/*
 * A Position paired with the Long time it was updated.
 */
package cl.selsalin.audiobook.core.model

data class ReadingProgress(
    val position: Position,
    val updatedAt: Long,
)
