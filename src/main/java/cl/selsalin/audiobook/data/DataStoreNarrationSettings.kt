/*
 * Maps narration settings to and from two Preferences DataStore keys, clamping values both on read
 * and on write. Reading emits a fresh settings value whenever the store's data changes.
 */
package cl.selsalin.audiobook.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import cl.selsalin.audiobook.core.settings.NarrationSettings
import cl.selsalin.audiobook.core.settings.NarrationSettingsStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Persists narration settings in Preferences DataStore.
class DataStoreNarrationSettings(
    private val store: DataStore<Preferences>,
) : NarrationSettingsStore {

    private val voiceId = stringPreferencesKey("voice_id")
    private val rate = floatPreferencesKey("rate")
    /**
     * Supplies the rate used when no rate has been stored.
     */
    private val defaults = NarrationSettings()

    /**
     * A missing voice key yields a null voiceId, left unset rather than defaulted.
     */
    override val settings: Flow<NarrationSettings> = store.data.map { prefs ->
        NarrationSettings(
            voiceId = prefs[voiceId],
            rate = prefs[rate] ?: defaults.rate,
        ).clamped()
    }

    override suspend fun update(settings: NarrationSettings) {
        // Clamping first means the stored values are the clamped ones, not the caller's raw input.
        val s = settings.clamped()
        // A null voiceId removes the key, so later reads see null again.
        store.edit { prefs ->
            if (s.voiceId == null) prefs.remove(voiceId) else prefs[voiceId] = s.voiceId
            prefs[rate] = s.rate
        }
    }
}
