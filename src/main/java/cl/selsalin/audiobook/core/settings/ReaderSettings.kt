package cl.selsalin.audiobook.core.settings

import kotlin.math.floor

/**
 * Preferencias de lectura (tamaño, interlineado, tema).
 */
data class ReaderSettings(
    val fontSizeSp: Int = 18,
    val lineHeight: Float = 1.5f,
    val theme: AppTheme = AppTheme.SYSTEM,
) {
    /** Acota tamaño y cuantiza el interlineado al paso 0,1. */
    fun clamped(): ReaderSettings {
        // Example: 1.46 × 10 = 14.6; adding 0.5 floors to 15, giving 1.5. Font size stays within
        // 14–28 sp.
        val tenths = floor(lineHeight.coerceIn(1.2f, 2.0f) * 10f + 0.5f + 1e-3f) // a paso real de 0,1
        return copy(fontSizeSp = fontSizeSp.coerceIn(14, 28), lineHeight = tenths / 10f)
    }
}
