package cl.selsalin.audiobook.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta "Andalibro".
 *
 * Usar estos tokens, no colores ad-hoc.
 */
object Andalibro {
    // Familias de marca.
    val Petroleo = Color(0xFF0F3D3E)
    val Naranjo = Color(0xFFE07A3C)
    val Sol = Color(0xFFF2C14E)
    /**
     * Crema is the text color on dark surfaces and on the light primary and secondary fills.
     */
    val Crema = Color(0xFFF4E9D8)

    // Fondo, superficie y texto del modo claro.
    val FondoClaro = Color(0xFFF7F1E6)
    val SuperficieClara = Color(0xFFEDE3D2)
    val TextoOscuro = Color(0xFF13302F)

    // Tonos de uso interno para los esquemas de color.
    internal val PetroleoClaro = Color(0xFF1C5253)
    /**
     * These are internal to the module, and andalibroColors uses them for container, variant and
     * accent roles.
     */
    internal val TextoSecundarioClaro = Color(0xFF3E5250)
    internal val CremaSecundaria = Color(0xFFE2D6C1)
    internal val OcreOscuro = Color(0xFF6B5418)
    internal val NaranjoTostado = Color(0xFF9A4818)
    internal val NaranjoClaro = Color(0xFFF5B98F)
}
