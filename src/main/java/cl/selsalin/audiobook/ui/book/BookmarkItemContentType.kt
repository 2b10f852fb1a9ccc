package cl.selsalin.audiobook.ui.book

/** Provides content types for bookmark items. */
class BookmarkItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same position lookup as the key; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
