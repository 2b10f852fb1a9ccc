/*
 * Stores reader preferences: observe them as a flow, replace them with update.
 */
package cl.selsalin.audiobook.core.settings

import kotlinx.coroutines.flow.Flow

interface ReaderSettingsStore {
    val settings: Flow<ReaderSettings>

    suspend fun update(settings: ReaderSettings)
}
