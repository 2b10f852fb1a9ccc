package cl.selsalin.audiobook.core.reader

import kotlin.math.floor

/**
 * Estimación del tiempo de escucha restante a partir de los caracteres que quedan por
 * leer y la velocidad actual.
 *
 * A velocidad 1.0× se estiman 14,6 caracteres/segundo; ese ritmo se escala linealmente
 * con la velocidad (acotada a 0,5×–3×).
 */
object ListeningTime {
    /** Caracteres por segundo a velocidad 1.0×. */
    const val CHARS_PER_SECOND_AT_1X: Double = 14.6

    fun remainingText(remainingChars: Int, rate: Float): String {
        if (remainingChars <= 0) return "terminado"
        // Clamping keeps the divisor positive, so a zero or negative rate never divides by zero.
        val cps = CHARS_PER_SECOND_AT_1X * rate.coerceIn(0.5f, 3.0f)
        // The epsilon absorbs floating-point error: 876 chars at 1× is exactly 60 s and must give
        // 1 min, not 0.
        val minutes = floor(remainingChars / cps / 60.0 + 1e-6).toInt()
        if (minutes < 1) return "quedan menos de 1 min"
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "quedan $m min"
            m == 0 -> "quedan $h h"
            else -> "quedan $h h $m min"
        }
    }
}
