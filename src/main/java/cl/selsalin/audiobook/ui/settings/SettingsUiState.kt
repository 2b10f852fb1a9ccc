/*
 * Holds one immutable snapshot of the settings screen. Every field has a default, so an empty
 * instance is the state shown before any data arrives.
 */
package cl.selsalin.audiobook.ui.settings

import cl.selsalin.audiobook.core.settings.AppTheme
import cl.selsalin.audiobook.core.settings.NarrationSettings
import cl.selsalin.audiobook.core.speech.Voice

data class SettingsUiState(
    val narration: NarrationSettings = NarrationSettings(),
    val voices: List<Voice> = emptyList(),
    val theme: AppTheme = AppTheme.SYSTEM,
    /** Bytes en uso. */
    val usedBytes: Long = 0L,
    /** Feedback de una acción; null = nada. */
    val message: String? = null,
)
