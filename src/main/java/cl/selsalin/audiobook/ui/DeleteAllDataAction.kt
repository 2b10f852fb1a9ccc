/*
 * Exposes the container's delete-all-data operation as a suspending function that returns its
 * Boolean result.
 */
package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer

internal class DeleteAllDataAction(private val container: AppContainer) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean = container.deleteAllData()
}
