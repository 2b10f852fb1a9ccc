/*
 * Renders a single chapter row in the caller's lazy item scope. It wraps the chapter in a
 * one-element list for ChapterItemContent and draws that list's entry at index 0.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.ui.reader.ReaderUiState
import cl.selsalin.audiobook.ui.reader.ReaderViewModel

/** Fila de un capítulo en el drawer; la dibuja [ChapterItemContent]. */
@Composable
fun LazyItemScope.ChapterItem(chapter: Chapter, state: ReaderUiState, vm: ReaderViewModel, close: () -> Unit) {
    with(ChapterItemContent(listOf(chapter), state, vm, close)) { Item(0) }
}
