/*
 * Defines bookmark storage: observe a book's bookmarks as a flow, add one at a position with a
 * label and time, and soft-delete by id.
 */
package cl.selsalin.audiobook.core.repository

import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.core.model.Position
import kotlinx.coroutines.flow.Flow

interface BookmarkRepository {
    fun observe(bookId: String): Flow<List<Bookmark>>
    suspend fun add(position: Position, label: String, now: Long): Bookmark
    suspend fun softDelete(id: String, now: Long)
}
