/*
 * Builds Material 3 color schemes from the Andalibro palette and wraps content in MaterialTheme
 * with them. The caller picks dark or light through a Boolean, because nothing here reads the
 * system setting. Both branches assign the same 23 color roles. Any role not passed keeps the
 * default of darkColorScheme or lightColorScheme.
 */
package cl.selsalin.audiobook.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Arma el [ColorScheme] de Andalibro, claro u oscuro, con los tokens de
 * [Andalibro].
 */
fun andalibroColors(dark: Boolean): ColorScheme =
    if (dark) {
        // In dark mode, background, surface and the low, lowest and base containers all use
        // Petroleo. The high and highest containers, along with surfaceVariant, use PetroleoClaro,
        // so raised surfaces differ by only one step. The light-orange primary carries dark text.
        darkColorScheme(
            primary = Andalibro.NaranjoClaro,
            secondary = Andalibro.Sol,
            tertiary = Andalibro.Sol,
            background = Andalibro.Petroleo,
            surface = Andalibro.Petroleo,
            surfaceContainerLow = Andalibro.Petroleo,
            surfaceContainerHigh = Andalibro.PetroleoClaro,
            onPrimary = Andalibro.TextoOscuro,
            onSecondary = Andalibro.TextoOscuro,
            onTertiary = Andalibro.TextoOscuro,
            onBackground = Andalibro.Crema,
            onSurface = Andalibro.Crema,
            primaryContainer = Andalibro.PetroleoClaro,
            onPrimaryContainer = Andalibro.Crema,
            secondaryContainer = Andalibro.OcreOscuro,
            onSecondaryContainer = Andalibro.Crema,
            tertiaryContainer = Andalibro.PetroleoClaro,
            onTertiaryContainer = Andalibro.Crema,
            surfaceVariant = Andalibro.PetroleoClaro,
            onSurfaceVariant = Andalibro.CremaSecundaria,
            surfaceContainer = Andalibro.Petroleo,
            surfaceContainerHighest = Andalibro.PetroleoClaro,
            surfaceContainerLowest = Andalibro.Petroleo,
        )
    } else {
        // In light mode, FondoClaro is the base and SuperficieClara marks raised surfaces and
        // containers. The toasted-orange primary and the Petroleo secondary both carry Crema text,
        // while the Sol secondary container carries dark text.
        lightColorScheme(
            primary = Andalibro.NaranjoTostado,
            tertiary = Andalibro.Sol,
            secondary = Andalibro.Petroleo,
            background = Andalibro.FondoClaro,
            surface = Andalibro.FondoClaro,
            surfaceContainerLow = Andalibro.FondoClaro,
            surfaceContainerHigh = Andalibro.SuperficieClara,
            onPrimary = Andalibro.Crema,
            onSecondary = Andalibro.Crema,
            onTertiary = Andalibro.TextoOscuro,
            onBackground = Andalibro.TextoOscuro,
            onSurface = Andalibro.TextoOscuro,
            primaryContainer = Andalibro.SuperficieClara,
            onPrimaryContainer = Andalibro.TextoOscuro,
            secondaryContainer = Andalibro.Sol,
            onSecondaryContainer = Andalibro.TextoOscuro,
            tertiaryContainer = Andalibro.SuperficieClara,
            onTertiaryContainer = Andalibro.TextoOscuro,
            surfaceVariant = Andalibro.SuperficieClara,
            onSurfaceVariant = Andalibro.TextoSecundarioClaro,
            surfaceContainer = Andalibro.FondoClaro,
            surfaceContainerHighest = Andalibro.SuperficieClara,
            surfaceContainerLowest = Andalibro.FondoClaro,
        )
    }

/**
 * Tema raíz: Material 3 con el esquema Andalibro y la tipografía también
 * Andalibro.
 */
@Composable
fun AndalibroTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    // The scheme is rebuilt from dark on each call, so flipping the flag switches every color role
    // at once.
    MaterialTheme(
        colorScheme = andalibroColors(dark),
        typography = andalibroTypography(),
        content = content,
    )
}
