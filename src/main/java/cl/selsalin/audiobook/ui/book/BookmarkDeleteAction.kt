/*
 * Binds one bookmark to a view model as a no-argument callback that deletes that bookmark by id.
 */
package cl.selsalin.audiobook.ui.book

import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.ui.reader.ReaderViewModel

/** Action for deleting the bookmark. */
class BookmarkDeleteAction(
    private val vm: ReaderViewModel,
    private val bookmark: Bookmark,
) : () -> Unit {
    override fun invoke() {
        vm.deleteBookmark(bookmark.id)
    }
}
