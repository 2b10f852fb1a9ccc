/*
 * Reads and writes reading progress through the Room DAO: get and observeAll map stored entities
 * to models, and save upserts a position with its timestamp.
 */
package cl.selsalin.audiobook.data

import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.model.ReadingProgress
import cl.selsalin.audiobook.core.repository.ProgressRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Implementación Room de [ProgressRepository]. */
class RoomProgressRepository(db: AppDatabase) : ProgressRepository {
    private val dao = db.progressDao()

    /**
     * Gives null when the DAO finds no row for the book.
     */
    override suspend fun get(bookId: String): ReadingProgress? = dao.get(bookId)?.toModel()

    override fun observeAll(): Flow<List<ReadingProgress>> =
        dao.observeAll().map { list -> list.map { it.toModel() } }

    override suspend fun save(position: Position, now: Long) {
        dao.upsert(ProgressEntity(position.bookId, position.chapterIndex, position.charOffset, now))
    }
}
