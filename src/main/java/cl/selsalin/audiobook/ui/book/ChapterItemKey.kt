package cl.selsalin.audiobook.ui.book

import cl.selsalin.audiobook.core.model.Chapter

/** Provides stable keys for chapter items. */
class ChapterItemKey(
    private val key: (Chapter) -> Any,
    private val items: List<Chapter>,
) : (Int) -> Any {
    /**
     * Maps a list position to that chapter's key; positions outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
