/*
 * Builds the shared AppContainer at startup, then on a background thread clears temp files and
 * removes book folders the library no longer lists.
 */
package cl.selsalin.audiobook

import android.app.Application

import kotlin.concurrent.thread

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class AudiobookApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Background housekeeping: delete stale temp files and orphaned book folders.
        thread(name = "cleanup-books") {
            container.storage.cleanupTemp()
            // Blocks only this cleanup thread until the library flow emits its first book list,
            // whose ids are kept.
            val knownIds = runBlocking { container.books.observeBooks().first() }
                .map { it.id }
                .toSet()
            container.storage.cleanupOrphans(knownIds, System.currentTimeMillis())
        }
    }
}
