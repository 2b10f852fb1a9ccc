/*
 * Shows a fixed, scrollable help page: a top bar with a back button above the sections listed in
 * HELP_SECTIONS. HelpSection pairs a title with a body, and HelpScreen walks the list in order,
 * drawing each title in bold primary color followed by its body. The caller supplies onBack, which
 * runs only when the back icon is tapped. Apart from the scroll position, the screen keeps no
 * state of its own.
 */
package cl.selsalin.audiobook.ui.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Una sección de la ayuda: título y texto. */
data class HelpSection(val title: String, val body: String)

/**
 * List order is the order shown on screen. Each body is joined with + into one String, and the
 * embedded \n breaks it into paragraphs when Text renders it. Text changed here shows up on the
 * screen directly, with no other lookup in between.
 */
val HELP_SECTIONS = listOf(
    HelpSection(
        "La voz",
        "Andalibro lee con la voz en español de Google que viene en el teléfono. " +
            "La primera vez elige sola Español (Estados Unidos).\n" +
            "Si en la biblioteca aparece «Falta la voz en español», toca «Descargar voz»: así funciona también sin internet.\n" +
            "Para cambiar la voz, ve a Ajustes."
    ),
    HelpSection(
        "Agregar libros",
        "Toca «Agregar tu primer libro» o «+ Importar» y elige un archivo EPUB, PDF o TXT.\n" +
            "No se pueden agregar PDF escaneados (fotos de páginas) ni libros con protección DRM."
    ),
    HelpSection(
        "La biblioteca",
        "Arriba está «Seguir escuchando»: toca ▶ y sigue sonando donde quedaste. " +
            "Mientras suena trae un control chico: \u22121, pausa y +1.\n" +
            "Toca una portada para abrir el libro sin que suene. Mantenla apretada para «Escuchar ahora» o «Eliminar».\n" +
            "Usa el buscador para encontrar por título o autor."
    ),
    HelpSection(
        "Leer o escuchar",
        "Cada libro tiene dos modos; cámbialos con el interruptor de arriba. Cambiar de modo no corta el audio.\n" +
            "Leer: el texto con la frase que suena resaltada. Toca un párrafo para «Narrar desde aquí» o «Agregar marcador». " +
            "Aa cambia la letra y 🔖 abre el índice y los marcadores.\n" +
            "Escuchar: portada grande y botones grandes para usar sin mirar."
    ),
    HelpSection(
        "Controles",
        "⏮ ⏭ capítulo anterior o siguiente · \u22121 +1 frase anterior o siguiente · ▶ reproducir o pausar.\n" +
            "Velocidad: de 0.75× a 2× con un toque, o ajuste fino de 0.5× a 3×.\n" +
            "Temporizador (⏱): detiene la lectura en 15, 30 o 60 minutos o al terminar el capítulo. Se activa con el libro sonando."
    ),
    HelpSection(
        "Con la pantalla apagada",
        "La lectura sigue con la pantalla apagada o en otra app. Contrólala desde la notificación, " +
            "la pantalla de bloqueo o los botones de tus audífonos Bluetooth.\n" +
            "Si suena otro libro, arriba aparece «Sonando: …»; tócala para volver a él."
    ),
    HelpSection(
        "Si algo no funciona",
        "No se escucha: revisa el volumen multimedia y descarga la voz en español (Ajustes → «Abrir ajustes de voz»).\n" +
            "Se corta con la pantalla apagada (sobre todo en Xiaomi, Redmi o POCO): en los ajustes de Android →" +
            " Apps → Andalibro → Batería, elige «Sin restricciones».\n" +
            "Tus libros y tu avance se quedan solo en tu teléfono: Andalibro no usa internet."
    )
)

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3, and without it the
 * call does not compile. Navigation is not handled here: onBack goes straight to the icon button,
 * so the caller decides what going back means.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // Scaffold passes pad, the space the top bar takes. That padding is applied before
    // verticalScroll, so it stays fixed and content never slides under the bar. The 16.dp padding
    // is applied after the scroll, so it moves with the text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cómo usar Andalibro") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                }
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Emits one inner Column per section, with 20.dp between sections. All seven sections
            // are composed at once because the scroll is not lazy.
            for (section in HELP_SECTIONS) {
                // A tighter 6.dp gap keeps each title visually attached to its own body rather
                // than to the next section.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The bold weight is added on top of titleMedium, and primary color sets
                    // titles apart from body text.
                    Text(
                        text = section.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // The body has no color argument, so it uses the theme's default content color
                    // inside the Scaffold.
                    Text(
                        text = section.body,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
