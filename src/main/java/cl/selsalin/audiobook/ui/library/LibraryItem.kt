/*
 * Pairs a book with an optional progress value for a library entry.
 */
package cl.selsalin.audiobook.ui.library

import cl.selsalin.audiobook.core.model.Book

internal data class LibraryItem(
  val book: Book,
  val progress: Float?,
)
