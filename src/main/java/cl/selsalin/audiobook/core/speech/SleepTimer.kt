package cl.selsalin.audiobook.core.speech

/**
 * Temporizador de sueño: apaga la lectura tras N minutos o al final del capítulo.
 */
sealed interface SleepTimer {
    /** Sin temporizador. */
    data object Off : SleepTimer

    /** N minutos. */
    data class Minutes(
        val minutes: Int,
    ) : SleepTimer

    /** Hasta el fin del capítulo actual. */
    data object EndOfChapter : SleepTimer
}
