package cl.selsalin.audiobook.core.settings

import cl.selsalin.audiobook.core.speech.SpeechParams
import kotlin.math.floor

/**
 * Preferencias de narración (voz y velocidad). El pitch se fija en 1.
 */
data class NarrationSettings(
    val voiceId: String? = null,
    val rate: Float = 1f,
) {
    /** Acota la velocidad a [0,5; 3,0] y la cuantiza al paso de 0,05 contando pasos enteros,
     *  con un pequeño margen contra el ruido de Float antes del redondeo. */
    fun clamped(): NarrationSettings {
        // Example: 1.23 × 20 = 24.6; adding 0.5 floors to 25, so the rate becomes 1.25.
        val tenths = floor(rate.coerceIn(0.5f, 3.0f) * 20f + 0.5f + 1e-3f) // a paso real de 0,05
        return copy(rate = tenths / 20f)
    }

    /**
     * Pitch is always passed as 1; only rate, voice and volume vary.
     */
    fun toParams(volume: Float = 1f) = SpeechParams(rate = rate, pitch = 1f, voiceId = voiceId, volume = volume)
}
