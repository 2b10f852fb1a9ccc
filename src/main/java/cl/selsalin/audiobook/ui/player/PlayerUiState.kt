/*
 * Bundles the current track, narration state, narration settings and remaining sleep minutes into
 * one immutable value; nullable fields default to null, the others to no-argument instances.
 */
package cl.selsalin.audiobook.ui.player

import cl.selsalin.audiobook.core.settings.NarrationSettings
import cl.selsalin.audiobook.core.speech.NarrationState
import cl.selsalin.audiobook.playback.NowPlaying

data class PlayerUiState(
    val nowPlaying: NowPlaying? = null,
    val narration: NarrationState = NarrationState(),
    val settings: NarrationSettings = NarrationSettings(),
    val sleepRemainingMin: Int? = null,
)
