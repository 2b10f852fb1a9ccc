package cl.selsalin.audiobook.ui.book

/** Provides stable keys for bookmark items. */
class BookmarkItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a list position to that bookmark's key; positions outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
