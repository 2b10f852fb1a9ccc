package cl.selsalin.audiobook.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** Familia de la letra de lectura (párrafos del libro y su vista previa). */
val lecturaFamily: FontFamily = FontFamily.Serif

/** Tipografía de Andalibro: la escala de Material 3. */
fun andalibroTypography(): Typography = Typography()
