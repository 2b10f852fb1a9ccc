package cl.selsalin.audiobook.ui.book

import cl.selsalin.audiobook.ui.reader.BookMode

const val EXTRA_OPEN_NOW_PLAYING = "abrir_sonando"

fun bookRoute(bookId: String, mode: BookMode): String =
    "book/$bookId?mode=${if (mode == BookMode.ESCUCHAR) "escuchar" else "leer"}"

/**
 * Anything but "escuchar", including null, parses as LEER, matching what bookRoute emits.
 */
fun parseBookMode(arg: String?): BookMode =
    if (arg == "escuchar") BookMode.ESCUCHAR else BookMode.LEER

/** Destino en ESCUCHAR del libro en reproducción, o null si no se pide
 *  abrirlo, no hay libro sonando o ya se está en esa ruta.
 */
fun nowPlayingRoute(
    openNowPlaying: Boolean,
    nowPlayingBookId: String?,
    currentRoute: String?,
): String? {
    if (!openNowPlaying || nowPlayingBookId == null) return null
    val target = bookRoute(nowPlayingBookId, BookMode.ESCUCHAR)
    // Exact string match including the mode query.
    return target.takeIf { it != currentRoute }
}
