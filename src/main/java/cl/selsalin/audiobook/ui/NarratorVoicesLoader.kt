package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.speech.Voice
import cl.selsalin.audiobook.playback.Narrator

/**
 * Carga las voces disponibles del `Narrator` para la biblioteca.
 */
internal class NarratorVoicesLoader(private val narrator: Narrator) : suspend () -> List<Voice> {
    /**
     * Suspends until the narrator returns its voices; nothing is cached in this class.
     */
    override suspend operator fun invoke(): List<Voice> = narrator.voices()
}
