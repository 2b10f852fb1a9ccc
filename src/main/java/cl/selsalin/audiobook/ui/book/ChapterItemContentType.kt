/*
 * Turns a per-chapter content-type function into one keyed by list position, by looking up the
 * chapter at that index in items.
 */
package cl.selsalin.audiobook.ui.book

import cl.selsalin.audiobook.core.model.Chapter

/** Provides content types for chapter items. */
class ChapterItemContentType(
    private val contentType: (Chapter) -> Any?,
    private val items: List<Chapter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
