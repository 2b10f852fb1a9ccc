package cl.selsalin.audiobook.ui.book

import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.ui.reader.ReaderViewModel

/** Action for jumping to the bookmark's position and closing the drawer. */
class BookmarkJumpAction(
    private val vm: ReaderViewModel,
    private val bookmark: Bookmark,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Jumps to the bookmark first, then closes the drawer, on every invocation.
        vm.jumpTo(bookmark)
        close()
    }
}
