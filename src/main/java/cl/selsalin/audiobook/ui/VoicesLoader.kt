/*
 * Wraps the narrator's voice lookup as a suspending no-argument function that returns the voice
 * list.
 */
package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.speech.Voice
import cl.selsalin.audiobook.playback.Narrator

/**
 * Carga las voces disponibles del `Narrator`.
 */
internal class VoicesLoader(private val narrator: Narrator) : suspend () -> List<Voice> {
    /**
     * Each call queries the narrator again, because nothing is cached here.
     */
    override suspend operator fun invoke(): List<Voice> = narrator.voices()
}
