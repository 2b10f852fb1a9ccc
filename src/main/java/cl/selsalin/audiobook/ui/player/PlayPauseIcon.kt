/*
 * Draws a single icon from the playback flag: the `ic_pausa` drawable while playing and the
 * Material PlayArrow vector otherwise, each with its own Spanish content description and the
 * caller's modifier.
 */
package cl.selsalin.audiobook.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cl.selsalin.audiobook.R

/**
 * Icono play/pausa: pausa = drawable `ic_pausa`, play = triángulo material.
 */
@Composable
internal fun PlayPauseIcon(
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    // The icon shows the action a tap would take, so a playing state shows the pause image.
    if (playing) {
        Icon(
            painter = painterResource(R.drawable.ic_pausa),
            contentDescription = "Pausar",
            modifier = modifier,
        )
    } else {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Reproducir",
            modifier = modifier,
        )
    }
}
