package cl.selsalin.audiobook.core.speech

/**
 * Ajustes de la síntesis.
 * [voiceId] null = sin voz elegida.
 */
data class SpeechParams(
    val rate: Float = 1.0f,
    val pitch: Float = 1.0f,
    val voiceId: String? = null,
    val volume: Float = 1.0f,
)
