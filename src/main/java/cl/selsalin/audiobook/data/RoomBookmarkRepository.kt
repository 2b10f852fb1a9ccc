/*
 * Stores bookmarks through the Room DAO: observe maps each emitted entity list to models, add
 * creates a bookmark under a random UUID and inserts a matching entity, and softDelete hands the
 * id and time to the DAO.
 */
package cl.selsalin.audiobook.data

import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.repository.BookmarkRepository
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Implementación Room de [BookmarkRepository]. */
class RoomBookmarkRepository(db: AppDatabase) : BookmarkRepository {
    private val dao = db.bookmarkDao()

    override fun observe(bookId: String): Flow<List<Bookmark>> =
        dao.observe(bookId).map { list -> list.map { it.toModel() } }

    override suspend fun add(position: Position, label: String, now: Long): Bookmark {
        // Both timestamp fields take now and the last field starts null; the entity repeats these
        // same values so the returned model matches the stored row.
        val bookmark = Bookmark(UUID.randomUUID().toString(), position, label, now, now, null)
        dao.insert(
            BookmarkEntity(
                bookmark.id,
                position.bookId,
                position.chapterIndex,
                position.charOffset,
                label,
                now,
                now,
                null,
            ),
        )
        return bookmark
    }

    override suspend fun softDelete(id: String, now: Long) {
        dao.softDelete(id, now)
    }
}
