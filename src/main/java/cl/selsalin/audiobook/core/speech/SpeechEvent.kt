/*
 * Engine progress events (started, done or error), each naming its utterance id.
 */
package cl.selsalin.audiobook.core.speech

/** Eventos de progreso que reporta el motor. */
sealed interface SpeechEvent {
    val utteranceId: String

    data class Started(
        override val utteranceId: String,
    ) : SpeechEvent

    data class Done(
        override val utteranceId: String,
    ) : SpeechEvent

    /**
     * Also carries a numeric error code from the engine.
     */
    data class Error(
        override val utteranceId: String,
        val code: Int,
    ) : SpeechEvent
}
