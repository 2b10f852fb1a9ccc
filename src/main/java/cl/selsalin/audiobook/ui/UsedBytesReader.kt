package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UsedBytesReader(private val container: AppContainer) : suspend () -> Long {
    /**
     * readUsedBytes runs on the IO dispatcher, so callers on the main thread never block.
     */
    override suspend operator fun invoke(): Long = withContext(Dispatchers.IO) { readUsedBytes(container) }
}

/** Bytes the books take on disk; walks the whole tree, so call it off the main thread. */
internal fun readUsedBytes(container: AppContainer): Long = container.storage.usedBytes()
