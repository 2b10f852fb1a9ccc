package cl.selsalin.audiobook.ui.book

/** Always returns null for any item. */
object ChapterItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
