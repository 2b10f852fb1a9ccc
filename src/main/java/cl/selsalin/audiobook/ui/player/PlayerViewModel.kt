package cl.selsalin.audiobook.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cl.selsalin.audiobook.core.settings.NarrationSettingsStore
import cl.selsalin.audiobook.core.speech.SleepTimer
import cl.selsalin.audiobook.playback.NarrationPort
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Reproductor de la pantalla del libro: lo que suena, el estado de la narración, la velocidad y los
 * minutos que le quedan al temporizador de sueño.
 */
class PlayerViewModel(
    private val narrator: NarrationPort,
    private val narrationSettings: NarrationSettingsStore,
    private val clock: () -> Long,
) : ViewModel() {

    /** Minutos restantes (redondeados hacia arriba) hasta sleepEndsAt; se recalculan cada segundo
     *  mientras el temporizador corre, para que el chip descuente. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val sleepRemainingMin: Flow<Int?> = narrator.state
        .map { it.sleepEndsAt }
        .distinctUntilChanged()
        .transformLatest { endsAt ->
            while (true) {
                emit(endsAt?.let { (((it - clock()).coerceAtLeast(0) + 59_999) / 60_000).toInt() })
                if (endsAt == null) break
                delay(TICK_MS)
            }
        }

    val state: StateFlow<PlayerUiState> = combine(
        narrator.nowPlaying,
        narrator.state,
        narrationSettings.settings,
        sleepRemainingMin,
    ) { nowPlaying, narration, settings, sleepMin ->
        PlayerUiState(nowPlaying, narration, settings, sleepMin)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, PlayerUiState())

    /** Guarda la velocidad acotada a 0,5–3 y al paso de 0,05; el narrador la aplica en vivo. */
    fun setRate(rate: Float) {
        viewModelScope.launch {
            val current = narrationSettings.settings.first()
            narrationSettings.update(current.copy(rate = rate).clamped())
        }
    }

    fun setSleepTimer(timer: SleepTimer) = narrator.setSleepTimer(timer)

    private companion object {
        const val TICK_MS = 1_000L
    }
}
