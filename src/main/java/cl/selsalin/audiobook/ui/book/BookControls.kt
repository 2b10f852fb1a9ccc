/*
 * Draws the shared playback panel as one column: a thin progress track, a transport row and a chip
 * row. It keeps no state of its own, and every tap is passed up through a callback, so the caller
 * must recompose it with new fraction, playing, rate and label values. The onDark flag picks the
 * foreground and bar colors once at the top. That foreground is provided as LocalContentColor and
 * also passed explicitly to the chips and to FraseButton, which draws the two segment-step
 * buttons.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.selsalin.audiobook.ui.player.PlayPauseIcon
import cl.selsalin.audiobook.ui.theme.Andalibro

/**
 * Panel de control compartido: barra de progreso, transporte (capítulo / frase /
 * play) y fila de chips (velocidad, temporizador y un chip extra opcional).
 * Contenido claro (sobre fondo/Material) o sobre el fondo oscuro del
 * reproductor según [onDark].
 *
 * Los botones "frase ±1" avanzan un segmento y su habilitación sigue a
 * [canSkipSegment].
 */
@Composable
fun BookControls(
    fraction: Float,
    playing: Boolean,
    canSkipSegment: Boolean,
    rate: Float,
    sleepLabel: String,
    onPlayPause: () -> Unit,
    onSkipSegment: (Int) -> Unit,
    onSkipChapter: (Int) -> Unit,
    onSpeed: () -> Unit,
    onSleep: () -> Unit,
    extraChip: (@Composable () -> Unit)? = null,
    onDark: Boolean = false,
    sleepEnabled: Boolean = true,
) {
    // Chosen once per composition, and used for icons, chip labels and every outline, so changing
    // it here recolors the whole panel.
    val fg = if (onDark) Andalibro.Crema else MaterialTheme.colorScheme.onBackground
    // The track is the foreground at 20% alpha, so it stays faint but visible on both the light
    // and dark backgrounds.
    val trackColor = fg.copy(alpha = 0.2f)
    val barColor = if (onDark) Andalibro.Sol else MaterialTheme.colorScheme.primary

    // Fuerza todo el contenido (iconos, labels, bordes) al color correcto según
    // el fondo.
    CompositionLocalProvider(LocalContentColor provides fg) {
    // navigationBarsPadding keeps the controls above the system navigation bar before the 16dp/8dp
    // inner padding is added.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(trackColor)) {
            // The fraction is clamped before sizing the filled bar: 0.25 fills a quarter of the
            // track, 1.3 fills it fully and -0.1 gives zero width, so out-of-range progress never
            // overflows the rounded track.
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight()
                .background(barColor))
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chapter buttons are always enabled, unlike the segment buttons, and report only the
            // direction as -1 or +1.
            IconButton(onClick = { onSkipChapter(-1) }) { Icon(Icons.Filled.SkipPrevious, "Capítulo anterior") }
            // Both segment buttons share canSkipSegment, so they are enabled or disabled together.
            FraseButton("−1", "Frase anterior", canSkipSegment, fg) { onSkipSegment(-1) }
            FilledIconButton(
                onClick = onPlayPause,
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = Andalibro.Naranjo,
                    contentColor = Andalibro.TextoOscuro,
                ),
            ) {
                // The 34dp icon inside the 64dp circle leaves a 15dp margin on each side.
                PlayPauseIcon(playing, Modifier.size(34.dp))
            }
            FraseButton("+1", "Frase siguiente", canSkipSegment, fg) { onSkipSegment(1) }
            IconButton(onClick = { onSkipChapter(1) }) { Icon(Icons.Filled.SkipNext, "Capítulo siguiente") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chip labels take their color from the chip colors rather than the surrounding
            // LocalContentColor, so fg is set here explicitly; both chips share these colors and
            // the 40% alpha border.
            val chipColors = AssistChipDefaults.assistChipColors(labelColor = fg)
            val chipBorder = BorderStroke(1.dp, fg.copy(alpha = 0.4f))
            // The spoken description is built from the same speedLabel(rate) text as the visible
            // label, prefixed with "Velocidad".
            AssistChip(
                onClick = onSpeed,
                label = { Text(speedLabel(rate)) },
                modifier = Modifier.semantics { contentDescription = "Velocidad ${speedLabel(rate)}" },
                colors = chipColors,
                border = chipBorder,
            )
            AssistChip(
                onClick = onSleep,
                label = { Text(sleepLabel) },
                enabled = sleepEnabled,
                modifier = Modifier.semantics {
                    // A leading "⏱ " is stripped so screen readers don't announce the glyph, so a
                    // label "⏱ X" is read as "Temporizador: X", and a label without that prefix is
                    // read unchanged.
                    contentDescription = "Temporizador: ${sleepLabel.removePrefix("⏱ ")}"
                },
                colors = chipColors,
                border = chipBorder,
            )
            // When extraChip is non-null, it is drawn last in the same row with the same 8dp
            // spacing; when null, the row holds only the two chips.
            extraChip?.invoke()
        }
    }
    }
}

/**
 * Botón de frase anterior/siguiente: botón circular de 44dp con contorno
 * (OutlinedIconButton) y el número dentro; el contorno se atenúa cuando está
 * deshabilitado.
 */
@Composable
private fun FraseButton(text: String, description: String, enabled: Boolean, color: Color, onClick: () -> Unit) {
    // The outline alpha drops from 0.5 to 0.2 when disabled, and the description is set through
    // semantics because the visible content is only "−1" or "+1".
    OutlinedIconButton(
        onClick = onClick,
        modifier = Modifier.size(44.dp).semantics { contentDescription = description },
        enabled = enabled,
        border = BorderStroke(2.dp, color.copy(alpha = if (enabled) 0.5f else 0.2f)),
    ) {
        // The text inherits its color from the button's content color, which follows the enabled
        // state.
        Text(text, fontWeight = FontWeight.Bold)
    }
}
