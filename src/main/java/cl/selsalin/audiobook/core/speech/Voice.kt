package cl.selsalin.audiobook.core.speech

/**
 * Voz disponible para la síntesis; [id] la identifica y [name] es su nombre de display.
 */
data class Voice(
    val id: String,
    val name: String,
    val language: String,
    val needsNetwork: Boolean,
)
