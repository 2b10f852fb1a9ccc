/*
 * Shows a radio-style list of voices, and tapping a row reports that voice's id through onSelect.
 * The caller keeps the selection and passes it back as selectedId.
 */
package cl.selsalin.audiobook.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import cl.selsalin.audiobook.core.speech.Voice

/** Lista de voces seleccionables. Si no hay ninguna, avisa de instalar una. */
@Composable
fun VoicePicker(voices: List<Voice>, selectedId: String?, onSelect: (String) -> Unit) {
    // The early return leaves only the hint text, so the Column is never built for an empty list.
    if (voices.isEmpty()) {
        Text("No hay voces sin conexión. Instala una en Ajustes.")
        return
    }
    // If selectedId is null or matches no voice id, no row shows as selected.
    Column {
        voices.forEach { voice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = voice.id == selectedId,
                        onClick = { onSelect(voice.id) },
                        role = Role.RadioButton,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null because the Row's selectable modifier handles taps for the whole
                // row, so the button takes no clicks of its own.
                RadioButton(selected = voice.id == selectedId, onClick = null)
                Text(text = "${voice.name} (${voice.language})", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
