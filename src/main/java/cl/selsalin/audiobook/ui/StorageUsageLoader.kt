package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Devuelve los bytes ocupados por el almacenamiento de libros.
 */
internal class StorageUsageLoader(
    private val container: AppContainer,
) : suspend (CoroutineScope) -> Long {
    /**
     * Runs in the caller's coroutine; the byte count comes straight from
     * container.storage.usedBytes().
     */
    override suspend operator fun invoke(scope: CoroutineScope): Long = container.storage.usedBytes()
}
