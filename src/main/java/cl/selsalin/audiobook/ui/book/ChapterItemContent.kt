/*
 * Draws one row of the chapter list as full-width padded text, in bold on the secondary container
 * colour when its chapter is the current one in the reader state. Tapping a row opens that chapter
 * through the view model and then runs the close callback.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.ui.reader.ReaderUiState
import cl.selsalin.audiobook.ui.reader.ReaderViewModel

/** Single chapter row in the chapter list. */
class ChapterItemContent(
    private val items: List<Chapter>,
    private val state: ReaderUiState,
    private val vm: ReaderViewModel,
    private val close: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val chapter = items[index]
        // Compares the chapter's own index field with the state's chapter index, not the row
        // position passed to Item.
        val isCurrent = chapter.index == state.chapterIndex
        Text(
            text = chapter.title,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isCurrent) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.surface,
                )
                .clickable {
                    // The chapter is opened before close runs, so the selection reaches the view
                    // model first.
                    vm.openChapter(chapter.index)
                    close()
                }
                .padding(16.dp),
        )
    }
}
