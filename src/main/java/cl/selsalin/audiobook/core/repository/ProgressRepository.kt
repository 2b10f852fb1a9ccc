/*
 * Defines reading-progress storage: every book's progress as a flow, one book's progress by id,
 * possibly null, and saving a position stamped with a time.
 */
package cl.selsalin.audiobook.core.repository

import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.model.ReadingProgress
import kotlinx.coroutines.flow.Flow

interface ProgressRepository {
    /** Última posición de lectura de cada libro. */
    fun observeAll(): Flow<List<ReadingProgress>>
    suspend fun get(bookId: String): ReadingProgress?
    suspend fun save(position: Position, now: Long)
}
