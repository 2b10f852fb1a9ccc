/*
 * Maps ReaderSettings to three Preferences DataStore keys and back. Both directions pass through
 * clamped, so what is written and what is emitted share the same bounds. Reads rebuild the whole
 * object on every store change; update overwrites all three keys together.
 */
package cl.selsalin.audiobook.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import cl.selsalin.audiobook.core.settings.AppTheme
import cl.selsalin.audiobook.core.settings.ReaderSettings
import cl.selsalin.audiobook.core.settings.ReaderSettingsStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Persists reader settings in Preferences DataStore.
class DataStoreReaderSettings(
    private val store: DataStore<Preferences>,
) : ReaderSettingsStore {

    /**
     * These key names are the stored identity. Renaming one leaves old values unread, and that
     * setting falls back to its default.
     */
    private val fontSize = intPreferencesKey("font_size_sp")
    private val lineHeight = floatPreferencesKey("line_height")
    private val theme = stringPreferencesKey("theme")
    /**
     * A fresh ReaderSettings supplies the value for any key that was never written.
     */
    private val defaults = ReaderSettings()

    /**
     * Missing values fall back to the defaults, and an unknown theme name to the default theme;
     * clamping on read also bounds values stored earlier.
     */
    override val settings: Flow<ReaderSettings> = store.data.map { prefs ->
        ReaderSettings(
            fontSizeSp = prefs[fontSize] ?: defaults.fontSizeSp,
            lineHeight = prefs[lineHeight] ?: defaults.lineHeight,
            theme = AppTheme.entries.firstOrNull { it.name == prefs[theme] } ?: defaults.theme,
        ).clamped()
    }

    override suspend fun update(settings: ReaderSettings) {
        // Clamping before the write means the stored values already match what settings will emit
        // after reading them back.
        val s = settings.clamped()
        store.edit { prefs ->
            prefs[fontSize] = s.fontSizeSp
            prefs[lineHeight] = s.lineHeight
            // The theme is stored by its constant name and matched back against AppTheme.entries.
            prefs[theme] = s.theme.name
        }
    }
}
