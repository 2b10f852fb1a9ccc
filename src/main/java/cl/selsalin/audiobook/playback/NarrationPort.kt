/*
 * Declares the narrator surface the screen uses: observable narration state and current book, plus
 * commands to start at a position, play, pause, skip and set sleep timers.
 */
package cl.selsalin.audiobook.playback

import cl.selsalin.audiobook.core.speech.NarrationState
import cl.selsalin.audiobook.core.speech.SleepTimer
import kotlinx.coroutines.flow.StateFlow

/** Superficie mínima que la pantalla necesita del narrador. */
interface NarrationPort {
  val state: StateFlow<NarrationState>
  val nowPlaying: StateFlow<NowPlaying?>
  fun start(bookId: String, chapterIndex: Int, charOffset: Int)
  fun play()
  fun pause()
  fun skipSegment(delta: Int)
  fun skipChapter(delta: Int)
  fun setSleepTimer(timer: SleepTimer)
}
