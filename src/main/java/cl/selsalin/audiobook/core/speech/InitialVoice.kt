package cl.selsalin.audiobook.core.speech

/**
 * Voz ([Voice.id]) inicial: entre las voces `es-US`, la de menor [Voice.id] (estable entre
 * re-listados). `null` si no hay ninguna `es-US`.
 */
fun pickInitialVoice(voices: List<Voice>): String? =
    voices
        .filter { it.language.equals("es-US", ignoreCase = true) }
        .minByOrNull { it.id } // estable: no depende del orden de listVoices
        ?.id

/** True si hay al menos una voz en español (da igual el país). */
fun hasSpanishVoice(voices: List<Voice>): Boolean = voices.any { it.language.lowercase().startsWith("es") }
