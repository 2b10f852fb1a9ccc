/*
 * Keeps one SettingsUiState flow current by collecting the narration and reader stores and by
 * loading voices and used bytes once at start. Setters read the store's current value with
 * first(), copy one field and write it back. They never touch _state themselves, so narration and
 * theme change in the UI only when the store flows emit. deleteAll runs the injected deletion,
 * refreshes the byte count and leaves a message that the screen clears with onMessageShown. The
 * two top-level functions are standalone helpers for byte labels and tolerant bulk deletion.
 */
package cl.selsalin.audiobook.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cl.selsalin.audiobook.core.settings.AppTheme
import cl.selsalin.audiobook.core.settings.NarrationSettingsStore
import cl.selsalin.audiobook.core.settings.ReaderSettingsStore
import cl.selsalin.audiobook.core.speech.Voice
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val narrationSettings: NarrationSettingsStore,
    private val readerSettings: ReaderSettingsStore,
    private val voices: suspend () -> List<Voice>,
    private val usedBytes: suspend () -> Long,
    private val deleteAll: suspend () -> Boolean,
) : ViewModel() {

    /**
     * Every writer goes through update, which applies its copy atomically. This lets concurrent
     * coroutines change different fields without losing each other's changes.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    init {
        // Both collectors live as long as viewModelScope and stop when the ViewModel is cleared.
        viewModelScope.launch {
            narrationSettings.settings.collect { n -> _state.update { it.copy(narration = n) } }
        }
        viewModelScope.launch {
            readerSettings.settings.collect { r -> _state.update { it.copy(theme = r.theme) } }
        }
        refreshVoices()
        viewModelScope.launch { refreshUsed() }
    }

    fun refreshVoices() {
        viewModelScope.launch {
            val v = voices()
            _state.update { it.copy(voices = v) }
        }
    }

    private suspend fun refreshUsed() {
        val used = usedBytes()
        _state.update { it.copy(usedBytes = used) }
    }

    fun setRate(rate: Float) {
        viewModelScope.launch {
            val current = narrationSettings.settings.first()
            // Discretizar al paso de 0.05.
            val snapped = (rate * 20).roundToInt() / 20f
            narrationSettings.update(current.copy(rate = snapped).clamped())
        }
    }

    fun setVoice(id: String) {
        viewModelScope.launch {
            val current = narrationSettings.settings.first()
            narrationSettings.update(current.copy(voiceId = id))
        }
    }

    fun setTheme(theme: AppTheme) {
        viewModelScope.launch {
            val current = readerSettings.settings.first()
            readerSettings.update(current.copy(theme = theme))
        }
    }

    fun deleteAll() {
        viewModelScope.launch {
            // La cancelación se propaga; cualquier otro error cuenta como borrado fallido.
            val removed = runCatching { deleteAll.invoke() }
                .getOrElse { e -> if (e is CancellationException) throw e else false }
            // The byte count is refreshed even after a failed or partial deletion, so the screen
            // shows what actually remains.
            refreshUsed()
            _state.update {
                it.copy(message = if (removed) "Se borraron todos los datos." else "No se pudieron borrar algunos datos.")
            }
        }
    }

    /**
     * Setting the message to null stops the same feedback from being shown again.
     */
    fun onMessageShown() = _state.update { it.copy(message = null) }
}

/**
 * Formatea un tamaño en bytes: bajo 1024 como "N B"; si no, en KB/MB/GB/TB con
 * un decimal y formato de números en español.
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    val units = listOf("KB", "MB", "GB", "TB")
    // With 1536 bytes, v is 1.5 and the result is "1,5 KB", because the Spanish locale uses a
    // decimal comma. The loop stops at TB, so larger sizes stay in TB.
    var v = bytes / 1024.0
    var i = 0
    while (v >= 1024.0 && i < units.lastIndex) {
        v /= 1024.0
        i++
    }
    return String.format(Locale("es"), "%.1f %s", v, units[i])
}

/**
 * Borra todos los libros de forma tolerante a fallos: sigue con el siguiente
 * aunque un borrado falle. Devuelve `true` solo si TODOS los borrados fueron
 * OK; `false` si alguno falló. Relanza la cancelación.
 */
suspend fun deleteAllBooks(ids: List<String>, delete: suspend (String) -> Unit): Boolean {
    var allOk = true
    for (id in ids) {
        // Cancellation is caught first because it is also an Exception and would otherwise be
        // counted as a failure. An empty list returns true.
        try {
            delete(id)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            allOk = false
        }
    }
    return allOk
}
