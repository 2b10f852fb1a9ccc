package cl.selsalin.audiobook.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Player de media3 que muestra a la sesión lo que hace el [Narrator]: sonando o en pausa,
 * listo o terminado, título, autor y portada. El play/pausa de la sesión vuelve al narrador,
 * siempre en el hilo principal.
 */
class TtsPlayer(
    context: Context,
    private val narrator: Narrator,
    private val fileOf: (String) -> File,
) : SimpleBasePlayer(context.mainLooper) {

    private val scope = MainScope()

    init {
        // Cada cambio del narrador hace que la sesión vuelva a leer getState.
        scope.launch { combine(narrator.state, narrator.nowPlaying) { _, _ -> }.collect { invalidateState() } }
    }

    override fun getState(): State {
        val st = narrator.state.value
        val np = narrator.nowPlaying.value
        val builder = State.Builder()
            .setAvailableCommands(COMMANDS)
            .setPlayWhenReady(st.playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        // Sin libro abierto la lista queda vacía, y media3 exige entonces IDLE.
        if (np == null) return builder.setPlaybackState(Player.STATE_IDLE).build()
        val metadata = MediaMetadata.Builder()
            .setTitle(np.title)
            .setArtist(np.author)
            .setArtworkUri(np.coverPath?.let { Uri.fromFile(fileOf(it)) })
            .build()
        val item = MediaItem.Builder().setMediaId(np.bookId).setMediaMetadata(metadata).build()
        return builder
            .setPlaybackState(if (st.finished) Player.STATE_ENDED else Player.STATE_READY)
            .setPlaylist(listOf(MediaItemData.Builder(np.bookId).setMediaItem(item).build()))
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        if (playWhenReady) narrator.play() else narrator.pause()
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        scope.cancel()
        return Futures.immediateVoidFuture()
    }

    private companion object {
        // SEEK_TO_NEXT lo atiende el ForwardingPlayer de PlaybackService (segmento +1).
        val COMMANDS = Player.Commands.Builder().addAll(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
            Player.COMMAND_GET_METADATA,
            Player.COMMAND_RELEASE,
        ).build()
    }
}
