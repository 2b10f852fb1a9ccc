/*
 * Hosts the Compose UI. On creation it reads the app container, picks light or dark from the
 * reader settings, keeps the system bars and window background in step with that choice, and
 * renders AppNavigation. Requests to open the now-playing screen arrive as an intent extra, both
 * at launch and through onNewIntent, and are passed on as a counter. Between onStart and onStop it
 * holds an asynchronous MediaController connection to PlaybackService, which is built on start and
 * released on stop.
 */
package cl.selsalin.audiobook

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cl.selsalin.audiobook.core.settings.AppTheme
import cl.selsalin.audiobook.core.settings.ReaderSettings
import cl.selsalin.audiobook.playback.PlaybackService
import cl.selsalin.audiobook.ui.AppNavigation
import cl.selsalin.audiobook.ui.book.EXTRA_OPEN_NOW_PLAYING
import cl.selsalin.audiobook.ui.theme.Andalibro
import cl.selsalin.audiobook.ui.theme.AndalibroTheme
import com.google.common.util.concurrent.ListenableFuture

class MainActivity : ComponentActivity() {
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * The counter goes up by one for each request instead of being set to true, so a second
     * request still gives AppNavigation a new value (0 to 1 to 2). Because it is Compose state,
     * each change recomposes the content.
     */
    private var openNowPlaying by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as AudiobookApp).container
        // This runs only on a fresh launch: after recreation the activity still holds the same
        // intent, so without this check the same request would be counted again.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_OPEN_NOW_PLAYING, false)) {
            openNowPlaying += 1
        }

        setContent {
            // El tema sale de los ajustes del lector; SYSTEM sigue al dispositivo.
            val settings by container.readerSettings.settings.collectAsState(ReaderSettings())
            val dark = when (settings.theme) {
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
                AppTheme.SYSTEM -> isSystemInDarkTheme()
            }
            // The effect is keyed on dark, so it reruns only when the resolved theme changes.
            // Nothing needs undoing, so onDispose is empty.
            DisposableEffect(dark) { // Que las barras del sistema acompañen el tema elegido (bordes a bordes).
                val style = if (dark) {
                    SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { true }
                } else {
                    SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { false }
                }
                enableEdgeToEdge(style, style)
                // El fondo de la ventana acompaña al tema.
                val fondo = (if (dark) Andalibro.Petroleo else Andalibro.FondoClaro).toArgb()
                window.setBackgroundDrawable(ColorDrawable(fondo))
                onDispose { }
            }
            AndalibroTheme(dark) {
                AppNavigation(container, openNowPlaying)
            }
        }
    }

    override fun onNewIntent(intent: Intent) { // Pide abrir la pantalla de reproducción si el intent lo indica.
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_NOW_PLAYING, false)) openNowPlaying += 1
    }

    override fun onStart() { // Conecta un MediaController con PlaybackService.
        super.onStart()
        // The future is kept so that onStop can release this exact connection.
        controllerFuture = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, PlaybackService::class.java)),
        ).buildAsync()
    }

    override fun onStop() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }
}
