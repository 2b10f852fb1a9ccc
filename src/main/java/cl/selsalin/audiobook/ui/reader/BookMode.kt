package cl.selsalin.audiobook.ui.reader

/**
 * Modo de consumo del libro: leer el texto o escucharlo narrado.
 */
enum class BookMode { LEER, ESCUCHAR }
