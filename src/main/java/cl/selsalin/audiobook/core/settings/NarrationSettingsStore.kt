/*
 * Stores narration preferences: observe them as a flow, replace them with update.
 */
package cl.selsalin.audiobook.core.settings

import kotlinx.coroutines.flow.Flow

interface NarrationSettingsStore {
    val settings: Flow<NarrationSettings>

    suspend fun update(settings: NarrationSettings)
}
