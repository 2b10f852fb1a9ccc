package cl.selsalin.audiobook.core.speech

import kotlinx.coroutines.flow.Flow

/**
 * Contrato de salida TTS.
 */
interface SpeechEngine {
    val engineId: String
    val maxInputLength: Int

    suspend fun initialize(): Result<Unit>

    suspend fun listVoices(): List<Voice>

    /**
     * utteranceId ties this request to the Started, Done or Error events it produces.
     */
    fun speak(
        utteranceId: String,
        text: String,
        params: SpeechParams,
    )

    fun stop()

    fun release()

    /** Eventos de progreso del motor. */
    val events: Flow<SpeechEvent>
}
