package cl.selsalin.audiobook.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.ForwardingPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import cl.selsalin.audiobook.AppContainer
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.MainActivity
import cl.selsalin.audiobook.ui.book.EXTRA_OPEN_NOW_PLAYING

/**
 * Dueño del proceso en segundo plano: publica la sesión de medios.
 * El [TtsPlayer] alimenta la sesión desde el narrador, que manda.
 */
class PlaybackService : MediaSessionService() {

  private var session: MediaSession? = null

  /**
   * Requires the application class to be AudiobookApp; otherwise this cast throws.
   */
  private val container: AppContainer get() = (application as AudiobookApp).container

  override fun onCreate() {
    super.onCreate()
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras;
    // Android 12+ requires a mutability flag.
    val open =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).putExtra(EXTRA_OPEN_NOW_PLAYING, true),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val narrator = container.narrator
    val tts = TtsPlayer(this, narrator) { id -> container.storage.file(id) }
    // El botón siguiente del sistema es salto de segmento, no el
    // seekToNext por defecto.
    val player =
      object : ForwardingPlayer(tts) {
        override fun seekToNext() {
          narrator.skipSegment(+1)
        }
      }
    session = MediaSession.Builder(this, player).setSessionActivity(open).build()
  }

  /**
   * Every controller gets the same session; null once destroyed.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Al deslizar la app con la lectura apagada, no dejar el servicio vivo.
    if (!container.narrator.state.value.playing) stopSelf()
  }

  override fun onDestroy() {
    container.narrator.release()
    // MediaSession.release does not release its player; releasing the forwarding player also
    // releases the wrapped TtsPlayer.
    session?.run {
      player.release()
      release()
    }
    session = null
    super.onDestroy()
  }
}
