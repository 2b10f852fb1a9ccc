/*
 * Bottom sheet for the narration rate. Preset chips and a slider both send values straight to
 * onRate, and the sheet shows whatever rate the caller passes back, so it keeps no state of its
 * own. speedLabel formats the rate for the title and for each chip.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Etiqueta de la velocidad para su chip, con punto decimal: "1×", "1.25×", "0.8×". */
fun speedLabel(rate: Float): String =
    String.format(Locale.US, "%.2f", rate).trimEnd('0').trimEnd('.') + "×"

/** Velocidades de un toque. */
private val PRESETS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Velocidad: de 0.75× a 2× con un toque, o ajuste fino de 0.5× a 3× en pasos de 0.05. Cada cambio va
 * a [onRate].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SpeedSheet(rate: Float, onRate: (Float) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // speedLabel formats to two decimals, then trims: 0.8 becomes "0.80", then "0.8×", and
            // 1 becomes "1.00", then "1.", then "1×".
            Text("Velocidad: ${speedLabel(rate)}", style = MaterialTheme.typography.titleMedium)
            // FlowRow moves chips that do not fit onto another line when the sheet is narrow.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (preset in PRESETS) {
                    // A chip is marked only when rate equals its preset exactly as a Float.
                    FilterChip(
                        selected = rate == preset,
                        onClick = { onRate(preset) },
                        label = { Text(speedLabel(preset)) },
                    )
                }
            }
            // With 49 steps there are 51 stops from 0.5 to 3, each (3 − 0.5) / 50 = 0.05 apart.
            // Dragging calls onRate on every change, not only on release.
            Slider(value = rate, onValueChange = onRate, valueRange = 0.5f..3f, steps = 49)
        }
    }
}
