/*
 * Holds a book with its chapter index, progress and remaining-time text for a continue card.
 */
package cl.selsalin.audiobook.ui.library

import cl.selsalin.audiobook.core.model.Book

internal data class ContinueItem(
  val book: Book,
  val chapterIndex: Int,
  val progress: Float,
  val remaining: String,
  val status: CardStatus = CardStatus.RECIENTE,
)
