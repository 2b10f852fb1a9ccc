package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.lazy.LazyListState
import cl.selsalin.audiobook.ui.reader.ReaderUiState

/** Scrolls the list to just before the current chapter when the drawer is open. */
suspend fun scrollToCurrentChapter(
    open: Boolean,
    chapterList: LazyListState,
    state: ReaderUiState,
) {
    // Keeps two earlier chapters above the current one; chapterIndex 5 scrolls to item 3, and 0 or
    // 1 clamp to 0.
    if (open) chapterList.scrollToItem((state.chapterIndex - 2).coerceAtLeast(0))
}
