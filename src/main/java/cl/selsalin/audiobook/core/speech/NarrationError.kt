package cl.selsalin.audiobook.core.speech

/**
 * Why narration stopped with an error, held in NarrationState.error; null means none.
 */
enum class NarrationError {
    /** El motor de voz no está disponible. */
    EngineUnavailable,

    /** Demasiados errores durante la narración. */
    TooManyErrors,
}
