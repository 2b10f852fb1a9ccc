package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DurationReader(private val container: AppContainer) {
    /**
     * readDuration runs on the IO dispatcher, so callers on the main thread never block.
     */
    suspend operator fun invoke(): Long = withContext(Dispatchers.IO) { readDuration(container) }
}
