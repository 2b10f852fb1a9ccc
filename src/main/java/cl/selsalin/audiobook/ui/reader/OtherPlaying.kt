package cl.selsalin.audiobook.ui.reader

/**
 * Otro libro en reproducción: su id y su título.
 */
data class OtherPlaying(val bookId: String, val title: String)
