package cl.selsalin.audiobook.playback

import cl.selsalin.audiobook.core.model.Chapter

/** Lo mínimo del libro en reproducción que necesitan recibo y notificación. */
data class NowPlaying(
  val bookId: String,
  val title: String,
  val author: String?,
  val language: String?,
  val coverPath: String?,
  val chapters: List<Chapter>,
)
